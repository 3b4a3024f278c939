/*
 * Boots the agent process, keeps its main thread parked until another thread asks it to stop, then
 * tears it down and ends the JVM with an exit code. The static initializer sets up logging, the
 * thread factory and the singleton, and `main` hands control to `agentMain`. `agentMain` runs
 * `startup`, which registers components and drives them from `STARTUP_P1`, and then blocks in
 * `waitForSignal`. Other threads call `signalShutdown` or `signalAbort`, which store a `TMState`
 * in the shared `lifecycleSignal` holder and wake the waiter, and that state picks between
 * `shutdown` and `abort` before `exit`. Whether the agent counts as started is read from
 * `AgentStatus` (INITIALIZING or RUNNING), not from the `started` flag.
 */
package oracle.sysman.gcagent.tmmain;

import java.io.File;
import java.io.IOException;
import java.security.CodeSource;
import java.util.Date;
import java.util.List;

import oracle.sysman.common.services.thread.ThreadService;
import oracle.sysman.core.error.ErrorManager;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.core.error.EMAErrorID;
import oracle.sysman.emSDK.util.logging.Logger;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.Holder;
import oracle.sysman.gcagent.healthmon.HealthMonitor;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionItemTracker;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.ping.PingAgentTimestampFile;
import oracle.sysman.gcagent.jobs.AsynchronousJobTaskStatistics;
import oracle.sysman.gcagent.jobs.JobStartupNotifier;
import oracle.sysman.gcagent.ping.PingManager;
import oracle.sysman.gcagent.tmmain.diag.DiagManager;
import oracle.sysman.gcagent.tmmain.event.AgentAlrts;
import oracle.sysman.gcagent.tmmain.event.AgentEvents;
import oracle.sysman.gcagent.tmmain.healthreport.HealthReporter;
import oracle.sysman.gcagent.tmmain.lifecycle.AgentStartupPerfMetrics;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc.TMState;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.resource.file.FileOperations;
import oracle.sysman.gcagent.util.system.DeadLockDetector;
import oracle.sysman.gcagent.util.system.MemoryManagement;
import oracle.sysman.gcagent.util.system.ThreadManager;

public class TMMain
{
  private static oracle.sysman.gcagent.util.logging.Logger logger;

  public static final String START_MSG = "Agent is up and running.";
  public static final String SHUTDOWN_MSG = "Agent shutdown is complete";
  /**
   * Created under `<stateDir>/sysman/emd` by `startup`, and rewritten by `writeCurrentStatus`.
   */
  private static final String AGENTSTATUS_MESSAGE_FILE = "ag_current_status.msg";
  /**
   * In seconds: while the main thread is idle, `waitForSignal` waits at most 30 * 1000 = 30000 ms
   * per round before rewriting the status file.
   */
  private static final int STATUS_REPORTING_INTERVAL = 30;
  /**
   * Holds the latest requested state and doubles as the monitor for wait/notify between `signal`
   * and `waitForSignal`; a newer signal overwrites one not yet consumed.
   */
  private final Holder<TMState> lifecycleSignal = new Holder<TMState>();
  /**
   * Guarded by the `lifecycleSignal` monitor; `signal` clears it so the timed wait loop ends at
   * once instead of treating a wakeup as spurious.
   */
  private boolean awaitingSignal;
  private static TMMain instance;
  private Date startupTime;
  private Date lastReloadTime; //Stores the last time TM was reloaded
  private Date lastDownTime;
  /**
   * Captured by `startup`; until then it is null and `interrupt` does nothing.
   */
  private Thread mainThread;
  public static enum AgentExitCodes
  {
    EXIT_OK(oracle.sysman.gcagent.util.system.AgentExitCodes.EXIT_OK
        .getExitCode()),
    EXIT_ABORT(oracle.sysman.gcagent.util.system.AgentExitCodes.EXIT_ABORT
        .getExitCode()),
    EXIT_DONT_RESTART(
        oracle.sysman.gcagent.util.system.AgentExitCodes.EXIT_DONT_RESTART
            .getExitCode()),
    EXIT_OOM(oracle.sysman.gcagent.util.system.AgentExitCodes.EXIT_OOM
        .getExitCode());

