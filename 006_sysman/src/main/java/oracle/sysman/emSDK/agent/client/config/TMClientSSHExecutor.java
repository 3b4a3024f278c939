/*
 * Runs command lines on an agent's host over SSH. A caller first gets an auth scheme for an agent
 * by name, then passes it to execute with the agent GUID, the command line and the environment
 * string, and gets back a CommandResult or a comm or privilege exception. The remaining methods
 * supply the proxy settings applied to a JSch Session.
 */
package oracle.sysman.emSDK.agent.client.config;

import com.jcraft.jsch.Session;

import oracle.sysman.emSDK.agent.CommandResult;
import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.emSDK.agent.client.TMPrivilegeException;
import oracle.sysman.emSDK.agent.comm.TMCommException;

public interface TMClientSSHExecutor {
	CommandResult execute(TMSSHAuthScheme authScheme, String agentGUID,
			String[] commandLine, String envVars)
			throws TMCommException, TMPrivilegeException;

	TMSSHAuthScheme getSSHAuthSchemeForAgent(String agentName) throws Exception;

	String getStateDirForPaasAgent(String agentName) throws Exception;

	boolean setProxyInSession(Session session) throws Exception;

	ProxyInfo getProxyInfo() throws Exception;
}
