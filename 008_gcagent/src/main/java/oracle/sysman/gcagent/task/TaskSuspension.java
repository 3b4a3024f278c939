/*
 * Whether one task (by its name) is suspended, why and since when: a task whose runs cannot
 * succeed (e.g. an irrecoverable collection error, or too many errors in a row) is suspended,
 * with the reason and the time.
 */
package oracle.sysman.gcagent.task;

import java.util.Date;

import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TaskSuspension
{
  private static final Logger logger = LoggingManager.getLogger(TaskSuspension.class);

  private boolean suspended;
  private String reason;
  private Date since;

  TaskSuspension()
  {
  }

  public synchronized boolean isSuspended()
  {
    return suspended;
  }

  /** Suspends the task for good. */
  public void suspendIndefinitely(TaskName taskName, String reason)
  {
    suspend(taskName, reason);
  }

  /** Suspends the task whatever state it is in. */
  public void forceSuspension(TaskName taskName, String reason)
  {
    suspend(taskName, reason);
  }

  private synchronized void suspend(TaskName taskName, String reason)
  {
    this.suspended = true;
    this.reason = reason;
    this.since = new Date();
    logger.warn("Task " + taskName + " suspended: " + reason);
  }
}
