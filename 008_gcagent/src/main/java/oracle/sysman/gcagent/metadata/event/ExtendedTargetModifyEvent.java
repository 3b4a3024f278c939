/*
 * A target modification that carries extra named values about the change (for example the
 * counter of a master change).
 */
package oracle.sysman.gcagent.metadata.event;

import java.util.Map;

import oracle.sysman.gcagent.metadata.TargetInstance;

public class ExtendedTargetModifyEvent extends TargetModifyEvent
{
  private final Map<String, Object> attributes;

  public ExtendedTargetModifyEvent(TargetInstance newTarget, TargetInstance oldTarget, Operation operation,
                                   long eventOriginationTs, Map<String, Object> attributes)
  {
    super(newTarget, oldTarget, operation, eventOriginationTs);
    this.attributes = attributes;
  }

  public Map<String, Object> getAttributes()
  {
    return attributes;
  }
}
