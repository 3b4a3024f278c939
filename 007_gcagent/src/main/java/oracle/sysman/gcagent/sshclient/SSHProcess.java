/*
 * Presents a command running on a JSch channel as a java.lang.Process, so callers can use the
 * standard Process API for its streams, exit status and termination. The channel's closed state
 * stands for process completion. exitValue reads the channel's exit status once it has closed, and
 * waitFor polls until it closes. The session sits behind SessionWrapper, and destroy uses it to
 * disconnect after closing the streams and the channel.
 */
package oracle.sysman.gcagent.sshclient;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

public class SSHProcess extends Process {
    private final static Logger logger = LoggerFactory.getLogger(SSHProcess.class);

    private final static int SSHPROCESS_INVALID_EXITCODE = -1;

    private JSch jsch;
    private SessionWrapper sessionWrapper;
    private Channel jschChannel;
    private InputStream commandOutput;
    private InputStream commandError;
    private OutputStream commandInput;

    public SSHProcess(JSch jsch, Session jschSession, Channel jschChannel, InputStream command_out, OutputStream command_in,
                    InputStream command_err) {
        // Wraps the raw session in a BaseSessionWrapper. A null session is accepted here, and
        // disconnect and keep-alive calls then do nothing.
        this(jsch, new BaseSessionWrapper(jschSession), jschChannel, command_out, command_in, command_err);
    }

    public SSHProcess(JSch jsch, SessionWrapper sessionWrapper, Channel jschChannel, InputStream command_out,
                    OutputStream command_in, InputStream command_err) {
        super();

        this.jsch = jsch;
        // Only the wrapper is required. A null channel is accepted, and exitValue and waitFor
        // reject it later.
        if (sessionWrapper == null) {
            throw new IllegalArgumentException("Session Wrapper = null");
        }
        this.sessionWrapper = sessionWrapper;
        this.jschChannel = jschChannel;
        this.commandOutput = command_out;
        this.commandError = command_err;
        this.commandInput = command_in;
    }

    /**
     * Session operations SSHProcess needs. Callers can pass their own implementation in place of a
     * raw JSch session.
     */
    public static interface SessionWrapper {
        boolean isValidSession();

        void disconnectSession();

        void setSessionAliveParams(int serverAliveInterval, int serverAliveCountMax);

    }

    public static class BaseSessionWrapper implements SessionWrapper {
        private Session jschSession;

        public BaseSessionWrapper(Session jschSession) {
            this.jschSession = jschSession;
        }

        @Override
        public boolean isValidSession() {
            // Only checks for null, not whether the session is still connected.
            return (jschSession != null);
        }

        @Override
        public void disconnectSession() {
            if (jschSession != null) {
                jschSession.disconnect();
            }
        }

        @Override
        public void setSessionAliveParams(int serverAliveInterval, int serverAliveCountMax) {
            // JSch takes the interval in milliseconds, and setting it can throw JSchException. A
            // failure is only logged, so the process keeps working without keep-alives.
            if (jschSession != null) {
                try {
                    jschSession.setServerAliveInterval(serverAliveInterval);
                    jschSession.setServerAliveCountMax(serverAliveCountMax);

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Setting serverAliveInterval=%d ms ; serverAliveCountMax=%d",
                                        jschSession.getServerAliveInterval(), jschSession.getServerAliveCountMax()));
                    }
                } catch (JSchException jse) {
                    logger.error("Could not apply jsch session alive params", jse);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Process#exitValue()
     */
    @Override
    public int exitValue() {
        int exitCode = SSHPROCESS_INVALID_EXITCODE;

        if (jschChannel == null) {
            throw new IllegalStateException("Channel is null");
        }
        // Follows the Process contract: calling exitValue while the command runs throws
        // IllegalThreadStateException instead of blocking.
        if (!jschChannel.isClosed()) {
            // Channel is still open, and still command is running
            throw new IllegalThreadStateException("Process is still running");
        } else {
            exitCode = jschChannel.getExitStatus();
        }
        return exitCode;
    }

    /* (non-Javadoc)
     * @see java.lang.Process#getErrorStream()
     */
    @Override
    public InputStream getErrorStream() {
        return commandError;
    }

    /* (non-Javadoc)
     * @see java.lang.Process#getInputStream()
     */
    @Override
    public InputStream getInputStream() {
        return commandOutput;
    }

    /* (non-Javadoc)
     * @see java.lang.Process#getOutputStream()
     */
    @Override
    public OutputStream getOutputStream() {
        return commandInput;
    }

    /* (non-Javadoc)
     * @see java.lang.Process#waitFor()
     */
    @Override
    public int waitFor() throws InterruptedException {
        int exitCode = SSHPROCESS_INVALID_EXITCODE;
        // Both jsch and the channel must be set, even though only the channel is used here.
        if (jsch == null || jschChannel == null) {
            throw new IllegalStateException("jsch state = null");
        }

        // Polls once a second, so it can return up to about a second after the channel closes. An
        // interrupt during sleep propagates as InterruptedException.
        while (true) {
            if (jschChannel.isClosed()) {
                // Exit while if the Channel is closed
                exitCode = exitValue();
                logger.debug("Exit Code=" + exitCode);
                break;
            }

            Thread.sleep(1000);
        }
        return exitCode;
    }

    @Override
    public void destroy() {
        if (logger.isDebugEnabled()) {
            logger.debug("Closing the streams");
        }
        // Streams are closed first, then the channel, then the session. Disconnecting the session
        // ends it for every other channel that shares it.
        safeCloseOutputStream(commandInput);
        safeCloseInputStream(commandOutput);
        safeCloseInputStream(commandError);

        if (jschChannel != null) {

            if (logger.isDebugEnabled()) {
                logger.debug("Disconnecting the channel");
            }
            jschChannel.disconnect();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Disconnecting the session");
        }
        sessionWrapper.disconnectSession();

        if (logger.isDebugEnabled()) {
            logger.debug("SSHProcess destroyed");
        }
    }

    public void setSessionAliveParams(int serverAliveInterval, int serverAliveCountMax) {
        sessionWrapper.setSessionAliveParams(serverAliveInterval, serverAliveCountMax);
    }

    /**
     * Close errors are swallowed so destroy can still release the remaining streams, the channel
     * and the session.
     */
    private void safeCloseInputStream(InputStream strm) {
        if (strm != null) {
            try {
                strm.close();
            } catch (IOException e) {
                // No op
            }
        }
    }

    private void safeCloseOutputStream(OutputStream strm) {
        if (strm != null) {
            try {
                strm.close();
            } catch (IOException e) {
                // No op
            }
        }
    }

}
