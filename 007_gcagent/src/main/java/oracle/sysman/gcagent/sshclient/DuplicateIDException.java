/*
 * An execution ID is reserved in the SSH connection pool while an earlier use of it is still held.
 */
package oracle.sysman.gcagent.sshclient;

public class DuplicateIDException extends SSHException
{
    private static final long serialVersionUID = 1L;

    public DuplicateIDException(String msg)
    {
        super(msg);
    }
}
