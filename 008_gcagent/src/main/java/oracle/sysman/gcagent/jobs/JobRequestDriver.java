/*
 * Turns an agent job request into a running operating system process and pumps its standard
 * streams. The constructor resolves the target, lets validateRemoteContext rewrite the target,
 * plug-in and SSH context, substitutes variables into the command and arguments, and builds the
 * environment. executeJobStep must come next: it launches the JobTask, retrying on retriable
 * errors, and registers it as abortable. syncStreamResults or asyncStreamResults follow. They feed
 * stdin through a JobReader or close it, then run a JobReaper that starts a JobWriter (plus an
 * ErrorWriter in command execution mode), waits for the process and writes at most one
 * JobTaskExitPacket. Driver fields such as jobTask, jobThreads, keptAlive, abortedByClient and
 * stdinBytes are the state these threads share; abortJobStep changes the flags the reaper reads.
 */
package oracle.sysman.gcagent.jobs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.auth.InvalidAuthSchemeException;
import oracle.sysman.emSDK.agent.auth.TMAgentUserAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMNativeAgentAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.auth.TMSSHKeysAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHPasswordAuthScheme;
import oracle.sysman.emSDK.agent.client.exception.AgentOperationMsgID;
import oracle.sysman.emSDK.agent.client.exception.NoSuchTargetException;
import oracle.sysman.emSDK.agent.client.exception.RemoteExecutionException;
import oracle.sysman.emSDK.agent.client.exception.TargetNotReadyException;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.credential.RemoteSSHCredential;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.OverridingMap;
import oracle.sysman.gcagent.common.PropertiesSource;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.streams.PacketOutputStream;
import oracle.sysman.gcagent.common.streams.PacketWriter;
import oracle.sysman.gcagent.healthmon.NmoStatus;
import oracle.sysman.gcagent.metadata.PluginEnvironment;
import oracle.sysman.gcagent.metadata.PluginManager;
import oracle.sysman.gcagent.metadata.RemotePluginManager;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.target.interaction.execution.JobExecutionMgr;
import oracle.sysman.gcagent.target.interaction.execution.JobID;
import oracle.sysman.gcagent.tmmain.diag.DiagManager;
import oracle.sysman.gcagent.util.auth.AuthenticatorFactory;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.ExecutionEnvironment;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.diag.DiagEventsManager;
import oracle.sysman.gcagent.util.diag.DiagFactsManager;
import oracle.sysman.gcagent.util.jobs.ExitCodeTranslator;
import oracle.sysman.gcagent.util.jobs.JobTypes;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;
import oracle.sysman.gcagent.util.streams.BytePacketInputStream;
import oracle.sysman.gcagent.util.streams.BytePacketOutputStream;
import oracle.sysman.gcagent.util.streams.StreamManager;
import oracle.sysman.gcagent.util.streams.StreamOperation;
import oracle.sysman.gcagent.util.streams.StreamOperations;
import oracle.sysman.gcagent.util.streams.SyncBytePacketOutputStream;
import oracle.sysman.gcagent.util.system.ThreadManager;

/**
 * JobRequestDriver encapsulates the information required to execute a job.  It 
 * translates an agent job request into an operating system process and manages the
 * facilities for communication with the process in the form of 2 threads, a
 * JobWriter thread {@link JobWriter} that streams the output of the jobTask and a
 * JobReader thread {@link JobReader} that feeds input to the jobTask.
 */
public class JobRequestDriver
{
  private static Logger                   logger                                = LoggingManager.getLogger(JobRequestDriver.class);

  private static final int                JRD_WAIT_AFTER_PROCESS_EXIT           = 1;
  /**
   * Default for the blocked-thread threshold below; startReaping compares the BlockedThreads count
   * against the configured value with equality, so it logs only when the count reaches exactly
   * that number.
   */
  private static final int                JRD_MAX_ALLOWED_BLOCKED_THREADS_DEFAULT = 3;

  private static ConfigProperty<Integer>  JRD_MAX_ALLOWED_BLOCKED_THREADS       = Config.newIntProperty("_MaxAllowedJRDBlockedThreads",
    JRD_MAX_ALLOWED_BLOCKED_THREADS_DEFAULT);

  /**
   * When true, writeJobTaskExitPacket never creates a diagnostic incident, even if the exit code
   * matches the configured incident exit code.
   */
  static ConfigProperty<Boolean>          DISABLE_JOBDIAG_INCIDENTS             = Config.newBooleanProperty("_disableJobDiagIncidents",
    false);

  /**
   * Number of extra launches after a retriable JobTask error. The default 0 gives one attempt;
   * executeJobStep caps the total at JRD_MAX_PDP_RETRY_LIMIT + 1, so a value of 15 still yields
   * only 11 launches.
   */
  private static ConfigProperty<Integer>  JRD_NUM_PDP_RETRIES                   = Config.newIntProperty("_numRetriesOnPDPErrors", 0);
  private static final int                JRD_MAX_PDP_RETRY_LIMIT               = 10;

  private static final int                DEFAULT_PDP_RETRY_DELAY               = 3;
  /**
   * Seconds to sleep between retries. executeJobStep replaces a non-positive value with
   * DEFAULT_PDP_RETRY_DELAY (3) and caps anything above DEFAULT_PDP_RETRY_DELAY_LIMIT (180) at
   * 180.
   */
  private static ConfigProperty<Integer>  JRD_PDP_RETRY_DELAY                   = Config.newIntProperty("_retryOnPDPErrorDelaySeconds",
    DEFAULT_PDP_RETRY_DELAY);
  private static final int                DEFAULT_PDP_RETRY_DELAY_LIMIT         = 180;                                                    // seconds

  /**
   * When true, a PDP invocation failure is reported with the ID_AUTH_OK message id instead of
   * having the PDP error text prefixed to the exit packet's message.
   */
  private static ConfigProperty<Boolean>  JRD_PDP_SUPPRESS_ERROR                = Config.newBooleanProperty("_suppressRaisingPDPErrors",
    false);

  /**
   * Minutes allowed for pushing a plug-in to a remote host when the caller allows unsafe
   * execution; validateRemoteContext raises any value below the minimum of 3 up to 3.
   */
  private static ConfigProperty<Integer> JRD_REMOTE_UNSAFE_PLUGIN_PUSH_TIMEOUT_MINS = Config.newIntProperty("_jobs.remoteUnsafePluginPushTimeoutMins", 10);
  private static final int JRD_REMOTE_UNSAFE_PLUGIN_PUSH_MINIMUM_TIMEOUT_MINS = 3;


 
  private static final String             JRD_INTERRUPTED_MSG                   = "Remote operation stopped";

  /**
   * A single shared instance handed out by getAbortJobResult, so every caller gets the same
   * object: empty stdout, the interrupted message as stderr, the interrupted exit code and the
   * abort message id.
   */
  private static final JobResult          jobResultAbort                        = new JobResult(
                                                                                  "", JRD_INTERRUPTED_MSG,
                                                                                  JobTaskExitCode.JOB_EXIT_CODE_INTERRUPTED,
                                                                                  AgentOperationMsgID.ID_REMOTEOP_ABORT);
  
  /**
   * Diagnostic event and attribute names that getInterIODelay uses to look up a per-streamer
   * delay, keyed by the JobWriter or JobReader streamer type.
   */
  private static final String             EVENT_JRD_INTER_IO_DELAY              = "JRD_interIODelay";
  private static final String             PIPESTREAMER_TYPE                     = "PipeStreamer";
  private static final String             PIPESTREAMER_JOBWRITER                = "JobWriter";
  private static final String             PIPESTREAMER_JOBREADER                = "JobReader";

  /**
   * Simple Singleton class to keep track of JobTask Threads that are blocked and
   * are unable to recover.
   *
   */
  public static class BlockedThreads
  {
    /**
     * Eagerly created singleton. The class has no way to remove a thread, so the count only grows
     * for the lifetime of the agent process.
     */
    private static BlockedThreads instance  = new BlockedThreads();

    private ArrayList<Thread>     threads   = null;

    /**
     * @return BlockedThreads
     */
    public static BlockedThreads getInstance()
    {
      return instance;
    }

    private BlockedThreads()
    {
    }

    /**
     * Add a Thread to this list.
     * @param th
     */
    public synchronized void add(Thread th)
    {
      // The list is created lazily under the instance lock, so getCount reports 0 until the first
      // add.
      if (threads == null)
        threads = new ArrayList<Thread>();
      threads.add(th);
    }

    /**
     * Get the number of Threads that are blocked
     * @return number of blocked threads.
     */
    public synchronized int getCount()
    {
      int count = 0;
      if (threads != null)
        count = threads.size();
      return count;
    }
  }

  /**
   * Class to contain information regarding JobTask's threads.
   * The output Reaper also manages the writing of the JobTaskExitPacket
   * once the JobTask's reaping is completed.
   *
   */
  public static class JobThreads
  {
    /**
     * Set by syncStreamResults or asyncStreamResults before the threads start. The reaper later
     * reads the input writer and its runnable to join the stdin feeder and to collect its
     * exception message.
     */
    private Thread     outputReader   = null;

    private Thread     inputWriter    = null;

    private JobReaper  reaperRunnable = null;

    private JobReader  readerRunnable = null;

    public void setOutputReader(Thread output, JobReaper r)
    {
      outputReader = output;
      reaperRunnable = r;
    }

    public void setInputWriter(Thread input, JobReader r)
    {
      inputWriter = input;
      readerRunnable = r;
    }

    /**
     * @return Thread
     */
    public Thread getOutputReader()
    {
      return outputReader;
    }

    /**
     * @return JobReaper
     */
    public JobReaper getOutputRunnable()
    {
      return reaperRunnable;
    }

    /**
     * @return Thread
     */
    public Thread getInputWriter()
    {
      return inputWriter;
    }

    /**
     * @return JobReader
     */
    public JobReader getInputRunnable()
    {
      return readerRunnable;
    }
  }

  /**
   * Reads the delay for the given streamer type from the diagnostic event manager. An empty value
   * gives 0. Any failure, including a non-numeric value such as "abc", is swallowed and logged at
   * debug, which also gives 0; a value of "250" gives 250.
   */
  private static long getInterIODelay(String pipeStreamerType)
  {
    long interIODelay = 0;
    try
    {
      String delay = DiagEventsManager.getInstance().getEventSingleValue(
        EVENT_JRD_INTER_IO_DELAY, PIPESTREAMER_TYPE, pipeStreamerType);
      interIODelay = StringUtils.isEmpty(delay) ? 0 : Long.parseLong(delay);
    }
    catch (Throwable t)
    {
      if (logger.isDebugEnabled())
        logger.debug("unable to process event", t);
    } 
    return interIODelay; 
  }
  /**
   * Input Writer thread
   *
   */
  private static class JobReader extends JobRequestDriverThread implements Runnable
  {
    private static final String     THREAD_NAME = "JobReader";

    /**
     * Packetised input that the remote client sends; it is piped into the process's stdin.
     */
    private BytePacketInputStream   inputStream;

    private JobRequestDriver        driver;
    
