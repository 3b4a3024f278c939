/*
 * The receivelet push of a data item: the receivelet (by the ID the metadata names it by) that
 * pushes the data item's values instead of a fetchlet query, and the push properties handed to it
 * for each target (a value may name the target's properties, as a query property does).
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.List;

public class PushDescriptor
{
  private final String receiveletId;
  private final List<DescriptorProp> pushProps;

  public PushDescriptor(String receiveletId, List<DescriptorProp> pushProps)
  {
    this.receiveletId = receiveletId;
    this.pushProps = pushProps;
  }

  public String getReceiveletId()
  {
    return receiveletId;
  }

  public List<DescriptorProp> getPushProps()
  {
    return pushProps;
  }
}
