/*
 * Static helpers for remote command work. One validates proxy settings and installs a matching
 * JSch HTTP, SOCKS4 or SOCKS5 proxy on a Session; JSch uses a session's proxy when it connects, so
 * this belongs before Session.connect. The other runs a command through an SSHCommandExecutor and
 * gathers its exit code, stdout and stderr into a CommandOutput.
 */
package oracle.sysman.gcagent.sshclient;

import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.List;

import oracle.sysman.common.services.thread.InputStreamPuller;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;

public class SSHUtils
{

	private static final Logger logger = LoggerFactory.getLogger(SSHUtils.class);

	public static boolean setProxyInSession(Session jschSession,
	                                        ProxyType proxyType, 
	                                        String proxyHost, 
	                                        int proxyPort,
	                                        String proxyUser, 
	                                        String proxyPassword)
	{
		// Arguments are checked before the session is touched; a port of 0 or -1, for example,
		// throws IllegalArgumentException.
		GeneralUtils.checkNullArg(proxyType, "Null proxy type");
		StringUtils.checkEmpty(proxyHost, "ProxyHost");
		if (proxyPort <= 0)
		{
			throw new IllegalArgumentException("proxyPort must be positivie (not " + proxyPort + ")");
		}
		
		// Credentials are set only when both user and password are non-empty; a user with an empty
		// password goes through the proxy without authentication.
		boolean useAuthentication = (!StringUtils.isEmpty(proxyUser) && !StringUtils.isEmpty(proxyPassword));
		
		Proxy proxyObj;
		// Each case builds the JSch proxy class for that type with the same host, port and
		// optional credentials. Any other ProxyType constant throws UnsupportedOperationException
		// and leaves the session unchanged.
		switch (proxyType)
		{
		  case HTTP:
		    ProxyHTTP httpProxyObj = new ProxyHTTP(proxyHost, proxyPort);
		    proxyObj = httpProxyObj;

		    if (useAuthentication)
            {
		        httpProxyObj.setUserPasswd(proxyUser, proxyPassword);
            }
		    break;

		  case SOCKS4:
		    ProxySOCKS4 socks4ProxyObj = new ProxySOCKS4(proxyHost, proxyPort);
		    proxyObj = socks4ProxyObj;

		    if (useAuthentication)
		    {
		        socks4ProxyObj.setUserPasswd(proxyUser, proxyPassword);
		    }
		    break;
		    
		  case SOCKS5:
		    ProxySOCKS5 socks5ProxyObj = new ProxySOCKS5(proxyHost, proxyPort);
		    proxyObj = socks5ProxyObj;

		    if (useAuthentication)
		    {
		        socks5ProxyObj.setUserPasswd(proxyUser, proxyPassword);
		    }
		    break;
		    
		  default:
		    throw new UnsupportedOperationException("Unsupported proxy type: " + proxyType.name());
		}

		// The debug lines report type, host and port only; the user name and password are never
		// written to the log.
		if (logger.isDebugEnabled())
		{
		    if (useAuthentication)
		    {
                logger.debug(String.format("SSHUtils: Setting proxy using username and password (type=%s, host=%s, port=%d)", 
                                                   proxyType.name(), 
                                                   proxyHost, 
                                                   proxyPort));
		    }
		    else
		    {
                logger.debug(String.format("SSHUtils: Setting proxy (type=%s, host=%s, port=%d)",
                                                   proxyType.name(), 
                                                   proxyHost, 
                                                   proxyPort));		        
		    }
		}
		
		// Set proxy 
		jschSession.setProxy(proxyObj);
		
		// true is the only value returned; every failure ends in an exception instead.
		return true;
	}
	
	/**
	 * Execute a command and return the output as a CommandOutput object. The command
	 * to execute will be specified as the command arguments. The SSHCommand executor
	 * is used to run the command
     * 
	 * @param cmdArgs The command arguments to execute
     * @param executor A SSH Command executor instance
     * @return A CommandOutput object containing the output of the command whose arguments
     * are passed in
     * @throws SSHException if an error occurs in launching/managing the process
     * @throws IOException if I/O error occurs during reading stdout or stderr of the process
     * @throws InterruptedException Thread is interrupted
	 */
    public static CommandOutput runSShCommandWithOutput(List<String> cmdArgs, SSHCommandExecutor executor)
        throws SSHException, IOException, InterruptedException
    {
        // A null identity makes the overload below label the pullers with the first command
        // argument.
        return runSShCommandWithOutput(cmdArgs, executor, null);
    }
        
    /**
     * Execute a command and return the output as a CommandOutput object. The command
     * to execute will be specified as the command arguments. The SSHCommand executor
     * is used to run the command
     * 
     * @param cmdArgs The command arguments to execute
     * @param executor A SSH Command executor instance
     * @param identity Name used for the output pullers; defaults to the first argument
     * @return A CommandOutput object containing the output of the command whose arguments
     * are passed in
     * @throws SSHException if an error occurs in launching/managing the process
     * @throws IOException if I/O error occurs during reading stdout or stderr of the process
     * @throws InterruptedException Thread is interrupted
     */
    public static CommandOutput runSShCommandWithOutput(List<String> cmdArgs, SSHCommandExecutor executor,
                                                        String identity)
        throws SSHException, IOException, InterruptedException
    {
        GeneralUtils.checkNullArg(cmdArgs, "Null cmdArgs");
        GeneralUtils.checkNullArg(executor, "Null executor");
        if (cmdArgs.isEmpty())
        {
            throw new IllegalArgumentException("Empty cmdArgs");
        }
        
        // Example: cmdArgs ["ls", "-l"] with no identity gives the puller names "CMD_STDOUT:ls"
        // and "CMD_STDERR:ls".
        if (identity == null)
        {
            identity = cmdArgs.get(0);
        }
        
        InputStreamPuller stdOutPuller = null;
        InputStreamPuller stdErrPuller = null;
        try
        {
            Process process = executor.execute(cmdArgs);
            // Both pullers are attached right after launch and before waitFor, so the process
            // streams are already held while the process runs. Their collected text is read only
            // after the exit code is known.
            stdOutPuller = new InputStreamPuller(process.getInputStream(), "CMD_STDOUT:"+identity);
            stdErrPuller = new InputStreamPuller(process.getErrorStream(), "CMD_STDERR:"+identity);
            
            int exitCode = process.waitFor();    
            return new CommandOutput(exitCode, stdOutPuller.getOutput(), stdErrPuller.getOutput());   
        }
        finally
        {
            // The pullers are stopped on every path, including a failure or interruption in
            // waitFor. If execute itself throws, both are still null and nothing is stopped.
            if (stdOutPuller != null)
            {
                stdOutPuller.stop();
            }
            if (stdErrPuller != null)
            {
                stdErrPuller.stop();
            }
        }
    }
}
