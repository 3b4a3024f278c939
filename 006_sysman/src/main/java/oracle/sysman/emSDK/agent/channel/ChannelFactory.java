/*
 * Hands out the agent's channels: OS command channels for fetchlets and jobs (plain, or as the
 * user of an auth scheme), and the SQL
 * channel that keeps the database connection caches.
 */
package oracle.sysman.emSDK.agent.channel;

public class ChannelFactory
{
    private static final ChannelFactory instance = new ChannelFactory();

    public static ChannelFactory getChannelFactory()
    {
        return instance;
    }

    /**
     * A channel running commands as the agent's own user on this host.
     */
    public OSChannel newOSChannel()
    {
        return new oracle.sysman.gcagent.util.channel.OSChannel();
    }

    /**
     * A channel running commands as the user of the auth scheme it is given.
     */
    public OSChannel newOSSecureChannel()
    {
        return new oracle.sysman.gcagent.util.channel.OSSecureChannel();
    }

    /**
     * A channel running commands on a remote host: a secure channel given an SSH scheme.
     */
    public OSChannel newOSRemoteChannel()
    {
        return new oracle.sysman.gcagent.util.channel.OSSecureChannel();
    }

    /**
     * The channel giving the database connection caches.
     */
    public SqlChannel newSqlChannel()
    {
        return new oracle.sysman.gcagent.util.channel.SqlChannel();
    }
}
