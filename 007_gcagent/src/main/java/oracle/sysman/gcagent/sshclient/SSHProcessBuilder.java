/*
 * Builds a single command line from a list of tokens and runs it on a remote host over JSch. It
 * returns an SSHProcess that holds the channel and its stdout, stdin and stderr streams. The JSch
 * object and connection settings come from the inherited SSHConnection state. The channel is taken
 * either from a cached session supplied by SSHConnectionManager or from a new session opened for
 * this call. When a cached-session channel fails to connect with "channel is not opened", that
 * session is invalidated and the loop asks for another. JSch exceptions are translated at the end
 * into SSHAuthException or SSHException, depending on a message and stack-frame check.
 */
package oracle.sysman.gcagent.sshclient;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.common.StringUtils;

public class SSHProcessBuilder extends SSHConnection 
{
    
    private static final Logger logger = LoggerFactory.getLogger(SSHProcessBuilder.class);

    /**
     * The command tokens, environment map and redirect flag are kept as the exact references the
     * caller passed. buildCommandLine reads commandList on every start, so changes to the caller's
     * list show up in the next launch.
     */
    private List<String> commandList;

    private Map<String, String> envMap;

    private boolean redirectError;

    public SSHProcessBuilder(List<String> command, Map<String, String> env,
            boolean redirectError) {
        super();
        this.commandList = command;
        this.envMap = env;
        this.redirectError = redirectError;
    }

    public List<String> getCommand() {
        return commandList;
    }

    public Map<String, String> getEnvironment() {
        return envMap;
    }

    public boolean isRedirectError() {
        return redirectError;
    } 

    /**
     * Runs with no wrapped connection and always opens a new session, through start(null, false).
     */
    public SSHProcess start() throws SSHException, IOException 
    {
        return start(null);
    }

    /**
     * Same as passing a null wrapped connection to the two-argument start; true takes the channel
     * from a cached session.
     */
    public SSHProcess start(boolean useCachedSession) throws SSHException, IOException 
    {
        return start(null, useCachedSession);
    }

    /**
     * Launches a remote command via JSch
     * 
     * @param wrappedConnection Connection and credential properties for the remote machine
     * @param useCachedSession if false, executes the command as a separate ssh session. If
     *        true: Executes command over a session cache.
     * @return Returns a SSHProcess object, which can be used to control the 
     * remote command.
     * @throws SSHException
     * @throws IOException
     */
    public SSHProcess start(SSHWrappedConnection wrappedConnection, boolean useCachedSession) 
            throws SSHException, IOException 
    {
        SSHProcess sshProc = null;
        String cmdLine;
        Channel jschChannel;
        
        try 
        {
        	// An empty command list joins to an empty string, which is rejected here with
        	// SSHException code 8 before any network work.
        	cmdLine = buildCommandLine();
            if (cmdLine.isEmpty()) 
            {
                throw new SSHException(8, 
                                       "Invalid commandlne");
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("SSHProcessBuilder: Launching command=\"" + 
                                      cmdLine + "\"");
            }

            jschChannel = null;
            Session jschSession = null;
            SSHConnectionManager.CachedSessionWrapper sessionWrapper = null;

            // The inherited getConnection supplies the JSch instance used on both session paths;
            // it is also handed to SSHProcess at the end.
            JSch jsch = getConnection(wrappedConnection);

            // Open channel to execute the command
            int retryConnectChanel = 0;
            // The outer loop normally runs once. It repeats only when a cached-session channel
            // fails to connect with "channel is not opened", at most three extra times, so there
            // are up to four connect attempts in all.
            boolean allowRetryConnectChanel = true;
            InputStream command_out = null;
            OutputStream command_in = null;
            InputStream command_err = null;
            while(allowRetryConnectChanel)
            {
                allowRetryConnectChanel = false;
                boolean isChannelFromCachedSesion = false;
                if(useCachedSession)
                {
                    // Each pass of the outer loop asks the handler for a session afresh, which
                    // matters after inValidateSession below has marked the previous one.
                    SSHConnectionManager.SessionHandler sessionHandler = SSHConnectionManager.getInstance().getSessionHandler(this);
                    int retries = 0;
                    // Two tries at obtaining a channel; each JSchException from obtainChannel
                    // counts as one failure, and the next try fetches the session from the handler
                    // again.
                    while(retries<2)
                    {
                        sessionWrapper = sessionHandler.getSession(jsch);
                        try
                        {
                            jschChannel = sessionWrapper.obtainChannel();
                            isChannelFromCachedSesion = true;
                            if(logger.isDebugEnabled())
                            {
                                logger.debug("Diag 27207618 : opened channel from cached session");
                            }
                            break;
                        }
                        catch(JSchException jex)
                        {
                            retries++;
                            if(logger.isDebugEnabled())
                            {
                                logger.debug(String.format("Failure in obtaining channel. Retry - %d of 2", retries), jex);
                            }
                        }
                    }
                    // A null channel here means no obtain attempt produced one; the cached
                    // session's id is appended to the message.
                    if(jschChannel==null)
                    {
                        throw new SSHException("Unable to open jsch channel in cached session"+sessionWrapper.getId());
                    }
                    
                }
                else
                {
                    // New-session path: the Session comes from the inherited applySSHParameters
                    // and is connected here, with the inherited connect timeout when it is set and
                    // without a timeout argument otherwise.
                    jschSession = applySSHParameters(jsch);
                    if (getConnectTimeout() != null)
                    {
                        jschSession.connect(getConnectTimeout().intValue());
                    }
                    else
                    {
                        jschSession.connect();
                    }
                    jschChannel = jschSession.openChannel("exec");
                    if (logger.isDebugEnabled()) 
                    {
                        logger.debug("Diag 27207618 : opened channel from newly created session");
                    }
                }// else
                // Assign command to execute
                ((ChannelExec) jschChannel).setCommand(cmdLine);

                // Get I/O streams for remote command
                // These streams are set up before channel is opened
                command_out = jschChannel.getInputStream();
                command_in = jschChannel.getOutputStream();
                command_err = ((ChannelExec) jschChannel).getErrStream();

                try
                {
                    // The channel connect waits up to 60000 ms; on success the break leaves the
                    // outer loop with the streams captured above.
                    jschChannel.connect(60000);
                    if (logger.isDebugEnabled()) 
                    {
                        logger.debug("Diag 27207618 : channel connected");
                    }
                    break ;
                }
                catch(JSchException e)
                {
                    String msg = e.getMessage();
                    // Only cached-session channels are retried, and only for this message. Trace:
                    // failures seen with retryConnectChanel at 0, 1 and 2 each retry, and the
                    // fourth failure sees 3 and rethrows. A null message always rethrows.
                    if(isChannelFromCachedSesion &&  retryConnectChanel<3 && msg!=null && msg.contains("channel is not opened"))
                    {
                        retryConnectChanel++;
                        allowRetryConnectChanel = true;
                        sessionWrapper.inValidateSession();
                        if (logger.isDebugEnabled()) 
                        {
                            logger.debug("Diag 27207618 : Cached session invalidated. channel connect retry called, count : "+retryConnectChanel+", Msg: "+msg);
                        }
                    }
                    else
                    {
                        if (logger.isDebugEnabled()) 
                        {
                            logger.debug("Diag 27207618 : channel connect error, msg : "+msg);
                        }
                        // a session opened for this call alone is not kept by anyone else
                        if (jschSession != null)
                        {
                            jschSession.disconnect();
                        }
                        throw e;
                    }
                }
            }

            // With a cached session the cached wrapper is passed and jschSession stays null;
            // otherwise the newly connected session is wrapped in BaseSessionWrapper.
            sshProc = new SSHProcess(jsch, 
                       (useCachedSession ? sessionWrapper : new SSHProcess.BaseSessionWrapper(jschSession) ), 
                       jschChannel,
                       command_out, command_in, command_err);
        	
        }
        catch (JSchException e) 
        {
            // translate from JSch to SSHConector Exception
            
            if (isAuthenticationException(e))
            {
                // Authentication failures become SSHAuthException and all other JSch errors become
                // SSHException. IOException from the stream getters is not caught here and
                // propagates as is.
                throw new SSHAuthException(e.getMessage(), e);
            } 
            else
            {        
                throw new SSHException(e.getMessage(), e);
            }
            
        }

        return sshProc;
    }

