/*
 * An auth scheme that cannot be used for the operation (e.g. to stop a process another user
 * started).
 */
package oracle.sysman.emSDK.agent.auth;

public class InvalidAuthSchemeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidAuthSchemeException(String msg)
    {
        super(msg);
    }
}
