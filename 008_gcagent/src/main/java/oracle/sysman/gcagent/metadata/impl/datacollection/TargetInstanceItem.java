/*
 * A data item (metric) of one target instance: the id of its collection (target and data item),
 * its type (TABLE, ROW, ...), its table descriptor, how it is computed (the execution description
 * and the fetchlet query) and the flags the collection layer reads (usage, config, raw,
 * incremental, purgeable, cache settings, ...).
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

public class TargetInstanceItem
{
  /** How a data item is used: collected and shown, hidden, hidden but collected, real-time only. */
  public static enum ITEM_USAGE_TYPE { VIEW_COLLECT, HIDDEN, HIDDEN_COLLECT, REALTIME_ONLY }

  /** How an incremental (config) data item is compared: the whole result or row by row. */
  public static enum INCREMENTAL_ALGORITHM { FULL, ROW }

  private final DataCollectionId collectionItemId;
  private final String metricType;
  private final ColumnDescriptor tableDesc;
  private ExecutionDesc executionDesc;
  private QueryDescriptor queryDesc;
  private PushDescriptor pushDesc;
  private ITEM_USAGE_TYPE usageType = ITEM_USAGE_TYPE.VIEW_COLLECT;
  private INCREMENTAL_ALGORITHM incrementalAlgorithm = INCREMENTAL_ALGORITHM.FULL;
  private String metricLabel;
  private String metricLabelNLSID;
  private int numCacheValues;
  private boolean cacheOverride;
  private boolean forceCache;
  private boolean config;
  private boolean raw;
  private boolean incremental;
  private boolean purgeable = true;
  private boolean remote;
  private boolean external;
  private boolean keysOnly;
  private boolean longRunning;
  private boolean master = true;
  private boolean multipleResultsNeeded;
  private boolean runnable = true;
  private boolean testMetric;

  public TargetInstanceItem(DataCollectionId collectionItemId, String metricType, ColumnDescriptor tableDesc,
                            ExecutionDesc executionDesc, QueryDescriptor queryDesc)
  {
    this.collectionItemId = collectionItemId;
    this.metricType = metricType;
    this.tableDesc = tableDesc;
    this.executionDesc = executionDesc;
    this.queryDesc = queryDesc;
    this.metricLabel = collectionItemId.getDataItemName();
  }

  public DataCollectionId getCollectionItemId()
  {
    return collectionItemId;
  }

  public String getMetric_Type()
  {
    return metricType;
  }

  public ColumnDescriptor getTableDesc()
  {
    return tableDesc;
  }

  public ExecutionDesc getExecutionDesc()
  {
    return executionDesc;
  }

  public QueryDescriptor getQueryDesc()
  {
    return queryDesc;
  }

  /** The receivelet push of the data item, or null when no receivelet pushes it. */
  public PushDescriptor getPushDesc()
  {
    return pushDesc;
  }

  public void setPushDesc(PushDescriptor pushDesc)
  {
    this.pushDesc = pushDesc;
  }

  public ITEM_USAGE_TYPE getUsage_Type()
  {
    return usageType;
  }

  public void setUsage_Type(ITEM_USAGE_TYPE usageType)
  {
    this.usageType = usageType;
  }

  public INCREMENTAL_ALGORITHM getIncremental_Algorithm()
  {
    return incrementalAlgorithm;
  }

  public String getMetricLabel()
  {
    return metricLabel;
  }

  public String getMetricLabelNLSID()
  {
    return metricLabelNLSID;
  }

  public int getNum_Cache_Values()
  {
    return numCacheValues;
  }

  public boolean getCacheOverride()
  {
    return cacheOverride;
  }

  /** Keeps this item's results in the cache whatever its cache settings say. */
  public void setCacheOverride()
  {
    cacheOverride = true;
  }

  /** Ends the override that setCacheOverride set: the item's cache settings hold again. */
  public void clearCacheOverride()
  {
    cacheOverride = false;
  }

  public boolean is_Force_Cache()
  {
    return forceCache;
  }

  public boolean is_Config()
  {
    return config;
  }

  public boolean is_Raw()
  {
    return raw;
  }

  public boolean is_Incremental()
  {
    return incremental;
  }

  /** Marks a config data item: raw, incremental by the given algorithm. */
  public void setConfig(boolean raw, boolean incremental, INCREMENTAL_ALGORITHM incrementalAlgorithm)
  {
    this.config = true;
    this.raw = raw;
    this.incremental = incremental;
    this.incrementalAlgorithm = incrementalAlgorithm;
  }

  public boolean is_Purgeable()
  {
    return purgeable;
  }

  public boolean is_Remote()
  {
    return remote;
  }

  /** Marks an item that runs on the remote host of its target (a remotely monitored target's). */
  public void setRemote(boolean remote)
  {
    this.remote = remote;
  }

  public boolean isExternal()
  {
    return external;
  }

  public boolean isKeysOnly()
  {
    return keysOnly;
  }

  public boolean isLongRunning()
  {
    return longRunning;
  }

  public boolean isMaster()
  {
    return master;
  }

  public boolean isMultipleResultsNeeded()
  {
    return multipleResultsNeeded;
  }

  public boolean isRunnable()
  {
    return runnable;
  }

  public boolean isTestMetric()
  {
    return testMetric;
  }

  public void setTestMetric(boolean testMetric)
  {
    this.testMetric = testMetric;
  }

  @Override
  public String toString()
  {
    return collectionItemId.toString();
  }
}
