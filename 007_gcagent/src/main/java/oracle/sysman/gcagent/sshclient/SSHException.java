/*
 * Failure of an SSH operation (session, channel, transfer or pool). Carries an error code that
 * tells the kind of failure (e.g. 1 general, 8 invalid input or credential, 9 session not connected,
 * 5 channel not connected, 16-23 the failing sftp operation); 0 when none was given.
 */
package oracle.sysman.gcagent.sshclient;

public class SSHException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public SSHException(String msg)
    {
        this(0, msg, null);
    }

    public SSHException(String msg, Throwable cause)
    {
        this(0, msg, cause);
    }

    public SSHException(int errorCode, String msg)
    {
        this(errorCode, msg, null);
    }

    public SSHException(int errorCode, String msg, Throwable cause)
    {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
