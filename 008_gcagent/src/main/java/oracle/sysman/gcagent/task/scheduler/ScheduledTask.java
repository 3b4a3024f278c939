/*
 * A task factory on a scheduler's schedule: its name, the time of its next run (null when it has
 * none), and cancel, which takes it off the schedule (a run in progress is left to end).
 */
package oracle.sysman.gcagent.task.scheduler;

import java.util.Date;

public interface ScheduledTask
{
  String getName();

  Date getNextScheduledTime();

  boolean cancel();
}
