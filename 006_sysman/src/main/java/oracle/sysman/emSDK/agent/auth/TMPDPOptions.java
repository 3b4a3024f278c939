/*
 * The privilege delegation an SSH login runs commands through (e.g. sudo): its kind and the user
 * it runs them as.
 */
package oracle.sysman.emSDK.agent.auth;

import java.util.Properties;

public class TMPDPOptions implements java.io.Serializable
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

    /**
     * The delegation that a caller's own (not trusted) properties ask for: EMPDP names its kind
     * (SUDO or PBRUN) and EMPDP_RUNAS the user; null when EMPDP is not given.
     */
    public static TMPDPOptions getNonTrustedPDPOptions(Properties props)
    {
        String pdpType = props.getProperty("EMPDP");
        if (pdpType == null || pdpType.trim().isEmpty())
            return null;
        pdpType = pdpType.trim().toUpperCase();
        if (!pdpType.equals("SUDO") && !pdpType.equals("PBRUN"))
            throw new IllegalArgumentException("Unknown privilege delegation EMPDP=" + pdpType);
        return new TMPDPOptions(pdpType, props.getProperty("EMPDP_RUNAS"));
    }
}
