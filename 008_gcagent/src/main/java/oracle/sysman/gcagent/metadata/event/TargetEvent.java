/*
 * Tells target listeners that something happened to a target: the target, what was done to it,
 * and when the change that caused the event was made.
 */
package oracle.sysman.gcagent.metadata.event;

import oracle.sysman.gcagent.metadata.TargetInstance;

public class TargetEvent
{
  /** What was done to the target. */
  public static enum Operation
  {
    LOAD_TARGET, SAVE_TARGET, RECALC_TARGET, RECALC_METRICS, SET_IS_MASTER, DELETE, CLEAN, REPORT_STATUS
  }

  private final TargetInstance target;

  private final Operation operation;

  private final long eventOriginationTs;

  public TargetEvent(TargetInstance target, Operation operation, long eventOriginationTs)
  {
    this.target = target;
    this.operation = operation;
    this.eventOriginationTs = eventOriginationTs;
  }

  public TargetInstance getTarget()
  {
    return target;
  }

  public Operation getOperation()
  {
    return operation;
  }

  public long getEventOriginationTs()
  {
    return eventOriginationTs;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + " [" + operation + ", " + target + "]";
  }
}
