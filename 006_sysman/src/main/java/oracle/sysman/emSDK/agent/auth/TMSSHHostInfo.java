/*
 * The host (and sshd port) an SSH auth scheme connects to; wrapForbidden keeps the command
 * from being wrapped in the agent's remote launcher.
 */
package oracle.sysman.emSDK.agent.auth;

public class TMSSHHostInfo implements java.io.Serializable
{
    public static final int DEFAULT_PORT = 22;

    private String hostname;
    private int port = DEFAULT_PORT;
    private boolean wrapForbidden;

    public TMSSHHostInfo()
    {
    }

    public TMSSHHostInfo(String hostname)
    {
        this.hostname = hostname;
    }

    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean isWrapForbidden()
    {
        return wrapForbidden;
    }

    public void setWrapForbidden(boolean wrapForbidden)
    {
        this.wrapForbidden = wrapForbidden;
    }
}
