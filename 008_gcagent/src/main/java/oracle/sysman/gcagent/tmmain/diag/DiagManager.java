/*
 * The agent's diagnostics: failures that end a thread or the agent are handed here, logged with
 * their stack and what the thread was working on (DiagFactsManager), and counted; an
 * OutOfMemoryError is also noted on stderr, since logging may fail then. Incidents are written to
 * the logging directory.
 */
package oracle.sysman.gcagent.tmmain.diag;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.sysman.gcagent.common.ExceptionUtils;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.diag.DiagFactsManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class DiagManager
{
  private static final Logger logger = LoggingManager.getLogger(DiagManager.class);
  private static final DiagManager s_instance = new DiagManager();

  private final AtomicInteger handled = new AtomicInteger();
  private volatile boolean initialized;

  public static DiagManager getInstance()
  {
    return s_instance;
  }

  public void init()
  {
    initialized = true;
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public void handleException(Throwable t)
  {
    handled.incrementAndGet();
    if (t instanceof OutOfMemoryError)
      System.err.println("Agent ran out of memory: " + ExceptionUtils.stackedMessage(t));
    logger.error("Diagnosed failure: " + ExceptionUtils.stackedMessage(t) + " (thread facts: "
        + DiagFactsManager.getInstance().describeCurrentThread() + ")", t);
  }

  /**
   * Records an incident: <logDir>/incident_<time>.txt with the problem, its parameters, what the
   * thread was working on and, with threadDump, the stacks of all threads. Returns the file, or
   * null when it could not be written (logged).
   */
  public File createIncident(Throwable problem, Object[] params, boolean threadDump)
  {
    File file = new File(LoggingManager.getInstance().getLoggingDirectory(),
        "incident_" + System.currentTimeMillis() + ".txt");
    StringBuilder sb = new StringBuilder();
    sb.append("Incident: ").append(ExceptionUtils.stackedMessage(problem)).append(StringUtils.NL);
    sb.append("Parameters: ").append(Arrays.toString(params)).append(StringUtils.NL);
    sb.append("Thread facts: ").append(DiagFactsManager.getInstance().describeCurrentThread()).append(StringUtils.NL);
    sb.append(GeneralUtils.throwableStackTrace(problem));
    if (threadDump)
    {
      for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
      {
        sb.append(StringUtils.NL).append('"').append(entry.getKey().getName()).append('"').append(StringUtils.NL);
        for (StackTraceElement element : entry.getValue())
          sb.append("\tat ").append(element).append(StringUtils.NL);
      }
    }
    try
    {
      FileUtils.setContents(file, sb.toString(), false);
      logger.warn("Incident recorded in " + file + ": " + ExceptionUtils.stackedMessage(problem));
      return file;
    }
    catch (IOException e)
    {
      logger.error("Unable to record incident in " + file, e);
      return null;
    }
  }

  /** How many failures were handed here. */
  public int getHandledCount()
  {
    return handled.get();
  }
}
