/*
 * Chooses the authenticator for an auth scheme: SSH schemes run on their host over SSH, the
 * agent user's scheme runs on this host, local host credentials on this host through nmo.
 */
package oracle.sysman.gcagent.util.auth;

import oracle.sysman.emSDK.agent.auth.TMAgentUserAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMNativeAgentAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.gcagent.util.auth.os.AgentUserAuthenticator;
import oracle.sysman.gcagent.util.auth.os.OSChannelAuthenticator;
import oracle.sysman.gcagent.util.auth.os.SSHAuthenticator;
import oracle.sysman.gcagent.util.auth.os.nativeagent.NativeAgentAuthenticator;

public class AuthenticatorFactory
{
    public static OSChannelAuthenticator createOSChannelAuthenticator(TMAuthScheme scheme) throws AuthException
    {
        if (scheme instanceof TMSSHAuthScheme)
            return new SSHAuthenticator();
        if (scheme instanceof TMAgentUserAuthScheme)
            return new AgentUserAuthenticator();
        if (scheme instanceof TMNativeAgentAuthScheme)
            return new NativeAgentAuthenticator();
        throw new AuthException("Unsupported authentication scheme: " + scheme);
    }

    /**
     * Command execution mode: an SSH scheme whose host info forbids wrapping, so the command runs
     * as it is on the SSH host, without the agent's remote launcher.
     */
    public static boolean isCmdExecutionMode(TMAuthScheme scheme)
    {
        if (!(scheme instanceof TMSSHAuthScheme))
            return false;
        TMSSHHostInfo hostInfo = ((TMSSHAuthScheme)scheme).getSshHostInfo();
        return hostInfo != null && hostInfo.isWrapForbidden();
    }
}
