/*
 * Runs one gateway proxy process and manages its whole life. fpMain loads configuration and
 * logging, sends System.out and System.err to a file, and may apply configured fault injection. It
 * then uses the IS_MASTER counter to decide whether this process may run, which can mean stopping
 * an older instance, and records START or STOP in a status file. Next it starts the multiplex
 * pipe, the proxy server and the timer tasks, and blocks until shutdownSignal. With -inject and
 * -out it replays requests from a file through the pipe and writes each response to the out file.
 * Every fatal error goes through handleException, which maps it to an exit code.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oracle.sysman.common.services.thread.StoppableRunnable;
import oracle.sysman.common.services.thread.ThreadService;
import oracle.sysman.emSDK.agent.channel.ChannelFactory;
import oracle.sysman.emSDK.agent.channel.OSChannel;
import oracle.sysman.emSDK.agent.config.ConfigService;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.OSUtil;
import oracle.sysman.gcagent.common.PropertiesEncoderDecoder;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.msgserializer.ErrorHandler;
import oracle.sysman.gcagent.common.msgserializer.persister.PersisterMessageReceiver;
import oracle.sysman.gcagent.common.streams.PrintStreamAdapter;
import oracle.sysman.gcagent.omsproxy.forwarder.ChannelStore;
import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.EntityRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.EntityStreamingRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Information;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Request;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Response;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.StreamingRequest;
import oracle.sysman.gcagent.util.TimeoutException;
import oracle.sysman.gcagent.util.TimeoutHelper;
import oracle.sysman.gcagent.util.config.ConfigDefaults;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.system.ThreadManager;

/**
 * Gateway proxy main class, handles configuration and lifecycle of the proxy.
 * <P>
 * The main methods are:
 * <UL>
 * <LI>{@link #startup(PrintStream, InputStream, ErrorHandler)} --- Start all services
 * <LI>{@link #shutdownSignal()} --- Signals the proxy to shut down
 * </UL>
 * 
 */
public class FPMain
{
	/**
	 * Argument string passed to the control script by execStopRunningProxy to stop the proxy that
	 * is already running.
	 */
	public static final String STOP_FORWARDER_PROXY_CMD = "stop hybridgateway_proxy";
	/**
	 * Lives in the logging directory and holds one line of the form
	 * OPERATION|millis|timestamp|info. isProxyRunning reads it back.
	 */
	public static final String STATUS_FILE_NAME = "fproxy.status";
	public static final String STATUS_SEPARATOR = "|";
	/**
	 * Appended to the properties file path to name the file whose lock serializes updates of the
	 * IS_MASTER counter between processes.
	 */
	public static final String LOCK_FILE_EXT = ".lock";

	
	/**
	 * Static initializers run in textual order, so the default config location and the thread
	 * factory are set before the logger field and the singleton below are created.
	 */
	static
	{
		ConfigDefaults.initDefaultConfigFileLocation("sysman/config/fproxy.properties");
		
		System.setProperty("org.eclipse.jetty.util.log.class", JettyLoggerAdapter.class.getName());
		
		ThreadService.getInstance().setFactory(ThreadManager.getInstance());
	}
	private static final Logger logger = LoggingManager.getLogger(FPMain.class);
	/**
	 * Created eagerly after the logger. The identity field is computed here from the VM pid.
	 */
	private static final FPMain instance = new FPMain();
	
	/**
	 * Object used for synchronizing and being waited on to handle lifecycle of
	 * the service (Stopping the proxy)
	 */
	private Object lifeCycleObj = new Object();
	/**
	 * Set by shutdownSignal and tested by waitForSignal's loop while it holds lifeCycleObj.
	 */
	private boolean stopping;
	/**
	 * Null until fpMain creates it. handleException falls back to System.err while it is null.
	 */
	private StreamsRedirectToFile redirect;
	/**
	 * handleException writes to the logger only once this is true, so errors raised while loading
	 * configuration go only to the error stream.
	 */
	private boolean loggingInitialized;
	private Timer proxyTimer;

	/**
	 * Gates writeStatus. A process that exits during the counter check (for example with code 68)
	 * therefore leaves the running instance's START line untouched.
	 */
	private boolean passedMasterCheck;

	/**
	 * Prefix for log lines, "P" followed by the process id.
	 */
	private String identity = "P"+OSUtil.getVMPid();

	/**
	 * Non-null only when processArgs got both -inject and -out.
	 */
	private RequestInjecter injecter;

	/**
	 * Set by -inject or -out. In test mode startup and stop leave the proxy server alone.
	 */
	private boolean testMode;
	/**
	 * Main functionality, calls other initializations
	 *
	 * @param args arguments received from the command line. Used to identify fproxy
	 */
	public static void main(String[] args)
	{
		// Delegates to the singleton. Whether it returns normally or fails, the method ends by
		// terminating the JVM.
		instance.fpMain(args);
	}


	private FPMain()
	{
	}
	
	public static FPMain getInstance()
	{
		return instance;
	}