    private StreamManager.PipeStreamer streamer; 

    /**
     * The calling context becomes " from <thread name>" when the driver knows the caller's thread,
     * or stays empty; it only shows up in thread logging.
     */
    public JobReader(JobRequestDriver driver, BytePacketInputStream inputStream)
    {
      super(THREAD_NAME);
      this.driver = driver;
      this.inputStream = inputStream;
      setCallingContext( driver.getCallingThreadID() == null ?
        "" : " from " + driver.getCallingThreadID() );
    }

    /**
     * Wraps the process's stdin channel in a packet output stream and pipes the client input into
     * it in the TO_AGENT direction. startPipe blocks until the input is exhausted, and only then
     * is the byte count stored in driver.stdinBytes, which generateJobTaskIncident reports; before
     * that the field is still 0.
     */
    protected void doWork() throws Exception
    {
      BytePacketOutputStream bpOutput = new BytePacketOutputStream(driver.getJobTask()
          .getChannelStdInStream());

      StreamManager.PipeStreamer inputStreamer = StreamManager.getInstance().getPipeStreamer(
          inputStream, bpOutput, true, StreamManager.StreamDirection.TO_AGENT);
      
      streamer = inputStreamer;
      inputStreamer.setInterIODelay(getInterIODelay(PIPESTREAMER_JOBREADER));
      
      // Registers the pipe statistics on the JobTask for the TO_AGENT direction, matching the
      // FROM_AGENT registration that JobWriter makes for stdout.
      driver.getJobTask().setPipeStats(inputStreamer.getPipeStreamStats(), StreamManager.StreamDirection.TO_AGENT);
      inputStreamer.startPipe();
      driver.stdinBytes = inputStreamer.getStreamedBytes();
    }

    protected StreamManager.PipeStreamer getStreamer()
    {
      return streamer;
    }
  }

  /**
   * Error writer thread that streams the error output of the job's process
   * to the output supplied by the user of JobRequestDriver.
   */
  @SuppressWarnings("synthetic-access")
  private static class ErrorWriter extends JobRequestDriverThread implements
      Runnable
  {
    private static final String   THREAD_NAME = "ErrorWriter";

    private JobRequestDriver      driver      = null;

    private PacketOutputStream    outStream   = null;

    private StreamManager.PipeStreamer streamer;
      
    public ErrorWriter(JobRequestDriver driver, PacketOutputStream bpos)
    {
      super(THREAD_NAME);
      this.driver = driver;
      this.outStream = bpos;
    }

    /**
     * Does nothing without a driver or a launched task. JobWriter uses it in two ways: as its own
     * thread writing into the shared synchronized output stream in command execution mode, or
     * called directly via doWork to drain stderr into an in-memory buffer.
     */
    protected void doWork() throws Exception
    {
      if (driver == null || driver.getJobTask() == null)
        return;

      if (logger.isDebugEnabled())
        logger.debug("ErrorWriter: starting the error pipe");
      // Reads the process's stderr channel as packets and pipes them FROM_AGENT into the supplied
      // stream; startPipe returns when the stderr channel ends.
      BytePacketInputStream bpeis = new BytePacketInputStream(driver.getJobTask()
          .getChannelStdErrStream());

      StreamManager.PipeStreamer errorStreamer = StreamManager
          .getInstance()
          .getPipeStreamer(bpeis, outStream, false, StreamManager.StreamDirection.FROM_AGENT);

      streamer = errorStreamer;
      errorStreamer.startPipe();
      if (logger.isDebugEnabled())
        logger.debug("ErrorWriter: error pipe is done");
    }

    protected StreamManager.PipeStreamer getStreamer()
    {
      return streamer;
    }
  }


  /**
   * Output reader thread that streams the output of a job's process to the
   * output supplied by the user of JobRequestDriver.  It terminates when the 
   * JobTask reports that the process has terminated.
   */
  @SuppressWarnings("synthetic-access")
  private static class JobWriter extends JobRequestDriverThread implements
      Runnable
  {
    private static final String   THREAD_NAME = "JobWriter";

    /**
     * Set once in the constructor; doWork returns at once if this or its JobTask is null.
     */
    private JobRequestDriver      driver      = null;

    private PacketOutputStream    outStream   = null;

    /**
     * In normal mode, holds all of the process's stderr decoded from the in-memory buffer;
     * getErrorString returns it once the writer is done.
     */
    private String                errorString = null;

    /**
     * Read by the reaper thread and written by this writer's thread, so it is only accessed
     * through the synchronized setDone and isDone.
     */
    private boolean               done        = false;

    private StreamManager.PipeStreamer streamer = null;

    /**
     * Only set in command execution mode, where stderr is pumped on its own thread and joined
     * before the output stream is closed.
     */
    Thread errorWriterTh = null;
    ErrorWriter errorWriter = null;
    
    public JobWriter(JobRequestDriver driver, BytePacketOutputStream outStream)
    {
      super(THREAD_NAME);
      this.driver = driver;

      /*
       * In command execution mode the output and error pipes write into the
       * same output stream from separate threads, so the output stream is
       * wrapped into a SyncBytePacketOutputStream.
       */
      if (driver.isCmdExecutionMode())
        this.outStream = new SyncBytePacketOutputStream(outStream);
      else
      this.outStream = outStream;

      setCallingContext( driver.getCallingThreadID() == null ?
        "" : " from " + driver.getCallingThreadID() );
    }

    /**
     * In command execution mode the ErrorWriter starts first so stdout and stderr drain at the
     * same time into one synchronized stream. Otherwise stdout is drained to its end, and only
     * then is stderr read synchronously into memory to become errorString. Either way, the finally
     * block closes both channels and the output stream and marks the writer done, even on an
     * exception.
     */
    protected void doWork() throws Exception
    {
      if (driver == null || driver.getJobTask() == null)
        return;

      try
      {
        if (logger.isDebugEnabled())
          logger.debug("CommandExecutionMode=" + driver.isCmdExecutionMode());

        if (driver.isCmdExecutionMode())
        {
          /*
           * Both the OutputWriter and ErrorWriter should be operating at the same
           * time so that, if the thread that reads from the command's stderr writes
           * into the agent BLOCKING stderr stream, the thread that reads the
           * command's stdout thread should be blocked on the write of stdout packet
           * to agent's conduit
           */
          errorWriter  = new ErrorWriter(driver, outStream);
          // Tags the ErrorWriter's logging with this JobWriter's thread name, so the two threads
          // can be linked in the logs.
          errorWriter.setCallingContext(" from " + getThreadName());

          errorWriterTh = ThreadManager.getInstance().newThread(errorWriter);
          errorWriterTh.start();
          
        }

        if (logger.isDebugEnabled())
          logger.debug("JobWriter: starting the output pipe");
        BytePacketInputStream bpis = new BytePacketInputStream(driver.getJobTask()
            .getChannelStdOutStream());

        StreamManager.PipeStreamer outputStreamer = StreamManager.getInstance()
        .getPipeStreamer(bpis, outStream, false, StreamManager.StreamDirection.FROM_AGENT);
        // The streamer is kept so that getCurrentStreamOperations can show the reaper whether this
        // pipe is still making progress.
        streamer = outputStreamer;
        
        outputStreamer.setInterIODelay(getInterIODelay(PIPESTREAMER_JOBWRITER));
        
        // Registers stdout pipe statistics on the JobTask in the FROM_AGENT direction before the
        // pipe starts.
        driver.getJobTask().setPipeStats(outputStreamer.getPipeStreamStats(), StreamManager.StreamDirection.FROM_AGENT);
        // Blocks until the process's stdout channel reaches end of stream.
        outputStreamer.startPipe();
        if (logger.isDebugEnabled())
          logger.debug("JobWriter: output pipe done streaming");
       
        if (driver.isCmdExecutionMode() && errorWriterTh != null)
        {
          if (logger.isDebugEnabled())
            logger.debug("Waiting for ErrorWriter thread to terminate");

          // Waits for the stderr pump to finish before the finally block closes the shared output
          // stream; closing it earlier could cut off stderr packets still being written.
          errorWriterTh.join();
        }
        else
        {
          // Normal mode: stderr goes into a byte array and is not streamed.
          // ByteArrayOutputStream.toString decodes it with the platform default charset. The
          // streamer field now points at the stderr pipe.
          ByteArrayOutputStream baErrorOutput = new ByteArrayOutputStream();
          BytePacketOutputStream bpeos = new BytePacketOutputStream(
              baErrorOutput);
          errorWriter = new ErrorWriter(driver, bpeos);
          errorWriter.doWork();
          streamer = errorWriter.getStreamer();
          errorString = baErrorOutput.toString();
        }
      }
      finally
      {
        /*
         * Close the command's stdout and stderr and the job output stream
         * so that no file descriptors are leaked.
         */
        
        try
        {
          if (logger.isDebugEnabled())
            logger.debug("JobWriter: Closing stdout of the command");
          driver.getJobTask().getChannelStdOutStream().close();
        }
        catch (Exception ae)
        {
          if (logger.isDebugEnabled())
            logger.debug("JobWriter: Caught exception while closing command stdout streams:"
                    + ae.toString(), ae);
        }

        try
        {
          if (logger.isDebugEnabled())
            logger.debug("JobWriter: Closing stderr of the command");
          driver.getJobTask().getChannelStdErrStream().close();
        }
        catch (Exception ae)
        {
          if (logger.isDebugEnabled())
            logger.debug("JobWriter: Caught exception while closing command stderr streams:"
                    + ae.toString(), ae);
        }

        try
        {
          if (logger.isDebugEnabled())
            logger.debug("JobWriter: Closing the job output stream");
          
          outStream.close();  
        }
        catch (Exception ae)
        {
          if (logger.isDebugEnabled())
            logger.debug("JobWriter: Caught exception while closing output stream:"
                    + ae.toString(), ae);
        }
        // Marked done only after all three closes are attempted; the reaper's wait loop ends as
        // soon as this flag is set.
        setDone();
      }
    }

    /**
     * @return error string
     */
    public String getErrorString()
    {
      // Asking for the stderr text before the writer finishes throws IllegalThreadStateException;
      // a null string is returned as an empty one.
      if (!isDone())
        throw new IllegalThreadStateException("Thread has not terminated as yet");
      return errorString == null ? "" : errorString;
    }

    public synchronized void setDone()
    {
      done = true;
    }

    public synchronized boolean isDone()
    {
      return done;
    }

    /**
     * Takes a snapshot of the stdout pipe's current operation, plus the stderr pipe's operation
     * only when an ErrorWriter runs in command execution mode. The reaper compares two such
     * snapshots taken a minute apart.
     */
    public StreamOperations getCurrentStreamOperations()
    {
      StreamOperations currOps = new StreamOperations();
      currOps.setOutputOperation(getCurrentStreamOperation());
      
      if (driver.isCmdExecutionMode() && errorWriter != null)
        currOps.setErrorOperation(errorWriter.getCurrentStreamOperation());

      return currOps;
    }
    
    /**
     * Reports the writer as stuck when either pipe showed the same READ operation in both
     * snapshots. The stderr check applies only when both snapshots carry an error operation, since
     * one may be taken before the ErrorWriter started. A missing snapshot throws
     * IllegalStateException.
     */
    private static boolean isStuckReading(StreamOperations operBefore, StreamOperations operAfter)
    {
      boolean isWriterStuckOnError = false; // error stream is not required to have been initialized
      
      if (operBefore == null || operAfter == null)
        throw new IllegalStateException("isStuckWriting : operBefore=" + operBefore + " operAfter=" + operAfter);

      if (logger.isTraceEnabled())
      {
        logger.trace("Before:"+ operBefore.toString());
        logger.trace("After:"+ operAfter.toString());
       
      }

      boolean isWriterStuckOnOutput = isStuckReadingOnOper(operBefore.getOutputOperation(), operAfter.getOutputOperation());
      
      StreamOperation errorOpBefore = operBefore.getErrorOperation();
      StreamOperation errorOpAfter = operAfter.getErrorOperation();
    
      if (errorOpBefore != null && errorOpAfter != null )
        isWriterStuckOnError = isStuckReadingOnOper(errorOpBefore, errorOpAfter);
      
      return isWriterStuckOnOutput || isWriterStuckOnError;
    }
    
    private static boolean isStuckReadingOnOper(StreamOperation operBefore, StreamOperation operAfter)
    {
      if (operBefore == null || operAfter == null)
        throw new IllegalStateException("isStuckWriting : operBefore=" + operBefore + " operAfter=" + operAfter);

      // An unchanged operation across the wait that is a READ means the pipe has waited the whole
      // minute for the process side to supply data. An unchanged WRITE, or any changed operation,
      // does not count as stuck.
      return operBefore.equals(operAfter) && operBefore.getOperation() == StreamOperation.OperationType.READ;
    }

    protected StreamManager.PipeStreamer getStreamer()
    {
      return streamer;
    }
  }