    /**
     * Always overwritten by the constructor with the value taken from the matching utility enum
     * constant.
     */
    private int exitCode = 1;

    private AgentExitCodes(
        int exitCode)
    {
      this.exitCode = exitCode;
    }

    public int getExitCode()
    {
      return this.exitCode;
    }
  }

  public static enum AgentExitReason
  {
    NORMAL, ABNORMAL, OOM, KILLED
  };

  public static class AgentExitEntry
  {
    private AgentExitReason reason = null;
    private String timestamp = null;

    /**
     * Parses "REASON;timestamp": "OOM;t1" gives reason OOM and timestamp "t1", while "FOO;t1"
     * keeps only the timestamp because valueOf fails. Input without exactly two tokens ("A;B;C",
     * or "NORMAL;" since split drops trailing empties) leaves both null.
     */
    public AgentExitEntry(
        String entry)
    {
      if ((entry != null) && (!entry.isEmpty()))
      {
        String[] tokens = entry.split(";");
        if (tokens.length == 2)
        {
          try
          {
            reason = AgentExitReason.valueOf(tokens[0]);
          }
          catch (IllegalArgumentException ex)
          {
            // ignore - just try to read the rest
          }
          timestamp = tokens[1];
        }
      }
    }

    public AgentExitReason getReason()
    {
      return reason;
    }

    public String getTimestamp()
    {
      return timestamp;
    }

    @Override
    public String toString()
    {
      // Example output: "AgentExitEntry[reason=OOM,ts=t1]"; with no timestamp the comma stays, as
      // in "AgentExitEntry[reason=OOM,]".
      StringBuffer sbuf = new StringBuffer("AgentExitEntry[");

      if (reason != null)
        sbuf.append("reason=" + reason.name()).append(',');

      if (timestamp != null)
        sbuf.append("ts=" + timestamp);

      sbuf.append("]");
      return sbuf.toString();
    }
  }

  private TMComponentSvc components = new TMComponentSvc();
  private boolean started; // full startup completed.
  /**
   * Used heap bytes (total minus free) measured when `startup` runs.
   */
  public long startingUsage;
  public final Runtime s_runtime = Runtime.getRuntime();

  /**
   * Set in the finally of `agentStartEvent`, so it also becomes true when no agent target is found
   * or sending fails.
   */
  private boolean agentAvailabilitySent;
  private boolean shutDownStarted;
  private File statusMsgFile;
  private Date startupCompletionTime;

  public TMComponentSvc getTMComponents()
  {
    return this.components;
  }
  
  /**
   * Order matters: the logging mode and LoggerFactory implementation are set before the logger is
   * fetched, and the singleton is created last. A LoggerFactory failure is only printed to stderr
   * and class loading continues.
   */
  static
  {
    // Set the properties for using JSDK logging
    System.setProperty("oracle.sysman.util.logging.mode","jsdk_mode");
    
    // Disable auto prefix for loggers
    Logger.disableAutoPrefixForLoggers();
    
    // Register our LoggerFactory implementation
    try
    {
      LoggerFactory.initImplementation(LoggingManager.class.getName());
    }
    catch(Exception ex)
    {
      System.err.println("Failed to initizialized the LoggerFactory") ;
      ex.printStackTrace(System.err);
    }
    
    // Use the agent thread manager as the thread factory
    ThreadService.getInstance().setFactory(ThreadManager.getInstance());
    
    // Enable target id cache
    TargetID.setUseCache(true);
    
    logger = LoggingManager.getLogger(TMMain.class);
    
    instance = new TMMain();
  }

  private TMMain()
  {
  }

  public static TMMain getInstance()
  {
    return instance;
  }

