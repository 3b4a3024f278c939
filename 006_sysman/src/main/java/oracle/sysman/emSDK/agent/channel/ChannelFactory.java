/*
 * Hands out the agent's channels: OS command channels for fetchlets and jobs.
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
}
