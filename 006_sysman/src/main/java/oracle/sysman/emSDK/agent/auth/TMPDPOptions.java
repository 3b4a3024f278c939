/*
 * The privilege delegation an SSH login runs commands through (e.g. sudo): its kind and the user
 * it runs them as.
 */
package oracle.sysman.emSDK.agent.auth;

public class TMPDPOptions
{
    private final String pdpType;
    private final String runAsUser;

    public TMPDPOptions(String pdpType, String runAsUser)
    {
        this.pdpType = pdpType;
        this.runAsUser = runAsUser;
    }

    public String getPdpType()
    {
        return pdpType;
    }

    public String getRunAsUser()
    {
        return runAsUser;
    }
}