	/**
	 * Order matters here. Configuration and logging come first, because the nohup file path comes
	 * from the logging directory. The master check comes before any status write, and processArgs
	 * runs before startup because it sets testMode and injecter. Failures in the first block exit
	 * at once with no pipe to stop.
	 */
	public void fpMain(String[] args)
	{
		try
		{
			initialize();
			if(logger.isDebugEnabled())
			{
				logger.debug(identity +": Startup arguments: " + StringUtils.join(args, ", "));
			}
			injectError();
			// Output from System.out and System.err lands in this file from here on. Messages
			// printed to System.err by later steps, such as argument errors, therefore end up in
			// it.
			File file = new File(LoggingManager.getInstance().getLoggingDirectory(), "fproxy.nohup");
			redirect = new StreamsRedirectToFile(file);
		}
		catch(Throwable e)
		{
			handleException(e);
			return;
		}
		try
		{
			// May terminate the JVM (codes 68 or 69) or stop another running proxy. Returns 0 when
			// no -counter option is given.
			long isMasterCounter = checkIsMasterCounter(args);
			// Set only after the check passes, so exit calls made inside the check write no
			// status.
			passedMasterCheck = true;
			
			// Produces a line such as "START|<millis>|<timestamp>|IS_MASTER_COUNTER=5". This line
			// is what a later process's isProxyRunning looks for.
			writeStatus(StatusOperation.START, "IS_MASTER_COUNTER=" + isMasterCounter);
			if (args.length > 0)
			{
				processArgs(args);
			}
			// The pipe writes to the stdout captured before the redirect, because System.out now
			// feeds the nohup file. It reads requests from the process's stdin.
			startup(redirect.getOrigOut(), System.in, new ErrorHandler()
			{
				public void reportError(final Throwable th)
				{
					handleException(th);
				}
			});
			// Must follow startup, because it reads the server port and submits to the pipe that
			// startup initialized.
			sendConfigurationInformation();
			if(injecter != null)
				injecter.inject();
			// Blocks this thread until shutdownSignal is called from another thread.
			waitForSignal();
		}
		catch(Throwable e)
		{
			// stop runs here and not only in finally. handleException always ends in System.exit,
			// so the finally block is not reached on this path.
			stop();
			handleException(e);
		}
		finally
		{
			stop();
			if(redirect != null)
				redirect.close();
		}
		// Normal end: records a STOP status with exitCode=0 and terminates the JVM.
		exit(0);
	}
	/**
	 * Reads leading options two tokens at a time and stops at the first token without a dash or
	 * the first unknown option. A missing value returns early and leaves injecter null. For
	 * example, ["-counter","3","-inject","a","-out","b"] moves i through 0, 2, 4 and 6 and creates
	 * a RequestInjecter(a, b).
	 */
	private void processArgs(String[] args)
	{
		if(logger.isDebugEnabled())
			logger.debug("Proxy additional args: " + Arrays.toString(args));
		String inFileName = null;
		String outFileName = null;
		int i = 0;
		while (i < args.length && args[i].startsWith("-"))
		{
			if (args[i].equalsIgnoreCase("-forwarder"))
			{
				if (i + 1 >= args.length)
				{
					System.err.println("Missing forwarder name after -forwarder");
					return;
				}

				String forwarderName = args[i + 1];
				i += 2;
				logger.info(identity +": Executing for gateway: " + forwarderName);
			}
			else if(args[i].equalsIgnoreCase("-inject"))
			{
				if (i + 1 >= args.length)
				{
					System.err.println("Missing filename after -inject");
					return;
				}

				inFileName = args[i + 1];
				i += 2;
				testMode = true;
			}
			else if(args[i].equalsIgnoreCase("-out"))
			{
				if (i + 1 >= args.length)
				{
					System.err.println("Missing filename after -out");
					return;
				}
				outFileName = args[i + 1];
				i += 2;
				testMode = true;
			}
			else if(args[i].equalsIgnoreCase("-counter"))
			{
				// The -counter value was already consumed by checkIsMasterCounter, so both tokens
				// are skipped here. When -counter is the last token, i passes the end and the loop
				// stops.
				i += 2;
			}
			else
			{
				System.err.println("Unrecognized argument " + args[i]);
				break;
			}
		}
		// Injection needs both files. With only one of them, a message is printed and the run
		// continues without an injecter.
		if(!StringUtils.isEmpty(inFileName) && !StringUtils.isEmpty(outFileName))
		{
			File in = new File(inFileName);
			File out = new File(outFileName);
			injecter = new RequestInjecter(in, out);
		}
		else if(!StringUtils.isEmpty(inFileName))
		{
			System.err.println("Missing -out <filename>");
		}
		else if(!StringUtils.isEmpty(outFileName))
		{
			System.err.println("Missing -inject <filename>");
		}
	}

	/**
	 * If another process creates the file between exists() and createFile, the resulting
	 * FileAlreadyExistsException is only logged. Any other I/O error goes to handleException,
	 * which exits with 67.
	 */
	private void checkNCreateLockFile(File lockFile)
	{
		try
		{
			if (!lockFile.exists())
			{
				Files.createFile(lockFile.toPath());
			}
		}
		catch (FileAlreadyExistsException e)
		{
			logger.debug("Lock file laready exists" + lockFile);
		}
		catch (IOException e1)
		{
			logger.error("Could not create lockfile" + lockFile);
			handleException(e1);
		}
	}
	
