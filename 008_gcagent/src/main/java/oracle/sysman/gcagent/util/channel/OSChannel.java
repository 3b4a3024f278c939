/*
 * Runs an external OS command as a child process, either streaming, where the caller reads the
 * process streams itself, or to completion, where the output is captured in memory. runCommand
 * splits the command line and may arm a timer that interrupts the calling thread. It then starts
 * the process through runStreamingCommand, hands stdout and stderr to OutputPullingRunnable
 * readers on a shared cached pool, writes stdin, waits, and rethrows any read failure.
 * setupChannel supplies the properties, tracker and reporter, and setStdinInput must be called
 * before runCommand for its text to be sent. Perl trace settings from agent config are added to
 * every child environment.
 */
package oracle.sysman.gcagent.util.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.fetchlet.FetchletAccountControl;
import oracle.sysman.emSDK.agent.fetchlet.FetchletDiagReporter;
import oracle.sysman.gcagent.common.NLSUtils;
import oracle.sysman.gcagent.common.OSUtil;
import oracle.sysman.gcagent.common.SafeProcessBuilder;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.system.ThreadManager;

public class OSChannel extends OSStreamingChannel implements oracle.sysman.emSDK.agent.channel.OSChannel
{

  /**
   * Fallback calling context for execution IDs when there are no properties or the property is
   * absent.
   */
  private static final String CALLING_CONTEXT_UNK = "Unknown";

  /**
   * Maps a trace level name to the numeric string exported to the child; updateEnvForPerl looks it
   * up by exact constant name, so "WARN" gives "3" while "warn" is rejected.
   */
  private static enum PERL_DEBUG
  {
    DEBUG("DEBUG" , "1"),
    INFO("INFO" , "2"),
    WARN("WARN" , "3"),
    ERROR("ERROR" , "4");
    
    private String level;
    private String name;
    
    PERL_DEBUG(String name ,String level)
    {
      this.name = name;
      this.level = level;
    }
    
    protected String getLevel()
    {
      return this.level;  
    }
    
    protected String getName()
    {
      return this.name;  
    }
    
    @Override
    public String toString()
    {
      return this.name;
    }
  }

  /**
   * Non-greedy match from "=" to the next line separator; with VALUE_REPLACE it masks the values
   * of key=value lines, e.g. "pwd=abc" plus NL becomes "pwd=***" plus NL.
   */
  private static final String VALUE_REGEX = "=.*?" + StringUtils.NL;
  public static final String VALUE_REPLACE = "=***" + StringUtils.NL;
  public static final Pattern VALUE_REGEX_PATTERN = Pattern.compile(VALUE_REGEX);
  private static Logger logger = LoggingManager.getLogger(OSChannel.class);

  private static final ConfigProperty<String> emagent_perl_trace_level = Config.newStringProperty("EMAGENT_PERL_TRACE_LEVEL", PERL_DEBUG.WARN.getName());
  private static final ConfigProperty<Integer> emagent_perl_trace_filesize = Config.newIntProperty("EMAGENT_PERL_TRACE_FILESIZE", 5);
  /**
   * These pool bounds and the idle keep-alive are read once per instance, when cachedThreadPool is
   * initialized.
   */
  private static final ConfigProperty<Integer> minCachedPoolSize = Config.newIntProperty("_minCachedPoolSize", 10);
  private static final ConfigProperty<Integer> maxCachedPoolSize = Config.newIntProperty("_maxCachedPoolSize", 1000);
  private static final ConfigProperty<Integer> idleThreadKeepAliveTime = Config.newIntProperty("_idleThreadKeepAliveTime", 120);

