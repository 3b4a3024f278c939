/*
 * The machine name and sshd port an SSH connection goes to.
 */
package oracle.sysman.gcagent.sshclient;

public class SSHConnectionParameters
{
    public static final int DEFAULT_SSHD_PORT = 22;

    private String machineName;
    private int sshdPort = DEFAULT_SSHD_PORT;

    public SSHConnectionParameters()
    {
    }

    public SSHConnectionParameters(String machineName, int sshdPort)
    {
        this.machineName = machineName;
        this.sshdPort = sshdPort;
    }

    public String getMachineName()
    {
        return machineName;
    }

    public void setMachineName(String machineName)
    {
        this.machineName = machineName;
    }

    public int getSshdPort()
    {
        return sshdPort;
    }

    public void setSshdPort(int sshdPort)
    {
        this.sshdPort = sshdPort;
    }

    /**
     * The pool key of the given user's connections to this machine and port.
     */
    public SSHConnectionID getConnectionIDForUser(String user)
    {
        if (machineName == null || user == null) {
            return null;
        }
        return new SSHConnectionID(user, machineName, sshdPort);
    }
}
