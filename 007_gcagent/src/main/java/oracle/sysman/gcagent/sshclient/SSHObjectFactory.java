/*
 * Creates the resource that stands behind one reserved SSH connection.
 */
package oracle.sysman.gcagent.sshclient;

public interface SSHObjectFactory<T>
{
    public T createObject();
}
