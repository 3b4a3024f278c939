/*
 * An SSH connection refused for its credentials (wrong password, key not accepted).
 */
package oracle.sysman.gcagent.sshclient;

public class SSHAuthException extends SSHException
{
    private static final long serialVersionUID = 1L;

    public SSHAuthException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