	/**
	 * Looks for the first -counter and compares it with the persisted counter. An equal value
	 * starts without further checks, and a smaller value exits with 68. A larger value is saved
	 * under an exclusive file lock, and then any proxy recorded as running is stopped. For
	 * example, persisted 4 with argument 5 saves 5, stops a running instance and returns 5, while
	 * persisted 4 with argument 3 exits.
	 */
	private long checkIsMasterCounter(String[] args)
	{
		long counter = 0;
		for (int i = 0; i < args.length; i++)
		{
			if (!args[i].equalsIgnoreCase("-counter"))
				continue;
			if (i + 1 >= args.length)
			{
				throw new IllegalArgumentException("Missing counter value after -counter");
			}

			// The second argument, 0, is the fallback passed to parseLong for the counter text.
			counter = GeneralUtils.parseLong(args[i + 1], 0);
			logger.info(identity +": Is_MASTER Counter: " + counter);

			long oldCounter = FPMainConfig.proxyIsMasterCounter.get();
			if (counter == oldCounter)
			{
				logger.debug("IS_MASTER Counter (" + counter + ") is the same as the existing counter. Assume it is the same forwarder and start");
				// Breaking here skips isProxyRunning, so a restart with the same counter never
				// stops the instance already recorded.
				break;
			}
			if (counter < oldCounter)
			{
				logger.info(identity +": IS_MASTER Counter (" + counter + ") is smaller than the current counter (" + oldCounter + "). Exiting");
				exit(68);
			}


			if (counter > oldCounter)
			{
				String paramName = FPMainConfig.proxyIsMasterCounter.getName();
				
	            File lockFile = new File(ConfigManager.getInstance().getPropertiesFile() + LOCK_FILE_EXT);
	            
	            checkNCreateLockFile(lockFile);
	            
	            // tryLock returns null when another process holds the lock, which leads to exit
	            // code 69. Try-with-resources releases the lock and then closes the channel.
	            try (FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel(); FileLock lock = channel.tryLock()) 
	            {
	            	if (lock != null)
	            	{
	            		ConfigManager.getInstance().setProperty(paramName, Long.toString(counter), true, true);
	            	}
	            	else
	            	{
		    			logger.error("Failed to update the IS_MASTER counter to: " + counter + ". Another instance of fproxy process is updating fproxy.properties file.");
	                    exit(69);
	            	}
	            }
				catch (Exception e)
				{
					logger.error("Failed to update the IS_MASTER counter to: " + counter, e);
					// handleException terminates the JVM, so a failed persist never reaches the
					// following log line.
					handleException(e);
				}
				logger.info(identity +": IS_MASTER Counter is updated to: " + counter);
			}

			// Only a larger counter reaches this point. A START line left by another process means
			// that process must be stopped before this one continues.
			if (isProxyRunning())
			{
				if (counter > oldCounter)
				{
					stopRunningProxy();
				}
				else
				{
					logger.info(identity +": IS_MASTER Counter (" + counter +") is the same as the current counter ("+ oldCounter+"). Exiting");
					exit(68);
				}
			}
			
			break;
		}
		return counter;
	}
	/**
	 * A positive timeout, in seconds, bounds the stop command through TimeoutHelper. A timeout or
	 * failure is only logged and startup goes on. Zero or a negative value runs the command with
	 * no bound.
	 */
	private void stopRunningProxy()
	{
		int timeoutInSec = FPMainConfig.proxyStopRunningProxyTimeoutInSec.get();
		if(timeoutInSec > 0)
		{
			StopProxyHelper helper = new StopProxyHelper(timeoutInSec);
			try
			{
				helper.execute();
			}
			catch(Throwable e)
			{
				logger.warn("Failed to stop the currently running gateway proxy", e);
			}
		}
		else
		{
			execStopRunningProxy();
		}
	}
	/**
	 * A non-zero exit code from the script is reported to the log and stderr, but the method still
	 * returns true. It returns false only when the command could not be run.
	 */
	private boolean execStopRunningProxy()
	{
		try
		{
			OSChannel channel = ChannelFactory.getChannelFactory().newOSChannel();
			String command = getEmctlCommand();
			String args = STOP_FORWARDER_PROXY_CMD;
			
			channel.runCommand(command, null, args, true, true, -1, false);
			if(channel.errorValue() != 0)
			{
				String msg = "stop gateway proxy command returned an error code ("+channel.errorValue()+"):\n"+channel.stdoutOutput();
				logger.error(msg);
				System.err.println(msg);
			}
			else
			{
				if(logger.isDebugEnabled())
				{
					logger.debug("Stop proxy command STDOUT:\n" + channel.stdoutOutput());
				}
			}
			return true;
		}
		catch(Throwable e)
		{
			String msg = "Couldn't run 'stop gateway proxy' command";
			logger.error(msg, e);
			System.err.println(msg+ ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Builds the script path from the EMSTATE environment variable. If that variable is unset,
	 * File(null, child) makes a relative path, which getAbsolutePath resolves against the working
	 * directory.
	 */
	private String getEmctlCommand()
	{
		String emState = System.getenv("EMSTATE");
		File emctlScript;
		if(OSUtil.isWindows())
		{
			emctlScript = new File(emState, "bin/emctl.bat");
		}
		else
		{
			emctlScript = new File(emState, "bin/emctl");
		}
		return emctlScript.getAbsolutePath();
	}

	private File getStatusFile()
	{
		File loggingDir = LoggingManager.getInstance().getLoggingDirectory();
		return new File(loggingDir, STATUS_FILE_NAME);
	}


	/**
	 * Returns true only when the first field of the status file is START. A missing or unreadable
	 * file, or an unknown operation, gives false with a warning. For example,
	 * "STOP|...|exitCode=0" gives false.
	 */
	private boolean isProxyRunning()
	{
		boolean result = false;
		File statusFile = getStatusFile();
		try
		{
			String statusStr = FileUtils.getFileAsString(statusFile);
			statusStr = statusStr.trim();
			// The character class is needed because a bare "|" is regex alternation. An empty file
			// yields [""], and valueOf("") then throws IllegalArgumentException, which is caught
			// below.
			String[] parts = statusStr.split("[|]");
			try
			{
				StatusOperation operation = StatusOperation.valueOf(parts[0]);
				result = operation == StatusOperation.START;
			}
			catch(IllegalArgumentException e)
			{
				logger.warn(identity +": Bad operation status name [" +parts[0] + "] in status string [" + statusStr + "]", e);
			}
		}
		catch(Throwable e)
		{
			logger.warn(identity +": Failed to read status file", e);
		}
		if(logger.isDebugEnabled())
			logger.debug(identity +": isProxyRunning=" + result);
		return result;
	}


	/**
	 * Builds one status line and tries the write twice with a one-second pause between tries. An
	 * interrupted sleep is ignored and the second try still happens. A second failure is only
	 * logged; callers never see it.
	 */
	private void writeStatus(StatusOperation operation, String additionalInfo)
	{
		if(!passedMasterCheck)
		{
			if(logger.isDebugEnabled())
				logger.debug("Not writing status for " + operation +" ("+ additionalInfo +") becasue it is before master check is done");
			return;
		}
		
		long curTime = System.currentTimeMillis();
		String timestamp = GeneralUtils.getTimestamp(curTime);
		// Example: STOP|<millis>|<timestamp>|exitCode=67 followed by a newline.
		String status = operation.name()+STATUS_SEPARATOR+curTime+STATUS_SEPARATOR+timestamp+STATUS_SEPARATOR+additionalInfo+StringUtils.NL;
		File statusFile = getStatusFile();
		Throwable error = writeStatusToFile(status, statusFile);
		if(error != null)
		{
			logger.info(identity +": Got an error (" + error + ") when writing status (" + status + ") to file: " + statusFile.getAbsolutePath() +". Retrying...");
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{
			}
			error = writeStatusToFile(status, statusFile);
			if(error != null)
			{
				logger.error("Failed to write status (" + status + ") to file: "+statusFile.getAbsolutePath(), error);
			}
		}
	}

	/**
	 * Returns the failure instead of throwing it, so writeStatus can decide whether to retry.
	 */
	private Throwable writeStatusToFile(String status, File statusFile)
	{
		try
		{
			FileUtils.setContents(statusFile, status, false);
		}
		catch(Throwable e)
		{
			return e;
		}
		return null;
	}

	/**
	 * Fault injection driven by configuration, active only when the counter is above zero and the
	 * type is non-zero. The counter is lowered by one and persisted, so each startup uses up one
	 * injection. A positive type exits with that code, and a negative type starts a memory-filling
	 * thread. This runs before the master check, so an injected exit writes no status.
	 */
	private void injectError()
	{
		try
		{
			int injectCounter = FPMainConfig.proxyFaultInjectionCounter.get();
			if (injectCounter <= 0)
			{
				return;
			}
			injectCounter--;

			int injectCode = FPMainConfig.proxyFaultInjectionType.get();
			if (injectCode == 0)
			{
				return;
			}

			String paramName = FPMainConfig.proxyFaultInjectionCounter.getName();
			try
			{
				logger.info(identity +": Setting injection counter to " + injectCounter);
				ConfigManager.getInstance().setProperty(paramName, Integer.toString(injectCounter), true, true);
			}
			catch (Exception e)
			{
				logger.error("Failed to update the inject error counter to: " + injectCounter, e);
			}
			
			if (injectCode > 0)
			{
				logger.info(identity +": Exiting with code ["+injectCode+"] becuase of error injection");
				exit(injectCode);
			}
			if(injectCode < 0)
			{
				// The delay is in milliseconds: type -1 gives delay 0, so blocks are allocated
				// without pause, and type -101 gives 100 ms between 1 MiB blocks.
				long delay = Math.abs(injectCode + 1);
				logger.info(identity +": Creating a OOM injecter thread with delay of ["+delay+"]");
				new Thread(new OutOfMemeoryInjection(delay)).start();
			}
		}
		catch (Exception e)
		{
			logger.info(identity +": Error in injection error", e);
		}
	}


	/**
	 * Records STOP, which is skipped before the master check, and then terminates the JVM. It
	 * never returns, so code after an exit call in a caller does not run.
	 */
	public void exit(int exitCode)
	{
		logger.info(identity +": Exiting proxy: exitCode=" +exitCode + " (passedMasterCheck="+passedMasterCheck+")");
		writeStatus(StatusOperation.STOP, "exitCode="+exitCode);
		System.exit(exitCode);
	}
	
	/**
	 * Waits for signal from other thread to stop the service
	 */
	protected void waitForSignal()
	{
		if(logger.isDebugEnabled())
			logger.debug("Waiting for signal to exit");
		synchronized (lifeCycleObj)
		{
			// The loop re-checks the flag after spurious wakeups and interrupts. Because the check
			// holds lifeCycleObj, a signal sent before the wait starts is not lost.
			while(!stopping)
				try
				{
					lifeCycleObj.wait();
				}
				catch (InterruptedException e)
				{
					if(logger.isDebugEnabled())
						logger.debug("Waiting for signal was interrupted");
				}
		}
	}

	/**
	 * Call to stop the service
	 */
	public void shutdownSignal()
	{
		// The flag is set before notifying, so a waiter that wakes up sees it and leaves its loop.
		stopping = true;
		synchronized (lifeCycleObj)
		{
			lifeCycleObj.notifyAll();
		}
	}

	/**
	 * Initializes the multiplex pipe, the proxy server (unless in test mode)
	 * and the periodic timer tasks.
	 *
	 * @param out stream the pipe writes to
	 * @param in stream the pipe reads from
	 * @param errorHandler handles errors reported by the pipe
	 * @throws Exception any exception that occurred while starting the services
	 */
	protected synchronized void startup(PrintStream out, InputStream in, ErrorHandler errorHandler) throws Exception
	{
		// Synchronized with stop so startup and shutdown cannot interleave. The proxy server gets
		// notifier 0 and 1 here and notifier 2 in stop, and none of these calls happen in test
		// mode.
		String startupMsg;
		if(testMode)
			startupMsg = ": Gateway Proxy is starting up (in test mode)...";
		else
			startupMsg = ": Gateway Proxy is starting up...";
		logger.info(identity + startupMsg);
		MultiplexPipe.getInstance().init(out, in, errorHandler);
		if(!testMode)
		{
			ForwarderProxyServer.getInstance().notifier(0);
			ForwarderProxyServer.getInstance().notifier(1);
		}
		// Daemon timer, so its thread never keeps the JVM alive.
		proxyTimer = new Timer(getClass().getSimpleName() + "_Timer", true);
		int intervalInSec = FPMainConfig.proxyMetricsCollectionInterval.get();
		if(intervalInSec > 0)
		{
			// Metrics are sent right away and then every interval, with the interval converted to
			// milliseconds (60 s becomes 60000 ms). A value of zero or less disables the task.
			proxyTimer.schedule(new ProxyMetricsSender(), 0, intervalInSec * 1000);
		}
		intervalInSec = FPMainConfig.proxyMultiplexPipeCleanInterval.get();
		if(intervalInSec > 0)
		{
			// Cleanup first runs one full interval after startup, not immediately.
			proxyTimer.schedule(new CleanMultiplexPipe(), intervalInSec * 1000, intervalInSec * 1000);
		}
		logger.info(identity +": Gateway Proxy is up and running");
	}

	/**
	 * Calls shutdown for the various modules
	 */
	protected synchronized void stop()
	{
		// Errors go to stderr and are not rethrown, so callers in fpMain still go on to close the
		// redirect.
		try
		{
			logger.info(identity +": Gateway Proxy is stopping...");
			if(!testMode)
				ForwarderProxyServer.getInstance().notifier(2);
			MultiplexPipe.getInstance().shutdown();
		}
		catch(Throwable e)
		{
			System.err.println("Error stopping " + getClass().getSimpleName());
			e.printStackTrace();
		}
	}

	/**
	 * Installs the uncaught exception handler, then initializes configuration
	 * and logging.
	 *
	 * @throws FileNotFoundException in case the configuration file is not found
	 * @throws IOException in case of error loading the configuration
	 */
	private void initialize() throws FileNotFoundException, IOException
	{
		// The handler is installed before anything else, so errors from manager threads during
		// initialization already reach handleException.
		ThreadManager.getInstance().setExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread t, Throwable e)
			{
				handleException(e);
			};
		});
		// Configuration is loaded before logging because initLogging registers a listener on
		// ConfigManager.
		initConfiguration();
		initLogging();
	}
	
