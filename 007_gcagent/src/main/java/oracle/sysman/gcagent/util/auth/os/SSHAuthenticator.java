/*
 * Runs the command over SSH on the host of an SSH auth scheme, as its user. The environment
 * is passed through env(1) ahead of the command; every argument is quoted for the remote shell.
 * A refused login is an authentication failure with the SSH client's message.
 */
package oracle.sysman.gcagent.util.auth.os;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.gcagent.sshclient.SSHAuthException;
import oracle.sysman.gcagent.sshclient.SSHException;
import oracle.sysman.gcagent.sshclient.SSHProcessBuilder;
import oracle.sysman.gcagent.util.auth.AuthException;
import oracle.sysman.gcagent.util.auth.AuthenticatorInvocationException;
import oracle.sysman.gcagent.util.auth.os.ssh.SSHAuthUtils;

public class SSHAuthenticator extends OSChannelAuthenticator
{
    /**
     * Wraps s in single quotes for a POSIX shell and turns each embedded quote into '\'' (close,
     * escaped quote, reopen), so it's becomes 'it'\''s'.
     */
    static String quote(String s)
    {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    @Override
    protected AuthProcess launch() throws AuthException
    {
        // A scheme that is not an SSH scheme fails here with ClassCastException.
        TMSSHAuthScheme scheme = (TMSSHAuthScheme) params.getAuthScheme();
        List<String> cmd = new ArrayList<String>();
        // env is added only when there are variables, so an empty or null map runs the command
        // bare. Each NAME=value pair is quoted as one argument to env.
        if (params.getEnv() != null && !params.getEnv().isEmpty())
        {
            cmd.add("env");
            for (Map.Entry<String, String> e : params.getEnv().entrySet())
                cmd.add(quote(e.getKey() + "=" + e.getValue()));
        }
        for (String arg : params.getCmdLineList())
            cmd.add(quote(arg));
        // The redirection stays unquoted so that the remote shell reads it as 2>&1 and not as an
        // argument to the command.
        if (params.isRedirectError())
            cmd.add("2>&1");
        SSHProcessBuilder pb = new SSHProcessBuilder(cmd, params.getEnv(), params.isRedirectError());
        // Both lookups run before the try block, so an unsupported scheme or one with no host
        // escapes as IllegalArgumentException, not AuthException.
        pb.setSSHCredentials(SSHAuthUtils.getSSHCredential(scheme));
        pb.setConnectionParameters(SSHAuthUtils.getSSHConnectionParameters(scheme));
        try
        {
            // The pid is 0 because the process runs on the remote host, not on this one.
            return new AuthProcess(pb.start(), scheme, 0);
        }
        catch (SSHAuthException e)
        {
            // A refused login is reported with the user and the host.
            throw new AuthenticatorInvocationException(new AuthMessage("Authentication failed for " + scheme.getUsername()
                    + " on " + scheme.getSshHostInfo().getHostname() + ": " + e.getMessage(), false), e);
        }
        catch (SSHException | IOException e)
        {
            // Any other SSH or I/O failure names only the host, and its message flag is true,
            // unlike the login failure's.
            throw new AuthenticatorInvocationException(new AuthMessage("Cannot run the command over SSH on "
                    + scheme.getSshHostInfo().getHostname() + ": " + e.getMessage(), true), e);
        }
    }
}
