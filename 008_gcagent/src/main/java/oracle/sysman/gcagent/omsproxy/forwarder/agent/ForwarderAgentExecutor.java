/*
 * Runs commands for a forwarder target on the target's host over SSH, as the target's SSH
 * credentials (USERNAME with SSH_PVT_KEY or PASSWORD, SSHD_HOST/SSHD_PORT; the host defaults to
 * the target's host): execute starts a command and hands back its process (its stdin, stdout and
 * stderr are the pipe to the forwarder proxy), runSShCommandWithOutput runs one to its end.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.agent;

import java.io.IOException;
import java.util.List;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.credential.RemoteSSHCredential;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.sshclient.CommandOutput;
import oracle.sysman.gcagent.sshclient.SSHCommandExecutor;
import oracle.sysman.gcagent.sshclient.SSHException;
import oracle.sysman.gcagent.sshclient.SSHProcessBuilder;
import oracle.sysman.gcagent.sshclient.SSHUtils;
import oracle.sysman.gcagent.util.auth.os.ssh.SSHAuthUtils;

public class ForwarderAgentExecutor implements SSHCommandExecutor {
	protected final TargetID targetId;

	private final TMSSHAuthScheme authScheme;

	/**
	 * A credential that gives no SSH login is an IllegalArgumentException.
	 */
	public ForwarderAgentExecutor(TargetInstance target, Credential sshCredentials) {
		this.targetId = target.getID();
		RemoteSSHCredential sshCredential = new RemoteSSHCredential(sshCredentials);
		if (sshCredential.getSshdHost() == null || sshCredential.getSshdHost().isEmpty()) {
			sshCredential.setSshdHost(target.getOnHost());
		}
		try {
			TMAuthScheme scheme = sshCredential.extractAuthScheme();
			this.authScheme = (TMSSHAuthScheme) scheme;
		} catch (RemoteSSHCredential.SSHCredentialException e) {
			throw new IllegalArgumentException("No SSH login in the credentials of " + targetId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Starts the command on the target's host and returns its running process.
	 */
	public Process execute(List<String> cmdArgs) throws SSHException, IOException {
		SSHProcessBuilder pb = new SSHProcessBuilder(cmdArgs, null, false);
		pb.setSSHCredentials(SSHAuthUtils.getSSHCredential(authScheme));
		pb.setConnectionParameters(SSHAuthUtils.getSSHConnectionParameters(authScheme));
		return pb.start();
	}

	/**
	 * Runs the command on the target's host to its end and returns its exit code and output.
	 */
	protected CommandOutput runSShCommandWithOutput(List<String> cmdArgs)
			throws SSHException, IOException, InterruptedException {
		return SSHUtils.runSShCommandWithOutput(cmdArgs, this);
	}
}
