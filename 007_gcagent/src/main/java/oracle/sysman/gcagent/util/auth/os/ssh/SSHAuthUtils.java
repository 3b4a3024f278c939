/*
 * Turns an SSH auth scheme into what the SSH client connects with: its credential and the
 * host/port parameters.
 */
package oracle.sysman.gcagent.util.auth.os.ssh;

import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.auth.TMSSHKeysAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHPasswordAuthScheme;
import oracle.sysman.gcagent.sshclient.SSHConnection.SSHConnectionCredential;
import oracle.sysman.gcagent.sshclient.SSHConnectionParameters;
import oracle.sysman.gcagent.sshclient.SSHKeysCredential;
import oracle.sysman.gcagent.sshclient.SSHPasswordCredential;

public class SSHAuthUtils
{
    /**
     * Chooses by the scheme's concrete type: a keys scheme gives a key credential and a password
     * scheme a password credential. Any other SSH scheme throws IllegalArgumentException.
     */
    public static SSHConnectionCredential getSSHCredential(TMSSHAuthScheme scheme)
    {
        if (scheme instanceof TMSSHKeysAuthScheme)
            return new SSHKeysCredential(scheme.getUsername(), ((TMSSHKeysAuthScheme) scheme).getPrivateKey());
        if (scheme instanceof TMSSHPasswordAuthScheme)
            return new SSHPasswordCredential(scheme.getUsername(), ((TMSSHPasswordAuthScheme) scheme).getPassword());
        throw new IllegalArgumentException("Unsupported SSH auth scheme: " + scheme);
    }

    /**
     * Host and port both come from the scheme's host info. A scheme without host info is rejected
     * here rather than at connect time.
     */
    public static SSHConnectionParameters getSSHConnectionParameters(TMSSHAuthScheme scheme)
    {
        TMSSHHostInfo hostInfo = scheme.getSshHostInfo();
        if (hostInfo == null)
            throw new IllegalArgumentException("SSH auth scheme has no host: " + scheme);
        return new SSHConnectionParameters(hostInfo.getHostname(), hostInfo.getPort());
    }
}