  /**
   * JobReaper is the convenience wrapper that reaps a JobTask for its result by
   * waiting for its exit or interruption either directly or through JobRequestDriver.
   * On exit, it writes the JobTaskExitPacket to the output stream.
   */
  private static class JobReaper implements Runnable
  {
    private static final String    THREAD_NAME      = "JobReaper";

    private JobRequestDriver       driver           = null;

    private BytePacketOutputStream outStream        = null;

    /**
     * Receives the single exit packet: either the caller's streaming writer or a
     * NonStreamingPacketWriter that just keeps the packet.
     */
    private PacketWriter<JobTaskExitPacket> packetWriter = null;

    /**
     * Keeps track of whether the JobTaskExitPacket has already been sent. 
     * This variable accessed only by the JobReaper thread.
     */
    private boolean jobTaskExitPacketSent  = false;

    public JobReaper(JobRequestDriver driver, BytePacketOutputStream outStream, PacketWriter<JobTaskExitPacket> packetWriter)
    {
      this.driver = driver;
      this.outStream = outStream;
      this.packetWriter = packetWriter;
    }

    /**
     * Wraps the call to the reaper when it runs in its own thread.
     */
    @SuppressWarnings("synthetic-access")
    public void run()
    {
      // Renames the pool thread to "JobReaper-<old name>-<id>" for the logs and then reaps in this
      // thread. syncStreamResults calls startReaping directly instead and does not rename.
      String name = Thread.currentThread().getName();
      String tid = (name != null ? name : "") + "-" + Thread.currentThread().getId() ;

      Thread.currentThread().setName(THREAD_NAME + "-" + tid );

      String callerThread = driver.getCallingThreadID() == null ?
          "" : " from " + driver.getCallingThreadID();

      if (logger.isDebugEnabled())
        logger.debug("Launched " + THREAD_NAME + " in Thread: " + tid + callerThread);

      startReaping();

      if (logger.isDebugEnabled())
        logger.debug("Exiting " + THREAD_NAME + " Thread: " +tid);
    }

    /*
     * An extraction of the actual work done by the reaper.  This will make it easier
     * to manage the usage of returns.
     */
    private JobTaskExitCode waitForTaskExecution() throws Exception
    {
      // Blocks until the process exits and returns its exit code. On interruption with keep-alive
      // set, it rethrows so that startReaping's InterruptedException handler reports the exit with
      // an unavailable message id. Otherwise it kills the task and reports
      // JOB_EXIT_CODE_INTERRUPTED with the interrupted flag set. The exit code stays -1 only if
      // waitFor fails with some other exception, which propagates.
      JobTaskExitCode jobTaskExitCode = new JobTaskExitCode();
      
      boolean isInterrupted = false;

      int exitCode = -1;

      try
      {
        exitCode = driver.getJobTask().waitFor();

        if (logger.isDebugEnabled())
          logger.debug(driver.getID() != null ? driver.getID().getJobID()
              : ": JobTask exited with exitCode=" + exitCode);
      }
      catch (InterruptedException tie)
      {
        //This is a severe condition, mark as interrupted if the reaping is stopped by
        //an Interruption
        if (logger.isDebugEnabled())
          logger.debug(driver.getID() != null ? driver.getID().getJobID()
              : ": JobTask interrupted");

        isInterrupted = true;

        if ( driver.isKeptAlive() )
        {
          /*
           * Do not kill if requested to be kept alive.  Supports running background processes.
           */
          if (logger.isDebugEnabled())
            logger
                .debug("JobReaper: The Job Task is not being terminated as it was requested to be kept alive");
          throw tie;
        }
        else
        {
          if (logger.isDebugEnabled())
            logger.debug("JobReaper: Terminating the jobTask as the thread was interrupted");

          /*
           * terminate the jobTask if the request is not to keep the Task alive.
           */
          driver.getJobTask().terminate();

          // Substitutes the dedicated interrupted code for the missing exit status, so
          // writeJobTaskExitPacket can recognise the case and report the abort message.
          exitCode = JobTaskExitCode.JOB_EXIT_CODE_INTERRUPTED;
        }
      }
      
      jobTaskExitCode.setExitCode(exitCode);
      jobTaskExitCode.setInterrupted(isInterrupted);
      
      return jobTaskExitCode;
    }

    /* 
     *  Writes the JobTaskExitPacket to the output stream.  The method also performs the 
     *  job of ensuring that the JobTaskExitPacket is sent exactly once.
     */
    private void writeJobTaskExitPacket(JobTaskExitCode jobTaskExitCode, String reaperError, String readerError, String writerError, String pdpError, int msgID, boolean isInterrupted)
    {
      if (jobTaskExitCode == null)
        throw new IllegalArgumentException("JobTaskExitCode cannot be null");

      int jobTaskExitPacketMsgID = msgID;

      /*
       * Send a packet unless one has already been sent.
       */
      if (jobTaskExitPacketSent)
      {
        if (logger.isDebugEnabled())
          logger.debug("JobTaskExitPacket already sent");
        return;
      }

      String errMessage = reaperError != null ? reaperError : "";

      /*
       * If the reaperError is empty and the process didn't meet its demise
       * due to normal termination, constitute error message from writerError. 
       * If both are empty, report the error from JobReader.
       */
      if (errMessage.isEmpty() && jobTaskExitCode.getExitCode() != 0)
      {
        if (StringUtils.isEmpty(writerError))
        {
          errMessage = (readerError != null ? readerError : "");
        }
        else
          errMessage = writerError;
      }

      ExitCodeTranslator exitCodeTranslator = driver.getExitCodeTranslator();
      if (exitCodeTranslator != null && jobTaskExitCode.getExitCode() != 0)
      {
          String exitMessage  = exitCodeTranslator.getExitMessage(jobTaskExitCode.getExitCode());
          
          if (exitMessage != null)
            errMessage = exitMessage;
      }
      
      // An interrupted exit that carries any message is rewritten to the fixed stopped text with
      // the abort message id, whatever text was chosen above.
      if ( (!StringUtils.isEmpty(errMessage)) && jobTaskExitCode.getExitCode() == JobTaskExitCode.JOB_EXIT_CODE_INTERRUPTED)
      {
    	/*
    	 * An interrupted exit with an error message is reported with the
    	 * JRD_INTERRUPTED_MSG string and the abort message id.
    	 */
        errMessage = JRD_INTERRUPTED_MSG;
        jobTaskExitPacketMsgID = AgentOperationMsgID.ID_REMOTEOP_ABORT.getID();
      }

      // The interrupted flag is set only on the keep-alive interruption path; the -1 overrides
      // every message id chosen so far, including the abort id just set.
      if ( isInterrupted )
      {
        /*
         * Set the msgID to unavailable (-1).
         * This is a client side hint that the RemoteOperation need to determine the
         * process's exit code(if needed).
         */
        jobTaskExitPacketMsgID = -1;
        if (logger.isDebugEnabled())
          logger.debug("Setting the msgid to UNAVALIABLE(-1)");
      }
      
      // Applies only when the message id is still the PDP failure id and PDP text exists. With
      // suppression on, the id becomes ID_AUTH_OK and the message is kept. Otherwise the PDP text
      // is prefixed: pdpError "P" and message "E" give "P :E"; an empty message gives just "P".
      if (jobTaskExitPacketMsgID == AgentOperationMsgID.ID_PDP_INVOCATION_FAILURE.getID() && !StringUtils.isEmpty(pdpError))
      {
        if ( JRD_PDP_SUPPRESS_ERROR.get() )
        {
          if (logger.isDebugEnabled())
          {
            logger.debug(String.format("Original msgID=%d: Setting the msgid to %d",
              jobTaskExitPacketMsgID, AgentOperationMsgID.ID_AUTH_OK.getID()));
          }
          jobTaskExitPacketMsgID = AgentOperationMsgID.ID_AUTH_OK.getID();
        }
        else 
          errMessage = pdpError + ( StringUtils.isEmpty(errMessage) ? "" : " :" + errMessage );
      }
      
      JobTaskExitPacket exitPacket =
          new JobTaskExitPacket(jobTaskExitCode.getExitCode(), errMessage, jobTaskExitPacketMsgID);

      try
      {
        // Write failures are only logged, and the packet still counts as sent, so no second
        // attempt is made from the finally block in startReaping.
        packetWriter.writePacket(exitPacket);

        if (logger.isDebugEnabled())
          logger.debug("PacketWriter wrote JobTaskExitPacket");
      }
      catch(IOException e)
      {
        logger.warn("Error writing JobTaskExitPacket: " + e.toString(), e);
      }
      catch(Throwable th)
      {
        logger.error("Error writing JobTaskExitPacket: " + th.toString(), th);
      } 
      finally
      {
        logger.info(String.format("JobTaskExitPacket {%s}",
                exitPacket == null ? "null" : exitPacket.toString()));
      }

      /*
       * Create the incident only if the process exited with the configured
       * incident exit code.
       */
      if (!JobRequestDriver.DISABLE_JOBDIAG_INCIDENTS.get())
      {
        JobStartupNotifier notifier = JobStartupNotifier.getInstance();
        int incidentExitCode = notifier.getIncidentExitCode();
        if (incidentExitCode != 0 && exitPacket.getExitCode() == incidentExitCode)
          driver.generateJobTaskIncident();
      }

      jobTaskExitPacketSent = true;
    }

