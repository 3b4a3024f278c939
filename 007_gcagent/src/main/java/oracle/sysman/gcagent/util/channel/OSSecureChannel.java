/*
 * Runs an operating-system command through an authenticator chosen from a TMAuthScheme, so the
 * launched process is an AuthProcess rather than a plain child. setAuthScheme must be called
 * first; runStreamingCommand then builds the command line and Perl environment, hands them to the
 * authenticator, stores the resulting process as streamingProcess and, when the authenticator
 * supplies a filter pattern, wraps stdout in a pattern-stripping stream. runCommand adds drain
 * threads for stdout and stderr, optional stdin input, an optional timer and a wait for exit, and
 * terminates the process on any other outcome. Afterwards stderrOutput and getAuthErrorMsg combine
 * captured output with authentication messages taken from delimited streams or stored at launch.
 */
package oracle.sysman.gcagent.util.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.util.auth.AuthDelimitedInputStream;
import oracle.sysman.gcagent.util.auth.util.PatternStripperInputStream;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class OSSecureChannel extends OSChannel implements
		oracle.sysman.emSDK.agent.channel.OSSecureChannel,
		OSSecureChannelStats {

	private static Logger logger = LoggingManager.getLogger(OSSecureChannel.class);

	/* Environment variables marking the execution of a user Perl script. */
	private static final String USER_PERL_EXECUTION_ENVVAR = "USER_PERL_EXECUTION";
	private static final String USER_PERL_TRACE_DIR_ENVVAR = "USER_PERL_TRACE_DIR";
	private static final String USER_PERL_TRACE_DIR_PROPNAME = "userPerlTraceDir";

	/**
	 * Agent config property userPerlTraceDir, empty by default; only a non-empty value is exported
	 * to the process as USER_PERL_TRACE_DIR.
	 */
	private static final oracle.sysman.emSDK.agent.config.ConfigProperty<String> USER_PERL_TRACE_DIR =
			oracle.sysman.emSDK.agent.config.Config.newStringProperty(USER_PERL_TRACE_DIR_PROPNAME, "");

	/**
	 * Set by setAuthScheme; required by getChannelAuthenticator and terminate(scheme), and copied
	 * into the process configuration on each run.
	 */
	private oracle.sysman.emSDK.agent.auth.TMAuthScheme authScheme;

	/**
	 * The process returned by the last authenticate call; it is also stored in the inherited
	 * streamingProcess, so the base channel streams and terminate() act on it.
	 */
	private oracle.sysman.gcagent.util.auth.os.AuthProcess authProcess;
	/**
	 * Drain workers created only by runCommand; they stay null after a bare runStreamingCommand,
	 * which is why the output getters test them.
	 */
	private OutputPullingRunnable procStdout;
	private OutputPullingRunnable procStderr;
	/**
	 * When false, a run that does not finish normally leaves the process alive and logs a warning
	 * instead of calling terminate().
	 */
	private boolean  cleanupProcess;

	private oracle.sysman.gcagent.util.auth.AuthenticatorStats authenticatorStats;
	/**
	 * Message from an AuthenticatorInvocationException during launch; getAuthErrorMsg uses it only
	 * when stderr is not a delimited stream.
	 */
	private oracle.sysman.emSDK.agent.auth.AuthMessage authMessage;
	/**
	 * PDP invocation error reported by the process at launch; the last fallback in
	 * getAuthErrorMsg, cleared by terminate(scheme).
	 */
	private oracle.sysman.emSDK.agent.auth.AuthMessage pdpInvocationFailureMessage;
	/**
	 * Stdout as seen by callers: the base channel stream, possibly wrapped to strip the
	 * authenticator's pattern.
	 */
	private InputStream channelInputStream;

	public OSSecureChannel() {
		super();
		// Processes are cleaned up by default when a run does not finish normally.
		cleanupProcess = true;
	}

	public void setAuthScheme(oracle.sysman.emSDK.agent.auth.TMAuthScheme scheme) {
		authScheme = scheme;
	}
	
	protected oracle.sysman.emSDK.agent.auth.TMAuthScheme getAuthScheme() {
		return authScheme;
	}
	
	/**
	 * Fails with AuthException before any process starts when no scheme was set;
	 * runStreamingCommand turns that into an IOException.
	 */
	protected oracle.sysman.gcagent.util.auth.os.OSChannelAuthenticator getChannelAuthenticator()
			throws oracle.sysman.gcagent.util.auth.AuthException {
		if (authScheme == null)
			throw new oracle.sysman.gcagent.util.auth.AuthException("Authentication scheme is not set");
		return oracle.sysman.gcagent.util.auth.AuthenticatorFactory.createOSChannelAuthenticator(authScheme);
	}
	
	/**
	 * Updates the Environment Map with existing Perl Settings and Secure Specific Tasks.
	 * @param environment
	 */	
	protected void updateSecureChannelEnvForPerl(Map<String, String> environment) {
		// The map is modified in place, so a null map cannot be accepted.
		if (environment == null) {
			String errmsg = "environment map cannot be null";
			throw new IllegalArgumentException(errmsg);
		}
		
		// Base Perl settings go in first, so the keys put below win over any same-named keys.
		updateEnvForPerl(environment);

		//Set User Perl Execution specific tasks.
		environment.put(USER_PERL_EXECUTION_ENVVAR, "1");
		String userPerlTraceDir = USER_PERL_TRACE_DIR.get();
		// An empty configured value exports nothing rather than an empty variable.
		if (userPerlTraceDir != null && !userPerlTraceDir.isEmpty())
			environment.put(USER_PERL_TRACE_DIR_ENVVAR, userPerlTraceDir);
	}

	/**
	 * Get the Channel Input Stream.
	 * 
	 * @return - InputStream - stdout of the executed process.
	 */
	@Override
	public InputStream getInputStream() {
		// Null until runStreamingCommand has got past authentication.
		return channelInputStream;
	}

	@Override
	public void runStreamingCommand(String command, Map<String, String> environment, List<String> args,
			boolean redirectErrorStream) throws IOException {

		// A new execution ID per run; it is logged and passed to the authenticator in the config
		// parameters.
		generateExecutionID();
		
		if (logger.isDebugEnabled())
			logger.debug(String.format("SecureChannel executing id=%s: Command(%s)", executionID, command));

		try {

			//Get an toolkit for the authentication scheme
			oracle.sysman.gcagent.util.auth.os.OSChannelAuthenticator authenticator = getChannelAuthenticator();
			
			// Set the command line arguments list
	    	LinkedList<String> cmdList = new LinkedList<String>(args); 
    		// The command becomes element 0 ahead of the arguments, e.g. command /bin/ls with args
    		// [-l] gives [/bin/ls, -l].
    		cmdList.addFirst(command);
	    	
			// Set Authentication config parameters
			oracle.sysman.gcagent.util.auth.AuthEntity.ConfigParameters configParameters = authenticator.getAuthConfigParameters();

	    	// Only AuthProcess parameters can carry the command line, environment and scheme set
	    	// below, so any other type stops the run before setup.
	    	if (!(configParameters instanceof oracle.sysman.gcagent.util.auth.os.AuthProcess.AuthProcessConfigParameters)) {
	    		logger.error("Authenticator returns invalid Configuration Parameters");
	    		throw new IllegalStateException("Authenticator returns invalid Configuration Parameters");
	    	}

	    	// A null environment becomes a new map; a caller's map is modified in place with the
	    	// Perl variables.
	    	Map<String, String> procEnv = environment;
	    	
	    	if (procEnv == null)
	    		procEnv = new HashMap<String, String>();
	    	
    		updateSecureChannelEnvForPerl(procEnv);
			
	    	oracle.sysman.gcagent.util.auth.os.AuthProcess.AuthProcessConfigParameters authConfigParams = 
	    			(oracle.sysman.gcagent.util.auth.os.AuthProcess.AuthProcessConfigParameters) configParameters;
	    	
	    	authConfigParams.setAuthScheme(authScheme);
	    	authConfigParams.setCmdLineList(cmdList);
	    	authConfigParams.setEnv(procEnv);
	    	authConfigParams.setRedirectError(redirectErrorStream);
	    	authConfigParams.setExecutionID(executionID);
    	
			// Setup must see the fully populated parameters before authenticate launches the
			// process.
			authenticator.setup(authConfigParams);

			// Invoke authentication
			authProcess = authenticator.authenticate();
			// The base channel reads stdout, stderr and stdin from streamingProcess, so this must
			// be set before super.getInputStream() below.
			streamingProcess = authProcess;
			
			// Assign this for fetching statistics from this
			authenticatorStats = authenticator.getAuthenticatorStats();

			// set the authmessage for later consumption
			pdpInvocationFailureMessage = authProcess.getPDPInvocationErrorMessage();

			// Disable PDP error message checking
	        authProcess.disableErrorScanning();

	        // super is needed because this class's getInputStream returns channelInputStream, the
	        // very field being initialised here.
	        channelInputStream = super.getInputStream();
	        
	        byte[] srchPattern = authenticator.getInputStreamFilterPattern();
	        if (srchPattern != null)
	        {
	        	if (logger.isDebugEnabled())
	        	{
		    		logger.debug(String.format("OSSecure channel will attempt filtering for authenticator pattern"));
	        	}
	        	// Callers then read stdout through PatternStripperInputStream over a pushback
	        	// stream sized to BytePacketInputStream.MAX_BUFFER_SIZE; with a null pattern
	        	// stdout stays unwrapped.
	        	PushbackInputStream pushbackChannelIS = new PushbackInputStream(channelInputStream, oracle.sysman.gcagent.util.streams.BytePacketInputStream.MAX_BUFFER_SIZE);
	        	channelInputStream = new PatternStripperInputStream(pushbackChannelIS, srchPattern, srchPattern.length);
	        }

		} catch (oracle.sysman.gcagent.util.auth.AuthException e) {

			// Only invocation failures carry an AuthMessage; it is kept so getAuthErrorMsg can
			// still report it after the IOException reaches the caller.
			if (e instanceof oracle.sysman.gcagent.util.auth.AuthenticatorInvocationException)  
				authMessage = ((oracle.sysman.gcagent.util.auth.AuthenticatorInvocationException) e).getAuthMessage();

			if (logger.isDebugEnabled()) 
				logger.debug(String.format("OSSecureChannel caught: %s", e.toString()));
			// Every authentication failure reaches callers as an IOException with the original as
			// its cause.
			throw new IOException(e.getMessage(),e);
			
		}
	}//end runStreamingCommand()

	@Override
	public void runCommand(String command, Map<String, String> environment, String args,
			boolean redirectErrorStream, boolean closeStdio, int timeout,
			boolean convert) throws IOException, InterruptedException {

		LinkedList<String> cmdLineList = buildInvocationCommand(command, args);

		java.util.Timer timer = null;
		boolean done = false;
		try {
			// The first element of the built list is the command; the rest is passed as the
			// argument list.
			String       cmd  = cmdLineList.removeFirst();
			runStreamingCommand(cmd, environment, cmdLineList, redirectErrorStream);

			// -1 means no timer. Otherwise a daemon timer schedules InterruptTimer, given the
			// calling thread, at the timeout in seconds, e.g. timeout 10 gives 10000 ms.
			if (timeout != -1) {
				timer = new java.util.Timer(true);
				InterruptTimer interrupter = new InterruptTimer(Thread.currentThread());
				timer.schedule(interrupter, TimeUnit.SECONDS.toMillis(timeout));
			}

			// The conversion charset comes from the CONVERT_FROM_CHARSET channel property when
			// properties are set, else null.
			String encoding = null;
			if (props != null)
				encoding = props.getProperty(oracle.sysman.emSDK.agent.channel.OSChannel.ChannelProperty.CONVERT_FROM_CHARSET.getPropName());
			
			boolean tracingEnabled = false;
			if (tracker != null && tracker.isTracingEnabled())
				tracingEnabled = true;
				
			// Both streams are drained on their own threads before waiting, so the process is not
			// left blocked on a full pipe while this thread sits in waitFor.
			procStdout = new OutputPullingRunnable(getInputStream(), convert, encoding, tracingEnabled);
			Thread thread1 = oracle.sysman.gcagent.util.system.ThreadManager.getInstance().newThread(procStdout);
			thread1.start();
									
			procStderr = new OutputPullingRunnable(getErrorStream(), convert, encoding, tracingEnabled);
			Thread thread2 = oracle.sysman.gcagent.util.system.ThreadManager.getInstance().newThread(procStderr);
			thread2.start();
									
			if (stdinInput != null) {
				// Input is encoded with the platform default charset and written before the
				// optional close below.
				getOutputStream().write(stdinInput.getBytes());
			}

			// Closing stdin after the write gives the process end-of-file; a failed close is only
			// logged.
			if (closeStdio) {
				try {
					getOutputStream().close();
				} catch (IOException e) {
					if (logger.isDebugEnabled())
						logger.debug("Exception during closing of OSChannel outputstream:", e);
				}
			}

			if (logger.isDebugEnabled())
				logger.debug("Waiting for process to exit");

			waiting = true;
			waitFor();
			waiting = false;
			// done is set only after a normal exit; every other path reaches the finally block
			// with done false.
			done = true;

			if (logger.isDebugEnabled())
				logger.debug("Process exited");
		} catch (InterruptedException e) {
			// Pullers are told to stop before the interrupt is rethrown; the finally block still
			// terminates the process.
			if (procStdout != null)
				procStdout.setStop();
			if (procStderr != null)
				procStderr.setStop();
			throw e;
		}
		finally {
			if (timer != null) {
				timer.cancel();
			}
			
			// The process is destroyed on any early exit unless setCleanupProcess(false) was
			// called.
			if (!done) {
				if (cleanupProcess)
					terminate();
				else
					logger.warn("Launched process has not been cleaned up.  This is typically " +
							"associated with a failed kill command.  Check the output/error " +
							"of the kill command.");
			}
			
			// Thread.interrupted() clears the flag and turns it into an InterruptedException;
			// thrown from finally, it replaces any exception already in flight.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		}
	}//end runCommand()
	
	/**
	 * Returns the error output collected from the execution
	 * 
	 */
	@Override
	public String stderrOutput() throws IOException {
		// Stays null when runCommand never created pullers; otherwise the stderr text, with stdout
		// read only for debug logging.
		String error = null;
		String output = null;
		if (procStderr != null) {
			error = procStderr.getOutput();
			output = procStdout.getOutput();
			if (logger.isDebugEnabled())
			{
				logger.debug("OSSecureChannel stderr:*"+error+"*");
				logger.debug("OSSecureChannel stdout:*"+output+"*");
			}
		}

		oracle.sysman.emSDK.agent.auth.AuthMessage amesg = getAuthErrorMsg();
		// An authentication message is prefixed directly to the stderr text, with no separator.
		if (amesg != null)
			error =  amesg.getMessage() + (error != null ? error : "");

		return error;
	}

	/**
	 * Returns the stdout output collected from the execution
	 * 
	 */
	@Override
	public String stdoutOutput() throws IOException {
		String output = null;
		if (procStdout != null) {
			output = procStdout.getOutput();
		}
		
		return output;
	}

	@Override
	public void terminate() {
		// Destroys whatever process runStreamingCommand last launched; does nothing before any
		// run.
		if (streamingProcess != null)
			streamingProcess.destroy();
	}

	public int getChildPID() {
		// 0 when no process has been launched yet.
		int pidChild = 0;
		if (authProcess != null)
			pidChild = authProcess.getChildPid();

	    return pidChild;
	}
	
	/**
	 * Fire a kill signal that comes from the specified user (corresponding to
	 * the given auth scheme) to the process
	 */
	public int terminate(oracle.sysman.emSDK.agent.auth.TMAuthScheme scheme)
			throws oracle.sysman.emSDK.agent.auth.InvalidAuthSchemeException {
		
		// Preconditions: a non-null scheme, plus a launched process whose scheme is set. The
		// process then checks that this scheme may abort it before anything is destroyed.
		if (scheme == null)
			throw new IllegalArgumentException("scheme = null");

		if (authScheme == null)
			throw new IllegalStateException(
					"OSSecureChannel: authScheme of the running process is null");
		
		if (authProcess == null)
			throw new IllegalStateException(
			"OSSecureChannel: authProcess does not exist");

		// The PDP message is cleared before destroying, so a deliberate abort is not later
		// reported through getAuthErrorMsg as a PDP invocation failure.
		authProcess.validateSchemeForAbort(scheme);
		
		//Reset pdpInvocationFailureMessage
		pdpInvocationFailureMessage  = null;
		
		authProcess.destroy(scheme);
	        
		// Returns the exit code the process reports after destroy.
		return authProcess.getTerminationExitCode();
	}//end terminate()


	/**
	 * Returns the authentication error message, taken from the delimited
	 * error or output stream, or else the stored authentication messages.
	 * @return the authentication error message, or null if there is none
	 */
	public oracle.sysman.emSDK.agent.auth.AuthMessage getAuthErrorMsg() {
		// Priority is a delimited stderr buffer, then a delimited stdout buffer, then the PDP
		// launch message. The launch authMessage survives only when stderr is not a delimited
		// stream, because that branch overwrites amesg even with null.
		oracle.sysman.emSDK.agent.auth.AuthMessage amesg = authMessage;

		InputStream errStream = getErrorStream();
		if (errStream instanceof AuthDelimitedInputStream) {
			amesg = getAuthErrorMsg((AuthDelimitedInputStream) errStream);
		}

		// Check the stdout for an error description
		if (amesg == null) {
			InputStream inStream = getInputStream();
			if (inStream instanceof AuthDelimitedInputStream) {
				amesg = getAuthErrorMsg((AuthDelimitedInputStream) inStream);
			}
		}

		if (amesg == null)
			amesg = pdpInvocationFailureMessage;

		return amesg;
	}
	
	public void setCleanupProcess(boolean shouldCleanup) {
		cleanupProcess = shouldCleanup;
	}
	
	/**
	 * Returns null when the stream captured no delimited bytes; otherwise the bytes are decoded
	 * with the default charset and parsed by authProcess.
	 */
	private oracle.sysman.emSDK.agent.auth.AuthMessage getAuthErrorMsg(AuthDelimitedInputStream instream) {
		oracle.sysman.emSDK.agent.auth.AuthMessage amesg = null;
		
		byte[] delimitedData = instream.getDelimBuffer();
		
		if(delimitedData != null) {
				StringBuffer delimStringBuffer=new StringBuffer(new String(delimitedData));
				amesg = authProcess.getAuthErrorMsg(delimStringBuffer);
			}
		
		return amesg;
		
	}	
	
	@Override
	public oracle.sysman.gcagent.util.auth.AuthenticatorStats getAuthenticatorStats() {
		// Null until the first runStreamingCommand reaches authentication.
		return authenticatorStats;
	}
}
