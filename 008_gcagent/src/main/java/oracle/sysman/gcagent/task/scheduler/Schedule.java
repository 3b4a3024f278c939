/*
 * When a scheduled task runs: getNext is the time of its next run, or null when it runs no more;
 * the scheduler tells the schedule when a run starts (taskDispatched) and ends (taskCompleted),
 * which later getNext calls may count from.
 */
package oracle.sysman.gcagent.task.scheduler;

import java.util.Date;

public interface Schedule
{
  Date getNext();

  void taskDispatched();

  void taskCompleted();
}