    /* The join trial will exit only if one of the following are true. 

    * 1.   interrupt occurs &&  timeout expiry
    * 2.  !interrupt occurs && timeout expiry
    * 3.  !interrupt occurs && thread terminates.
    *
    * (1) handles the scenario where the calling thread gets a
    * interrupt but awaits the thread termination for upto the timeout.
    * (2) handles the scenario where the calling thread gets no interrupts
    * and awaits the thread termination again upto the timeout.
    * (3) handles the cause and effect scenario.
    */
    private void safeThreadJoin(Thread th, long ms)
    {
      boolean interrupted = false;
      long nextWaitTimeMS = ms;
      long endTime = 0;
      long beginTime = 0;
      
      if (logger.isDebugEnabled())
        logger.debug(String.format("Thread join timeout: %d ms", nextWaitTimeMS));
      
      long maxWaitTimeMS = System.currentTimeMillis() + ms;

      do
      {
        beginTime = System.currentTimeMillis();
        try
        {
          interrupted = false;

          // Math.max keeps the argument at least 1, because Thread.join(0) would wait forever once
          // the remaining time reaches zero or goes negative.
          th.join( Math.max(1, nextWaitTimeMS));
        }
        catch (InterruptedException iexp)
        {
          interrupted = true;

          if (logger.isDebugEnabled())
            logger.debug("Thread join interrupted");
        }

        endTime = System.currentTimeMillis();
        nextWaitTimeMS -= (endTime - beginTime);
      }
      while(interrupted && endTime < maxWaitTimeMS);

      if (logger.isDebugEnabled())
        logger.debug("Thread join finished waiting");
    }

    /**
     * Reaps the JobTask to get the exit value.  Also, if the task is marked
     * to be interrupted when reaping, it explicitly terminates the jobTask.
     * It then writes the JobTaskExitPacket to the output stream.  Once done,
     * it removes itself from the JobRequests list.
     */
    public void startReaping()
    {
      if (driver == null || driver.getJobTask() == null)
        return;

      StringBuilder errString = new StringBuilder();
      // Starts as success; each later branch may replace it with a blocked, abort or auth-derived
      // id.
      int msgID = AgentOperationMsgID.ID_AUTH_OK.getID();
      JobTaskExitCode jobTaskExitCode = new JobTaskExitCode(); //exit code initialized to -1,indicating failure
      JobWriter writer = null;
      Thread writerThread;
      String pdpErrorMsg = null;

      try
      {
        writer = new JobWriter(driver, outStream);
        writerThread = ThreadManager.getInstance().newThread(writer);
        writerThread.start();

        if (logger.isDebugEnabled())
          logger.debug("Waiting for job task to exit");

        jobTaskExitCode = waitForTaskExecution();

        if (logger.isDebugEnabled())
          logger.debug("Done Waiting for job task to exit");

        /*
         * Keep on waiting in 1 minute periods for the writer thread while it
         * is not stuck reading
         */
        StreamOperations operBeforeJoin = null;
        StreamOperations operAfterJoin = null;
        do
        {
          if (logger.isDebugEnabled())
            logger.debug("Waiting for WriterThread to finish");

          operBeforeJoin = writer.getCurrentStreamOperations();

          safeThreadJoin(writerThread, TimeUnit.MINUTES.toMillis(1));

          operAfterJoin = writer.getCurrentStreamOperations();

        } while (!writer.isDone()
            && !JobRequestDriver.JobWriter.isStuckReading(operBeforeJoin, operAfterJoin));

        // A writer still reading after the process exited means its stdout or stderr is held open
        // elsewhere. The thread is left running and recorded in BlockedThreads, and the exit
        // packet carries the threads-blocked id and an explanatory message.
        if (!writer.isDone())
        {
          logger.error(writerThread.getName()
              + " is blocked and the process has exited");

          BlockedThreads blocked = BlockedThreads.getInstance();

          blocked.add(writerThread);

          if (blocked.getCount() == JRD_MAX_ALLOWED_BLOCKED_THREADS.get())
          {
            if (logger.isDebugEnabled())
              logger.debug("Setting the abnormal status for the JobSubsystem");
          }

          msgID = AgentOperationMsgID.ID_REMOTEOP_THREADS_BLOCKED.getID();

          errString.append("Remote operation finished but process did not close its stdout/stderr");

        }
        else
        {
          msgID = AgentOperationMsgID.ID_AUTH_OK.getID();
          
          /*
           * Translate the exit code into an AuthMessage.
           */
          AuthMessage authMesg = driver.getAuthMessageAndRaiseAlert(jobTaskExitCode.getExitCode());
          if (authMesg != null)
          {
            msgID = authMesg.getMessageID().getID();
            if (msgID == AgentOperationMsgID.ID_PDP_INVOCATION_FAILURE.getID() )
              pdpErrorMsg = authMesg.getMessage();
          }
          
          // A client abort or an interruption replaces the stderr text with the stopped message
          // and forces the abort id, overriding any auth-derived id.
          if (!driver.isAbortedByClient() && !jobTaskExitCode.isInterrupted())
          {
            errString.append(writer.getErrorString());
          }
          else
          {
            if (logger.isDebugEnabled())
              logger.debug("JobTask was interrupted or aborted");
            
            msgID = AgentOperationMsgID.ID_REMOTEOP_ABORT.getID();
            errString.append(JRD_INTERRUPTED_MSG);
          }

          if (logger.isDebugEnabled())
            logger.debug("JobReaper: errorString =*" + errString.toString() + "* msgID=" + msgID);
        }

        /*
         * On successful reaping, write the exit packet for the reason of
         * success.
         */
        if (driver.getJobThreads().getInputWriter() != null)
          safeThreadJoin(driver.getJobThreads().getInputWriter(),
            TimeUnit.SECONDS.toMillis(JRD_WAIT_AFTER_PROCESS_EXIT));
        String readerError = driver.getJobThreads().getInputRunnable() != null ? 
            driver.getJobThreads().getInputRunnable().getThreadExceptionMsg() : null;
        
        writeJobTaskExitPacket(jobTaskExitCode, errString.toString(),
          readerError, writer.getThreadExceptionMsg(), pdpErrorMsg, msgID, false);

        /*
         * Ensure that the input streaming thread also terminates.
         */
        Thread inputWriter = driver.getJobThreads().getInputWriter();
        if (inputWriter != null)
          inputWriter.join();
      }
      catch (InterruptedException ee)
      {
        if (logger.isDebugEnabled())
          logger.debug("InterruptedException: caught in JobReaper:", ee);

        /*
         * A chance to exit gracefully while the streams continue to operate.
         * Ensure that the client is notified of the termination of the
         * JobTaskExecution.
         */
        if (driver.isKeptAlive())
        {
          String writerError = writer != null ? writer.getThreadExceptionMsg() : null;
          String readerError = driver.getJobThreads().getInputRunnable() != null ?
              driver.getJobThreads().getInputRunnable().getThreadExceptionMsg() : null;

          writeJobTaskExitPacket(jobTaskExitCode, errString.toString(),
           readerError, writerError, pdpErrorMsg, msgID, true);
        }
      }
      catch (Exception ie)
      {
        if (logger.isDebugEnabled())
          logger.debug(ie.toString() + ": caught in JobReaper", ie);
      }
      finally
      {
        /*
         * If the request is to kill the process, terminate 
         * the process.
         */
        if (!driver.isKeptAlive())
        {
          // The interrupted path has already terminated the task in waitForTaskExecution, so it is
          // not terminated twice.
          if (!jobTaskExitCode.isInterrupted())
          {
            if (logger.isDebugEnabled())
              logger.debug("JobReaper: Terminating the jobTask");
            driver.getJobTask().terminate();
          }

          String writerError = writer != null ? writer.getThreadExceptionMsg() : null;

          String readerError = driver.getJobThreads().getInputRunnable() != null ? 
              driver.getJobThreads().getInputRunnable().getThreadExceptionMsg() : null;

          // Usually a no-op because a packet was already sent. It reaches the client only when the
          // try block failed before writing one, and then carries ID_OP_INTERNAL.
          writeJobTaskExitPacket(jobTaskExitCode, errString.toString(), readerError,
           writerError, pdpErrorMsg, AgentOperationMsgID.ID_OP_INTERNAL.getID(), false);

          try
          {
            outStream.close();
            if (logger.isDebugEnabled())
              logger.debug("JobReaper: Closed the job output stream");
          }
          catch (IOException e)
          {
            //nothing to do
          }
        }

        // Always runs, so the job leaves the abortable list and the counter raised by increment()
        // in the stream method is lowered again, whatever the outcome.
        AbortableJobSteps.getInstance().removeJobTask(driver.getID());
        driver.decrement();
      }

    }
  }
  
  /**
   * Packet writer that keeps the JobTaskExitPacket instead of streaming it.
   */
  private static class NonStreamingPacketWriter implements PacketWriter<JobTaskExitPacket>
  {
    /**
     * Holds the most recent packet written; it stays null when reaping returned before any packet,
     * for example when the driver had no task.
     */
    private JobTaskExitPacket  packet = null;

    public NonStreamingPacketWriter()
    {
    }

    public void writePacket(JobTaskExitPacket packet) throws IOException
    {
      this.packet = packet;
    }

    /**
     * @return JobTaskExitPacket
     */
    public JobTaskExitPacket getExitPacket()
    {
      return packet;
    }
  }

  private String           command              = null;

  /**
   * The substituted argument list, always a new LinkedList built by the constructor, so the
   * caller's list is never modified.
   */
  private List<String>     argList              = null;

  private TMAuthScheme     authScheme           = null;

  private Map<String, String>   env                  = null;

  /**
   * Null until setJobID is called; asyncStreamResults and abortJobStep refuse to work without it,
   * while syncStreamResults only uses it for logging.
   */
  private JobID            jobID                = null;

  /**
   * Set by executeJobStep to the last launched attempt; the reader, writer and reaper threads all
   * reach the process through it.
   */
  private JobExecutionMgr.JobTask jobTask       = null;

  private JobThreads       jobThreads           = null;

  /**
   * Written by the JobReader thread once its pipe finishes and read by generateJobTaskIncident on
   * the reaper thread.
   */
  private long             stdinBytes           = 0;

  private boolean          abortedByClient      = false;
 
  private String           pluginId;
 
  private TargetID         targetId;

  /**
   * Built lazily by the first substitute call, using a source chosen by targetId and pluginId.
   * executeJobStep reports it to JobRequestContextMetric, and the Substitutions inner class reads
   * it.
   */
  private Map<String,String>  substMap;

  private JobTypes         jobType;

  /**
   * keepAliveRequest is the caller's wish and is used only in logging here. keptAlive is set by
   * abortJobStep when it is told not to kill, and it decides whether the reaper terminates the
   * process and closes the stream.
   */
  private boolean          keepAliveRequest     = false;

  private boolean          keptAlive            = false;
  
  /**
   * Write-once, so the first stream method that runs records the thread that drove the job; later
   * calls leave it unchanged.
   */
  private String           callingThreadID      = null;
  
