/*
 * When a scheduled task runs: the time of its next run after the previous one (null: the first
 * run), or null when it runs no more.
 */
package oracle.sysman.gcagent.task.scheduler;

import java.util.Date;

public interface Schedule
{
  Date getNextRunTime(Date previousRun);
}
