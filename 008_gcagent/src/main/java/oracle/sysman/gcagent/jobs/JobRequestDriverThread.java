/*
 * The base of the threads that pump a job's streams (JobReader, JobWriter, ErrorWriter): run
 * names the thread after the pump, does the pump's work and keeps the message of what the work
 * threw, so that the reaper can report it in the job's exit packet.
 */
package oracle.sysman.gcagent.jobs;

import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.streams.StreamManager;
import oracle.sysman.gcagent.util.streams.StreamOperation;

public abstract class JobRequestDriverThread implements Runnable
{
  private static Logger logger = LoggingManager.getLogger(JobRequestDriverThread.class);

  private final String  baseName;

  private String        threadName;

  private String        callingContext = "";

  private String        threadExceptionMsg = null;

  protected JobRequestDriverThread(String baseName)
  {
    this.baseName = baseName;
    this.threadName = baseName;
  }

  protected abstract void doWork() throws Exception;

  /** The pipe the thread runs now, or null before it has one. */
  protected abstract StreamManager.PipeStreamer getStreamer();

  public void run()
  {
    // Renames the pool thread to "<pump>-<old name>-<id>" for the logs, as the JobReaper does.
    String name = Thread.currentThread().getName();
    String tid = (name != null ? name : "") + "-" + Thread.currentThread().getId();
    threadName = baseName + "-" + tid;
    Thread.currentThread().setName(threadName);

    if (logger.isDebugEnabled())
      logger.debug("Launched " + baseName + " in Thread: " + tid + callingContext);

    try
    {
      doWork();
    }
    catch (Throwable t)
    {
      setThreadExceptionMsg(t.toString());
      if (logger.isDebugEnabled())
        logger.debug(threadName + ": " + t.toString(), t);
    }

    if (logger.isDebugEnabled())
      logger.debug("Exiting " + baseName + " Thread: " + tid);
  }

  public void setCallingContext(String callingContext)
  {
    this.callingContext = callingContext;
  }

  public String getThreadName()
  {
    return threadName;
  }

  public synchronized String getThreadExceptionMsg()
  {
    return threadExceptionMsg;
  }

  private synchronized void setThreadExceptionMsg(String msg)
  {
    threadExceptionMsg = msg;
  }

  /**
   * The operation of the pipe the thread runs, or a NONE operation while it has no pipe yet.
   */
  public StreamOperation getCurrentStreamOperation()
  {
    StreamManager.PipeStreamer streamer = getStreamer();
    return streamer == null ? new StreamOperation(StreamOperation.OperationType.NONE, 0)
      : streamer.getCurrentOperation();
  }
}