  /**
   * Shared by all instances, so two channels started in the same millisecond still get distinct
   * execution IDs.
   */
  private static final AtomicInteger executionSequence = new AtomicInteger(0);
  private final ExecutorService cachedThreadPool = ThreadManager.getInstance().getCachedThreadPool(minCachedPoolSize.get(), maxCachedPoolSize.get(), idleThreadKeepAliveTime.get());
  private OutputPullingRunnable procStdout;
  private OutputPullingRunnable procStderr;
  /**
   * Written to the child's stdin by runCommand using the platform default charset; null means
   * nothing is written.
   */
  protected String stdinInput;
  /**
   * Set while runCommand blocks in waitFor; it is not reset if waitFor throws.
   */
  protected boolean waiting;
  protected FetchletAccountControl tracker = null;
  protected Properties props;

  private static ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();

  /**
   * @return the stdinInput
   */
  public String getStdinInput()
  {
    return stdinInput;
  }

  /**
   * @param stdinInput the stdinInput to set
   */
  @Override
  public void setStdinInput(String stdinInput)
  {
    this.stdinInput = stdinInput;
  }

  /**
   * Interrupts the thread captured at construction; runCommand passes its own thread, so a
   * blocking waitFor ends with InterruptedException.
   */
  protected class InterruptTimer extends TimerTask
  {
    private Thread thread;

    public InterruptTimer(Thread t)
    {
      this.thread = t;
    }

    @Override
    public void run()
    {
      thread.interrupt();
    }
  }

  /**
   * Drains one process stream into memory on a pool thread; getOutput blocks on this object's
   * monitor until run or setStop sets done.
   */
  protected static class OutputPullingRunnable implements Runnable
  {
    private StringBuilder output = new StringBuilder();
    private boolean done = false;
    private InputStream stream;
    private InputStreamReader reader;
    private CharsetDecoder decoder;
    private IOException e = null;
    /**
     * CPU time of the constructing thread, or -1 when tracking is off or unsupported; setStop
     * subtracts it from the CPU time of the thread calling setStop.
     */
    private long startCpu;
    private long totalCpu;

    public OutputPullingRunnable(InputStream stream, boolean convert, String encoding, boolean trackingEnabled)
    {
      if(trackingEnabled && threadMxBean.isCurrentThreadCpuTimeSupported())
        startCpu = threadMxBean.getCurrentThreadCpuTime();
      else
        startCpu = -1;

      this.stream = stream;
      // Without conversion the stream is always decoded as UTF-8, and InputStreamReader with a
      // Charset replaces malformed bytes instead of failing.
      if(!convert)
      {
        reader = new InputStreamReader(this.stream, Charset.forName("UTF-8"));
      }
      else
      {

        if(encoding != null)
        {
          Charset javaLang = NLSUtils.getJavaCharsetFromOracleCharsetName(encoding);
          // A charset that cannot encode falls back to the platform default decoder.
          if(javaLang.canEncode())
            decoder = javaLang.newDecoder();
          else
          {
            decoder = Charset.defaultCharset().newDecoder();
          }
        }
        else
        {
          decoder = Charset.defaultCharset().newDecoder();
        }
        // REPORT makes undecodable bytes throw from read, so run stores the coding exception and
        // getOutput rethrows it instead of returning partial text.
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        reader = new InputStreamReader(this.stream, decoder);
      }
    }

    protected IOException getException()
    {
      return this.e;
    }

    public synchronized String getOutput() throws java.io.IOException
    {
      // Interrupts are swallowed, so the caller blocks until the reader finishes or setStop is
      // called.
      while(!done)
      {
        try
        {
          wait();
        }
        catch (InterruptedException ie)
        {
          // ignore this interrupt, keep waiting
        }
      }

      // A read failure is reported to the caller instead of the output.
      if(this.e != null)
      {
        throw this.e;
      }
      return output.toString();
    }