  /**
   * Returns early if `AgentStatus` is already INITIALIZING or RUNNING. Components must be
   * registered and the step list built before `notifierDriver` walks them from `STARTUP_P1`; the
   * holder is set to that state first, so a later `waitForSignal` sees a non-terminal state and
   * waits.
   */
  protected synchronized void startup()
      throws Exception
  {
    if (isStarted())
      return;

    String dirName = FileUtils.connect(
        new String[]
    { SystemProperties.getStateDir(), "sysman", "emd" });
    this.statusMsgFile = new File(dirName, AGENTSTATUS_MESSAGE_FILE);

    this.startingUsage = (s_runtime.totalMemory() - s_runtime.freeMemory());
    this.mainThread = Thread.currentThread();
    this.startupTime = new Date();
    // Appends the start time to the thread name, e.g. "main" becomes "main (@ <yyyy-MM-dd HH:mm:ss
    // z>)".
    mainThread.setName(mainThread.getName() + " (@ "
        + DateAdapter.dateToString(this.startupTime, "yyyy-MM-dd HH:mm:ss z")
        + ")");

    LoggingManager.getInstance().initDefault();
    DiagManager.getInstance().init();
    
    ErrorManager.getInstance().initFacility(EMAErrorID.EMA_FACILITY);
    AgentStatus.setCurrentStatus(AgentStatus.INITIALIZING);
    logger.info("Agent is starting up");
    components.registerComponents();
    components.buildLifecycleStepList();

    InternalMetrics.getInstance().createInternalMetric(
        new AgentStartupPerfMetrics());
    InternalMetrics.getInstance().createInternalMetric(AsynchronousJobTaskStatistics.getJobSystemTaskSummaryMetric());
    InternalMetrics.getInstance().createInternalMetric(AsynchronousJobTaskStatistics.getJobSystemTaskMessagesMetric());

    final TMState INITIAL_STATE = TMState.STARTUP_P1;
    this.lifecycleSignal.set(INITIAL_STATE);
    components.notifierDriver(INITIAL_STATE, TMComponentSvc.NotifierMode.NORMAL);

    checkAgentTZ();
    reportLastDownTime(HealthMonitor.getInstance().getLastHeartBeatState());
    PingManager.getInstance().start();
    agentStartEvent(false);
    JobStartupNotifier.getInstance().notifyJobReceiver();
    logger.info("Agent is up and running.");

    // Only `fullStarted` reads this; `shutdown` and `abort` decide from `AgentStatus` instead.
    started = true;
    startupCompletionTime = new Date();

    if (AgentMode
        .isHealthReportMode())
      HealthReporter.createReport();

    MemoryManagement.dumpHeapBaseline();
  }

  

  /**
   * Queues an event only when the ping manager and its timestamp file exist; the payload carries
   * whether the default time zone is in use.
   */
  private void checkAgentTZ()
  {
    PingManager pingMgr = PingManager.getInstance();
    if((pingMgr != null) && (pingMgr.getTimestampFile() != null))
    {
      AgentEvents.getInstance().addEvent(new AgentEvents.EventPayloadDefaultTZInUse(AgentEvents.EventTypes.AGENT_DEFAULT_TIMEZONE_INUSE, pingMgr.getTimestampFile().isDefaultTZInUse()));
      if(logger.isDebugEnabled())
        logger.debug("Generated an alert for DefaultTimezoneInUse for the agent target");
    }
  }

  /**
   * First tries the code source URI, and any Throwable there (including a null code source) falls
   * through. The fallback takes the class resource path between the first ':' and the '!', so
   * "file:/x/core.jar!/oracle/.../TMMain.class" gives "/x/core.jar". A path without '!' makes
   * substring throw, and the result stays null.
   */
  public File getCoreJarLocation()
  {
    File result = null;
    try
    {
      CodeSource codeSource = TMMain.class.getProtectionDomain()
          .getCodeSource();
      result = new File(codeSource.getLocation().toURI());
    }
    catch (Throwable e)
    {
      // ignored, fall back to the class resource path below
    }

    if (result == null)
    {
      try
      {
        String path = TMMain.class.getResource(
            TMMain.class.getSimpleName() + ".class").getPath();
        String jarFilePath = path.substring(path.indexOf(":") + 1,
            path.indexOf("!"));
        result = new File(jarFilePath);
      }
      catch (Exception e)
      {
        // ignored, location stays unknown
      }
    }
    return result;
  }

  public boolean fullStarted()
  {
    return started;
  }

  public boolean isShutdownStarted()
  {
    return this.shutDownStarted;
  }

  public void signalShutdown()
  {
    signal(TMState.SHUTDOWN);
  }