	/**
	 * Reports an error and always terminates, except for null. It logs only once logging is up. It
	 * prints class:message to the original stderr when streams are redirected, because System.err
	 * then points at the nohup file. OutOfMemoryError exits with 66, ProxyPortBusyException or
	 * BindException with 65, and anything else with 67.
	 */
	private void handleException(Throwable error)
	{
		if(error == null)
			return;
		if(loggingInitialized)
		{
			logger.error(identity +": Error in Gateway Proxy:", error);
		}
		PrintStream errStream;
		if(redirect != null)
			errStream = redirect.getOrigErr();
		else
			errStream = System.err;
		errStream.println(error.getClass().getName() + ":" + error.getMessage());
		errStream.flush();
		
		if(error instanceof OutOfMemoryError)
		{
			// exit never returns, so an OutOfMemoryError does not go on to the later checks.
			exit(66);
		}
		if(error instanceof ProxyPortBusyException || error instanceof BindException)
			exit(65);

		exit(67);
	
	}
	/**********************************************************************************************
	 * Configuration handling
	 *********************************************************************************************/
	/**
	 * Loads the default configuration
	 *
	 * @throws FileNotFoundException in case the configuration file is not found
	 * @throws IOException in case of error loading the configuration
	 */
	private void initConfiguration() throws FileNotFoundException, IOException
	{
		ConfigManager cfgMgr = ConfigManager.getInstance();
		// Loads from the default location set in the static initializer.
		cfgMgr.loadDefault();
		// Set agent version to parameter for modules requiring it
		cfgMgr.setAgentVersion("13.1.0.0.0");
	}


	/**********************************************************************************************
	 * Logging
	 *********************************************************************************************/

	/**
	 * Delegates log initialization responsibility
	 */
	private void initLogging()
	{
		// initDefault runs before init. Once the flag below is set, handleException starts logging
		// too.
		LoggingManager.getInstance().initDefault();
		LoggingManager.getInstance().init();
		loggingInitialized = true;

		// Toggle trace whenever the trace setting changes
		ConfigManager.getInstance().addChangeListener("Logger._enableTrace", new ConfigService.ChangeListener()
		{

			public void onChange(String oldValue, String newValue)
			{
				boolean allowTrace = StringUtils.checkTrue(newValue);
				LoggingManager.setEnableTrace(allowTrace);
			}
		});
	}



