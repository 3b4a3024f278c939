/*
 * A schedule of a single run at the given time.
 */
package oracle.sysman.gcagent.task.scheduler;

import java.util.Date;

/**
 * Yields the run time until the dispatch is reported, then null, so the scheduler drops the task
 * after one run; a run time already past runs at once.
 */
public class OneTimeSchedule implements Schedule
{
  private final Date runTime;

  public OneTimeSchedule(Date runTime)
  {
    this.runTime = runTime;
  }

  private boolean dispatched;

  public synchronized Date getNext()
  {
    return dispatched ? null : runTime;
  }

  public synchronized void taskDispatched()
  {
    dispatched = true;
  }

  public void taskCompleted()
  {
  }

  public String toString()
  {
    return "OneTimeSchedule[" + runTime + "]";
  }
}
