/*
 * Runs an OS command through an authenticator built from a TM auth scheme, so the child process is
 * started by the authenticator instead of directly. setAuthScheme must be called before
 * runStreamingCommand or runCommand. runStreamingCommand builds the command line and environment,
 * authenticates, and keeps the resulting AuthProcess as both authProcess and the inherited
 * streamingProcess; it also wraps stdout to strip the authenticator's filter pattern when one is
 * given. runCommand adds threads that drain stdout and stderr, optional stdin feeding, a timeout
 * interrupt and cleanup of unfinished processes. Error text merges messages from a failed
 * authenticator invocation, delimited auth data in the streams and the PDP invocation message.
 */
package oracle.sysman.gcagent.util.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.auth.InvalidAuthSchemeException;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.util.auth.AuthDelimitedInputStream;
import oracle.sysman.gcagent.util.auth.AuthEntity;
import oracle.sysman.gcagent.util.auth.AuthException;
import oracle.sysman.gcagent.util.auth.AuthenticatorFactory;
import oracle.sysman.gcagent.util.auth.AuthenticatorInvocationException;
import oracle.sysman.gcagent.util.auth.AuthenticatorStats;
import oracle.sysman.gcagent.util.auth.os.AuthProcess;
import oracle.sysman.gcagent.util.auth.os.OSChannelAuthenticator;
import oracle.sysman.gcagent.util.auth.util.PatternStripperInputStream;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.streams.BytePacketInputStream;
import oracle.sysman.gcagent.util.system.ThreadManager;

/**
 * Keeps per-run state in instance fields, so one instance tracks one command at a time; a second
 * run overwrites the process, streams and messages of the first.
 */
public class OSSecureChannel extends OSChannel implements oracle.sysman.emSDK.agent.channel.OSSecureChannel, OSSecureChannelStats
{

  private static Logger logger = LoggingManager.getLogger(OSSecureChannel.class);

  private static final String USER_PERL_EXECUTION_ENVVAR = "USER_PERL_EXECUTION";
  private static final String USER_PERL_TRACE_DIR_ENVVAR = "USER_PERL_TRACE_DIR";
  private static final String USER_PERL_TRACE_DIR_PROPNAME = "userPerlTraceDir";
  /**
   * The trace directory is exported to the child only when this property yields a non-empty value.
   */
  private static final ConfigProperty<String> USER_PERL_TRACE_DIR = Config.newStringProperty(
      USER_PERL_TRACE_DIR_PROPNAME, "");

  private TMAuthScheme authScheme;
  private AuthProcess authProcess;
  private OutputPullingRunnable procStdout;
  private OutputPullingRunnable procStderr;
  /**
   * When false, runCommand leaves a process that did not finish running and logs a warning instead
   * of calling terminate().
   */
  private boolean cleanupProcess = true;
  private AuthenticatorStats authenticatorStats;
  private AuthMessage authMessage;
  /**
   * Last-resort message in getAuthErrorMsg; terminate(scheme) clears it so a deliberate abort is
   * not reported as an invocation failure.
   */
  private AuthMessage pdpInvocationFailureMessage;
  /**
   * Null until runStreamingCommand authenticates; getInputStream returns this field rather than
   * the superclass stream, so callers see the filtered stream.
   */
  private InputStream channelInputStream;

  @Override
  public void setAuthScheme(TMAuthScheme scheme)
  {
    this.authScheme = scheme;
  }

  protected TMAuthScheme getAuthScheme()
  {
    return authScheme;
  }

  protected OSChannelAuthenticator getChannelAuthenticator() throws AuthException
  {
    // An AuthException here is turned into an IOException by runStreamingCommand.
    if (authScheme == null) {
      throw new AuthException("Authentication scheme is not set");
    }
    return AuthenticatorFactory.createOSChannelAuthenticator(authScheme);
  }