	/** 
	 * Determine whether the given exception is an authentication exception.
	 * Returns true if the JschException was thrown when authenticating
	 *
	 *
	 * @param exception The JschException
     * @return true if its an authentication exception; false otherwise
	 */
    private boolean isAuthenticationException(JSchException exception)
    {
        if (exception == null)
        {
            return false;
        }
        // Message will be of the form "Auth cancel", "Auth fail", "Auth partial", "Auth redirect"
        String msg = exception.getMessage();
        // An exact, case-insensitive "Auth fail" message is enough; any other message falls
        // through to the stack check.
        if (!StringUtils.isEmpty(msg) && msg.equalsIgnoreCase("Auth fail"))
        {
            return true;
        }
        
        boolean isAuthException = false;
        // Element 0 is where the exception was thrown, and higher indexes are its callers. A match
        // needs a start frame in a class whose name begins with com.jcraft.jsch.UserAuth, called
        // directly by a method named connect. Example: that start frame at index 3 with a connect
        // frame at index 4 gives true; the same start frame as the last element gives false.
        StackTraceElement[] elements = exception.getStackTrace();
        if (elements != null)
        {
            int depth = elements.length;
            for (int pointer = 0; pointer < depth; pointer++)
            {
                if (elements[pointer].getClassName().startsWith("com.jcraft.jsch.UserAuth") && 
                        elements[pointer].getMethodName().equals("start"))
                {
                    if ((pointer + 1) < depth && elements[pointer + 1].getMethodName().equals("connect"))
                    {
                        isAuthException = true;
                        break;
                    }
                }
            }
        }        
        return isAuthException; 
    }
    
    /**
     * Starts a remote command via JSch
     * 
     * @param wrappedConnection Connection and credential properties for the remote machine
     * @return Returns a SSHProcess object, which can be used to control the 
     * remote command.
     * @throws SSHException
     * @throws IOException
     */
    public SSHProcess start(SSHWrappedConnection wrappedConnection) throws SSHException, IOException
    {
        return start(wrappedConnection, false);
    }
    
    /**
     * Tokens are joined with single spaces and are not quoted or escaped. ["ls", "-l", "/tmp"]
     * gives "ls -l /tmp", and ["echo", "a b"] gives "echo a b". iter only singles out the first
     * token, so no leading space is added.
     */
    String buildCommandLine() 
    {
        
        StringBuffer buf = new StringBuffer();
        int iter = 0;
        for (String token : commandList) 
        {
            if (iter++ > 0) 
            {
                buf.append(" ");
            }
            buf.append(token);
        }

        return buf.toString();
        
    }
    
    /**
     * Adds nothing to SSHConnectionCredential; it only gives that credential type a name nested in
     * this class.
     */
    public interface SSHCredential extends SSHConnectionCredential
    {
    	
    }
    
}
