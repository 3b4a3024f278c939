/*
 * Tells target listeners that a target was replaced by a new definition; the event's target is
 * the new one, getOld the one it replaced.
 */
package oracle.sysman.gcagent.metadata.event;

import oracle.sysman.gcagent.metadata.TargetInstance;

public class TargetModifyEvent extends TargetEvent
{
  private final TargetInstance oldTarget;

  public TargetModifyEvent(TargetInstance newTarget, TargetInstance oldTarget, Operation operation,
                           long eventOriginationTs)
  {
    super(newTarget, operation, eventOriginationTs);
    this.oldTarget = oldTarget;
  }

  /** The target the new one replaced, as the listeners (ForwarderManager, ConfigStateMgr) ask for it. */
  public TargetInstance getOld()
  {
    return oldTarget;
  }
}
