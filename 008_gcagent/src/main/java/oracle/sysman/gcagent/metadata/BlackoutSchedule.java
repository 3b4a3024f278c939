/*
 * When a blackout holds: the windows of time in which the blackout's targets are blacked out.
 */
package oracle.sysman.gcagent.metadata;

import java.util.Date;

public interface BlackoutSchedule
{
  /** Whether the time falls in one of the schedule's windows. */
  boolean isInEffect(Date time);
}
