/*
 * Knows the blackouts of the agent's targets: whether a target is blacked out now, or was at the
 * time a value was collected, so that its collections and alerts are held back. The agent keeps
 * no blackout yet (the blackout definitions stay out of the build), so no target is blacked out.
 */
package oracle.sysman.gcagent.metadata;

import java.util.Date;

import oracle.sysman.emSDK.agent.TargetID;

public class BlackoutManager
{
  private static final BlackoutManager s_instance = new BlackoutManager();

  public static BlackoutManager getInstance()
  {
    return s_instance;
  }

  public boolean isCurrentlyBlackedOut(TargetID targetId)
  {
    return wasBlackedOutAt(targetId, new Date());
  }

  public boolean wasBlackedOutAt(TargetID targetId, Date time)
  {
    return false;
  }
}