    @Override
    public void run()
    {
      int len = 2048;
      CharBuffer buf = CharBuffer.allocate(len);

      try
      {
        // Each read yields up to 2048 chars and -1 at end of stream; a 5000-char output arrives as
        // 2048, 2048 and 904.
        while ((len = reader.read(buf)) != -1)
        {

          // Only the chars just read are copied; rewind then puts the position back to 0 so the
          // next read refills the buffer from its start.
          char[] dst = new char[len];
          System.arraycopy(buf.array(), 0, dst, 0, len);
          buf.rewind();
          output.append(dst);
        }
      }
      catch (IOException e)
      {
        // After setStop has marked the reader done, for example once the process was destroyed,
        // the resulting read error is discarded.
        if(!done)
        {
          this.e = e;
        }
      }
      finally
      {
        // Runs even after an exception, so getOutput waiters are always woken.
        synchronized (this)
        {
          done = true;
          notifyAll();
        }
      }
    }

    /**
     * Marks done without waiting for the reader, so getOutput returns whatever has been collected
     * so far.
     */
    public void setStop()
    {
      synchronized (this)
      {
        done = true;
        if(startCpu != -1)
        {
          totalCpu = threadMxBean.getCurrentThreadCpuTime() - startCpu;
        }
        else
        {
          totalCpu = -1;
        }
      }
    }

    /**
     * Stays 0 until setStop runs, since only setStop assigns it.
     */
    public long getTotalCpu()
    {
      return totalCpu;
    }
  }

  /**
   * Computed once per instance and reused for every command run on this channel.
   */
  protected String executionID = null;

  protected String generateExecutionID()
  {
    if(executionID == null)
    {
      // Produces "context@millis_seq", e.g. "Unknown@<millis>_7" when no properties were set.
      String callingContext = (this.props!=null)?props.getProperty(ChannelProperty.CALLING_CONTEXT.getPropName(), CALLING_CONTEXT_UNK):CALLING_CONTEXT_UNK;
      executionID = String.format("%s@%d_%d",
          callingContext, System.currentTimeMillis(), executionSequence.incrementAndGet());

    }

    return executionID;
  }

  /**
   * Mutates the given map in place; a trace file size of 0 is not exported.
   */
  protected void updateEnvForPerl(Map<String, String> environment)
  {
    if(environment == null)
      throw new IllegalArgumentException("environment map cannot be null");
    if(emagent_perl_trace_filesize.get() != 0)
      environment.put(emagent_perl_trace_filesize.getName(), emagent_perl_trace_filesize.get().toString());
    if(emagent_perl_trace_level.get() != null)
    {
      String level = emagent_perl_trace_level.get();
      String perlDebugLevel = null;
      try
      {
        perlDebugLevel = PERL_DEBUG.valueOf(level).getLevel();
      }
      catch (IllegalArgumentException iae)
      {
        perlDebugLevel = null;
      }
      // An unknown level name such as "TRACE" makes valueOf throw, so the exported level becomes
      // "3".
      if(perlDebugLevel == null)
      {
        //Set to WARN by default.
        perlDebugLevel = PERL_DEBUG.WARN.getLevel();
      }
      environment.put(emagent_perl_trace_level.getName(), perlDebugLevel);
    }
  }

  /**
   * Optional; when null, the PID diagnostics are not reported.
   */
  private FetchletDiagReporter reporter = null;

  /**
   * 
   * setupChannel.
   * 
   * @param props Properties
   * @param tracker FetchletAccountControl
   * @param reporter FetchletDiagReporter
   */
  @Override
  public void setupChannel(Properties props, FetchletAccountControl tracker,
      FetchletDiagReporter reporter)
  {

    // References are stored without checks; props, tracker and reporter are each null-checked
    // where they are used.
    this.props = props;
    this.tracker = tracker;
    this.reporter = reporter;
  }

