/*
 * Runs a standalone gateway proxy process as a static singleton. At startup it checks the master
 * counter given on the command line against the stored configuration, writes a START or STOP line
 * to a status file, connects the MultiplexPipe to the original stdout and stdin, sends one
 * configuration message and then blocks until shutdownSignal is called. The steps must run in
 * order: configuration and logging load before System.out and System.err are redirected into a
 * nohup file, and no status line is written until the master check passes. A daemon timer sends
 * metrics and cleans the pipe, and a test mode replays requests from an input file and records the
 * responses in an output file. Any non-null error goes to handleException, which ends the process
 * with an exit code chosen by the error type.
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

public class FPMain
{
  /**
   * Argument passed to the control script under EMSTATE to stop a proxy that is already running.
   */
  public static final String STOP_FORWARDER_PROXY_CMD = "stop hybridgateway_proxy";
  /**
   * Name of the status file in the logging directory; writeStatus writes lines of the form
   * OPERATION|millis|timestamp|info to it.
   */
  public static final String STATUS_FILE_NAME = "fproxy.status";
  /**
   * isProxyRunning splits on the regex "[|]" because a bare "|" would be read as alternation.
   */
  public static final String STATUS_SEPARATOR = "|";
  /**
   * Appended to the properties file path to name the lock file that guards the counter update.
   */
  public static final String LOCK_FILE_EXT = ".lock";

  /**
   * The first field of a status line; isProxyRunning treats only START as running, and the parsed
   * name must match a constant exactly.
   */
  private static enum StatusOperation
  {
    STOP, START;
  }

  private static final Logger logger;
  private static final FPMain instance;
  
  /**
   * The default config location, Jetty log adapter and thread factory are set before the logger is
   * fetched and the singleton is built, so instance field initializers such as identity run after
   * that setup.
   */
  static
  {
    ConfigDefaults.initDefaultConfigFileLocation("sysman/config/fproxy.properties");
    System.setProperty("org.eclipse.jetty.util.log.class", JettyLoggerAdapter.class.getName());
    ThreadService.getInstance().setFactory(ThreadManager.getInstance());
    logger = LoggingManager.getLogger(FPMain.class);
    instance = new FPMain();
  }

  /**
   * Entry point; all the work runs on the singleton.
   */
  public static void main(String[] args)
  {
    instance.fpMain(args);
  }

  /**
   * Monitor shared by waitForSignal and shutdownSignal.
   */
  private Object lifeCycleObj = new Object();
  /**
   * Loop condition for waitForSignal; only shutdownSignal sets it.
   */
  private boolean stopping;
  /**
   * Stays null until fpMain creates it; until then handleException writes to System.err.
   */
  private StreamsRedirectToFile redirect;
  private boolean loggingInitialized;
  private Timer proxyTimer;
  /**
   * Gates writeStatus. It is set only after checkIsMasterCounter returns, so an exit during that
   * check, such as code 68, leaves the status file of the running proxy untouched.
   */
  private boolean passedMasterCheck;
  /**
   * Log prefix made of "P" and the JVM pid, so lines from competing proxy processes can be told
   * apart.
   */
  private String identity = "P" + OSUtil.getVMPid();
  /**
   * Non-null only when processArgs saw both -inject and -out.
   */
  private RequestInjecter injecter;
  /**
   * Set by -inject or -out; in test mode startup and stop skip the ForwarderProxyServer notifier
   * calls.
   */
  private boolean testMode;
  
  private FPMain()
  {
  }

  /**
   * Returns the instance built in the static block.
   */
  public static FPMain getInstance()
  {
    return instance;
  }

  /**
   * Runs in two phases. If the first phase fails, handleException prints to System.err because
   * redirect is still null. In the second phase, handleException ends the JVM with System.exit, so
   * the finally block and exit(0) run only on the normal path, after shutdownSignal.
   */
  public void fpMain(String[] args)
  {
    try
    {
      // Must run first, because the logging directory used for the nohup file comes from
      // LoggingManager.
      initialize();
      if (logger.isDebugEnabled())
        logger.debug(identity+": Startup arguments: " + StringUtils.join(args, ", "));
      // Can end the process here, before any redirect exists, depending on the fault-injection
      // settings.
      injectError();
      File file = new File(LoggingManager.getInstance().getLoggingDirectory(), "fproxy.nohup");
      // From here System.out and System.err go to the nohup file; the original stdout is kept for
      // the pipe.
      redirect = new StreamsRedirectToFile(file);
    }
    catch (Throwable e)
    {
      handleException(e);
      return;
    }
    try
    {
      // May exit inside the check with code 68 or 69; the counter it returns is recorded in the
      // START status line.
      long isMasterCounter = checkIsMasterCounter(args);
      passedMasterCheck = true;
      writeStatus(StatusOperation.START, "IS_MASTER_COUNTER="+isMasterCounter);
      if (args.length > 0)
        processArgs(args);
      // The pipe writes to the original stdout because System.out now goes to the file; pipe
      // errors are routed to handleException.
      startup(redirect.getOrigOut(), System.in, new ErrorHandler()
      {
        @Override
        public void reportError(Throwable th)
        {
          handleException(th);
        }
      });
      
      // here the proxy is ready to get requests
      sendConfigurationInformation();
      // Injection runs on this thread before the wait, and in test mode the process still waits
      // for shutdownSignal afterwards.
      if (injecter != null)
        injecter.inject();
      waitForSignal();
    }
    catch (Throwable e)
    {
      stop();
      handleException(e);
    }
    finally
    {
      // Reached only when no exception occurred, because handleException calls System.exit and
      // finally blocks do not run after that.
      stop();
      if (redirect != null)
        redirect.close();      
    }
    exit(0);
  }

  /**
   * Reads leading "-" options in option-value pairs. It stops at the first argument without a dash
   * or at an unrecognized option, and returns early when a value is missing, in which case no
   * injecter is built. Example: "-counter 5 -inject in.txt -out out.txt" skips i=0..1, sets
   * inFileName at i=2 and outFileName at i=4, stops at i=6 and then creates the RequestInjecter.
   */
  private void processArgs(String[] args)
  {
    if (logger.isDebugEnabled())
      logger.debug("Proxy additional args: "+Arrays.toString(args));
    String inFileName = null;
    String outFileName = null;
    for (int i=0; i<args.length && args[i].startsWith("-"); )
    {
      if (args[i].equalsIgnoreCase("-forwarder"))
      {
        if (i+1 >= args.length)
        {
          System.err.println("Missing forwarder name after -forwarder");
          return;
        }
        // The gateway name is only logged.
        String forwarderName = args[i+1];
        i += 2;
        logger.info(identity+": Executing for gateway: " + forwarderName);
        continue;
      }
      if (args[i].equalsIgnoreCase("-inject"))
      {
        if (i+1 >= args.length)
        {
          System.err.println("Missing filename after -inject");
          return;
        }
        inFileName = args[i+1];
        i += 2;
        testMode = true;
        continue;
      }
      if (args[i].equalsIgnoreCase("-out"))
      {
        if (i+1 >= args.length)
        {
          System.err.println("Missing filename after -out");
          return;
        }
        outFileName = args[i+1];
        i += 2;
        testMode = true;
        continue;
      }
      // checkIsMasterCounter has already consumed the value; this skips both tokens without
      // checking i+1, and the loop condition keeps i in bounds.
      if (args[i].equalsIgnoreCase("-counter"))
      {
        // already checked, ignore
        i += 2;
        continue;
      }
      System.err.println("Unrecognized argument " + args[i]);
      break;
    }
    // Both files are needed; if only one is given, a message is printed, testMode stays true and
    // no injection happens.
    if (!StringUtils.isEmpty(inFileName) && !StringUtils.isEmpty(outFileName))
    {
      File in = new File(inFileName);
      File out = new File(outFileName);
      injecter = new RequestInjecter(in, out);
    }
    else if (!StringUtils.isEmpty(inFileName))
    {
      System.err.println("Missing -out <filename>");
    }
    else if (!StringUtils.isEmpty(outFileName))
    {
      System.err.println("Missing -inject <filename>");
    }
  }

  /**
   * Creates an empty lock file if none exists. FileAlreadyExistsException covers another process
   * creating it between the exists check and createFile. Any other IOException goes to
   * handleException, which ends the process.
   */
  private void checkNCreateLockFile(File lockFile) {
    try {
      if (!lockFile.exists())
        Files.createFile(lockFile.toPath());
    }catch (FileAlreadyExistsException e) {
      logger.debug("Lock file laready exists" +  lockFile);
    } catch (IOException e1) {
      logger.error("Could not create lockfile" +  lockFile);
      handleException(e1);
    }
  }

  /**
   * Only the first -counter is considered; without one, 0 is returned and nothing is compared. If
   * the counter equals the stored one, the proxy starts at once without checking for a running
   * proxy. If it is smaller, the process exits with 68. If it is larger, the value is saved under
   * a file lock (exit 69 if the lock is held), and a proxy whose status says START is stopped.
   * Example: stored 3, argument 5 makes the stored value 5 and stops the old proxy.
   */
  private long checkIsMasterCounter(String[] args)
  {
    long counter = 0L;
    for (int i=0; i<args.length; i++)
    {
      if (!args[i].equalsIgnoreCase("-counter"))
        continue;
      if (i+1 >= args.length)
        throw new IllegalArgumentException("Missing counter value after -counter");
      // A non-numeric value parses to 0.
      counter = GeneralUtils.parseLong(args[i+1], 0L);
      logger.info(identity+": Is_MASTER Counter: " + counter);
      long oldCounter = FPMainConfig.proxyIsMasterCounter.get();
      if (counter == oldCounter)
      {
        logger.debug("IS_MASTER Counter (" + counter + ") is the same as the existing counter. Assume it is the same forwarder and start");
        return counter; // start proxy
      }
      if (counter < oldCounter)
      {
        logger.info(identity+": IS_MASTER Counter (" + counter + ") is smaller than the current counter (" + oldCounter + "). Exiting");
        exit(68);
      }
      if (counter > oldCounter)
      {
        String paramName = FPMainConfig.proxyIsMasterCounter.getName();
        File lockFile = new File(ConfigManager.getInstance().getPropertiesFile()+LOCK_FILE_EXT);
        checkNCreateLockFile(lockFile);
        // Trump the existing forwarder
        try (FileChannel channel = new RandomAccessFile(lockFile,"rw").getChannel();
            FileLock lock = channel.tryLock();)
        {
          if (lock == null) {
            logger.error("Failed to update the IS_MASTER counter to: " + counter + ". Another instance of fproxy process is updating fproxy.properties file.");
            exit(69);
          }    
          // Saves the new counter while the lock is held; the channel and lock are released when
          // the try-with-resources block ends.
          ConfigManager.getInstance().setProperty(paramName, Long.toString(counter), true, true);
        }
        catch (Exception e)
        {
          logger.error("Failed to update the IS_MASTER counter to: " + counter, e);
          // handleException ends the process, so the info line below is logged only after a
          // successful update.
          handleException(e);
        }
        logger.info(identity+": IS_MASTER Counter is updated to: " + counter);
      }
      // Uses the status file to decide whether an older proxy is still marked START.
      if (isProxyRunning())
      {
        if (counter > oldCounter)
        {
          stopRunningProxy();
        }
        else
        {
          logger.info(identity+": IS_MASTER Counter (" + counter + ") is the same as the current counter (" + oldCounter + "). Exiting");
          exit(68);
        }
      }
      break;
    }
    return counter;
  }

  /**
   * Runs execStopRunningProxy through TimeoutHelper; the seconds value is converted to
   * milliseconds, so 30 becomes 30000.
   */
  private class StopProxyHelper extends TimeoutHelper
  {

    public StopProxyHelper(long timeoutInSec)
    {
      super("StopProxyHelper", timeoutInSec*1000L, false);
    }

    @Override
    protected Object executeAction() throws Exception
    {
      return execStopRunningProxy();
    }
  }

  /**
   * A timeout of zero or less runs the stop command with no time limit. Otherwise a timeout or
   * failure is only logged, and startup goes on either way.
   */
  private void stopRunningProxy()
  {
    int timeoutInSec = FPMainConfig.proxyStopRunningProxyTimeoutInSec.get();
    if (timeoutInSec > 0)
    {
      StopProxyHelper helper = new StopProxyHelper(timeoutInSec);
      try
      {
        helper.execute();
      }
      catch (Throwable e)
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
   * Runs the control script with STOP_FORWARDER_PROXY_CMD. A non-zero exit code is logged and
   * printed but still returns true; false means only that the command could not be run.
   */
  private boolean execStopRunningProxy()
  {
    try
    {
      OSChannel channel = ChannelFactory.getChannelFactory().newOSChannel();
      String command = getEmctlCommand();
      String args = STOP_FORWARDER_PROXY_CMD;
      channel.runCommand(command, null, args, true, true, -1, false);
      if (channel.errorValue() != 0)
      {
        String msg = "stop gateway proxy command returned an error code (" + channel.errorValue() + "):\n" + channel.stdoutOutput();
        logger.error(msg);
        System.err.println(msg);
      }
      else
      {
        if (logger.isDebugEnabled())
          logger.debug("Stop proxy command STDOUT:\n"+channel.stdoutOutput());
      }
      return true;
    }
    catch (Throwable e)
    {
      String msg = "Couldn't run 'stop gateway proxy' command";
      logger.error(msg, e);
      System.err.println(msg+": "+e.getMessage());
    }
    return false;
  }

  /**
   * Builds the script path from the EMSTATE environment variable, using emctl.bat on Windows. If
   * the variable is unset, File treats the null parent as absent, so the path resolves against the
   * working directory.
   */
  private String getEmctlCommand()
  {
    String emState = System.getenv("EMSTATE");
    File emctlScript;
    if (OSUtil.isWindows())
      emctlScript = new File(emState, "bin/emctl.bat");
    else
      emctlScript = new File(emState, "bin/emctl");
    
    return emctlScript.getAbsolutePath();
  }

  private File getStatusFile()
  {
    File loggingDir = LoggingManager.getInstance().getLoggingDirectory();
    return new File(loggingDir, STATUS_FILE_NAME);
  }

  /**
   * Reads the status file and parses the text before the first "|". Example:
   * "START|<millis>|<timestamp>|IS_MASTER_COUNTER=5" yields true. A missing or unreadable file, or
   * an unknown operation name, is logged and yields false.
   */
  private boolean isProxyRunning()
  {
    boolean result = false;
    File statusFile = getStatusFile();
    try
    {
      String statusStr = FileUtils.getFileAsString(statusFile);
      statusStr = statusStr.trim();
      String [] parts = statusStr.split("[|]");
      try
      {
        StatusOperation operation = StatusOperation.valueOf(parts[0]);
        result = (operation == StatusOperation.START);
      }
      catch (IllegalArgumentException e)
      {
        logger.warn(identity+": Bad operation status name ["+parts[0]+"] in status string ["+statusStr+"]", e);
      }
    }
    catch (Throwable e)
    {
      logger.warn(identity+": Failed to read status file", e);
    }
    if (logger.isDebugEnabled())
      logger.debug(identity+": isProxyRunning="+result);
    return result;
  }

  /**
   * Writes one line such as "START|<millis>|<timestamp>|IS_MASTER_COUNTER=5" followed by a
   * newline. On failure it waits one second and tries once more, then only logs the error. Nothing
   * is written before the master check has passed.
   */
  private void writeStatus(StatusOperation operation, String additionalInfo)
  {
    if (!passedMasterCheck)
    {
      if (logger.isDebugEnabled())
        logger.debug("Not writing status for " + operation + " (" + additionalInfo + ") becasue it is before master check is done");
      return;
    }
    long curTime = System.currentTimeMillis();
    String timestamp = GeneralUtils.getTimestamp(curTime);    
    String status = operation.name()+STATUS_SEPARATOR+curTime+STATUS_SEPARATOR+timestamp + STATUS_SEPARATOR + additionalInfo+StringUtils.NL;
    File statusFile = getStatusFile();
    Throwable error = writeStatusToFile(status, statusFile);
    if (error != null)
    {
      logger.info(identity+": Got an error ("+error+") when writing status ("+status+") to file: " + statusFile.getAbsolutePath()+". Retrying...");
      try { Thread.sleep(1000L); } catch (InterruptedException e) { }
      error = writeStatusToFile(status, statusFile);
      if (error != null)
        logger.error("Failed to write status ("+status+") to file: " + statusFile.getAbsolutePath(), error);
    }
  }

  /**
   * Returns the error instead of throwing it, so writeStatus can retry once.
   */
  private Throwable writeStatusToFile(String status, File statusFile)
  {
    try
    {
      FileUtils.setContents(statusFile, status, false);
      return null;
    }
    catch (Throwable e)
    {
      return e;
    }
  }
  
  /**
   * Fault-injection hook driven by configuration. If the counter is zero or less, or the type is
   * 0, it returns. Otherwise the counter is lowered by one and saved, so later starts inject fewer
   * times. A positive type exits with that code; a negative type starts an out-of-memory thread.
   * All errors here are logged and ignored.
   */
  private void injectError()
  {
    try
    {
      int injectCounter = FPMainConfig.proxyFaultInjectionCounter.get();
      if (injectCounter <= 0)
        return;
      
      // Lowered before the type is read, but saved only when the type is non-zero.
      injectCounter--;
      int injectCode = FPMainConfig.proxyFaultInjectionType.get();
      if (injectCode == 0)
        return;
      
      String paramName = FPMainConfig.proxyFaultInjectionCounter.getName();
      try
      {
        logger.info(identity+": Setting injection counter to " + injectCounter);
        ConfigManager.getInstance().setProperty(paramName, Integer.toString(injectCounter), true, true);
      }
      catch (Exception e)
      {
        logger.error("Failed to update the inject error counter to: " + injectCounter, e);
      }

      if (injectCode > 0)
      {
        logger.info(identity+": Exiting with code ["+injectCode+"] becuase of error injection");
        exit(injectCode);
      }
      if (injectCode < 0)
      {
        // The delay is |type+1| ms: type -1 gives no delay, and type -101 gives 100 ms between
        // allocations.
        long delay = Math.abs(injectCode+1);
        logger.info(identity+": Creating a OOM injecter thread with delay of ["+delay+"]");
        new Thread(new OutOfMemeoryInjection(delay)).start();
      }
    }
    catch (Exception e)
    {
      logger.info(identity+": Error in injection error", e);
    }
  }

  /**
   * Records a STOP status only when the master check has passed, then ends the JVM; this method
   * never returns.
   */
  public void exit(int exitCode)
  {
    logger.info(identity+": Exiting proxy: exitCode="+exitCode+" (passedMasterCheck=" + passedMasterCheck + ")");
    writeStatus(StatusOperation.STOP, "exitCode="+exitCode);
    System.exit(exitCode);
  }
  
  /**
   * The loop goes back to waiting on spurious wakeups and on interrupts, so only the stopping flag
   * ends the wait.
   */
  protected void waitForSignal()
  {
    if (logger.isDebugEnabled())
      logger.debug("Waiting for signal to exit");
    synchronized (lifeCycleObj)
    {
      while (!stopping)
      {
        try
        {
          lifeCycleObj.wait();
        }
        catch (InterruptedException e)
        {
          if (logger.isDebugEnabled())
            logger.debug("Waiting for signal was interrupted");
        }

      }
    }
  }

  /**
   * Sets the flag before notifying, so a waiter that wakes sees stopping=true and returns.
   */
  public void shutdownSignal()
  {
    stopping = true;
    synchronized (lifeCycleObj)
    {
      lifeCycleObj.notifyAll();
    }
  }

  /**
   * Synchronized together with stop. Test mode skips the ForwarderProxyServer notifier calls. The
   * timer is a daemon, so it does not keep the JVM alive. Metrics are sent at once and then every
   * interval, and pipe cleanup first runs one interval after startup. An interval of zero or less
   * disables that task, and the seconds are multiplied by 1000 in int arithmetic.
   */
  protected synchronized void startup(PrintStream out, InputStream in, ErrorHandler errorHandler) throws Exception
  {
    String startupMsg;
    if (testMode)
      startupMsg = ": Gateway Proxy is starting up (in test mode)...";
    else
      startupMsg = ": Gateway Proxy is starting up...";
    logger.info(identity + startupMsg);
    
    MultiplexPipe.getInstance().init(out, in, errorHandler);
    if (!testMode)
    {
      ForwarderProxyServer.getInstance().notifier(0);
      ForwarderProxyServer.getInstance().notifier(1);
    }
    
    proxyTimer = new Timer(getClass().getSimpleName()+"_Timer", true);
    int intervalInSec = FPMainConfig.proxyMetricsCollectionInterval.get();
    if (intervalInSec > 0)
      proxyTimer.schedule(new ProxyMetricsSender(), 0, intervalInSec*1000);
    intervalInSec = FPMainConfig.proxyMultiplexPipeCleanInterval.get();
    if (intervalInSec > 0)
      proxyTimer.schedule(new CleanMultiplexPipe(), intervalInSec*1000, intervalInSec*1000);
    logger.info(identity+": Gateway Proxy is up and running");
  }

  /**
   * Errors are printed to the current System.err, which is the nohup file once redirect exists,
   * and are not rethrown.
   */
  protected synchronized void stop()
  {
    try
    {
      logger.info(identity+": Gateway Proxy is stopping...");
      if (!testMode)
        ForwarderProxyServer.getInstance().notifier(2);
      MultiplexPipe.getInstance().shutdown();
    }
    catch (Throwable e)
    {
      System.err.println("Error stopping " + getClass().getSimpleName());
      e.printStackTrace();
    }
  }

  /**
   * Any uncaught exception in a ThreadManager thread goes to handleException and so ends the
   * process.
   */
  private void initialize() throws FileNotFoundException, IOException
  {
    ThreadManager.getInstance().setExceptionHandler(new Thread.UncaughtExceptionHandler()
    {

      @Override
      public void uncaughtException(Thread t, Throwable e)
      {
        handleException(e);
      }
    });
    initConfiguration();
    initLogging();
  }

  /**
   * Logs the error once logging is ready and prints class:message to the original stderr, so the
   * message reaches the parent and not the nohup file. Exit codes: OutOfMemoryError gives 66,
   * ProxyPortBusyException or BindException gives 65, and anything else gives 67. A null error is
   * ignored.
   */
  private void handleException(Throwable error)
  {
    if (error == null)
      return;
    if (loggingInitialized)
      logger.error(identity+": Error in Gateway Proxy:", error);
    PrintStream errStream;
    if (redirect != null)
      errStream = redirect.getOrigErr();
    else
      errStream = System.err;
    errStream.println(error.getClass().getName()+":" + error.getMessage());
    errStream.flush();
    // exit never returns, so the first check that matches picks the code.
    if (error instanceof OutOfMemoryError)
      exit(66);
    if (error instanceof ProxyPortBusyException || error instanceof BindException)
      exit(65);
    exit(67);
  }

  private void initConfiguration() throws FileNotFoundException, IOException
  {
    ConfigManager cfgMgr = ConfigManager.getInstance();
    cfgMgr.loadDefault();
    cfgMgr.setAgentVersion("13.1.0.0.0");
  }

  /**
   * Registers a listener so that a change to Logger._enableTrace turns tracing on or off while the
   * proxy runs.
   */
  private void initLogging()
  {
    LoggingManager.getInstance().initDefault();
    LoggingManager.getInstance().init();
    loggingInitialized = true;

    ConfigManager.getInstance().addChangeListener("Logger._enableTrace", new ConfigService.ChangeListener()
    {
      @Override
      public void onChange(String oldValue, String newValue)
      {
        boolean  allowTrace = StringUtils.checkTrue(newValue);
        LoggingManager.setEnableTrace(allowTrace);
      }
    });
  }

  /**
   * Collects the listening port, the queue size, intervals, runtime and OS facts, plus every
   * configuration property under the "ConfigProp." prefix, and sends them as one CONFIGURATION
   * Information message. The pipe and the server port must already be set up by startup.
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
    for (String confProp : confProps.stringPropertyNames())
    {
      props.put("ConfigProp."+confProp, confProps.getProperty(confProp));
    }
    Information info = new Information(Information.TYPE.CONFIGURATION, props);
    if (logger.isDebugEnabled())
      logger.debug("Sending configuration: " + props);
    MultiplexPipe.getInstance().submit(info);
  }
  
  /**
   * Adds JVM memory and processor figures to the pipe's own metrics map and sends them as a
   * METRICS message. run catches everything, because an exception leaving a TimerTask would cancel
   * the shared Timer.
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

    @Override
    public void run()
    {
      try
      {
        sendProxyMetrics();
      }
      catch (Throwable e)
      {
        logger.error("Failed to send metrics", e);
      }
    }
  }
  
  /**
   * Catches everything for the same reason: an exception leaving run would cancel the shared timer
   * and stop the metrics task too.
   */
  private static class CleanMultiplexPipe extends TimerTask
  {
    @Override
    public void run()
    {
      try
      {
        MultiplexPipe.getInstance().doCleanup();
      }
      catch (Throwable e)
      {
        logger.error("Error when running MultiplexPipe cleanup", e);
      }
    }
  }

  /**
   * The pipe request is terminated termTimeInMs milliseconds after it is submitted.
   */
  private static class TerminateRequestInfo extends RequestInfo
  {
    public long termTimeInMs;

    public String toString()
    {
      return "[request="+request+", file=" + file + ", termTimeInMs=" + termTimeInMs + "]";
    }
  }
  
  /**
   * A non-null file means the request body is streamed from that file. noTimeout skips the 5000 ms
   * submission limit. A null request marks the end of an InjecterThread queue.
   */
  private static class RequestInfo
  {
    public Request request;
    public File file;
    public boolean noTimeout;
    
    public String toString()
    {
      return "[request="+request+", file=" + file + ", noTimeout=" + noTimeout + "]";
    }
  }

  /**
   * Allocates 1 MB blocks without end and keeps them in the list so they cannot be collected,
   * sleeping delayTime ms between allocations; an interrupt ends it.
   */
  private static class OutOfMemeoryInjection implements Runnable
  {
    private List<byte[]> pinnedInMem = new ArrayList<byte[]>();
    private long delayTime;
    
    public OutOfMemeoryInjection(long delayTime)
    {
      this.delayTime = delayTime;
    }
    
    @Override
    public void run()
    {
     if (logger.isDebugEnabled())
        logger.debug(getClass().getSimpleName()+": Starting (delay="+delayTime+")");
     while (true)
      {
        byte [] block = new byte[1024*1024];
        pinnedInMem.add(block);
        if (logger.isDebugEnabled())
          logger.debug(getClass().getSimpleName()+": list total size (of 1MB blocks): " + pinnedInMem.size());
        if (delayTime > 0)
        {
          try
          {
            Thread.sleep(delayTime);
          }
          catch (InterruptedException e)
          {
            return;
          }
        }
      }
    }
    
  }

  /**
   * Runs a single request inside the injection pool; RequestInjecter uses it for JVMD requests so
   * they can run at the same time.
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
        return;
      }
      catch (Exception e)
      {
        logger.error("Failed to inject requests", e);
        writer.println("Failed to inject reuests");
      }
      finally
      {
        logger.debug(System.identityHashCode(this) + ": Exiting doRun");
      }
    }
    
  }

  /**
   * Processes the requests for one endpoint and channel in queue order. A RequestInfo with a null
   * request sets done and ends the thread, and waitForThreads polls that flag.
   */
  private static class InjecterThread extends BaseInjecterThread
  {
    private LinkedBlockingQueue<RequestInfo> queue = new LinkedBlockingQueue<RequestInfo>();

    public InjecterThread(PrintWriter writer, String name)
    {
      super(writer, name);
    }
    
    public void add(RequestInfo reqInfo) throws InterruptedException
    {
      logger.debug(System.identityHashCode(this) + ": Got a new request: " + reqInfo.request + " ("+reqInfo.file + ")");
      queue.put(reqInfo);
    }

    @Override
    protected void doRun()
    {
      try
      {
        while (!isStopping())
        {
          try
          {
             // Blocks until a request or the end marker arrives.
             RequestInfo reqInfo = queue.take();
             if (reqInfo.request == null)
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
        logger.debug(System.identityHashCode(this) + ": Exiting doRun");
      }
    }    
  }

  /**
   * Shared submission and result-writing logic. All injecter threads share one writer, and each
   * record is written while holding the writer's lock.
   */
  private static abstract class BaseInjecterThread extends StoppableRunnable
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
      return getClass().getSimpleName()+":"+name;
    }

    public void setDone(boolean done)
    {
      this.done = done;
    }

    /**
     * With noTimeout the request runs on this thread. Otherwise it runs under a 5000 ms
     * TimeoutHelper, and a timeout or error is only logged at debug level before the next request
     * is taken.
     */
    protected void processReqInfo(RequestInfo reqInfo) throws IOException, InterruptedException, MultiplexPipe.TerminatedException
    {
      if (logger.isDebugEnabled())
        logger.debug(System.identityHashCode(this) + ": Processing request: " + reqInfo.request + " ("+reqInfo.file + ")");
      if (reqInfo.noTimeout)
      {
        executeForRequestInfo(reqInfo);
      }
      else
      {
        RequestSubmitterHelper helper = new RequestSubmitterHelper(reqInfo, 5000L);
        try
        {
          helper.execute();
        }
        catch (TimeoutException e)
        {
          if (logger.isDebugEnabled())
            logger.debug("Got a timeout when injecting request " + reqInfo.request, e);
        }
        catch (Throwable e)
        {
          if (logger.isDebugEnabled())
            logger.debug("Got an error when injecting request " + reqInfo.request, e);
        } 
      }
    }

    /**
     * Blocks until the pipe returns a response. A terminated request is still recorded, as a TERM
     * record.
     */
    public void submitRegularRequest(Request request) throws IOException, InterruptedException
    {
      if (logger.isDebugEnabled())
        logger.debug("Submitting request to pipe: " + request);
      try
      {
        Response response = MultiplexPipe.getInstance().submit(request);
        writeRequestAndResponseToOut(request, response);
        if (logger.isDebugEnabled())
          logger.debug("Response: " + response);
      }
      catch (MultiplexPipe.TerminatedException e)
      {
        writeRequestAndTerminateResponseToOut(request);
        if (logger.isDebugEnabled())
          logger.debug("Request was terminated: " + request);
      }
    }
    
    /**
     * A separate thread named "TermReq-<endpoint>" sleeps termTimeInMs and then calls terminate,
     * while this thread waits for the response. Whichever comes first decides whether a response
     * record or a TERM record is written.
     */
    public void submitTerminateRegularRequest(final Request request, final long termTimeInMs) throws IOException, InterruptedException, MultiplexPipe.TerminatedException
    {
      if (logger.isDebugEnabled())
        logger.debug("Submitting request to pipe (for termination): " + request);
      MultiplexPipe.RequestControl control = MultiplexPipe.getInstance().submitWithControl(request);
      ThreadManager.getInstance().newThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            if (logger.isDebugEnabled())
              logger.debug("Request termination for: " + request + " is sleeping for " + termTimeInMs + "ms");
            Thread.sleep(termTimeInMs);
            if (logger.isDebugEnabled())
              logger.debug("Terminating request: " + request);
            control.terminate();
          }
          catch (InterruptedException e)
          {
            logger.debug("Request termination was interrupted for: " + request, e);
          }
        }
      }, "TermReq-"+request.getEndPoint()).start();
      try
      {
        Response response = control.getResponse();
        writeRequestAndResponseToOut(request, response);
        if (logger.isDebugEnabled())
          logger.debug("Response: " + response);
      }
      catch (MultiplexPipe.TerminatedException e)
      {
        writeRequestAndTerminateResponseToOut(request);
        if (logger.isDebugEnabled())
          logger.debug("Request was terminated: " + request);
      }
    }

    /**
     * Writes one line: "Request { <request>} submitted,
     * response=<response>##<TYPE>##<id>##<encoded headers>". Holding the writer's lock keeps lines
     * from concurrent threads from mixing.
     */
    public void writeRequestAndResponseToOut(Request request, Response response)
    {
      synchronized (writer)
      {
        writer.print("Request { " + request+ "} submitted, response="+response);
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
     * Writes one line ending in "response=terminated##TERM#".
     */
    public void writeRequestAndTerminateResponseToOut(Request request)
    {
      synchronized (writer)
      {
        writer.print("Request { " + request + "} submitted, response=terminated");
        writer.print("##");
        writer.print("TERM#");
        writer.println();
        writer.flush();
      }
    }
    
    /**
     * Sends each line of the file as a separate write, without its line terminator and in the
     * platform default charset, so a file holding "ab" and "cd" sends "ab" then "cd". The stream
     * must be closed before getResponse is called.
     */
    public void submitStreamingRequest(StreamingRequest request, File file) throws IOException, InterruptedException, MultiplexPipe.TerminatedException
    {
      if (logger.isDebugEnabled())
        logger.debug("Submitting streaming request to pipe: " + request);
      MultiplexPipe.RequestStreaming stream = MultiplexPipe.getInstance().submit(request);
      BufferedReader reader = new BufferedReader(new FileReader(file));
      try
      {
        String line;
        while ((line=reader.readLine()) != null)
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
        if (logger.isDebugEnabled())
          logger.debug("Response: " + response);
      }
      catch (MultiplexPipe.TerminatedException e)
      {
        writeRequestAndTerminateResponseToOut(request);
        if (logger.isDebugEnabled())
          logger.debug("Request was terminated: " + request);
      }
    }

    /**
     * Checks termination first, then a file (streaming), then a plain request. The
     * StreamingRequest cast holds because createRequestFromLine builds a streaming request
     * whenever it sets a file. Any error is swallowed and logged at debug level.
     */
    protected void executeForRequestInfo(RequestInfo reqInfo)
    {
      try
      {
        Request request = reqInfo.request;
        MultiplexPipe.getInstance();
        if (reqInfo instanceof TerminateRequestInfo)
        {
          submitTerminateRegularRequest(request, ((TerminateRequestInfo)reqInfo).termTimeInMs);
        }
        else if (reqInfo.file != null)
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
        if (logger.isDebugEnabled())
          logger.debug("Error when submitting request " + reqInfo.request);
      }
      finally
      {
        if (logger.isDebugEnabled())
          logger.debug("End submission of request " + reqInfo.request);
      }
    }

    /**
     * Named SUB_REQ:<endpoint>:<channel> after the request, so timeouts can be traced to their
     * channel.
     */
    private class RequestSubmitterHelper extends TimeoutHelper
    {
      private RequestInfo reqInfo;

      public RequestSubmitterHelper(RequestInfo reqInfo, long waitTime)
      {
        super("SUB_REQ:"+reqInfo.request.getEndPoint().name()+":"+reqInfo.request.getChannel(), waitTime, false);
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
   * Replays requests listed in a file. Lines starting with "#STOP#" and "#BOUNCE#" send pipe
   * control commands, and other lines are parsed as requests. JVMD requests go to a fixed pool so
   * they run at the same time. Each other endpoint and channel gets its own InjecterThread, which
   * keeps requests on one channel in order. At the end every thread gets the end marker, and
   * inject waits for those threads.
   */
  public static class RequestInjecter
  {
    private static final int NON_NUMERIC_CHANNEL = -1;
    private File in;
    private File out;

    public RequestInjecter(File in, File out)
    {
      GeneralUtils.checkNullArg(in, "Null in");
      GeneralUtils.checkNullArg(out, "Null out");
      this.in = in;
      this.out = out;
    }
    
    public void inject()
    {
      logger.info("Injecting requests from "+in.getAbsolutePath()+" to "+out.getAbsolutePath());
      PrintWriter writer;
      try
      {
        writer = new PrintWriter(out);
      }
      catch (IOException e1)
      {
        logger.error("Can't open request injection out file: "+out.getAbsolutePath(), e1);
        return;
      }
      try
      {
        String [] lines = FileUtils.getFileByLines(in);
        ChannelStore<InjecterThread> injecterThreads = new ChannelStore<InjecterThread>();
        // The generator builds and starts a named InjecterThread for an endpoint and channel
        // number, writing to the shared writer.
        injecterThreads.init(new ChannelStore.Generator<InjecterThread>()
        {
          @Override
          public InjecterThread newInstance(EndPoint endPoint, int channelNum)
          {
            String name = InjecterThread.class.getSimpleName()+"_"+endPoint.name()+"_"+channelNum;
            InjecterThread thread = new InjecterThread(writer, name);
            ThreadManager.getInstance().newThread(thread, name).start();
            return thread;
          }
        });
        // The pool's core and maximum size both equal the absolute JVMD channel count.
        int maxSize = Math.abs(EndPoint.JVMD.getNumOfChannels());
        ThreadPoolExecutor pool = new ThreadPoolExecutor(maxSize, maxSize, 10L, TimeUnit.MINUTES, new LinkedBlockingQueue(), ThreadManager.getInstance());
        
        // Its null request is the end-of-queue marker that InjecterThread checks.
        RequestInfo exit = new RequestInfo();
        for (int i=0; i<lines.length; ++i)
        {
          if (lines[i].startsWith("#STOP#"))
          {
            MultiplexPipe.getInstance().submitStopCommand();
            continue;
          }
          if (lines[i].startsWith("#BOUNCE#"))
          {
            MultiplexPipe.getInstance().submitBounceCommand();
            continue;
          }
          RequestInfo reqInfo = createRequestFromLine(lines[i], writer);
          if (reqInfo == null)
            continue;
          if (reqInfo.request.getEndPoint().equals(EndPoint.JVMD))
          {
            String name = reqInfo.request.toString();
            if (logger.isDebugEnabled())
                logger.debug(getClass().getSimpleName() + ": submiting request ("+reqInfo+") to pool");
            pool.submit(new InjecterPoolThread(writer, reqInfo, name));
          }
          else
          {
            InjecterThread thread = injecterThreads.get(reqInfo.request.getEndPoint(), reqInfo.request.getChannel());
            if (logger.isDebugEnabled())
                logger.debug(getClass().getSimpleName() + ": adding request ("+reqInfo+") to thread: "+thread);
            thread.add(reqInfo);
          }
        }
        for (InjecterThread thread: injecterThreads.getValues())
        {
          thread.add(exit);
        }
        waitForThreads(injecterThreads.getValues());
        pool.shutdown();
        pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
      }
      catch (Exception e)
      {
        logger.error("Failed to inject requests", e);
        writer.println("Failed to inject reuests");
      }
      finally
      {
        // Closed only after the InjecterThreads report done.
        FileUtils.silentClose(writer);
      }
    }

    /**
     * Polls every 100 ms with no time limit until every thread's done flag is set.
     */
    private void waitForThreads(List<InjecterThread> list) throws Exception
    {
      logger.debug("Waiting for injecter threads to finish");
      while (true)
      {
        Thread.sleep(100L);
        boolean done = true;
        for (InjecterThread thread: list)
        {
          if (!thread.isDone())
          {
            done = false;
            break;
          }
        }
        if (done)
          break;
      }
      logger.debug("Injecter threads are done");
    }

    /**
     * Line format: [NOTO#][TERM#<ms>:]<ENDPOINT>:[<entityId>#]<channel>:<k=v,...>[:file=<path> |
     * :<b1,b2,...>]. Example "TERM#500:EP:2:a=1:10,-5" gives a termination time of 500, channel 2,
     * headers {a=1} and body bytes {10,-5}. Every rejection is written to the output file and
     * returns null.
     */
    private RequestInfo createRequestFromLine(String line, PrintWriter writer)
    {
      try
      {
        if (logger.isDebugEnabled())
          logger.debug("Parsing line ["+line+"]");
        boolean noTimeout = false;
        if (line.startsWith("NOTO#"))
        {
          noTimeout = true;
          line = line.substring("NOTO#".length());
        }
        long termReqInMs = 0;
        if (line.startsWith("TERM#"))
        {
          // Because the line starts with "TERM#", a colon cannot be at index 0, so this rejects
          // only a missing colon. A non-numeric time such as "TERM#x:" parses to 0, which makes a
          // plain request.
          int reqStartIndex = line.indexOf(":");
          if (reqStartIndex <= 0)
          {
            writer.println("Badly formated line ["+line+"], no separator after a termination prefix");
            writer.flush();
            return null;
          }
          termReqInMs = GeneralUtils.parseInt(line.substring("TERM#".length(), reqStartIndex), 0);
          line = line.substring(reqStartIndex+1);
        }
          
        // No field can contain ":", and parts after the fourth are ignored. split drops trailing
        // empty strings, so "EP:1:" yields two parts and is rejected.
        String [] parts = line.split(":");
        if (parts.length < 3)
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
          writer.println("Failed to parse request line ["+line+"] unknown end point ["+parts[0]+"]: " + e);
          writer.flush();
          return null;
        }
        String channelStr = parts[1];
        String entityId = null;
        // In "entityId#channel", a separator at the start or end is rejected.
        int eIdSep = parts[1].indexOf('#');
        if (eIdSep >= 0)
        {
          if (eIdSep == 0 || eIdSep == parts[1].length()-1)
          {
            writer.println("Badly formated entityId separator in ["+line+"]: ["+parts[1]+"] for " + endPoint);
            writer.flush();
            return null;
          }
          channelStr = parts[1].substring(eIdSep+1);
          entityId = parts[1].substring(0, eIdSep);
        }
        // A non-numeric channel becomes -1. Endpoints with a positive channel count need a channel
        // in [0, count), while others accept any value, including -1.
        int channel = GeneralUtils.parseInt(channelStr, NON_NUMERIC_CHANNEL);
        if (endPoint.getNumOfChannels() > 0 && ((channel < 0) || (channel >= endPoint.getNumOfChannels())))
        {
          writer.println("Badly formated channel in ["+line+"]: ["+channelStr+"] for " + endPoint);
          writer.flush();
          return null;
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (!StringUtils.isEmpty(parts[2]))
        {
          String [] entries  = parts[2].split(",");
          for (int i=0; i<entries.length; ++i)
          {
            // "a=b=c" and "a=" do not split into exactly two pieces, so they are skipped with a
            // message.
            String [] pair = entries[i].split("=");
            if (pair.length != 2)
            {
              writer.println("Badly formated pair in ["+line+"]: ["+entries[i]+"] skipping");
              writer.flush();
              continue;
            }
            headers.put(pair[0], pair[1]);
          }
        }
        byte [] body = null;
        File file = null;
        if (parts.length > 3)
        {
          if (parts[3].startsWith("file="))
          {
            file = new File(parts[3].substring("file=".length()));
          }
          else
          {
            String [] bytes = parts[3].split(",");
            ByteArrayOutputStream bArr = new ByteArrayOutputStream();
            for (int i=0; i<bytes.length; ++i)
            {
              // The default of 333 is outside the accepted range, so a non-numeric token ends up
              // as 0. In-range values are written as their low 8 bits, so -5 is stored as byte -5.
              int val = GeneralUtils.parseInt(bytes[i], 333);
              if (val < -128 || val >= 128)
              {
                writer.println("Badl byte range for ["+bytes[i]+"] in line ["+line+"] using zero instead");
                writer.flush();
                val = 0;
              }
              bArr.write(val);
            }
            body = bArr.toByteArray();
          }          
        }
        Request request;
        RequestInfo result;
        // Only a positive time makes a TerminateRequestInfo.
        if (termReqInMs > 0)
        {
          result = new TerminateRequestInfo();
          ((TerminateRequestInfo)result).termTimeInMs = termReqInMs;
        }
        else
        {
          result = new RequestInfo();
        }
        // A file selects a streaming request and an entityId selects the entity form, giving four
        // possible request types.
        if (file == null)
        {
          if (entityId != null)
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
          if (entityId != null)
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
      catch (Exception e)
      {
        writer.println("Failed to parse request line ["+line+"]");
        e.printStackTrace(writer);
        writer.flush();
        return null;
      }
    }
  }

  /**
   * handleException maps this exception to exit code 65.
   */
  public static class ProxyPortBusyException extends RuntimeException
  {

    public ProxyPortBusyException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

  /**
   * Replaces System.out and System.err with adapters that write every record, with a timestamp,
   * the thread id and an OUT or ERR prefix, into one file. The original streams are kept for the
   * pipe and for fatal error messages. close only closes the file and does not put back the System
   * streams.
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
     * Synchronized so records from both streams and all threads come out as whole lines, such as
     * "<timestamp> [12] ERR: text".
     */
    private synchronized void writeToFile(String record, String prefix)
    {
      String timestamp = GeneralUtils.getTimestamp();
      long threadId = Thread.currentThread().getId();
      ps.println(timestamp+ " ["+threadId+"] "+prefix+": " + record);
      ps.flush();
    }
    
    /**
     * Each record that PrintStreamAdapter passes to writeRecord is written to the shared file with
     * this stream's prefix.
     */
    private class StreamRedirect extends PrintStreamAdapter
    {
      private String prefix;
  
      public StreamRedirect(String prefix)
      {
        this.prefix = prefix;
      }
  
      @Override
      protected void writeRecord(String str)
      {
        writeToFile(str, prefix);
      }
      
    }
  }

}