  /**
   * Chooses which JobRequests counter increment and decrement adjust. The stream methods set it
   * before calling increment, and the reaper's decrement uses the same value.
   */
  private boolean asyncNotification = false;
  
  /**
   * Derived from the auth scheme in the constructor; in this mode stdout and stderr are pumped
   * concurrently into one synchronized stream.
   */
  private boolean cmdExecutionMode = false;
 

  /**
   * May be null; writeJobTaskExitPacket then keeps the message derived from the streams.
   */
  private final ExitCodeTranslator exitCodeTranslator;
  
  //returns the JobResult reported for an aborted job.
  public static JobResult getAbortJobResult()
  {
    return jobResultAbort;
  }
   
  private void increment()
  {
    // Paired with decrement, which the reaper calls in its finally block; both must see the same
    // asyncNotification value.
    JobRequests.getInstance().incrementJobType(asyncNotification);
  }
  
  private void decrement()
  {
    JobRequests.getInstance().decrementJobType(asyncNotification);
  }
  
  protected boolean isCmdExecutionMode()
  {
    return cmdExecutionMode;
  }
  
  /**
   * @return JobID 
   */
  private JobID getID()
  {
    return jobID;
  }
    
  /**
   * @return JobTask
   */
  private JobExecutionMgr.JobTask getJobTask()
  {
    return jobTask;
  }
  
  /**
   * @return JobTypes
   */
  private JobTypes getJobType()
  {
    return jobType;
  }
  
  /**
   * @return {@link ExitCodeTranslator}
   */
  private ExitCodeTranslator getExitCodeTranslator()
  {
    return exitCodeTranslator;
  }

  /**
   * Returns whether the job step needs to be executed in 'COMMAND_EXECUTION_MODE'. 
   * 
   * @param authScheme
   * @return boolean
   */
  private boolean getCmdExecutionMode(TMAuthScheme authScheme)
  {
    boolean cmdExecMode = false;

    if ((authScheme instanceof TMSSHPasswordAuthScheme))
    {
      TMSSHHostInfo sshHostInfo = ((TMSSHPasswordAuthScheme)authScheme).getSshHostInfo();

      if (sshHostInfo != null && sshHostInfo.getHostname() != null)
        cmdExecMode = true; 
    }

    return cmdExecMode;
  }

  /**
   * Publishes the job's plug-in, user, command, arguments, channel and stdin size as diagnostic
   * facts, creates an incident tagged with the job id, and in the finally block unregisters every
   * key and fact so they do not attach to unrelated incidents. Arguments are bracketed and
   * space-joined: ["a","b c"] becomes "[a] [b c]". Any failure is logged as a warning.
   */
  private void generateJobTaskIncident()
  {
    String jobId = (this.jobID == null ? "<none>" : this.jobID.getJobID());
    DiagFactsManager dfMgr = DiagFactsManager.getInstance();
    try
    {
      if (this.pluginId != null)
      {
        dfMgr.registerCorrelationKey(DiagFactsManager.DiagFactName.PLUGIN_ID, this.pluginId);
      }
      String username;
      switch (this.authScheme.getType())
      {
      case NATIVE_AGENT:
        username = ((TMNativeAgentAuthScheme)this.authScheme).getUsername();
        break;

      // No account name is read for the agent-user scheme; a fixed placeholder is recorded
      // instead.
      case AGENT_USER:
        username = "<AGENT_USER>";
        break;

      case SSH_KEYS:
        username = ((TMSSHKeysAuthScheme)this.authScheme).getUsername();
        break;

      case SSH_PASSWORD:
        username = ((TMSSHPasswordAuthScheme)this.authScheme).getUsername();
        break;

      default:
        username = null;
        break;
      }
      if (username != null)
        dfMgr.registerCorrelationKey(DiagFactsManager.DiagFactName.JOB_USER, username);

      dfMgr.registerDiagFact(DiagFactsManager.DiagFactName.JOB_COMMAND, new DiagFactsManager.DiagFact(this.command));

      if (this.argList != null)
      {
        StringBuilder args = new StringBuilder();
        for (String arg : this.argList)
        {
          if (args.length() > 0)
            args.append(' ');
          args.append('[').append(arg).append(']');
        }

        dfMgr.registerDiagFact(DiagFactsManager.DiagFactName.JOB_ARGUMENTS, new DiagFactsManager.DiagFact(args.toString()));
      }

      dfMgr.registerDiagFact(DiagFactsManager.DiagFactName.JOB_EXECUTION_CHANNEL, new DiagFactsManager.DiagFact(String.format(
          "%s through %s", authScheme.getType(), jobTask.getChannelType())));

      // Reports only what the JobReader counted once its pipe finished; a job without client input
      // reports 0.
      dfMgr.registerDiagFact(DiagFactsManager.DiagFactName.JOB_STDIN_SIZE, new DiagFactsManager.DiagFact(Long.toString(this.stdinBytes)));

      DiagManager.getInstance().createIncident(new Throwable("JobDiagUtil incident"), new Object[] { jobId },
              true);
    }
    catch (Throwable t)
    {
      logger.warn(String.format("unable to create incident for job (id=%s)", jobId), t);
    }
    finally
    {
      dfMgr.unregisterCorrelationKey(DiagFactsManager.DiagFactName.PLUGIN_ID);
      dfMgr.unregisterCorrelationKey(DiagFactsManager.DiagFactName.JOB_USER);
      dfMgr.unregisterDiagFact(DiagFactsManager.DiagFactName.JOB_COMMAND);
      dfMgr.unregisterDiagFact(DiagFactsManager.DiagFactName.JOB_ARGUMENTS);
      dfMgr.unregisterDiagFact(DiagFactsManager.DiagFactName.JOB_EXECUTION_CHANNEL);
      dfMgr.unregisterDiagFact(DiagFactsManager.DiagFactName.JOB_STDIN_SIZE);
    }
  }
       
  /**
   * @return JobThreads
   */
  public JobThreads getJobThreads()
  {
    // Created on first use, which is the stream method on the caller's thread, before any reader
    // or reaper thread starts.
    if (jobThreads == null)
      jobThreads = new JobThreads();

    return jobThreads;
  }

  /**
   * Flag to indicate if the execution was aborted by the client.
   * @return boolean
   */
  public synchronized boolean isAbortedByClient()
  {
    return abortedByClient;
  }

  public synchronized void setAbortedByClient(boolean isAborted)
  {
    abortedByClient = isAborted;
  }

  /**
   * Returns true if the jobTask is to be kept alive instead of being terminated.
   * @return boolean
   */
  public synchronized boolean isKeptAlive()
  {
    return keptAlive;
  }

  /**
   * One-way: once set, the reaper leaves the process running; nothing here resets it.
   */
  public synchronized void setKeptAlive()
  {
    keptAlive = true;
  }

  /**
   * Returns true if the caller had requested not to abort the process.
   * @return boolean
   */
  public boolean isKeepAliveRequest()
  {
    return keepAliveRequest;
  }

  /**
   * Sets the calling thread id if it has not been set yet.
   * @param id
   */
  public void setCallingThreadID(String id)
  {
    // Keeps the first caller's thread name; for example, executeJobStep's retry drain sets it
    // before a later syncStreamResults could.
    if (callingThreadID == null)
      callingThreadID = id;
  }

  /**
   * @return String
   */
  public String getCallingThreadID()
  {
    return callingThreadID;
  }

  /**
   * In command execution mode the scheme must be an SSH scheme whose host info names a host; an
   * empty hostname raises InvalidAuthSchemeException, which executeJobStep turns into
   * JobRequestException. The asserts are checked only when assertions are enabled.
   */
  private void validateAuthScheme() throws InvalidAuthSchemeException
  {
   if (isCmdExecutionMode())
   {
     assert authScheme instanceof TMSSHAuthScheme;
     TMSSHHostInfo sshHostInfo = ((TMSSHAuthScheme)authScheme).getSshHostInfo();
     assert sshHostInfo != null;
     if (StringUtils.isEmpty(sshHostInfo.getHostname()))
       throw new InvalidAuthSchemeException("Command execution mode on the agent's host is unnecessary");
   }
  }
    
  /**
   * Creates a job request for the given target and plug-in context.
   * @param command
   * @param argList
   * @param env
   * @param authScheme
   * @param targetId
   * @param pluginID
   * @param allowUnsafe
   * @param exitCodeTranslator 
   */
  public JobRequestDriver(String command, List<String> argList, Map<String, String> env,
                          TMAuthScheme authScheme, TargetID targetId,
                          String pluginID, boolean allowUnsafe,
                          JobTypes type, boolean keepAliveRequest,
                          ExitCodeTranslator exitCodeTranslator) throws NoSuchTargetException, 
                                                                        TargetNotReadyException,
                                                                        RemoteExecutionException
  {
    // Order matters: validateRemoteContext may rewrite targetId, pluginId, authScheme and the SSH
    // host info, and substitute and setEnvironment then choose their sources from those rewritten
    // values. A missing target only logs a warning, which skips validation and uses the plug-in or
    // agent sources. A null argList throws NullPointerException in the for-each loop.
    pluginId  = pluginID;
    this.targetId = targetId;
    this.authScheme = authScheme;
    this.cmdExecutionMode = AuthenticatorFactory.isCmdExecutionMode(authScheme);

    TargetManager tgtMgr = TargetManager.getInstance();
    // A null target id means the job runs in the agent's own target context.
    TargetInstance target = (targetId == null) ? tgtMgr.getAgentTarget()
        : tgtMgr.getTargetNoFiltering(targetId);

    if (target != null)
    {
      validateRemoteContext(target, allowUnsafe);
      // Checks this.targetId rather than the parameter, because validation may have cleared it for
      // a local target or created one for an SSH host.
      if (this.targetId != null)
        RemotePluginManager.getInstance().validateSubstitutionEnvironment(this.targetId);
    }
    else
      logger.warn(String.format("target %s does not exist", targetId));

    StringBuilder debugMsg = new StringBuilder();

    // Perform variable substitution
    this.command = substitute(command);
    this.argList = new LinkedList<String>();

    debugMsg = debugMsg.append(this.command);

    for (String arg : argList)
    {
      String val = substitute(arg);
      this.argList.add(val);
      debugMsg.append(" " + val);
    }

    if (logger.isDebugEnabled())
      logger.debug("Job Command=*" + debugMsg.toString() + "*");

    jobType = type;

    this.keepAliveRequest = keepAliveRequest;
    this.exitCodeTranslator  = exitCodeTranslator;
    // Runs last so the environment is built from the plug-in id that validation may have replaced.
    setEnvironment(env, target);

      
  }
  
  /**
   * Creates a job request for the given target and plug-in context without
   * an exit code translator.
   * @param command
   * @param argList
   * @param env
   * @param authScheme
   * @param targetId
   */
  public JobRequestDriver(String command, List<String> argList, Map<String, String> env,
                          TMAuthScheme authScheme, TargetID targetId,
                          String pluginID, boolean allowUnsafe,
                          JobTypes type, boolean keepAliveRequest ) throws NoSuchTargetException, 
                                                                                 TargetNotReadyException,
                                                                                 RemoteExecutionException
  {
    // Same as the full constructor but without an exit code translator, so failure messages come
    // from the streams.
    this(command, argList, env, authScheme, targetId, pluginID, allowUnsafe, type, keepAliveRequest, null);
  }
  