  @Override
  public void runStreamingCommand(String command,
      Map<String, String> environment, List<String> args, boolean redirectErrorStream)
      throws IOException
  {
    // Ensures an ID exists before the debug log and the PID report use it.
    generateExecutionID();
    if(logger.isDebugEnabled())
      logger.debug(String.format("OSChannel executing id=%s: Command(%s)",
          this.executionID, command));

    // The command becomes the first token and the args follow unchanged.
    LinkedList<String> cmdList = new LinkedList<String>(args);
    cmdList.addFirst(command);
    SafeProcessBuilder pb = new SafeProcessBuilder(cmdList);

    // The environment starts from what the builder inherits; caller entries override same-named
    // variables.
    Map<String, String> env = pb.environment();

    if(environment != null && !environment.isEmpty())
    {
      String key, val;
      Iterator<String> i = environment.keySet().iterator();
      while (i.hasNext())
      {
        key = i.next();
        val = environment.get(key);
        env.put(key, val);
      }
    }
    // Applied after the caller's entries, so the Perl trace variables take precedence over them.
    updateEnvForPerl(env);
    if(redirectErrorStream)
      pb.redirectErrorStream(true);

    streamingProcess = pb.start();

    //Try to extract the PID via reflection.
    if(!OSUtil.isWindows() && streamingProcess.getClass().getName().equals("java.lang.UNIXProcess"))
    {
      try
      {
        Field f = streamingProcess.getClass().getDeclaredField("pid");
        f.setAccessible(true);
        int pid = f.getInt(streamingProcess);
        if(reporter != null)
        {
          reporter.reportDiagInfo("Pid", Integer.toString(pid));
          reporter.reportDiagInfo("Command", command);
          reporter.reportDiagInfo("ExecutionId", this.executionID);
        }
        if(logger.isDebugEnabled())
          logger.debug(String.format("OSChannel extracted PID=%d", pid));
      }
      catch (Throwable e)
      {
        //Do nothing if there is some issue in reflection.
      }
    }
  }

  @Override
  public void runCommand(String command, Map<String, String> environment,
      String args, boolean redirectErrorStream, boolean closeStdio, int timeout, boolean convert)
      throws IOException, InterruptedException
  {
    // Tokenized before the timer is armed; a parse failure surfaces as RuntimeException and no
    // process starts.
    LinkedList<String> cmdLineList = buildInvocationCommand(command, args);

    Timer timer = null;
    try
    {
      // -1 disables the timeout; otherwise timeout 10 schedules the interrupt after 10000 ms on a
      // daemon timer thread.
      if(timeout != -1)
      {
        timer = new Timer(true);
        InterruptTimer interrupter = new InterruptTimer(Thread.currentThread());
        timer.schedule(interrupter, timeout * 1000L);
      }

      // The first token is the executable, and the rest of the list is passed as its arguments.
      String cmd = cmdLineList.removeFirst();

      runStreamingCommand(cmd, environment, cmdLineList, redirectErrorStream);

      if(tracker != null)
        tracker.startTrace(FetchletAccountControl.TRACEBUCKETID.THREAD_SPAWN);
      String encoding = null ;
      if(this.props!=null)
        encoding = props.getProperty(ChannelProperty.CONVERT_FROM_CHARSET.getPropName());
      boolean tracingEnabled = false;
      if(tracker!= null && tracker.isTracingEnabled())
        tracingEnabled = true;
      // The constructor runs on this thread, so startCpu is this thread's CPU time at this point.
      procStdout = new OutputPullingRunnable(getInputStream(), convert, encoding, tracingEnabled);
      cachedThreadPool.execute(procStdout);

      // When stderr is merged into stdout, only one reader is started.
      if(!redirectErrorStream)
      {
        procStderr = new OutputPullingRunnable(getErrorStream(), convert, encoding, tracingEnabled);
        cachedThreadPool.execute(procStderr);
      }
      if(tracker != null)
        tracker.stopTrace(FetchletAccountControl.TRACEBUCKETID.THREAD_SPAWN);

      if(stdinInput != null)
      {
        // When closeStdio is false, stdin stays open after this write.
        getOutputStream().write(stdinInput.getBytes());
      }
      if(closeStdio)
      {
        try
        {
          getOutputStream().close();
        }
        catch (IOException e)
        {
          if(logger.isDebugEnabled())
            logger.debug("Exception during closing of OSChannel outputstream:", e);
        }
      }

      // Put a flag for diag to know
      this.waiting = true;

      if(tracker != null)
        tracker.startTrace(FetchletAccountControl.TRACEBUCKETID.EXECUTION_WAIT);
      // Blocks until the process exits or the timer interrupts this thread.
      waitFor();
      if(tracker != null)
        tracker.stopTrace(FetchletAccountControl.TRACEBUCKETID.EXECUTION_WAIT);
      this.waiting = false;

      // A read or decode failure recorded by either reader becomes an IOException from runCommand.
      IOException e = procStdout.getException();
      if(e != null)
        throw e;

      if(procStderr != null)
      {
        e = procStderr.getException();
        if(e != null)
          throw e;
      }
    }
    catch (IOException i)
    {
      // On failure the child is destroyed and the readers are marked stopped, so pending getOutput
      // calls return.
      if(streamingProcess != null)
        streamingProcess.destroy();

      if(procStdout != null)
        procStdout.setStop();

      if(!redirectErrorStream && procStderr != null)
        procStderr.setStop();

      throw i;
    }
    catch (InterruptedException e)
    {
      if(streamingProcess != null)
        streamingProcess.destroy();

      procStdout.setStop();
      if(!redirectErrorStream)
        procStderr.setStop();

      throw e;
    }
    finally
    {
      // Cancelling prevents a late interrupt from hitting unrelated work on this thread.
      if(timer != null)
        timer.cancel();

      // If we got here through an interrupt coming from the timer, the
      // interrupted bit of the current thread is set. Consume it and
      // throw an InterruptedException so that this status is preserved.
      if(Thread.interrupted())
        throw new InterruptedException();
      // Reader CPU totals are summed and reported under the EXECUTION bucket.
      if(procStdout!= null)
      {
        long cpuTimeNano = procStdout.getTotalCpu();
        if(!redirectErrorStream && procStderr != null)
          cpuTimeNano += procStderr.getTotalCpu();
        if(tracker !=null)
          tracker.reportChildThread(FetchletAccountControl.TRACEBUCKETID.EXECUTION, cpuTimeNano);
      }
    }
  }

