/*
 * The versions of the protocol between the agent and the management server, each with the text
 * that messages carry (an upload's OPV attribute).
 */
package oracle.sysman.emSDK.agent.util.version;

public enum ProtocolVersion
{
    V_12_1_0_1_0("12.1.0.1.0");

    private final String version;

    private ProtocolVersion(String version)
    {
        this.version = version;
    }

    public String getVersion()
    {
        return version;
    }
}
