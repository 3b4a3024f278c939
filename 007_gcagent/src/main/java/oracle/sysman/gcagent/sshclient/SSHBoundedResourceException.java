/*
 * A per-user SSH connection bound is reached, or a released connection is not in the pool.
 */
package oracle.sysman.gcagent.sshclient;

public class SSHBoundedResourceException extends SSHException
{
    private static final long serialVersionUID = 1L;

    public SSHBoundedResourceException(String msg)
    {
        super(msg);
    }
}
