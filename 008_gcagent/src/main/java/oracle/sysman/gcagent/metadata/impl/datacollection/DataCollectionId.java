/*
 * The id of the collection of one data item on one target: the target id with the data item id.
 * Ids are ordered by target, then by data item name.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import oracle.sysman.emSDK.agent.TargetID;

public class DataCollectionId implements Comparable<DataCollectionId>
{
  private final TargetID targetID;
  private final DataItemId dataItemId;

  public DataCollectionId(TargetID targetID, DataItemId dataItemId)
  {
    this.targetID = targetID;
    this.dataItemId = dataItemId;
  }

  public TargetID getTargetID()
  {
    return targetID;
  }

  public DataItemId getDataItemId()
  {
    return dataItemId;
  }

  public String getDataItemName()
  {
    return dataItemId.getName();
  }

  @Override
  public int compareTo(DataCollectionId other)
  {
    int c = targetID.compareTo(other.targetID);
    return c != 0 ? c : getDataItemName().compareTo(other.getDataItemName());
  }

  @Override
  public boolean equals(Object obj)
  {
    return (obj instanceof DataCollectionId) && ((DataCollectionId) obj).targetID.equals(targetID)
        && ((DataCollectionId) obj).dataItemId.equals(dataItemId);
  }

  @Override
  public int hashCode()
  {
    return targetID.hashCode() * 31 + dataItemId.hashCode();
  }

  @Override
  public String toString()
  {
    return targetID + ":" + dataItemId;
  }
}
