/*
 * Declares per-agent property lookups keyed by the agent's client name, a stored version string
 * for each agent, and a set of listeners that want to hear about versions. Every value comes back
 * as a string except the time zone, and the nested VersionListener is the callback type that
 * addVersionListener stores and getVersionListeners returns.
 */
package oracle.sysman.emSDK.agent.client.config;

import java.util.Collection;
import java.util.TimeZone;

public interface TMClientAgentMetadata {
	/**
	 * Target-type string for agent targets, shared by every implementation.
	 */
	public static final String AGENT_TARGET_TYPE = "oracle_emd";

	public String getAgentHostname(String agentName);

	public String getAgentVersion(String agentName);

	/**
	 * The version is stored as a raw string rather than a TMVersion, and the listener contract
	 * below points to this method.
	 */
	public void setAgentVersion(String agentName, String version);

	public void addVersionListener(VersionListener listener);

	public Collection<VersionListener> getVersionListeners();

	public String getAgentOracleHome(String agentName);

	public String getAgentState(String agentName);

	public TimeZone getAgentTimeZone(String agentName);

	/**
	 * Returns the target name of the agent (i.e emd property)
	 */
	public String getAgentTargetName(String agentName);

	public String getAgentOSName(String agentName);

	public String getAgentFileSeparator(String agentName);

	/**
	 * Returns the local listening host (i.e property localListeningHost of
	 * emd.properties)
	 */
	public String getAgentLocalListeningHost(String agentName);

	/**
	 * Returns the local listening port (i.e property localListeningPort of
	 * emd.properties)
	 */
	public String getAgentLocalListeningPort(String agentName);

	public interface VersionListener {
		/**
		 * <code>agentName</code> is the agent's client-name and
		 * <code>version</code> is either a valid TMVersion as a String or null
		 * <p>
		 * If the agent-version String cannot be converted to a valid TMVersion
		 * by TMVersion.getVersion(String version) then it should be treated as
		 * null
		 * 
		 * @see oracle.sysman.emSDK.agent.client.config.TMClientAgentMetadata#setAgentVersion(String,String)
		 */
		public void onVersion(String agentName, String version);
	}
}
