/*
 * Identifies the connections of one user to one sshd (user, host, port); the key of the
 * per-user bound in SSHConnectionPool.
 */
package oracle.sysman.gcagent.sshclient;

public class SSHConnectionID
{
    private final String user;
    private final String host;
    private final int port;

    public SSHConnectionID(String user, String host, int port)
    {
        this.user = user;
        this.host = host;
        this.port = port;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields that equals compares, with null counting as 0, so equal IDs
        // hash alike and can serve as map keys.
        int result = 31 + ((host == null) ? 0 : host.hashCode());
        result = 31 * result + port;
        return 31 * result + ((user == null) ? 0 : user.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof SSHConnectionID))
            return false;
        SSHConnectionID other = (SSHConnectionID) obj;
        // A null user or host matches only a null in the other ID; the port must match exactly.
        return port == other.port && (user == null ? other.user == null : user.equals(other.user))
                && (host == null ? other.host == null : host.equals(other.host));
    }

    @Override
    public String toString()
    {
        // User "u", host "h" and port 22 give "u@h:22"; a null user prints as "null@h:22".
        return String.format("%s@%s:%d", user, host, port);
    }
}
