/*
 * The id of a collection: the target and the collection (data item) name. Ids of the same target
 * and name are equal.
 */
package oracle.sysman.emSDK.agent;

public class CollectionID
{
  private final TargetID targetID;
  private final String collectionName;

  public CollectionID(TargetID targetID, String collectionName)
  {
    this.targetID = targetID;
    this.collectionName = collectionName;
  }

  public TargetID getTargetID()
  {
    return targetID;
  }

  public String getTargetName()
  {
    return targetID.getName();
  }

  public String getTargetType()
  {
    return targetID.getTypeName();
  }

  public String getCollectionName()
  {
    return collectionName;
  }

  @Override
  public boolean equals(Object obj)
  {
    return (obj instanceof CollectionID) && ((CollectionID) obj).targetID.equals(targetID)
        && ((CollectionID) obj).collectionName.equals(collectionName);
  }

  @Override
  public int hashCode()
  {
    return targetID.hashCode() * 31 + collectionName.hashCode();
  }

  @Override
  public String toString()
  {
    return targetID + ":" + collectionName;
  }
}
