/*
 * Runs the command on this host as the user of local host credentials (TMNativeAgentAuthScheme),
 * through the agent's setuid helper <emdRoot>/sbin/nmo: "nmo exec <user> <command> [args]" reads
 * the password as the first line of its stdin and answers a status line (an NMOError code) on
 * stdout before the command's own output. Any status but NMO_OK is an authentication failure
 * with that status's message.
 */
package oracle.sysman.gcagent.util.auth.os.nativeagent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.auth.TMNativeAgentAuthScheme;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.util.auth.AuthException;
import oracle.sysman.gcagent.util.auth.AuthenticatorInvocationException;
import oracle.sysman.gcagent.util.auth.os.AgentUserAuthenticator;
import oracle.sysman.gcagent.util.auth.os.AuthProcess;
import oracle.sysman.gcagent.util.config.SystemProperties;

public class NativeAgentAuthenticator extends AgentUserAuthenticator
{
    @Override
    protected AuthProcess launch() throws AuthException
    {
        TMNativeAgentAuthScheme scheme = (TMNativeAgentAuthScheme) params.getAuthScheme();
        List<String> cmd = new LinkedList<String>(params.getCmdLineList());
        cmd.addAll(0, Arrays.asList(FileUtils.connect(SystemProperties.getSbinDir(), "nmo"), "exec", scheme.getUsername()));
        params.setCmdLineList(cmd);
        AuthProcess process = super.launch();
        StringBuilder status = new StringBuilder();
        try
        {
            process.getOutputStream().write((scheme.getPassword() + "\n").getBytes());
            process.getOutputStream().flush();
            InputStream out = process.getInputStream();
            for (int c = out.read(); c != -1 && c != '\n'; c = out.read())
                status.append((char) c);
        }
        catch (IOException e)
        {
            status.append(e.getMessage());
        }
        NativeAgentAuthProcess.NMOError error = NativeAgentAuthProcess.NMOError.fromStatus(status.toString());
        if (error == NativeAgentAuthProcess.NMOError.NMO_OK)
            return process;
        process.destroy();
        throw new AuthenticatorInvocationException(error != null ? error.toAuthMessage()
                : new AuthMessage("nmo did not log in " + scheme.getUsername() + ": " + status, false), null);
    }
}
