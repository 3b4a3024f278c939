/*
 * The agent's trust store for monitored servers (sysman/config/montrust/AgentTrust.jks under the
 * agent state directory) and the JVM's default trust settings pointed at it.
 */
package oracle.sysman.emSDK.agent.certificate;

import java.io.File;

import oracle.sysman.gcagent.util.config.ConfigManager;

public class MonTrustUtil
{
    public static String getAgentMonTrustJKSLocation()
    {
        String stateDir = ConfigManager.getInstance().getStateDir();
        return new File(stateDir, "sysman" + File.separator + "config" + File.separator
                        + "montrust" + File.separator + "AgentTrust.jks").getPath();
    }

    public static void setDefaultTrustEnvironment()
    {
        String location = getAgentMonTrustJKSLocation();
        if (new File(location).isFile())
            System.setProperty("javax.net.ssl.trustStore", location);
    }
}
