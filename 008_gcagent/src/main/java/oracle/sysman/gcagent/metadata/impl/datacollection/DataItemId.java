/*
 * The id of a data item (a metric) of a target type: its name. Ids of the same name are equal.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

public class DataItemId
{
  private final String dataItemId;

  public DataItemId(String dataItemId)
  {
    this.dataItemId = dataItemId;
  }

  public String getDataItemId()
  {
    return dataItemId;
  }

  public String getName()
  {
    return dataItemId;
  }

  @Override
  public boolean equals(Object obj)
  {
    return (obj instanceof DataItemId) && ((DataItemId) obj).dataItemId.equals(dataItemId);
  }

  @Override
  public int hashCode()
  {
    return dataItemId.hashCode();
  }

  @Override
  public String toString()
  {
    return dataItemId;
  }
}
