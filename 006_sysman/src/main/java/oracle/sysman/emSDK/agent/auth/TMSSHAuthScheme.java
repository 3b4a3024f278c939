/*
 * Authenticates over SSH to the host in its host info, as its user.
 */
package oracle.sysman.emSDK.agent.auth;

public abstract class TMSSHAuthScheme extends TMAuthScheme
{
    private TMSSHHostInfo sshHostInfo;

    protected TMSSHAuthScheme(String username, TMSSHHostInfo sshHostInfo)
    {
        super(username);
        this.sshHostInfo = sshHostInfo;
    }

    public TMSSHHostInfo getSshHostInfo()
    {
        return sshHostInfo;
    }

    public void setSshHostInfo(TMSSHHostInfo sshHostInfo)
    {
        this.sshHostInfo = sshHostInfo;
    }

    private TMPDPOptions pdpOptions;

    /** the privilege delegation the login runs commands through, or null for none */
    public TMPDPOptions getPDPOptions()
    {
        return pdpOptions;
    }

    public void setPDPOptions(TMPDPOptions pdpOptions)
    {
        this.pdpOptions = pdpOptions;
    }
}