  /**
   * true maps to ABORT_CLEANUP, which `abort` ends with EXIT_OK; false maps to SHUTDOWN_ABORT,
   * which ends with EXIT_DONT_RESTART.
   */
  public void signalAbort(
      boolean restart)
  {
    signal(restart ? TMState.ABORT_CLEANUP : TMState.SHUTDOWN_ABORT);
  }

  public void signalAbort()
  {
    signalAbort(true);
  }

  /**
   * Persists collection item tracking before taking the lock, so the state is saved even if an
   * abort follows. Under the lock it clears `awaitingSignal`, stores the state and wakes every
   * waiter.
   */
  protected void signal(
      TMState state)
  {
    assert state != null;
    // in case we're signaled for abort, we want to persist the CI tracking at this point:
    CollectionItemTracker.getInstance().persist();
    
    if (logger.isDebugEnabled())
    {
      logger.debug("TMMain sending signal: " + state.toString());
    }
    synchronized (this.lifecycleSignal)
    {
      this.awaitingSignal = false;
      this.lifecycleSignal.set(state);
      this.lifecycleSignal.notifyAll();
    }
  }

  /**
   * No-op unless `AgentStatus` shows the agent started. `shutDownStarted` is never reset. The
   * deadlock detector and upload manager are told before components get SHUTDOWN.
   */
  protected synchronized void shutdown()
      throws Exception
  {
    if (!isStarted())
      return;

    shutDownStarted = true;

    logger.info("Agent is shutting down");
    DeadLockDetector.getInstance().agentShutdownStarted();
    UploadManager.getInstance().agentShutdownStarted();
    components.notifierDriver(TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
    started = false;

    logger.info("Agent shutdown is complete");
  }

  public Date getStartupTime()
  {
    return startupTime;
  }

  public Date getStartupCompletionTime()
  {
    return startupCompletionTime;
  }

  public Date getLastReloadTime()
  {
    return this.lastReloadTime;
  }
  
  public void setLastReloadTime(Date time)
  {
    this.lastReloadTime = time;
  }

  public Date getLastDownTime()
  {
    return lastDownTime;
  }

  public void interrupt()
  {
    if (mainThread != null)
    {
      logger.info("Agent main thread is interrupted");
      mainThread.interrupt();
    }
  }

  /**
   * SHUTDOWN_ABORT counts as panicking and ABORT_CLEANUP does not. Status is set before components
   * are notified so they can see it. The exit code is returned even when the agent never started.
   */
  protected synchronized AgentExitCodes abort(
      TMState state)
      throws Exception
  {
    assert ((TMState.SHUTDOWN_ABORT.equals(state)) || (TMState.ABORT_CLEANUP
        .equals(state)));
    boolean panicking = !TMState.ABORT_CLEANUP.equals(state);
    if (isStarted())
    {
      logger.info("Agent is aborting");

      // set the status before notifying the components
      AgentStatus.setCurrentStatus(panicking ? AgentStatus.ABORTING
          : AgentStatus.ABORT_AGENT);
      components.notifierDriver(state, TMComponentSvc.NotifierMode.NORMAL);
      logger.info("Agent aborting is done");
    }

    return (panicking) ? AgentExitCodes.EXIT_DONT_RESTART
        : AgentExitCodes.EXIT_OK;
  }

  /**
   * The finally guarantees System.exit runs even if writing the status file or logging throws.
   */
  public void exit(
      int exitCode)
  {
    try
    {
      AgentStatus.setCurrentStatus(AgentStatus.EXITING);
      writeCurrentStatus();
      logger.info("Agent exiting with exit code " + exitCode);
    }
    finally
    {
      System.exit(exitCode);
    }
  }

  public boolean isAvailabilitySent()
  {
    return this.agentAvailabilitySent;
  }

  /**
   * Uses the first target whose type is "oracle_emd"; with none it returns without events. Unless
   * `onlyClear`, a known last down time first produces a critical unavailable event at that time.
   * A clearing available event always follows, stamped with the startup time, or the current time
   * when `onlyClear`.
   */
  public void agentStartEvent(
      boolean onlyClear)
  {
    try
    {
      // findout agent target id
      TargetID agentTargetId = null;
      List<TargetInstance> tios = TargetManager.getInstance()
          .getTargetsNoFiltering();
      for (TargetInstance tio : tios)
      {
        if (tio.getID().getTypeName()
            .equals("oracle_emd"))
        {
          agentTargetId = tio.getID();
          break;
        }
      }

      if (agentTargetId == null)
        return; // not a valid agent. bail out

      Date currentAgentStart = this.getStartupTime();
      if (lastDownTime != null && !onlyClear)
      {
        AgentEvents.EventPayloadStatus lastDown = new AgentEvents.EventPayloadStatus(
            AgentEvents.EventTypes.AGENT_UNAVAILABLE, lastDownTime,
            AlertDescription.AlertSeverity.SEVERITY_CRITICAL);
        AgentAlrts.sendEvent(lastDown, agentTargetId);
      }

      AgentEvents.EventPayloadStatus startup = new AgentEvents.EventPayloadStatus(
          AgentEvents.EventTypes.AGENT_AVAILABLE, (onlyClear) ? new Date()
              : currentAgentStart, AlertDescription.AlertSeverity.SEVERITY_CLEAR);
      AgentAlrts.sendEvent(startup, agentTargetId);
    }
    finally
    {
      this.agentAvailabilitySent = true;
    }
  }

  /**
   * A zero timestamp is ignored and any earlier `lastDownTime` is kept.
   */
  public void reportLastDownTime(
      long ts)
  {
    if (ts != 0L)
    {
      this.lastDownTime = new Date(ts);
      logger.info("Last down time: " + this.lastDownTime);
    }
  }

  public static class ShutdownWhileInitializingException
      extends Exception
  {
  };

  public static void main(
      String[] args)
      throws Exception
  {
    instance.agentMain();
  }

  /**
   * An Error from startup is rethrown to the outer catch, where abort is skipped for Errors. Other
   * startup failures trigger a best-effort shutdown and a non-null exit code, which skips the wait
   * loop. Any failure caught by the outer catch ends with EXIT_DONT_RESTART.
   */
  protected void agentMain()
  {
    Integer exitCode = null;
    try
    {

      try
      {
        startup();
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable th)
      {
        logger.info("Error while starting up (will do a shutdown)", th);
        try
        {
          shutdown();
        }
        catch (Throwable t)
        {
          logger.error("unable to shutdown cleanly: ", t);
        }
        exitCode = new Integer(AgentExitCodes.EXIT_DONT_RESTART.getExitCode());
      }

      if (AgentMode.isHealthReportMode())
      {
        String optionalReportLocation = System
            .getenv("READINESS_REPORT_FILE");
        String optionalTargetType = System
            .getenv("READINESS_REPORT_TARGET_TYPE");
        HealthReporter.finishReport(optionalReportLocation, optionalTargetType);

        // Health report mode never waits for a signal: the report is finished, the agent shut
        // down, and `<stateDir>/sysman/emd/state` wiped.
        String state = FileUtils.connect(
            new String[]
        { SystemProperties.getStateDir(), "sysman", "emd", "state" });
        shutdown();
        cleanupAllState(state);
        exitCode = new Integer(AgentExitCodes.EXIT_OK.getExitCode());
      }

      if (exitCode == null)
      {
        exitCode = waitForSignal();
      }
    }
    catch (Throwable e)
    {
      logger.error("agent main threw an error", e);

      if (!(e instanceof Error))
      {
        try
        {
          abort(TMState.ABORT_CLEANUP);
        }
        catch (Throwable t)
        {
          logger.warn("unable to abort cleanly", t);
        }
      }
      DiagManager.getInstance().handleException(e);
      exitCode = new Integer(AgentExitCodes.EXIT_DONT_RESTART.getExitCode());
    }
    // `exit` ends the JVM, so nothing after this runs.
    instance.exit(exitCode);
  }

  private void cleanupAllState(
      String stateDir)
  {
    FileOperations.cleanup(stateDir, false);
  }

  /**
   * Does nothing before `startup` has set the file. Locking the file object keeps concurrent
   * writers from interleaving, and an IOException is only traced.
   */
  public void writeCurrentStatus()
  {
    if (statusMsgFile == null)
    {
      return;
    }
    synchronized (statusMsgFile)
    {
      AgentStatus currentStatus = AgentStatus.getCurrentStatus();
      try
      {
        currentStatus.writeStatusMessage(statusMsgFile);
      }
      catch (IOException e)
      {
        if (logger.isTraceEnabled())
        {
          logger
              .trace("Main thread was not able to write the status message file:"
                  + e.toString());
        }
      }
    }
  }

  /**
   * Each round reads the state under the lock and waits only when it is not terminal. After a
   * timeout the state is still non-terminal (e.g. STARTUP_P1), so the switch matches nothing,
   * exitCode stays null, and the loop rewrites the status file and waits again; this refreshes the
   * file about every 30 s.
   */
  protected Integer waitForSignal()
      throws InterruptedException
  {
    Integer exitCode = null;
    while (exitCode == null)
    {
      TMState state;
      synchronized (lifecycleSignal)
      {
        state = lifecycleSignal.get();
        if ((state == TMState.SHUTDOWN) || (state == TMState.SHUTDOWN_ABORT)
            || (state == TMState.ABORT_CLEANUP))
        {
          // terminal state already signaled, no need to wait
        }
        else
        {
          writeCurrentStatus();
          this.awaitingSignal = true;
          long localWaitTime = STATUS_REPORTING_INTERVAL * 1000L;
          while ((this.awaitingSignal) && (localWaitTime > 0L))
          {
            long start = System.currentTimeMillis();
            this.lifecycleSignal.wait(localWaitTime);
            // The extra 1 ms guarantees the budget shrinks even when the clock does not advance.
            // Example: a spurious wakeup after 10000 ms leaves 30000 - 10001 = 19999 ms to wait.
            long delta = 1L + (System.currentTimeMillis() - start);
            localWaitTime -= delta;
          }
          state = lifecycleSignal.get();
        }
      }
      // A null state cannot come from `signal`, which asserts non-null; it is logged and the loop
      // waits again.
      if (state != null)
      {
        if (logger.isTraceEnabled())
          logger.trace("TMMain loop state: " + state.toString());

        switch (state)
        {
        case SHUTDOWN:
        {
          try
          {
            shutdown();
          }
          catch (Throwable e)
          {
            logger.error("unable to shutdown cleanly: " + e.getMessage(), e);
          }
          exitCode = new Integer(AgentExitCodes.EXIT_OK.getExitCode()); // default
          break;
        }
        case SHUTDOWN_ABORT:
        case ABORT_CLEANUP:
        {
          try
          {
            // Takes the exit code decided by `abort`; if abort throws, EXIT_ABORT is used instead.
            AgentExitCodes exit = abort(state);
            exitCode = exit.getExitCode();
          }
          catch (Throwable e)
          {
            logger.warn("unable to abort cleanly: " + e.getMessage(), e);
            exitCode = new Integer(AgentExitCodes.EXIT_ABORT.getExitCode());
          }
          break;
        }
        }
      }
      else
      {
        logger.warn("skipping null lifecycle signal");
      }
    }
    return exitCode;
  }

  public long getStartingUsage()
  {
    return startingUsage;
  }

  public Runtime getRuntime()
  {
    return s_runtime;
  }
  
  /**
   * Returns null when the timestamp file holds no exit entry.
   */
  public AgentExitEntry getAgentExitEntry()
  {
    AgentExitEntry exitEntry = null;  
    
    PingAgentTimestampFile tsFile = PingManager.getInstance().getTimestampFile();
    String agentExit = tsFile.getAgentExitEntry();
    if (agentExit != null)
      exitEntry = new AgentExitEntry(agentExit);
    
    return exitEntry;
  }

  private boolean isStarted()
  {
    AgentStatus current = AgentStatus.getCurrentStatus();
    return ((current == AgentStatus.INITIALIZING) || (current == AgentStatus.RUNNING));
  }

  /**
   * The assert throws only when assertions are enabled for this class, so reaching the catch means
   * they are on.
   */
  public boolean isAssertsEnabled()
  {
    try
    {
      assert (false);
      return false;
    }
    catch (AssertionError ae)
    {
      return true;
    }
  }
}