  /**
   * Joins command and args with a space, trims, then strips a leading quote and the next quote, so
   * "\"/bin/my tool\" -x" becomes "/bin/my tool -x" before tokenizing; stdin text is logged only
   * as "***".
   */
  protected LinkedList<String> buildInvocationCommand(String command, String args)
  {
    String cmdLine = command;

    if(args != null)
      cmdLine = command + " " + args;

    cmdLine = cmdLine.trim();

    if(cmdLine.startsWith("\""))
    {
      cmdLine = cmdLine.substring(1);
      cmdLine = cmdLine.replaceFirst("\"", "");
    }
    if(logger.isDebugEnabled())
      logger.debug(new StringBuilder().append("OSChannel: [").append(cmdLine).append("]").append(" STDIN={").append(StringUtils.isEmpty(stdinInput) ? "" : "***").append("}").toString());

    try
    {
      return StringUtils.breakCmdLineToList(cmdLine);
    }
    catch (ParseException e)
    {
      throw new RuntimeException("Command is invalid [" + cmdLine + "]", e);
    }
  }

  /**
   * Returns 0 when no process was started; Process.exitValue throws IllegalThreadStateException if
   * the child is still running.
   */
  @Override
  public int errorValue()
  {
    if(streamingProcess != null)
      return streamingProcess.exitValue();
    return 0;
  }

  @Override
  public void terminate()
  {
    if(streamingProcess != null)
      streamingProcess.destroy();
  }

  /**
   * Returns null when no stderr reader exists, such as with merged streams; otherwise it blocks
   * until the reader is done.
   */
  @Override
  public String stderrOutput() throws IOException
  {
    String output = null;
    if(procStderr != null)
      output = procStderr.getOutput();
    return output;
  }

  /**
   * Returns null before runCommand has created a reader; otherwise it blocks until the stdout
   * reader is done.
   */
  @Override
  public String stdoutOutput() throws IOException
  {
    String output = null;
    if(procStdout != null)
      output = procStdout.getOutput();
    return output;
  }

}
