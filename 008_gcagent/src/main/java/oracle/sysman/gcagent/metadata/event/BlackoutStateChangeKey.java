/*
 * The diagnostic key of one blackout change of a target: records about what the change sets off
 * (e.g. the target's availability being updated) are kept under it and can be filtered by the
 * target's type and name and the kind of change.
 */
package oracle.sysman.gcagent.metadata.event;

import java.util.Collections;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.common.NamedValue;
import oracle.sysman.gcagent.util.diag.DiagKey;
import oracle.sysman.gcagent.util.diag.DiagKeyFilter;
import oracle.sysman.gcagent.util.diag.DiagRecord;

public class BlackoutStateChangeKey extends DiagKey
{
  private final TargetID targetId;
  private final BlackoutStateChangeEvent.Type type;

  public BlackoutStateChangeKey(TargetID targetId, BlackoutStateChangeEvent.Type type)
  {
    super(targetId + "/" + type + "/" + System.nanoTime());
    this.targetId = targetId;
    this.type = type;
  }

  @DiagKeyFilter
  public String getTargetType()
  {
    return targetId.getTypeName();
  }

  @DiagKeyFilter
  public String getTargetName()
  {
    return targetId.getName();
  }

  @DiagKeyFilter
  public String getChange()
  {
    return type.name();
  }

  /** The record that the target's availability is being updated for the change. */
  public DiagRecord availabilityAccountUpdating()
  {
    return new DiagRecord()
    {
      public Iterable<NamedValue> getAttributes()
      {
        return Collections.singletonList(new NamedValue("step", "availabilityAccountUpdating"));
      }
    };
  }
}