  /**
   * This constructor should be used while creating a (no target) Job Request 
   * @param command
   * @param argList
   * @param authScheme
   * @param type
   * @param keepAliveRequest
   */
  public JobRequestDriver(String command, List<String> argList, TMAuthScheme authScheme,
                          JobTypes type, boolean keepAliveRequest)
                            throws NoSuchTargetException, 
                            TargetNotReadyException,
                            RemoteExecutionException 
  {
    // No target, plug-in, environment or translator; unsafe execution is not allowed.
    this(command, argList, null, authScheme, null, null, false, type, keepAliveRequest, null);
  }

  /**
   * This constructor should be used while creating a (no target) Job Request 
   * @param command
   * @param argList
   * @param authScheme
   * @param type
   * @param keepAliveRequest
   * @param exitCodeTranslator
   */
  public JobRequestDriver(String command, List<String> argList, TMAuthScheme authScheme,
                          JobTypes type, boolean keepAliveRequest, 
                          ExitCodeTranslator exitCodeTranslator)
                            throws RemoteExecutionException,
                            NoSuchTargetException,
                            TargetNotReadyException
  {
    // No target, plug-in or environment, with the given exit code translator.
    this(command, argList, null, authScheme, null, null, false, type, keepAliveRequest, exitCodeTranslator);
  }

  /**
   * This constructor should be used while creating a (no target) Job Request with a 
   * plug-in id.
   * @param command
   * @param argList
   * @param env
   * @param authScheme
   * @param pluginID
   * @param type
   * @param keepAliveRequest
   * @throws RemoteExecutionException 
   * @throws NoSuchTargetException 
   * @throws TargetNotReadyException 
   */
  public JobRequestDriver(String command, List<String> argList, Map<String, String> env,
                          TMAuthScheme authScheme, String pluginID,
                          JobTypes type, boolean keepAliveRequest ) throws RemoteExecutionException, NoSuchTargetException, TargetNotReadyException
  {
    // No target, but a plug-in context; unsafe execution is allowed, so a plug-in mismatch leads
    // to a plug-in push rather than a rejection.
    this(command, argList, env, authScheme, null, pluginID, true, type, keepAliveRequest, null);
  }
  
  /**
   * Starts from the remote execution environment for a remotely monitored target, or else from the
   * plug-in's environment, then applies the request's variables over it. A failure reading the
   * base environment is logged, and the job runs with only the request's variables. For example, a
   * plug-in PATH=/a and a request PATH=/b give /b.
   */
  private void setEnvironment(Map<String, String> environment, TargetInstance target)
  {
    OverridingMap<String, String> envMap = new OverridingMap<String, String>();
    env = envMap;

    ExecutionEnvironment execEnv = null;
    if (target != null && target.isRemotelyMonitored())
    {
      execEnv = RemotePluginManager.getInstance().getRemoteEnvironment(target);
    }
    else
    {
      PluginEnvironment pluginEnv;
      if ((pluginEnv = PluginManager.getInstance().getPluginEnvironment(pluginId)) != null)
        execEnv = pluginEnv;
    }

    if (execEnv != null)
    {
      if (logger.isDebugEnabled())
        logger.debug("Adding plugin environment properties to job " + getID() + ": " + execEnv);

      try
      {
        envMap.putAll(execEnv.getEnv());
      }
      catch (IOException iox)
      {
        logger.error("unable to construct execution environment", iox);
      }
    }

      /*
       * The environment supplied at the request takes priority over the
       * environment of the plugin.
       */
    if (environment != null)
      envMap.overrideAll(environment);
  }

  /**
   * @param id
   */
  public void setJobID(String id)
  {
    // Generates the JobID from the given string with no second component; abortJobStep later
    // demands an equal JobID.
    jobID = JobID.generateID(id, null);
  }

  /**
   * This method issues the job request.
   * @throws Exception
   */
  public JobExecutionMgr.JobTask executeJobStep() throws Exception
  {
    try
    {
      validateAuthScheme();
    }
    catch(InvalidAuthSchemeException exception)
    {
      throw new JobRequestException(exception.getMessage());
    }

    if (this.substMap != null && this.env != null)
      JobRequestContextMetric.getInstance().add(jobID != null ? jobID.getJobID() : "", pluginId, targetId, this.substMap, env);

    JobRequests.getInstance().increment();
    
    try
    {
      // One launch plus the configured retries, capped: retries 2 give 3 launches, retries 25 give
      // 11.
      int maxExecutions = 1 + JRD_NUM_PDP_RETRIES.get();
      if (maxExecutions > JRD_MAX_PDP_RETRY_LIMIT + 1)
      {
        maxExecutions = JRD_MAX_PDP_RETRY_LIMIT + 1;
        logger.warn(String.format("Maximum retry on PDP errors being capped at: %d", JRD_MAX_PDP_RETRY_LIMIT));
      }
      
      int sleepInterval = JRD_PDP_RETRY_DELAY.get();
      
      if (sleepInterval <= 0)
        sleepInterval = DEFAULT_PDP_RETRY_DELAY;

      if ( sleepInterval > DEFAULT_PDP_RETRY_DELAY_LIMIT)
      {
        sleepInterval = DEFAULT_PDP_RETRY_DELAY_LIMIT;
        logger.warn(String.format("Maximum sleep interval between retries has been limited to %d seconds", sleepInterval));
      }

      int count = 0;
      boolean retriableErrorInJobTask;
      do
      {
        // Each attempt uses a fresh JobExecutionMgr with the current keep-alive state and command
        // execution mode, and tells it the attempt number.
        JobExecutionMgr jem = new JobExecutionMgr(jobID, authScheme, command, argList
            .toArray(new String[0]), env, true, jobType, isKeptAlive(), cmdExecutionMode);
        jem.setCurrentRetryCount(count);

        //Transcribe the job request information into the logs for remote jobs
        //This can help us rebuild the events associated with the log if we had to.
        logger.info(String.format("%sJob Attributes: {JobID=%s, KeepAliveRequest=%b} Job Command: {%s}",
          count > 0 ? "RETRY " + count + ": " : "" , jobID != null ? jobID.getJobID() : "" ,isKeepAliveRequest(), command));
        
        retriableErrorInJobTask = false;
        jobTask = jem.call();
        
        count++;

        if (jobTask.hasRetriableError())
        {
          logger.info("JobRequestDriver: JobTask has a retriable error");
          retriableErrorInJobTask = true;

          // When attempts remain, the failed process is drained and reaped in memory so its output
          // can be logged, then the thread sleeps before relaunching. An interruption during the
          // sleep escapes to the catch block, which lowers the count.
          if (count < maxExecutions)
          {
            // Runs a full synchronous reap, which also terminates this attempt's process and
            // closes its stream before the next launch.
            JobResult jr = reapProcessAndContent(true);
            
            logger.info(String.format("JobRequestDriver: Retriable Error details: stdout=%s, stderr=%s",
              jr.getStrStdout(), jr.getStrStderr()));

            long currentTime = System.currentTimeMillis();
            Thread.sleep(TimeUnit.SECONDS.toMillis(sleepInterval));
            
            logger.info(String.format("Slept for %d ms before retrying operation.", System.currentTimeMillis() - currentTime));

          }
          else
            logger.info("JobRequestDriver: Max retries have been exceeded");
        }
      }

      while(retriableErrorInJobTask && count < maxExecutions);
      
      Logger qaLogger = QALogging.getQALogger("Jobs.JobRequestDriver");
      
      if (qaLogger.isDebugEnabled())
        qaLogger.debug(String.format("JobRequestDriver:  Task accepted after %d attempts", count));
      
      // Only the final attempt is registered, so an abort reaches the process the caller actually
      // streams.
      AbortableJobSteps.getInstance().insertJobTask(jobID, jobTask);
    }
    catch (Exception e)
    {
      JobRequests.getInstance().decrement();

      throw e;
    }
      
    return jobTask;
  }

  /**
   * Waits for the process to exit and reaps its content
   * 
   * Note : This method is supposed to be used only when the callers
   * know that there is very limited data at the conduit relative to
   * the pipe buffer size  
   *
   * If saveStreamContent is set to 'false', then only the exit code
   * is set in the result and the stream content is not.
   * 
   * @param saveStreamContent
   * @return {@link JobResult}
   */
  private JobResult reapProcessAndContent(boolean saveStreamContent)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    BytePacketInputStream bpInput = null;
    
    /*
     *  Thread Information.
     */
    setCallingThreadID(Thread.currentThread().getName());

    // two ways to do this, use the NonStreamingPacketWriter, or 
    // construct a PipeStreamer in sync operation over a BytePacketOutputStream
    // and use it to read the contents of the stream into the ByteArrayOutputStream
    NonStreamingPacketWriter packetWriter = new NonStreamingPacketWriter();

    if (logger.isDebugEnabled())
      logger.debug("reapProcess: Draining the streams of the launched process");

    syncStreamResults(bpInput, baos, packetWriter);
    JobTaskExitPacket exitPacket = packetWriter.getExitPacket();
      
    int exitCode = -1;

    String errMsg = null;
    
    if (exitPacket != null)
    {
      exitCode = exitPacket.getExitCode();
      errMsg = exitPacket.getErrorMsg();
      logger.info(String.format("reapProcess: drained process exitPacket=%s",
              exitPacket.toString()));
    }
    
    //Initialize the result to an empty JobResult
    JobResult jr = new JobResult("", "", -1, AgentOperationMsgID.ID_AUTH_OK);

    if (saveStreamContent)
    {
      jr.setStrStdout(baos.toString());  
      jr.setStrStderr(errMsg != null ? errMsg : "");
    }

    jr.setExitValue(exitCode);
    
