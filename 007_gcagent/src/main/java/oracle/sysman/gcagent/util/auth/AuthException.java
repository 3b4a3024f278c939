/*
 * Failure to authenticate, or to set up an authenticator.
 */
package oracle.sysman.gcagent.util.auth;

public class AuthException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AuthException(String msg)
    {
        super(msg);
    }

    public AuthException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
