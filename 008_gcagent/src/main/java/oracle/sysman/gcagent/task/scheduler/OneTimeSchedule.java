/*
 * A schedule of a single run at the given time.
 */
package oracle.sysman.gcagent.task.scheduler;

import java.util.Date;

public class OneTimeSchedule implements Schedule
{
  private final Date runTime;

  public OneTimeSchedule(Date runTime)
  {
    this.runTime = runTime;
  }

  public Date getNextRunTime(Date previousRun)
  {
    return previousRun == null ? runTime : null;
  }

  public String toString()
  {
    return "OneTimeSchedule[" + runTime + "]";
  }
}
