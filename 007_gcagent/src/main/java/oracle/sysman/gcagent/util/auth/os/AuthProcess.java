/*
 * A process launched by an authenticator as the user of an auth scheme. It stands for the
 * launched process (streams, wait, exit code) and knows the scheme it runs under, so that only
 * a matching scheme may stop it.
 */
package oracle.sysman.gcagent.util.auth.os;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.auth.InvalidAuthSchemeException;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.gcagent.util.auth.AuthEntity;

public class AuthProcess extends Process
{
    /**
     * What to launch: the command line, its environment, whether stderr joins stdout, the
     * scheme and the caller's execution ID.
     */
    public static class AuthProcessConfigParameters implements AuthEntity.ConfigParameters
    {
        private TMAuthScheme authScheme;
        private List<String> cmdLineList;
        private Map<String, String> env;
        private boolean redirectError;
        private String executionID;

        public TMAuthScheme getAuthScheme()
        {
            return authScheme;
        }

        public void setAuthScheme(TMAuthScheme authScheme)
        {
            this.authScheme = authScheme;
        }

        public List<String> getCmdLineList()
        {
            return cmdLineList;
        }

        public void setCmdLineList(List<String> cmdLineList)
        {
            this.cmdLineList = cmdLineList;
        }

        public Map<String, String> getEnv()
        {
            return env;
        }

        public void setEnv(Map<String, String> env)
        {
            this.env = env;
        }

        public boolean isRedirectError()
        {
            return redirectError;
        }

        public void setRedirectError(boolean redirectError)
        {
            this.redirectError = redirectError;
        }

        public String getExecutionID()
        {
            return executionID;
        }

        public void setExecutionID(String executionID)
        {
            this.executionID = executionID;
        }
    }

    private final Process process;
    private final TMAuthScheme authScheme;
    private final int childPid;
    private int terminationExitCode;

    public AuthProcess(Process process, TMAuthScheme authScheme, int childPid)
    {
        this.process = process;
        this.authScheme = authScheme;
        this.childPid = childPid;
    }

    @Override
    public OutputStream getOutputStream()
    {
        return process.getOutputStream();
    }

    @Override
    public InputStream getInputStream()
    {
        return process.getInputStream();
    }

    @Override
    public InputStream getErrorStream()
    {
        return process.getErrorStream();
    }

    @Override
    public int waitFor() throws InterruptedException
    {
        return process.waitFor();
    }

    @Override
    public int exitValue()
    {
        return process.exitValue();
    }

    @Override
    public void destroy()
    {
        process.destroy();
    }

    /** the launched process's ID on this host, 0 when it runs elsewhere */
    public int getChildPid()
    {
        return childPid;
    }

    /** no launcher program stands between the agent and the process, so none can fail */
    public AuthMessage getPDPInvocationErrorMessage()
    {
        return null;
    }

    /** the process output carries no authentication report to scan for */
    public void disableErrorScanning()
    {
    }

    /**
     * Only a scheme of the same kind and user as the one the process runs under may stop it.
     */
    public void validateSchemeForAbort(TMAuthScheme scheme) throws InvalidAuthSchemeException
    {
        if (scheme.getClass() != authScheme.getClass()
                || !String.valueOf(scheme.getUsername()).equals(String.valueOf(authScheme.getUsername())))
            throw new InvalidAuthSchemeException("Process of " + authScheme + " cannot be stopped as " + scheme);
    }

    /** stops the process and keeps its exit code */
    public void destroy(TMAuthScheme scheme)
    {
        process.destroy();
        try
        {
            terminationExitCode = process.waitFor();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            terminationExitCode = -1;
        }
    }

    public int getTerminationExitCode()
    {
        return terminationExitCode;
    }

    /** the authentication report found in the process output, as a message */
    public AuthMessage getAuthErrorMsg(StringBuffer delimited)
    {
        String text = delimited.toString().trim();
        return text.isEmpty() ? null : new AuthMessage(text, false);
    }
}