	/**
	 * Sends one CONFIGURATION message over the pipe. It holds runtime facts plus every
	 * configuration property prefixed with "ConfigProp.", for example
	 * ConfigProp.Logger._enableTrace.
	 */
	private void sendConfigurationInformation() throws IOException, InterruptedException
	{
		Map<String, String> props = new HashMap<String, String>();
		props.put("Port", Integer.toString(ForwarderProxyServer.getInstance().getPort()));
		props.put("Version", "13.1.0.0.0");
		props.put("QueuesSize", Integer.toString(MultiplexPipe.proxyQueuesSize.get()));
		props.put("MetricCollectionIntervalInSec", Integer.toString(FPMainConfig.proxyMetricsCollectionInterval.get()));
		props.put("KeepAliveTimeoutInMs", Integer.toString(PersisterMessageReceiver.getAliveTimeout()));
		props.put("PID", OSUtil.getVMPid());
		props.put("OSInfo", OSUtil.getOSInfo());
		props.put("Username", System.getProperty("user.name"));
		props.put("java.runtime.version", System.getProperty("java.runtime.version"));
		props.put("java.vm.version", System.getProperty("java.vm.version"));
		props.put("java.vm.name", System.getProperty("java.vm.name"));

		Properties confProps = ConfigManager.getInstance().getProperties();
		for(final String confProp: confProps.stringPropertyNames())
		{
			props.put("ConfigProp."+confProp, confProps.getProperty(confProp));
		}

		Information info = new Information(Information.TYPE.CONFIGURATION, props);
		if (logger.isDebugEnabled())
			logger.debug("Sending configuration: " + props);
		MultiplexPipe.getInstance().submit(info);
	}

	/**
	 * Adds JVM memory and processor figures to the pipe's metrics map and submits it as a METRICS
	 * message.
	 */
	private static class ProxyMetricsSender extends TimerTask
	{
		private void sendProxyMetrics() throws IOException, InterruptedException
		{
			Map<String, String> props = MultiplexPipe.getInstance().getMetrics();
			props.put("TotalMemory", Long.toString(Runtime.getRuntime().totalMemory()));
			props.put("FreeMemory", Long.toString(Runtime.getRuntime().freeMemory()));
			props.put("MaxMemory", Long.toString(Runtime.getRuntime().maxMemory()));
			props.put("availableProcessors", Long.toString(Runtime.getRuntime().availableProcessors()));
			Information info = new Information(Information.TYPE.METRICS, props);
			MultiplexPipe.getInstance().submit(info);
		}
		
		/**
		 * Every throwable is caught. A TimerTask that throws ends the Timer thread and cancels all
		 * of its tasks, including the cleanup task.
		 */
		public void run()
		{
			try
			{
				sendProxyMetrics();
			}
			catch(Throwable e)
			{
				logger.error("Failed to send metrics", e);
			}
		}
	}
	
	private static class CleanMultiplexPipe extends TimerTask
	{
		/**
		 * Catches everything for the same reason as the metrics task, so a failed cleanup does not
		 * cancel the shared timer.
		 */
		public void run()
		{
			try
			{
				MultiplexPipe.getInstance().doCleanup();
			}
			catch(Throwable e)
			{
				logger.error("Error when running MultiplexPipe cleanup", e);
			}
		}
	}
	
	/**
	 * An inner class because executeAction calls the instance method execStopRunningProxy. The
	 * timeout is converted from seconds to milliseconds.
	 */
	private class StopProxyHelper extends TimeoutHelper
	{
		public StopProxyHelper(long timeoutInSec)
		{
			super("StopProxyHelper", timeoutInSec*1000, false);
		}

		@Override
		protected Object executeAction() throws Exception
		{
			return execStopRunningProxy();
		}
	}

	/**
	 * Redirects System.out and System.err to the given file
	 */
	public static class StreamsRedirectToFile 
	{
		public static final String ERR = "ERR";
		public static final String OUT = "OUT";
		
		private PrintStream ps;
		private PrintStream origOut;
		private PrintStream origErr;
		
		public StreamsRedirectToFile(File file) throws FileNotFoundException
		{
			ps = new PrintStream(file);
			origOut = System.out;
			System.setOut(new StreamRedirect(OUT));
			origErr = System.err;
			System.setErr(new StreamRedirect(ERR));
		}

		public void close()
		{
			ps.close();
		}
		
		public void flush()
		{
			ps.flush();
		}

		public PrintStream getOrigOut()
		{
			return origOut;
		}

		public PrintStream getOrigErr()
		{
			return origErr;
		}

		/**
		 * Synchronized so that records from the OUT and ERR streams, and from different threads,
		 * are written as whole lines.
		 */
		private synchronized void writeToFile(String record, String prefix)
		{
			String timestamp = GeneralUtils.getTimestamp();
			long threadId = Thread.currentThread().getId();
			// Produces lines such as "<timestamp> [12] ERR: message".
			ps.println(timestamp + " [" + threadId + "] " + prefix+ ": " + record);
			ps.flush();
		}

		/**
		 * PrintStreamAdapter passes each record to writeRecord, which forwards it with this
		 * stream's prefix.
		 */
		private class StreamRedirect extends PrintStreamAdapter
		{
			private String prefix;
			
			public StreamRedirect(String prefix)
			{
				this.prefix =prefix;
			}

			@Override
			protected void writeRecord(String str)
			{
				writeToFile(str, prefix);
			}
		}
	}

	/**
	 * Common replay logic for injected requests. All subclasses share one writer and synchronize
	 * on it when writing result lines. The done flag is set by InjecterThread when it takes the
	 * exit marker, and waitForThreads polls it.
	 */
	private abstract static class BaseInjecterThread extends StoppableRunnable
	{
		protected PrintWriter writer;
		private volatile boolean done;
		private String name;
	
		public BaseInjecterThread(PrintWriter writer, String name)
		{
			this.writer = writer;
			this.name = name;
		}
		
		public boolean isDone()
		{
			return done;
		}

		@Override
		public String toString()
		{
			return getClass().getSimpleName() + ":" +name;
		}

		public void setDone(boolean done)
		{
			this.done = done;
		}

		/**
		 * A request marked noTimeout runs on this thread until it finishes. Any other request is
		 * bounded to 5000 ms by a TimeoutHelper, and timeouts and errors are only logged. A slow
		 * request therefore holds up its queue for about five seconds at most.
		 */
		protected void processReqInfo(RequestInfo reqInfo) throws IOException, InterruptedException, MultiplexPipe.TerminatedException
		{
			if(logger.isDebugEnabled())
				logger.debug(System.identityHashCode(this)+": Processing request: " + reqInfo.request +" ("+ reqInfo.file + ")");
			if(reqInfo.noTimeout)
			{
				executeForRequestInfo(reqInfo);
			}
			else
			{
				RequestSubmitterHelper helper = new RequestSubmitterHelper(reqInfo, 5000);
				try
				{
					helper.execute();
				}
				catch(TimeoutException e)
				{
					if(logger.isDebugEnabled())
						logger.debug("Got a timeout when injecting request " + reqInfo.request, e);
				}
				catch(Throwable e)
				{
					if(logger.isDebugEnabled())
						logger.debug("Got an error when injecting request " + reqInfo.request, e);
				}
			}
		}
		