  /**
   * update environment specifically for Secure Channel.
   * 
   * @param environment the Environment
   */
  protected void updateSecureChannelEnvForPerl(Map<String, String> environment)
  {
    // Writes into the caller's map in place rather than into a copy.
    if (environment == null) {
      throw new IllegalArgumentException("environment map cannot be null");
    }

    // Add Perl options.
    updateEnvForPerl(environment);

    // Setup the plugin execution env for tracing.

    environment.put(USER_PERL_EXECUTION_ENVVAR, "1");

    String userPerlTraceDir = USER_PERL_TRACE_DIR.get();
    if ((userPerlTraceDir != null) && (!userPerlTraceDir.isEmpty())) {
      environment.put(USER_PERL_TRACE_DIR_ENVVAR, userPerlTraceDir);
    }
  }
  @Override
  public InputStream getInputStream()
  {
    return channelInputStream;
  }

  @Override
  public void runStreamingCommand(String command, Map<String, String> environment, List<String> args,
      boolean redirectErrorStream) throws IOException
  {
    // Each run gets a new execution ID, which is passed to the authenticator and used in the debug
    // logs.
    generateExecutionID();

    if (logger.isDebugEnabled()) {
      logger.debug(String.format("SecureChannel executing id=%s: Command(%s)", executionID,
          command));
    }
    try {
      OSChannelAuthenticator authenticator = getChannelAuthenticator();
      // Copies args so the caller's list is left unchanged, then puts the command first to form
      // the full argument vector.
      LinkedList<String> cmdList = new LinkedList<String>(args);
      cmdList.addFirst(command);

      // setup the Authenticator
      AuthEntity.ConfigParameters configParameters = authenticator.getAuthConfigParameters();
      // Guards the cast below; any other parameter type means the authenticator cannot launch a
      // process, so the run stops before anything starts.
      if (!(configParameters instanceof AuthProcess.AuthProcessConfigParameters)) {
        logger.error("Authenticator returns invalid Configuration Parameters");
        throw new IllegalStateException("Authenticator returns invalid Configuration Parameters");
      }

      // A caller-supplied map is modified by the Perl environment setup; only a null map is
      // replaced with a new one.
      Map<String, String> procEnv = environment;
      if (procEnv == null) {
        procEnv = new HashMap<String, String>();
      }

      updateSecureChannelEnvForPerl(procEnv);

      AuthProcess.AuthProcessConfigParameters authConfigParams = (AuthProcess.AuthProcessConfigParameters) configParameters;
      authConfigParams.setAuthScheme(authScheme);
      authConfigParams.setCmdLineList(cmdList);
      authConfigParams.setEnv(procEnv);
      authConfigParams.setRedirectError(redirectErrorStream);
      authConfigParams.setExecutionID(executionID);

      // setup and authenticate here
      authenticator.setup(authConfigParams);
      // authenticate() starts the process; storing it in streamingProcess as well lets terminate()
      // and the inherited stream accessors act on it.
      authProcess = authenticator.authenticate();
      streamingProcess = authProcess;
      this.authenticatorStats = authenticator.getAuthenticatorStats();
      pdpInvocationFailureMessage = authProcess.getPDPInvocationErrorMessage();
      // once the process is authenticated disable the error scanning
      authProcess.disableErrorScanning();

      // Read only after streamingProcess has been set by authentication.
      channelInputStream = super.getInputStream();

      byte[] srchPattern = authenticator.getInputStreamFilterPattern();
      if (srchPattern != null) {
        if (logger.isDebugEnabled()) {
          logger.debug(String
              .format("OSSecure channel will attempt filtering for authenticator pattern"));
        }
        // The pushback buffer lets the pattern stripper push back up to MAX_BUFFER_SIZE bytes it
        // has read ahead.
        PushbackInputStream pushbackChannelIS = new PushbackInputStream(channelInputStream,
            BytePacketInputStream.MAX_BUFFER_SIZE);
        channelInputStream = new PatternStripperInputStream(pushbackChannelIS, srchPattern,
            srchPattern.length);
      }

    }
    catch (AuthException e) {
      // Saved so getAuthErrorMsg, and through it stderrOutput, can still report the failure after
      // the exception has been thrown.
      if (e instanceof AuthenticatorInvocationException) {
        authMessage = ((AuthenticatorInvocationException) e).getAuthMessage();
      }
      if (logger.isDebugEnabled()) {
        logger.debug(String.format("OSSecureChannel caught: %s", e.toString()));
      }
      // Callers see only IOException; the original AuthException is kept as the cause.
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public void runCommand(String command, Map<String, String> environment, String args,
      boolean redirectErrorStream, boolean closeStdio, int timeout, boolean convert)
      throws IOException, InterruptedException
  {
    // The first element is the executable; removeFirst splits it from the remaining arguments.
    LinkedList<String> cmdLineList = buildInvocationCommand(command, args);
    Timer timer = null;
    boolean done = false;
    try {
      // setup process
      String cmd = cmdLineList.removeFirst();
      runStreamingCommand(cmd, environment, cmdLineList, redirectErrorStream);
      // This is designed to kill off bad or hung processes.  Interrupting this thread
      // will cause, in most situations, the thread to attempt to kill the process
      // in its finally clause.
      if (timeout != -1) {
        // A daemon timer, so a pending interrupt never keeps the JVM alive. A timeout of -1
        // disables it; otherwise the interrupt fires after the timeout, for example 10 s gives
        // 10000 ms.
        timer = new Timer(true);
        InterruptTimer interrupter = new InterruptTimer(Thread.currentThread());
        timer.schedule(interrupter, TimeUnit.SECONDS.toMillis(timeout));
      }
      String encoding = null;
      if (props != null) {
        encoding = props.getProperty(oracle.sysman.emSDK.agent.channel.OSChannel.ChannelProperty.CONVERT_FROM_CHARSET.getPropName());
      }
      boolean tracingEnabled = false;
      // tracker may not be initialized
      if (tracker != null) {
        if (tracker.isTracingEnabled()) {
          tracingEnabled = true;
        }
      }

      // This thread pulls data off of the processes stdio
      // stream.
      procStdout = new OutputPullingRunnable(getInputStream(), convert, encoding, tracingEnabled);
      Thread thread1 = ThreadManager.getInstance().newThread(procStdout);
      thread1.start();

      // This thread pulls data off of the processes stderr
      // stream.
      procStderr = new OutputPullingRunnable(getErrorStream(), convert, encoding, tracingEnabled);
      Thread thread2 = ThreadManager.getInstance().newThread(procStderr);
      thread2.start();

      // If system.in information was passed in, stream it
      // to the process; close the output stream if requested.
      if (stdinInput != null) {
        // The stdin text is converted to bytes with the platform default charset.
        this.getOutputStream().write(stdinInput.getBytes());
      }
      if (closeStdio) {
        try {
          getOutputStream().close();
        }
        catch (IOException e) {
          // Eat the exception.
          if (logger.isDebugEnabled()) {
            logger.debug("Exception during closing of OSChannel outputstream:", e);
          }
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Waiting for process to exit");
      }
      waiting = true;
      // An interrupt from the timer or from another thread ends this wait with
      // InterruptedException.
      waitFor();
      waiting = false;
      done = true;
      if (logger.isDebugEnabled()) {
        logger.debug("Process exited");
      }
    }
    catch (InterruptedException e) {
      // Tells both pullers to stop before the exception is rethrown; the process itself is dealt
      // with in the finally block.
      if (procStdout != null) {
        procStdout.setStop();
      }
      if (procStderr != null) {
        procStderr.setStop();
      }
      throw e;
    }
    finally {
      if (timer != null) {
        timer.cancel();
      }
      // done stays false after any exception, including a failed authentication, so the process is
      // terminated unless cleanup was switched off.
      if (!done) {
        if (cleanupProcess) {
          terminate();
        }
        else {
          logger
              .warn("Launched process has not been cleaned up.  This is "
                  + "typically associated with a failed kill command.  Check the "
                  + "output/error of the kill command.");
        }
      }
      // Checks and clears the interrupt flag, so an interrupt that arrived after waitFor returned
      // is still reported to the caller.
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
    }
  }

  @Override
  public String stderrOutput() throws IOException
  {
    // Null is returned when no run has produced stderr and there is no auth message.
    String error = null;
    String output = null;
    if (procStderr != null) {
      error = procStderr.getOutput();
      // stdout is read here only for the debug log.
      output = procStdout.getOutput();

      if (logger.isDebugEnabled()) {
        logger.debug("OSSecureChannel stderr:*" + error + "*");
        logger.debug("OSSecureChannel stdout:*" + output + "*");
      }
    }

    // prepend any authentication error message
    AuthMessage amesg = getAuthErrorMsg();
    if (amesg != null) {
      // The auth message is put in front with no separator, so message "M" and stderr "E" give
      // "ME".
      error = (error == null) ? amesg.getMessage() : amesg.getMessage() + error;
    }
    return error;
  }

  @Override
  public String stdoutOutput() throws IOException
  {
    String output = null;
    if (procStdout != null) {
      output = procStdout.getOutput();
    }
    return output;
  }

  @Override
  public void terminate()
  {
    // Does nothing before a command has been started.
    if (streamingProcess != null) {
      streamingProcess.destroy();
    }
  }

  @Override
  public int getChildPID()
  {
    // 0 is returned until a process has been authenticated.
    int pidChild = 0; // invalid pid is 0 .

    if (authProcess != null) {
      pidChild = authProcess.getChildPid();
    }

    return pidChild;

  }

  @Override
  public int terminate(TMAuthScheme scheme) throws InvalidAuthSchemeException
  {
    if (scheme == null) {
      throw new IllegalArgumentException("scheme = null");
    }

    if (authScheme == null) {
      throw new IllegalStateException(
          "OSSecureChannel: authScheme of the running process is null");
    }

    if (authProcess == null) {
      throw new IllegalStateException("OSSecureChannel: authProcess does not exist");
    }

    // Checks the scheme before anything is destroyed; a rejected scheme throws
    // InvalidAuthSchemeException and leaves the process running.
    authProcess.validateSchemeForAbort(scheme);

    // clear any failure message if set
    pdpInvocationFailureMessage = null;
    authProcess.destroy(scheme);
    // Returns the exit code recorded by the authenticated process after the scheme-based destroy.
    return authProcess.getTerminationExitCode();
  }

  @Override
  public AuthMessage getAuthErrorMsg()
  {
    // Order of precedence: delimited data on stderr, then on stdout, then the PDP message. The
    // saved authMessage survives only when stderr is not an AuthDelimitedInputStream, because a
    // null result from stderr replaces it.
    AuthMessage amesg = authMessage;

    InputStream errStream = this.getErrorStream();
    if (errStream instanceof AuthDelimitedInputStream) {
      amesg = getAuthErrorMsg((AuthDelimitedInputStream) errStream);
    }

    if (amesg == null) {
      InputStream inStream = this.getInputStream();
      if (inStream instanceof AuthDelimitedInputStream) {
        amesg = getAuthErrorMsg((AuthDelimitedInputStream) inStream);
      }
    }

    if (amesg == null) {
      amesg = pdpInvocationFailureMessage;
    }

    return amesg;
  }

  public void setCleanupProcess(boolean shouldCleanup)
  {
    this.cleanupProcess = shouldCleanup;
  }

  private AuthMessage getAuthErrorMsg(AuthDelimitedInputStream instream)
  {
    AuthMessage amesg = null;

    byte[] delimitedData = instream.getDelimBuffer();

    if (delimitedData != null) {
      // Decodes the delimited bytes with the platform default charset before authProcess parses
      // them into a message.
      StringBuffer delimStringBuffer = new StringBuffer(new String(delimitedData));
      amesg = authProcess.getAuthErrorMsg(delimStringBuffer);
    }

    return amesg;
  }

  @Override
  public AuthenticatorStats getAuthenticatorStats()
  {
    // Null until runStreamingCommand has authenticated a process.
    return this.authenticatorStats;
  }
}
