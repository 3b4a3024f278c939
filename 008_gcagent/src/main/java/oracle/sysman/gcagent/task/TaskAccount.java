/*
 * What the agent knows about the runs of one task (by its name): how often it ran, how long it
 * took on average, and how much it was delayed because it ran longer than its interval. The task
 * executors record each run; schedules read the average to throttle tasks that run too long.
 */
package oracle.sysman.gcagent.task;

import java.util.concurrent.TimeUnit;

public class TaskAccount
{
  private final String taskName;
  private long executions;
  private long totalElapsedMillis;
  private long totalDelaySeconds;

  TaskAccount(String taskName)
  {
    this.taskName = taskName;
  }

  public String getTaskName()
  {
    return taskName;
  }

  /** Records one run that took the given time. */
  public synchronized void recordExecution(long elapsedMillis)
  {
    executions++;
    totalElapsedMillis += elapsedMillis;
  }

  /** Records that a run went on past its interval by the given seconds. */
  public synchronized void recordDelay(long delaySeconds)
  {
    totalDelaySeconds += delaySeconds;
  }

  public synchronized long getExecutions()
  {
    return executions;
  }

  /** The average time of a run in the unit; 0 before the first run. */
  public synchronized long getAverageElapsedTime(TimeUnit unit)
  {
    return (executions == 0) ? 0 : unit.convert(totalElapsedMillis / executions, TimeUnit.MILLISECONDS);
  }

  public synchronized long getTotalDelaySeconds()
  {
    return totalDelaySeconds;
  }
}