    return jr;
  }
  
  /**
   * Returns the exit value of a process spawned by JobRequestDriver.
   * 
   * Note : This method is supposed to be used only when the callers
   * know that there is extremely limited data sent through the conduit
   * and for very short lived commands.
   * 
   * @return int
   */
  public int reapProcess()
  {
    JobResult jr = reapProcessAndContent(false);

    return jr.getExitValue();
  }
  
  /**
   * Returns the JobResult of an operation that was done in synchronous non
   * streaming mode, or null if the exit packet has no exit code.
   * 
   * @return JobResult.
   * @param input
   */
  public JobResult syncNonStreamResults(String input)
  {
    JobResult result = new JobResult();
    ByteArrayOutputStream strStream = new ByteArrayOutputStream();
  
    BytePacketInputStream bpInput = null;

    /*
     *  Thread Information.
     */
    setCallingThreadID(Thread.currentThread().getName());

    if (input != null && input.length() > 0)
    {
      bpInput = new BytePacketInputStream(new ByteArrayInputStream(input.getBytes()));
    }
    
    // two ways to do this, use the NonStreamingPacketWriter, or 
    // construct a PipeStreamer in sync operation over a BytePacketOutputStream
    // and use it to read the contents of the stream into the ByteArrayOutputStream
    NonStreamingPacketWriter packetWriter = new NonStreamingPacketWriter();
        
    if (logger.isDebugEnabled())
      logger.debug("Launching sync stream results to process the launched command");
    
    syncStreamResults(bpInput, strStream, packetWriter);
    
    JobTaskExitPacket exitPacket = packetWriter.getExitPacket();
    String error = null;
    int exitCode = -1;
    AgentOperationMsgID mid = null;

    if (exitPacket != null)
    {
      // An exit packet that reports no exit code makes the whole call return null rather than a
      // result.
      if (!exitPacket.isExitCodeAvailable())
      {
        // No exit code is available
        return null;
      }
      
      exitCode = exitPacket.getExitCode();
      error = exitPacket.getErrorMsg();
      // Looks the message id up from the packet's NLS id; when the lookup yields null, the
      // stdout-to-stderr merge below is skipped.
      mid = AgentOperationMsgID.getAgentOperationMsgID(Integer.toString(exitPacket.getErrorNLSID()));
    }
    else
    {
      logger.warn("SyncNonStreaming job command did not produce an ExitPacket");
      exitCode = -1;
      error = "Internal error: job command did not produce an ExitPacket";
      mid = AgentOperationMsgID.ID_OP_INTERNAL;
    }
    
    String output = strStream.toString();
    result.setMsgID(mid);
    
    if (exitCode != 0)
    {
      if (mid != null && mid != AgentOperationMsgID.ID_AUTH_OK)
      {
        if (output != null && !output.isEmpty())
        {
          error = error + " " + output;
          output = "";
        }
      }
    }
    
    result.setExitValue(exitCode);
    result.setStrStdout(output);
    result.setStrStderr(error);
      
    return result;
  }

  /**
   * This method should be used when the caller wants the content of the
   * process's stdout and stderr streams in an asynchronous fashion and does not care to synchronously
   * wait for the termination.  
   * @param bpInput
   * @param opWriter
   * @param packetWriter
   * @throws JobRequestException 
   */
  public void asyncStreamResults(BytePacketInputStream bpInput, OutputStream opWriter,
      PacketWriter<JobTaskExitPacket> packetWriter) throws JobRequestException
  {
    if (jobTask == null || opWriter == null || packetWriter == null)
    {
      if (logger.isDebugEnabled())
        logger.debug("asyncStreamResults: jobtask or the writer are not provided");
      
      return;
    }
    
    if ( jobID == null )
      throw new JobRequestException("Job ID not provided in the request");

    // Set before increment so the reaper's later decrement adjusts the same counter.
    asyncNotification = true;
    
    increment();
    
    if (logger.isDebugEnabled())
    {
      logger.debug("asyncStreamResults: bpInput=" + (bpInput == null? "<null>" : bpInput.toString()));
      logger.debug("asyncStreamResults: opWriter=" + opWriter.getClass().getName());
    }
    
    /*
     *  Thread information.
     */
    setCallingThreadID(Thread.currentThread().getName());
    
     if (logger.isDebugEnabled())
      logger.debug(jobID.getJobID() + ": streaming sync results for " + command);
      
    if (bpInput != null)
    {
      // stream the remote job's input stream to the input stream
      // of this process
      JobReader jobReader = new JobReader(this, bpInput);
      Thread jobReaderThread = ThreadManager.getInstance().newThread(jobReader);
      // Recorded before the reaper starts, because the reaper joins this thread and reads its
      // exception message through getJobThreads.
      getJobThreads().setInputWriter(jobReaderThread, jobReader);
      jobReaderThread.start();
      
      if (logger.isDebugEnabled())
        logger.debug("asyncStreamResults: started the input feeder pipe");
    }
    else
    {
      /* 
       * Close the standard input of the process to be sure that
       * process won't block on the input()s  
       */
      if (logger.isDebugEnabled())
        logger.debug("asyncStreamResults: no input so closing the command's stdin");
      
      try
      {
        // Closing stdin when there is no client input keeps the process from waiting forever for
        // input that never comes.
        jobTask.getChannelStdInStream().close();
      }
      catch (IOException e)
      {
        
        // Nothing to do.
      }
    }

    // reap the process and stream its output in a separate thread
    BytePacketOutputStream bpWriter = new BytePacketOutputStream(opWriter);
    JobReaper jobReaper = new JobReaper(this, bpWriter, packetWriter);
    Thread jobReaperThread = ThreadManager.getInstance().newThread(jobReaper);
    getJobThreads().setOutputReader(jobReaperThread, jobReaper);
    jobReaperThread.start();
  }
  
  /**
   * This method should be used when the caller wants the content of the
   * process's stdout and stderr streams, synchronously. 
   * @param bpInput
   * @param opWriter
   * @param packetWriter
   */
  public void syncStreamResults(BytePacketInputStream bpInput, OutputStream opWriter,
      PacketWriter<JobTaskExitPacket> packetWriter)
  {
    if (jobTask == null || opWriter == null || packetWriter == null)
    {
      if (logger.isDebugEnabled())
        logger.debug("syncStreamResults: jobtask or the writer are not provided");
      
      return; 
    }
    
    asyncNotification = false;
    
    increment();
       
    if (logger.isDebugEnabled())
    {
      logger.debug("syncStreamResults: bpInput=" + (bpInput == null? "<null>" : bpInput.toString()));
      logger.debug("syncStreamResults: opWriter=" + opWriter.getClass().getName());
    }
    
    /*
     *  Thread information.
     */
    setCallingThreadID(Thread.currentThread().getName());
    
     if (logger.isDebugEnabled())
      logger.debug(jobID != null ? jobID.getJobID() : ": " + "streaming sync results for " + command);
      
    if (bpInput != null)
    {
      // stream the remote job's input stream to the input stream
      // of this process
      JobReader jobReader = new JobReader(this, bpInput);
      Thread jobReaderThread = ThreadManager.getInstance().newThread(jobReader);
      getJobThreads().setInputWriter(jobReaderThread, jobReader);
      jobReaderThread.start();
      
      if (logger.isDebugEnabled())
        logger.debug("syncStreamResults: started the input feeder pipe");
    }
    else
    {
      /* 
       * Close the standard input of the process to be sure that
       * process won't block on the input()s  
       */
      if (logger.isDebugEnabled())
        logger.debug("syncStreamResults: no input so closing the command's stdin");
      
      try
      {
        jobTask.getChannelStdInStream().close();
      }
      catch (IOException e)
      {
        
        // Nothing to do.
      }
    }

    if (logger.isDebugEnabled())
        logger.debug("syncStreamResults: writing job output");
      
    // reap the process and stream its output in the calling thread
    BytePacketOutputStream bpWriter = new BytePacketOutputStream(opWriter);
    JobReaper jobReaper = new JobReaper(this, bpWriter, packetWriter);
    jobReaper.startReaping();
    if (logger.isDebugEnabled())
        logger.debug("syncStreamResults: Done writing job output");
  }

  /**
   * Aborts the JobStep at the agent invoking the Termination executor.
   * @param id
   * @param authScheme 
   * @param killSubProcess
   * @throws JobRequestException
   */
  public void abortJobStep(JobID id, TMAuthScheme authScheme, boolean killSubProcess) throws JobRequestException
  {
    int exitCode = 0;
    
    if (id == null)
      throw new JobRequestException("Job step cannot be aborted");

    // A mismatched or missing own id is an IllegalStateException rather than a
    // JobRequestException, unlike a null argument.
    if (jobID == null || !id.equals(jobID))
      throw new IllegalStateException("Input JobID does not match Job Request Driver's JobID");

    if (!killSubProcess) 
    {
      // just return  
      logger.info(id.toString() + ": Not aborted. Skipping");
      setKeptAlive();
      return;
    }

    JobExecutionMgr.JobTask jobTask = AbortableJobSteps.getInstance().getJobTask(id);

    if (jobTask != null)
    {
      try
      {
        setAbortedByClient(true);
        
        logger.info(id.toString()+": being aborted");
        
        exitCode = jobTask.terminate(authScheme);
      
        logger.info(id.toString()+": aborted.  exit code="+ exitCode);

        if (exitCode != 0)
        {
          setAbortedByClient(false);
          throw new JobRequestException("[" + id.toString() +"]: Abort failed: ExitCode=" + exitCode);
        }
      }
      catch (InvalidAuthSchemeException e)
      {
        setAbortedByClient(false);
        throw new JobRequestException("Terminate Failure: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Serves the lazily built substitution map to StringUtils.doSubstitute for remote targets;
   * before the map exists, every lookup returns null.
   */
  public class Substitutions implements PropertiesSource
  {
    public String getProperty(String name)
    {
      return (substMap == null ? null : substMap.get(name));
    }
  }

  /**
   * Performs variable substitution.   
   * @param input
   * @return String that is the substituted version of the input.
   */
  public String substitute(String input)
  {
    if (input  == null || input.length() == 0)
      return input;

    if ( targetId != null )
    {
      if (substMap == null)
      {
        substMap = RemotePluginManager.getInstance().getAgentSubstitutionMap(targetId, pluginId);
        // A remote target without substitution properties cannot run; the exception escapes from
        // the constructor.
        if (substMap == null)
        {
          logger.error(String.format("remote target \"%s\" has NO substitution properties; check that it is properly configured", targetId));
          throw new IllegalStateException(String.format("getAgentSubstitutionMap(\"%s\") == null", targetId));
        }

        // Every alias of a global property gets the same value as the property itself, so
        // templates written with either name substitute alike.
        for (RemotePluginManager.RemoteSysGlobalProperty prop : RemotePluginManager.RemoteSysGlobalProperty.values())
        {
          String value = substMap.get(prop.getPropName());
          if (value != null)
          {
            for (String alias : prop.getPropAliases())
            {
             substMap.put(alias, value);
            }
          }
        }
      }
      StringBuilder inputBuf = new StringBuilder(input);

      PropertiesSource substSrc = new Substitutions();

      StringUtils.doSubstitute(inputBuf, true, substSrc);

      return inputBuf.toString();
    }

    if (!StringUtils.isEmpty(pluginId))
    {
      PluginManager pluginMgr = PluginManager.getInstance();

      // The plug-in's map is kept only for the context metric; the substitution itself is done by
      // substitutePluginProperties.
      if (substMap == null)
        substMap = pluginMgr.getAgentSubstitutionMap(pluginId);

      return pluginMgr.substitutePluginProperties(pluginId, input); 
    } 
    
    // Substitute agent properties 
    final ConfigManager cfgMgr = ConfigManager.getInstance();

    // In the agent case, lookups go straight to ConfigManager; the map built here is what
    // executeJobStep reports to JobRequestContextMetric.
    if (substMap == null)
    {
      substMap = new HashMap<String, String>();
      String[] propNames = { "scriptsDir", "sdkScriptsDir", "perlBin", "JAVA_HOME", "emStageDir" };

      for (String propName : propNames)
      {
        String propValue = cfgMgr.getProperty(propName);
        if (propValue != null)
          substMap.put(propName, propValue);
      }
      substMap.put("emdRoot", SystemProperties.getEmdRoot());
      substMap.put("agentStateDir", SystemProperties.getStateDir());
      substMap.put("EMSTATE", SystemProperties.getStateDir());
    }

    StringBuilder ret = new StringBuilder(input);
    boolean complete = 
        StringUtils.doSubstitute(ret, false, new PropertiesSource() {
          public String getProperty(String name)
          {
            return cfgMgr.getProperty(name);
          }
        });

    // An incomplete substitution is only logged; the partly substituted text is still returned and
    // used.
    if (!complete)
      logger.warn("Incomplete substitution for job " + getID() + ": " + ret.toString());

    return ret.toString();
  }

  /*
   * Returns the AuthMessage for the exit code.  For NMO jobs the message is
   * derived from the NMO status, which also raises an alert when it changes;
   * otherwise it is taken from the jobTask.
   */
  private AuthMessage getAuthMessageAndRaiseAlert(int exitCode)
  {
    AuthMessage msg = null;
    
    JobTypes type = getJobType();

    if (type != null && type == JobTypes.NMO)
    {
      if (type == JobTypes.NMO)
      {
        // The exit code is read as an NMO status code. When no message results and NMO is missing,
        // the setuid error message is used. The status monitor is notified with the decoded code
        // even when it is null.
        NmoStatus.StatusCode nmoStatusCode = NmoStatus.StatusCode.fromCode(exitCode);
        
        if (nmoStatusCode != null)
          msg = nmoStatusCode.getAuthMessage();
        if (msg == null && ! NmoStatus.isExistsNmo())
          msg = NmoStatus.StatusCode.ERR_SETUID.getAuthMessage();
          NmoStatus.getInstance().alertOnChange(nmoStatusCode);
      }
      return msg;
    }
    
    msg = getJobTask().getAuthMessage();
    
    return msg;
  }

  /**
   * True only for an SSH scheme whose host info names a non-empty host; any other scheme counts as
   * local.
   */
  public static boolean isRemote(TMAuthScheme authScheme)
  {
    boolean remote = false;

    if (authScheme instanceof TMSSHAuthScheme)
    {
      TMSSHHostInfo hostInfo = ((TMSSHAuthScheme)authScheme).getSshHostInfo();
      remote = (hostInfo != null && !StringUtils.isEmpty(hostInfo.getHostname())); 
    }
      
    return remote;
  }

  /**
   * When true, a plug-in that does not match a remote target is replaced by the target's own
   * plug-in instead of being rejected or pushed.
   */
  private static final ConfigProperty<Boolean> TARGET_DETERMINES_PLUGIN = Config.newBooleanProperty("_jobTargetDeterminesPluginID", false);

 
  /**
   * Normalises the execution context and may rewrite targetId, pluginId, authScheme and the SSH
   * host info. An SSH host equal to the agent host counts as local. A plug-in mismatch is
   * resolved, rejected or answered by a plug-in push. Conflicting hosts or local credentials on
   * remote hosts are rejected. Finally it may create a host target, switch to monitoring
   * credentials, fill in the SSH host or clear a local target.
   */
  private void validateRemoteContext(TargetInstance tio, boolean allowUnsafe) 
          throws TargetNotReadyException, RemoteExecutionException 
  {
    assert (tio != null );
    try
    {
      
      TargetManager tgtMgr = TargetManager.getInstance();

      PluginManager plgMgr = PluginManager.getInstance();
   
      String AGENT_HOSTNAME = tgtMgr.getAgentHostName();

      TMSSHAuthScheme sshAuthScheme = ((authScheme instanceof TMSSHAuthScheme) ? (TMSSHAuthScheme)authScheme : null);
      String remoteSshHost = null;
      if ( sshAuthScheme != null )
      {
        TMSSHHostInfo sshHostInfo = sshAuthScheme.getSshHostInfo();
        // When wrapping is forbidden, the job runs with no target or plug-in context, so
        // substitute falls back to agent properties. A remotely monitored target cannot be
        // combined with it.
        if ( sshHostInfo != null && sshHostInfo.isWrapForbidden() )
        {
          if (tio != null && tio.isRemotelyMonitored())
            throw new IllegalStateException("Invalid target context provided:  Target is remotely monitored but is requesting no wrapping.");
          
          targetId = null;
          pluginId = null;
          
          if (logger.isDebugEnabled())
            logger.debug("JobRequestDriver is in command execution mode so targetID and pluginID are cleared");
          
          return;
        }
        else if ( sshHostInfo != null && !StringUtils.isEmpty(sshHostInfo.getHostname()) )
        {
          remoteSshHost = sshHostInfo.getHostname();
          // An SSH host that equals the agent's own hostname is dropped from the scheme, so the
          // job runs locally.
          if (AGENT_HOSTNAME.equals(remoteSshHost))
          {
            if (logger.isDebugEnabled())
              logger.debug(String.format("remoteSshHost: %s is the agent host; clearing", remoteSshHost));
            remoteSshHost = null;
            sshAuthScheme.setSshHostInfo(null);
          }
        }
      }

      if (targetId != null && !StringUtils.isEmpty(pluginId) && tio.isRemotelyMonitored()
              && !RemotePluginManager.getInstance().isCompatibleWith(tio, pluginId)) 
      {
        if (TARGET_DETERMINES_PLUGIN.get())
        {
          pluginId = PluginManager.getInstance().getPluginIdForTarget(tio);
          if (logger.isDebugEnabled())
            logger.debug(String.format("pluginId(target) != pluginId: using %s", pluginId));
        }
        else if (!allowUnsafe)
        {
          throw new IllegalArgumentException("plugin(targetId) != pluginId");
        }
        else
        {
          logger.info(String.format("pluginId(targetId) != pluginId: but caller requested unsafe execution"));

          // With allowUnsafe, the requested plug-in is pushed to the SSH host, and the push must
          // finish within the timeout (at least 3 minutes); a failure becomes
          // RemoteExecutionException naming the plug-in and host.
          int timeoutMins = JRD_REMOTE_UNSAFE_PLUGIN_PUSH_TIMEOUT_MINS.get();
          if (timeoutMins < JRD_REMOTE_UNSAFE_PLUGIN_PUSH_MINIMUM_TIMEOUT_MINS)
          {
            timeoutMins = JRD_REMOTE_UNSAFE_PLUGIN_PUSH_MINIMUM_TIMEOUT_MINS;
            if (logger.isDebugEnabled())
              logger.debug("JobRequestDriver: resetting the unsafe plugin push timeout to 3 minutes");
          }

          try
          {
            RemotePluginManager.getInstance().processRemotePlugin(pluginId, remoteSshHost, null, timeoutMins, TimeUnit.MINUTES);
          }
          catch (Exception e)
          {
            throw new RemoteExecutionException(new HardcodedMessage("Plugin push operation during unsafe user execution request failed for plugin:" + pluginId +
                    " on host:" + remoteSshHost), e);
          }
        }
      }

      String remoteTargetHost = null;

      if (targetId != null)
      {
        // An empty on-host, or one equal to the agent host, means the target is local, so
        // remoteTargetHost stays null.
        remoteTargetHost = tio.getOnHost();
        if (remoteTargetHost != null)
        {
          if (remoteTargetHost.isEmpty())
            remoteTargetHost = null;
          else if (AGENT_HOSTNAME.equals(remoteTargetHost))
            remoteTargetHost = null;
        }

        if (remoteTargetHost != null)
        {
          // A remote target must be reached through the same host the SSH scheme names, and local
          // host credentials cannot reach it at all.
          if (remoteSshHost != null && !remoteTargetHost.equals(remoteSshHost))
            throw new IllegalArgumentException("targetId.ON_HOST != remoteSshHost");
          else if (authScheme instanceof TMNativeAgentAuthScheme)
            throw new IllegalArgumentException("Local host credentials are not supported for remote hosts, please use SSH Key credentials for remote hosts");
        }
      }

      // A plug-in context with an SSH host but no target is rejected, since there is no target to
      // tie the plug-in to that host.
      if (!StringUtils.isEmpty(pluginId) && targetId == null && remoteSshHost != null)
        throw new IllegalArgumentException("!pluginId.isEmpty() && targetId == null && remoteSshHost");

      if (targetId == null && StringUtils.isEmpty(pluginId) && remoteSshHost != null)
      {
        if (logger.isDebugEnabled())
          logger.debug(String.format("setting remoteSshHost: %s as target context", remoteSshHost));
        // With only an SSH host, a host target is synthesised; for a host "h1" the target id is
        // built from type "host" and name "h1".
        targetId = TargetID.generateID("host", remoteSshHost);
      }
      else if (remoteTargetHost != null && authScheme instanceof TMAgentUserAuthScheme)
      {
        if (logger.isDebugEnabled())
          logger.debug(String.format("using the configured ssh credentials \"as-agent\" for remoteTargetHost: %s", remoteTargetHost));
        try
        {
          // For the agent-user scheme, the scheme is replaced by the SSH credentials configured
          // for monitoring that remote host; missing credentials become IllegalStateException.
          authScheme = RemotePluginManager.getInstance().getRemoteMonitoringSpec("agentLib").getMonitoringAuthScheme(remoteTargetHost);
          assert authScheme instanceof TMSSHAuthScheme;
        }
        catch (RemoteSSHCredential.SSHCredentialException e)
        {
          throw new IllegalStateException(String.format("ssh monitoring credentials are not configured for remote host %s", remoteTargetHost), e);
        }
      }
      else if (remoteTargetHost != null && sshAuthScheme != null && remoteSshHost == null)
      {
        if (logger.isDebugEnabled())
          logger.debug(String.format("using the remoteTargetHost: %s for ssh", remoteTargetHost));
        remoteSshHost = remoteTargetHost;
        // An SSH scheme with no host takes the remote target's host, so the job runs where the
        // target lives.
        sshAuthScheme.setSshHostInfo(new TMSSHHostInfo(remoteSshHost));
      }
      else if (targetId != null && remoteTargetHost == null && remoteSshHost == null)
      {
        // For a local target, the plug-in is taken from the target unless it is the agentLib
        // plug-in, and the target id is cleared so the job runs as a plain local job in that
        // plug-in's context.
        if (pluginId == null)
        {
          String targetPluginId = plgMgr.getPluginIdForTarget(targetId);
          if (!"agentLib".equals(targetPluginId))
          {
            pluginId = targetPluginId;
            if (logger.isDebugEnabled())
              logger.debug(String.format("setting pluginId %s based on local target %s", pluginId, targetId));
          }
        }
        if (logger.isDebugEnabled())
          logger.debug(String.format("clearing (local) targetId %s", targetId));
        targetId = null;
      }
    }
    catch (oracle.sysman.emSDK.agent.NoSuchTargetException nstx)
    {
      // A target that cannot be looked up becomes IllegalArgumentException, which escapes from the
      // constructor.
      throw new IllegalArgumentException("unable to validate execution context", nstx);
    }
  }

}