		public void submitRegularRequest(Request request) throws IOException, InterruptedException
		{
			if(logger.isDebugEnabled())
				logger.debug("Submitting request to pipe: " + request);
			try
			{
				Response response = MultiplexPipe.getInstance().submit(request);
				writeRequestAndResponseToOut(request, response);
				if(logger.isDebugEnabled())
					logger.debug("Response: " + response);
			}
			catch(MultiplexPipe.TerminatedException e)
			{
				writeRequestAndTerminateResponseToOut(request);
				if(logger.isDebugEnabled())
					logger.debug("Request was terminated: " + request);
			}
		}

		/**
		 * Submits with a control handle and starts a helper thread that sleeps termTimeInMs and
		 * then terminates the request. Meanwhile this thread waits for the response. If
		 * termination wins, a TERM line is written instead of a response.
		 */
		public void submitTerminateRegularRequest(final Request request, final long termTimeInMs) throws IOException, InterruptedException, MultiplexPipe.TerminatedException
		{
			if(logger.isDebugEnabled())
				logger.debug("Submitting request to pipe (for termination): " + request);
			final MultiplexPipe.RequestControl control = MultiplexPipe.getInstance().submitWithControl(request);
			ThreadManager.getInstance().newThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					try
					{
						if(logger.isDebugEnabled())
							logger.debug("Request termination for: " + request + " is sleeping for " + termTimeInMs +"ms");
						Thread.sleep(termTimeInMs);
						if(logger.isDebugEnabled())
							logger.debug("Terminating request: " + request );
						control.terminate();
					}
					catch (InterruptedException e)
					{
						logger.debug("Request termination was interrupted for: " + request, e);
					}
				}
			}, "TermReq-" + request.getEndPoint()).start();

			try
			{
				Response response = control.getResponse();
				writeRequestAndResponseToOut(request, response);
				if(logger.isDebugEnabled())
					logger.debug("Response: " + response);
			}
			catch(MultiplexPipe.TerminatedException e)
			{
				writeRequestAndTerminateResponseToOut(request);
				if(logger.isDebugEnabled())
					logger.debug("Request was terminated: " + request);
			}
		}

		/**
		 * Result line format: "Request { <req>} submitted, response=<resp>##<TYPE>##<id>##<encoded
		 * headers>".
		 */
		public void writeRequestAndResponseToOut(Request request, Response response)
		{
			synchronized(writer)
			{
				writer.print("Request { "+request + "} submitted, response=" + response);
				writer.print("##");
				writer.print(response.getType().name());
				writer.print("##");
				writer.print(response.getId());
				writer.print("##");
				String headers = PropertiesEncoderDecoder.encodePairs(response.getHeaders());
				writer.print(headers);
				writer.println();
				writer.flush();
			}
		}
		/**
		 * A terminated request produces "...response=terminated##TERM#".
		 */
		public void writeRequestAndTerminateResponseToOut(Request request)
		{
			synchronized(writer)
			{
				writer.print("Request { "+request + "} submitted, response=terminated");
				writer.print("##");
				writer.print("TERM#");
				writer.println();
				writer.flush();
			}
		}
		
		/**
		 * Streams the file one line at a time. readLine drops line terminators, so only the bytes
		 * of each line, in the platform charset, are written. The stream is closed before waiting
		 * for the response.
		 */
		public void submitStreamingRequest(StreamingRequest request, File file) throws IOException, InterruptedException, MultiplexPipe.TerminatedException
		{
			if(logger.isDebugEnabled())
				logger.debug("Submitting streaming request to pipe: " + request);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			MultiplexPipe.RequestStreaming stream = MultiplexPipe.getInstance().submit(request);
			try
			{
				String line;
				while((line = reader.readLine()) != null)
				{
					stream.write(line.getBytes());
				}
				stream.close();
			}
			finally
			{
				FileUtils.silentClose(reader);
			}
			try
			{
				Response response = stream.getResponse();
				writeRequestAndResponseToOut(request, response);
				if(logger.isDebugEnabled())
					logger.debug("Response: " + response);
			}
			catch(MultiplexPipe.TerminatedException e)
			{
				writeRequestAndTerminateResponseToOut(request);
				if(logger.isDebugEnabled())
					logger.debug("Request was terminated: " + request);
			}
		}
	
		/**
		 * TerminateRequestInfo is checked first, so a TERM line with a file= body follows the
		 * terminate path and its file is ignored. The cast to StreamingRequest holds because
		 * createRequestFromLine builds a streaming request whenever a file is set. Failures are
		 * only logged at debug level.
		 */
		protected void executeForRequestInfo(RequestInfo reqInfo)
		{
			try
			{
				Request request = reqInfo.request;
				MultiplexPipe.getInstance();
				if(reqInfo instanceof TerminateRequestInfo)
				{
					submitTerminateRegularRequest(request, ((TerminateRequestInfo)reqInfo).termTimeInMs);
				}
				else if(reqInfo.file != null)
				{
					submitStreamingRequest((StreamingRequest)request, reqInfo.file);
				}
				else
				{
					submitRegularRequest(request);
				}
			}
			catch (Throwable e) 
			{
				if(logger.isDebugEnabled())
					logger.debug("Error when submitting request " + reqInfo.request);
			}
			finally
			{
				if(logger.isDebugEnabled())
					logger.debug("End submission of request " + reqInfo.request);
			}
		}
		
		private class RequestSubmitterHelper extends TimeoutHelper
		{
			private RequestInfo reqInfo;

			public RequestSubmitterHelper(RequestInfo reqInfo, long waitTime)
			{
				// The helper is named after the request's endpoint and channel, for example
				// SUB_REQ:JVMD:3.
				super("SUB_REQ:" + reqInfo.request.getEndPoint().name()+":"+reqInfo.request.getChannel(), waitTime, false);
				this.reqInfo = reqInfo;
			}

			@Override
			protected Object executeAction() throws Exception
			{
				executeForRequestInfo(reqInfo);
				return null;
			}
		}
	}
	
	/**
	 * A one-shot task that handles a single request. Used for JVMD requests on the thread pool.
	 */
	private static class InjecterPoolThread extends BaseInjecterThread
	{
		private RequestInfo reqInfo;
		
		public InjecterPoolThread(PrintWriter writer, RequestInfo reqInfo, String name)
		{
			super(writer, name);
			this.reqInfo = reqInfo;
		}

		@Override
		protected void doRun()
		{
			try
			{
				processReqInfo(reqInfo);
			}
			catch (InterruptedException e)
			{
			}
			catch (Exception e)
			{
				logger.error("Failed to inject requests", e);
				writer.println("Failed to inject reuests");
			}
			finally
			{
				logger.debug(System.identityHashCode(this)+": Exiting doRun");
			}
		}
	}
	/**
	 * One of these exists per endpoint and channel. Its queue replays that channel's requests in
	 * file order. A RequestInfo whose request is null is the exit marker: it sets done and ends
	 * the loop.
	 */
	private static class InjecterThread extends BaseInjecterThread
	{
		private LinkedBlockingQueue<RequestInfo> queue = new LinkedBlockingQueue<>();
		public InjecterThread(PrintWriter writer, String name)
		{
			super(writer, name);
		}

		public void add(RequestInfo reqInfo) throws InterruptedException
		{
			logger.debug(System.identityHashCode(this)+": Got a new request: " + reqInfo.request +" ("+ reqInfo.file + ")");
			queue.put(reqInfo);
		}
		@Override
		protected void doRun()
		{
			try
			{
				while(!isStopping())
				{
					try
					{
						RequestInfo reqInfo = queue.take();
						if(reqInfo.request == null) // For exit
						{
							setDone(true);
							return;
						}
						processReqInfo(reqInfo);
					}
					catch (InterruptedException e)
					{
						return;
					}
					catch (Exception e)
					{
						logger.error("Failed to inject requests", e);
						writer.println("Failed to inject reuests");
					}
				}
			}
			finally
			{
				logger.debug(System.identityHashCode(this)+": Exiting doRun");
			}
		}
	}

	/**
	 * Created only when a TERM# prefix gives a positive delay.
	 */
	private static class TerminateRequestInfo extends RequestInfo
	{
		public long termTimeInMs;

		@Override
		public String toString()
		{
			return "[request=" + request + ", file=" + file + ", termTimeInMs=" + termTimeInMs+"]";
		}
	}
	
	/**
	 * A non-null file means the request body is streamed from that file.
	 */
	private static class RequestInfo
	{
		public Request request;
		public File file;
		public boolean noTimeout;
		
		@Override
		public String toString()
		{
			return "[request=" + request + ", file=" + file + ", noTimeout=" + noTimeout+"]";
		}
	}
	/**
	 * Reads the in file line by line. #STOP# and #BOUNCE# lines send pipe commands directly from
	 * this thread, so requests queued before them may still be pending. JVMD requests run
	 * concurrently on a fixed pool, and other requests go to a per-channel InjecterThread that
	 * ChannelStore creates on first use. Finally every thread gets the exit marker and is awaited.
	 */
	public static class RequestInjecter
	{
		/**
		 * Result of parsing a non-numeric channel. It is accepted only for endpoints whose
		 * getNumOfChannels() is not positive.
		 */
		private static final int NON_NUMERIC_CHANNEL = -1;
		private File in, out;
	
		public RequestInjecter(File in, File out)
		{
			GeneralUtils.checkNullArg(in, "Null in");
			GeneralUtils.checkNullArg(out, "Null out");
			
			this.in = in;
			this.out = out;
		}
		
		public void inject()
		{
			logger.info("Injecting requests from " + in.getAbsolutePath() + " to " + out.getAbsolutePath());
			PrintWriter writer;
			try
			{
				// PrintWriter(File) creates the file or truncates an existing one. If it cannot be
				// opened, nothing is injected.
				writer = new PrintWriter(out);
			}
			catch (IOException e1)
			{
				logger.error("Can't open request injection out file: "+out.getAbsolutePath(), e1);
				return;
			}
			try
			{
				String[] lines = FileUtils.getFileByLines(in);
				
				ChannelStore<InjecterThread> injecterThreads = new ChannelStore<>();
				injecterThreads.init(new ChannelStore.Generator<InjecterThread>()
				{
					@Override
					public InjecterThread newInstance(EndPoint endPoint, int channelNum)
					{
						final String name = "InjecterThread_"+endPoint.name()+"_"+channelNum;
						InjecterThread thread = new InjecterThread(writer, name);
						ThreadManager.getInstance().newThread(thread, name).start();
						return thread;
					}
				});
				
				int maxSize = Math.abs(EndPoint.JVMD.getNumOfChannels());
				// The core and maximum sizes are both the absolute JVMD channel count, so the pool
				// has a fixed number of threads and an unbounded queue.
				final ThreadPoolExecutor pool = new ThreadPoolExecutor(maxSize, maxSize, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), ThreadManager.getInstance());
				RequestInfo exit = new RequestInfo();
				for(int i=0; i<lines.length;i++)
				{
					if(lines[i].startsWith("#STOP#"))
					{
						MultiplexPipe.getInstance().submitStopCommand();
					}
					else if(lines[i].startsWith("#BOUNCE#"))
					{
						MultiplexPipe.getInstance().submitBounceCommand();
					}
					else
					{
						RequestInfo reqInfo = createRequestFromLine(lines[i], writer);
						if(reqInfo != null)
						{
							if(reqInfo.request.getEndPoint().equals(EndPoint.JVMD))
							{
								String name = reqInfo.request.toString();
								if(logger.isDebugEnabled())
									logger.debug(getClass().getSimpleName()+": submiting request ("+reqInfo+") to pool");
								pool.submit(new InjecterPoolThread(writer, reqInfo, name));
							}
							else
							{
								InjecterThread thread = injecterThreads.get(reqInfo.request.getEndPoint(), reqInfo.request.getChannel());
								if(logger.isDebugEnabled())
									logger.debug(getClass().getSimpleName()+": adding request ("+reqInfo+") to thread: "+ thread);
								thread.add(reqInfo);
							}
						}
					}
				}
				for(InjecterThread thread: injecterThreads.getValues())
				{
					thread.add(exit);
				}
				
				waitForThreads(injecterThreads.getValues());
				pool.shutdown();
				pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			}
			catch (Exception e)
			{
				logger.error("Failed to inject requests", e);
				writer.println("Failed to inject reuests");
			}
			finally
			{
				FileUtils.silentClose(writer);
			}
		}
		
		/**
		 * Polls every 100 ms until every thread reports done.
		 */
		private void waitForThreads(List<InjecterThread> list) throws Exception
		{
			logger.debug("Waiting for injecter threads to finish");
			boolean done;
			do
			{
				Thread.sleep(100);
				done = true;
				for(InjecterThread thread:list)
				{
					if(!thread.isDone())
					{
						done = false;
						break;
					}
				}
			}while(!done);
			logger.debug("Injecter threads are done");
		}
		/**
		 * Line format, with optional prefixes in this order:
		 * [NOTO#][TERM#ms:]EndPoint:[entity#]channel:k=v,...:bytes or file=path. For example,
		 * "TERM#2000:JVMD:3:a=b:1,2" gives a terminate request after 2000 ms, channel 3, header
		 * a=b and body {1,2}. Any parse failure writes a message or stack trace to the out file
		 * and returns null.
		 */
		private RequestInfo createRequestFromLine(String line, PrintWriter writer)
		{
			try
			{
				// EndPoint:Channel:header=v1,...=vn:bodyByte1,...,bodyByteN
				if(logger.isDebugEnabled())
				{
					logger.debug("Parsing line [" + line + "]");
				}
				
				boolean noTimeout = false;
				if(line.startsWith("NOTO#"))
				{
					noTimeout = true;
					line = line.substring("NOTO#".length());
				}

				long termReqInMs = 0;
				if(line.startsWith("TERM#"))
				{
					int reqStartIndex = line.indexOf(":");
					if(reqStartIndex <= 0)
					{
						writer.println("Badly formated line ["+line+"], no separator after a termination prefix");
						writer.flush();
						return null;
					}
					// 0 is the fallback for a non-numeric delay. A delay of zero or less then
					// produces a plain RequestInfo.
					termReqInMs = GeneralUtils.parseInt(line.substring("TERM#".length(),reqStartIndex), 0);
					line = line.substring(reqStartIndex+1);
				}
				// Because the line is split on ":", no field, including a file path, may contain a
				// colon. Fields after the fourth are ignored.
				String[] parts = line.split(":");
				if(parts.length < 3)
				{
					writer.println("Badly formated line ["+line+"] only " + parts.length + " parts");
					writer.flush();
					return null;
				}
				EndPoint endPoint;
				try
				{
					endPoint = EndPoint.valueOf(parts[0]);
				}
				catch(IllegalArgumentException e)
				{
					writer.println("Failed to parse request line [" + line +"] unknown end point [" + parts[0] +"]: " + e);
					writer.flush();
					return null;
				}
				
				String channelStr = parts[1];
				String entityId = null;
				// The "entity#channel" form, for example "e1#2", gives entityId e1 and channel 2.
				// A '#' at the start or end of the field is rejected.
				int eIdSep = parts[1].indexOf('#');
				if(eIdSep >= 0)
				{
					if(eIdSep == 0 || eIdSep == parts[1].length()-1)
					{
						writer.println("Badly formated entityId separator in [" + line +"]: [" + parts[1] + "] for " + endPoint);
						writer.flush();
						return null;
					}
					channelStr = parts[1].substring(eIdSep+1);
					entityId = parts[1].substring(0,eIdSep);
				}
				int channel = GeneralUtils.parseInt(channelStr, NON_NUMERIC_CHANNEL);
				// The range is checked only for endpoints with a positive channel count. For
				// example, with 4 channels the values 4 and -1 (non-numeric) are both rejected.
				if(endPoint.getNumOfChannels() > 0 && (channel < 0 || channel >= endPoint.getNumOfChannels()))
				{
					writer.println("Badly formated channel in [" + line +"]: ["+channelStr+"] for " + endPoint);
					writer.flush();
					return null;
				}
				Map<String, String> headers = new HashMap<>();
				if(!StringUtils.isEmpty(parts[2]))
				{
					String[] entries = parts[2].split(",");
					for(int i=0; i<entries.length; i++)
					{
						// Each entry must split into exactly two parts. "k=" gives ["k"] and
						// "a=b=c" gives three parts, so both are skipped with a message.
						String[] pair = entries[i].split("=");
						if(pair.length != 2)
						{
							writer.println("Badly formated pair in [" + line +"]: ["+entries[i]+"] skipping");
							writer.flush();
						}
						else
						{
							headers.put(pair[0], pair[1]);
						}
					}
				}
				byte[] body = null;
				File file = null;
				if(parts.length > 3)
				{
					if(parts[3].startsWith("file="))
					{
						file = new File(parts[3].substring("file=".length()));
					}
					else
					{
						String[] bytes = parts[3].split(",");
						ByteArrayOutputStream bArr = new ByteArrayOutputStream();
						for(int i=0; i<bytes.length; i++)
						{
							// The fallback 333 lies outside the accepted range, so an unparsable
							// token is reported and written as 0.
							int val = GeneralUtils.parseInt(bytes[i], 333);
							if(val < -128 || val >= 128)
							{
								writer.println("Badl byte range for ["+bytes[i]+"] in line [" + line +"] using zero instead");
								writer.flush();
								val = 0;
							}
							// write(int) keeps only the low 8 bits, so -1 becomes the byte 0xFF.
							bArr.write(val);
						}
						body = bArr.toByteArray();
					}
				}
				RequestInfo result;
				if(termReqInMs > 0)
				{
					result = new TerminateRequestInfo();
					((TerminateRequestInfo)result).termTimeInMs = termReqInMs;
				}
				else
				{
					result = new RequestInfo();
				}
				Request request;
				// File and entityId together choose among four request kinds. Only the streaming
				// kinds record the file on the result.
				if(file == null)
				{
					if(entityId != null)
					{
						request = new EntityRequest(endPoint, entityId, channel, headers, body);
					}
					else
					{
						request = new Request(endPoint, channel, headers, body);
					}
				}
				else
				{
					if(entityId != null)
					{
						request = new EntityStreamingRequest(endPoint, entityId, channel, headers, body);
					}
					else
					{
						request = new StreamingRequest(endPoint, channel, headers, body);
					}
					result.file = file;
				}
				result.request = request;
				result.noTimeout = noTimeout;
				return result;
			}
			catch(Exception e)
			{
				writer.println("Failed to parse request line [" + line +"]");
				e.printStackTrace(writer);
				writer.flush();
				return null;
			}
		}
	}	
	
	/**
	 * handleException maps this exception to exit code 65, the same code used for BindException.
	 */
	public static class ProxyPortBusyException extends RuntimeException
	{
		public ProxyPortBusyException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}
	/**
	 * Allocates 1 MiB blocks and keeps them in a list so none can be collected. The loop ends only
	 * when an error is thrown or the sleep is interrupted.
	 */
	private static class OutOfMemeoryInjection implements Runnable
	{
		private List<byte[]> pinnedInMem = new ArrayList<>();
		private long delayTime;
		
		public OutOfMemeoryInjection(long delayTime)
		{
			this.delayTime = delayTime;
		}

		public void run()
		{
			if(logger.isDebugEnabled())
				logger.debug(getClass().getSimpleName()+": Starting (delay="+delayTime+")");
			try
			{
				while(true)
				{
					byte[] block = new byte[1024*1024];
					pinnedInMem.add(block);
					if(logger.isDebugEnabled())
						logger.debug(getClass().getSimpleName()+": list total size (of 1MB blocks): " + pinnedInMem.size());
					if(delayTime > 0)
						Thread.sleep(delayTime);
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}


	/**
	 * The first field of each status line. isProxyRunning treats only START as a running proxy.
	 */
	private enum StatusOperation
	{
		STOP, START;
	}
}
