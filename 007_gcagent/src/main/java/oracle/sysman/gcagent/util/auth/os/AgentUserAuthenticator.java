/*
 * Runs the command on this host as the agent's own user.
 */
package oracle.sysman.gcagent.util.auth.os;

import java.io.IOException;

import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.gcagent.common.SafeProcessBuilder;
import oracle.sysman.gcagent.util.auth.AuthException;
import oracle.sysman.gcagent.util.auth.AuthenticatorInvocationException;

public class AgentUserAuthenticator extends OSChannelAuthenticator
{
    @Override
    protected AuthProcess launch() throws AuthException
    {
        // Subclasses may rewrite the command line in params before calling this method:
        // NativeAgentAuthenticator puts the nmo helper in front, so in that case this method
        // starts nmo.
        SafeProcessBuilder pb = new SafeProcessBuilder(params.getCmdLineList());
        // A null map leaves the builder's environment as it is; entries given replace variables of
        // the same name.
        if (params.getEnv() != null)
            pb.environment().putAll(params.getEnv());
        pb.redirectErrorStream(params.isRedirectError());
        try
        {
            Process p = pb.start();
            return new AuthProcess(p, params.getAuthScheme(), (int) p.pid());
        }
        catch (IOException e)
        {
            // A start failure becomes an invocation error that names the program, the first
            // element of the command line.
            throw new AuthenticatorInvocationException(new AuthMessage("Cannot run " + params.getCmdLineList().get(0)
                    + ": " + e.getMessage(), false), e);
        }
    }
}
