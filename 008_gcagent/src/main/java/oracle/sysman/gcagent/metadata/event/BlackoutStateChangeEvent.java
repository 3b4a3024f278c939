/*
 * A blackout of a target started or ended.
 */
package oracle.sysman.gcagent.metadata.event;

import oracle.sysman.emSDK.agent.TargetID;

public class BlackoutStateChangeEvent
{
  public static enum Type { START, END }

  private final TargetID targetId;
  private final Type type;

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
}
