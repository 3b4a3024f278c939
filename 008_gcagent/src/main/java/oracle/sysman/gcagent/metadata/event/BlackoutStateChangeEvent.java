/*
 * A blackout of a target started or ended.
 */
package oracle.sysman.gcagent.metadata.event;

import oracle.sysman.emSDK.agent.TargetID;

public class BlackoutStateChangeEvent
{
  public static enum Type { ENTERING_BLACKOUT, LEAVING_BLACKOUT }

  private final TargetID targetId;
  private final Type type;
  private BlackoutStateChangeKey trackingKey;

  public BlackoutStateChangeEvent(TargetID targetId, Type type)
  {
    this.targetId = targetId;
    this.type = type;
  }

  public TargetID getTargetId()
  {
    return targetId;
  }

  public Type getType()
  {
    return type;
  }

  /** The diagnostic key that records about this change are kept under. */
  public synchronized BlackoutStateChangeKey getTrackingKey()
  {
    if (trackingKey == null)
      trackingKey = new BlackoutStateChangeKey(targetId, type);
    return trackingKey;
  }
}
