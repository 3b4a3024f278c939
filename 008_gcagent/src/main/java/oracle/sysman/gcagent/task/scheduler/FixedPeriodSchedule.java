/*
 * A schedule of runs a fixed period apart, the first one the initial delay from now; the period
 * is counted from the start of the previous run.
 */
package oracle.sysman.gcagent.task.scheduler;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FixedPeriodSchedule implements Schedule
{
  private final long initialDelayMS;

  private final long periodMS;

  public FixedPeriodSchedule(long initialDelay, long period, TimeUnit unit)
  {
    this.initialDelayMS = unit.toMillis(initialDelay);
    this.periodMS = unit.toMillis(period);
  }

  /** The start of the last run, or null before the first. */
  private Date lastDispatch;

  public synchronized Date getNext()
  {
    if (lastDispatch == null)
      return new Date(System.currentTimeMillis() + initialDelayMS);
    return new Date(lastDispatch.getTime() + periodMS);
  }

  public synchronized void taskDispatched()
  {
    lastDispatch = new Date();
  }

  public void taskCompleted()
  {
  }

  public String toString()
  {
    return "FixedPeriodSchedule[initialDelayMS=" + initialDelayMS + ", periodMS=" + periodMS + "]";
  }
}
