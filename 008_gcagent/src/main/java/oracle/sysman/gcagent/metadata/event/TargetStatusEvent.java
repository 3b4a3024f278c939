/*
 * Tells target listeners that a target's response status changed (it went down or came back up).
 */
package oracle.sysman.gcagent.metadata.event;

import oracle.sysman.gcagent.metadata.TargetInstance;

public class TargetStatusEvent extends TargetEvent
{
  /** The status change. */
  public static enum TargetStatusChange
  {
    TARGET_RESPONSE_DOWN, TARGET_RESPONSE_UP
  }

  private final TargetStatusChange statusChange;

  public TargetStatusEvent(TargetInstance target, TargetStatusChange statusChange, Operation operation)
  {
    super(target, operation, System.currentTimeMillis());
    this.statusChange = statusChange;
  }

  public TargetStatusChange getStatusChange()
  {
    return statusChange;
  }
}
