/*
 * Supplies an untyped connection object for SSHProcessBuilder.start to pass on.
 */
package oracle.sysman.gcagent.sshclient;

public interface SSHWrappedConnection
{
    
    public Object getConnection();
    
}
