/*
 * Declares the remote-monitoring settings a target supplies: remote JAVA_HOME, PERL_BIN, the
 * staging directory and the credential reference used to reach the host.
 */
package oracle.sysman.gcagent.metadata;

public interface RemoteMonitoringSpecification
{
	//-- Properties --//
	public static final String REMOTE_MONITORING_DEFAULT_HOST_CRED_REF="HostCredsPrivMon";
	public static final String REMOTE_MONITORING_ADMIN_HOST_CRED_REF="HostCredsPrivAdmin";
	
	//-- Methods --//
	
	/**
	 * @return JAVA_HOME for the remote agent environment
	 */
	String getJavaHome();
	
	/**
	 * @return PERL_BIN for the remote agent environment
	 */
	String getPerlBin();
	
	/**
	 * @return the Remote Agent host's location where plugin staging is expected to happen
	 */
	String getEmStageDir();
	
	
	/**
	 * @return the name of the credentials ref that will be use to authenticate with remote agent/host
	 */
	String getCredentialRef();
}
