/*
 * One collection of a target: a named set of metric collections (MetricColl) run together on an
 * interval schedule, with the collection's name and interval (in seconds) as their collection
 * properties. Its task name is the target with the collection name; its timeout is its
 * interval (the default timeout when it has no schedule). ConfigLogMetric, the internal metric
 * made when the config collection log opens, lists the collections of the targets.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbCollectionItem;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbMetricColl;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.InvalidMetadataException;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.impl.datacollection.MetadataCache;
import oracle.sysman.gcagent.target.interaction.execution.ExecuteTask;
import oracle.sysman.emSDK.diagkit.ColTypes;

public class CollectionItem
{
  /** The timeout of a collection without a schedule, in seconds. */
  private static final long DEFAULT_TIMEOUT_SECONDS = 300;

  /** The task name of a collection: the target and the collection name. */
  public static class CollectionItemTaskName extends CollectionManager.CollectionTaskName
  {
    private final String trueCollectionItemName;

    protected CollectionItemTaskName(TargetID targetId, String collectionName, String trueCollectionItemName)
    {
      super(targetId, collectionName);
      this.trueCollectionItemName = trueCollectionItemName;
    }

    public static CollectionItemTaskName generateCollectionItemTaskName(TargetID targetId, String collectionName)
    {
      return new CollectionItemTaskName(targetId, collectionName, collectionName);
    }

    /** The task name of a collection run for another one (trueCollectionItemName). */
    public static CollectionItemTaskName generateCollectionItemTaskName(TargetID targetId, String collectionName,
                                                                        String trueCollectionItemName)
    {
      return new CollectionItemTaskName(targetId, collectionName, trueCollectionItemName);
    }

    public String getTrueCollectionItemName()
    {
      return trueCollectionItemName;
    }
  }

  /** The result of one metric collection of the item, and whether it is to be uploaded. */
  public static class CollectionItemExecutionResult
  {
    private final ExecuteTask.ExecutionResult result;
    private final boolean upload;

    public CollectionItemExecutionResult(ExecuteTask.ExecutionResult result, boolean upload)
    {
      this.result = result;
      this.upload = upload;
    }

    public ExecuteTask.ExecutionResult getResult()
    {
      return result;
    }

    public boolean isUpload()
    {
      return upload;
    }
  }

  /** The collections of the targets, one row a collection: target and collection. */
  public static class ConfigLogMetric extends MetricProjection
  {
    private final MetricColDefn[] columns = new MetricColDefn[] {
        new MetricColDefn("TargetID", ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
        new MetricColDefn("Collection", ColTypes.COLTYPES.STRING_TYPE.getInstance()) };

    @Override
    public String metricName()
    {
      return "ConfigCollectionLog";
    }

    @Override
    public String metricComment()
    {
      return "Collections of the targets";
    }

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      for (TargetCollection targetCollection : CollectionManager.getInstance().getTargetCollections())
      {
        for (CollectionItem item : targetCollection.getCollectionItems())
        {
          fetch.row(new Object[] { item.getTargetId(), item.getName() });
        }
      }
    }
  }

  private final TargetID targetId;
  private final String name;
  private final IntervalSchedule schedule;
  private final List<MetricColl> metricColls = new ArrayList<MetricColl>();

  public CollectionItem(TargetID targetId, JaxbCollectionItem jaxbCollectionItem) throws InvalidMetadataException
  {
    this.targetId = targetId;
    this.name = MetadataCache.store(jaxbCollectionItem.getNAME());
    this.schedule = (jaxbCollectionItem.getSchedule() == null || jaxbCollectionItem.getSchedule().getIntervalSchedule() == null)
        ? null : new IntervalSchedule(CollectionItemTaskName.generateCollectionItemTaskName(targetId, name),
            jaxbCollectionItem.getSchedule().getIntervalSchedule(), null, null, null, 0);
    Properties collectionProperties = new Properties();
    collectionProperties.setProperty("COLLECTION_NAME", name);
    if (schedule != null)
    {
      collectionProperties.setProperty("COLLECTION_INTERVAL", Long.toString(schedule.getInterval(TimeUnit.SECONDS)));
      collectionProperties.setProperty("SCHEDULE_INTERVAL", Long.toString(schedule.getInterval(TimeUnit.SECONDS)));
    }
    for (JaxbMetricColl jaxbMetricColl : jaxbCollectionItem.getMetricColl())
    {
      metricColls.add(new MetricColl(this, jaxbMetricColl, collectionProperties));
    }
  }

  public TargetID getTargetId()
  {
    return targetId;
  }

  public String getName()
  {
    return name;
  }

  public IntervalSchedule getSchedule()
  {
    return schedule;
  }

  public List<MetricColl> getMetricColls()
  {
    return metricColls;
  }

  public MetricColl getMetricColl(String metricName)
  {
    for (MetricColl metricColl : metricColls)
    {
      if (metricColl.getName().equals(metricName))
      {
        return metricColl;
      }
    }
    return null;
  }

  public static long getDefaultTimeout(TimeUnit unit)
  {
    return unit.convert(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }

  /** The time a run of this collection may take: its interval, else the default timeout. */
  public long getScheduledTimeout(TimeUnit unit)
  {
    return (schedule == null) ? getDefaultTimeout(unit) : schedule.getInterval(unit);
  }
}
