/*
 * The collections of one target, as its collection file (sysman/emd/collection/TYPE_NAME.xml of
 * the state directory) gives them: collection items by name, each with its metric collections
 * and their conditions.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbCollectionItem;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbTargetCollection;
import oracle.sysman.gcagent.metadata.InvalidMetadataException;

public class TargetCollection
{
  private final TargetID targetId;
  private final Map<String, CollectionItem> items = new LinkedHashMap<String, CollectionItem>();

  public TargetCollection(TargetID targetId, JaxbTargetCollection jaxbTargetCollection) throws InvalidMetadataException
  {
    this.targetId = targetId;
    for (JaxbCollectionItem jaxbItem : jaxbTargetCollection.getCollectionItem())
    {
      CollectionItem item = new CollectionItem(targetId, jaxbItem);
      items.put(item.getName(), item);
    }
  }

  public TargetID getTargetId()
  {
    return targetId;
  }

  public CollectionItem getCollectionItem(String collectionName)
  {
    return items.get(collectionName);
  }

  public List<CollectionItem> getCollectionItems()
  {
    return new ArrayList<CollectionItem>(items.values());
  }

  /** The name of the collection that collects the metric, or null. */
  public String getCollectionName(String metricName)
  {
    for (CollectionItem item : items.values())
    {
      if (item.getMetricColl(metricName) != null)
      {
        return item.getName();
      }
    }
    return null;
  }

  /** The conditions of the metric in the collection, or null if it has none. */
  public List<Condition> getConditions(String collectionName, String metricName)
  {
    CollectionItem item = items.get(collectionName);
    MetricColl metricColl = (item == null) ? null : item.getMetricColl(metricName);
    return (metricColl == null) ? null : metricColl.getConditions();
  }

  /** True if the collection is to run while the target is down (the Response collection). */
  public boolean getIfCollectWhenDown(String collectionName)
  {
    return "Response".equals(collectionName);
  }
}
