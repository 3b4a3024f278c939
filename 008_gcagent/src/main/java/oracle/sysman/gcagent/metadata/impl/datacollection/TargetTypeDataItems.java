/*
 * The data items (metrics) that a target type declares, by id. Each is a TypeDataItem: its type,
 * table descriptor, fetchlet and query properties and flags, from which each target instance of
 * the type gets its own TargetInstanceItem (see TargetDataItems). Knows the fetchlets the type
 * uses, its test and collectable metrics, and what the type costs in memory.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.sysman.gcagent.metadata.TargetInstance;

public class TargetTypeDataItems
{
  /** The declaration of one data item of a target type. */
  public static class TypeDataItem
  {
    private final DataItemId id;
    private final String metricType;
    private final ColumnDescriptor tableDesc;
    private final String fetchletId;
    private final List<DescriptorProp> queryProps;
    private TargetInstanceItem.ITEM_USAGE_TYPE usageType = TargetInstanceItem.ITEM_USAGE_TYPE.VIEW_COLLECT;
    private boolean testMetric;
    private boolean config;
    private PushDescriptor pushDesc;
    private ExecutionDescriptor executionDescriptor;
    private final List<QueryDescriptor.CredentialRef> credentialRefs = new ArrayList<QueryDescriptor.CredentialRef>();

    public TypeDataItem(DataItemId id, String metricType, ColumnDescriptor tableDesc, String fetchletId,
                        List<DescriptorProp> queryProps)
    {
      this.id = id;
      this.metricType = metricType;
      this.tableDesc = tableDesc;
      this.fetchletId = fetchletId;
      this.queryProps = queryProps;
    }

    public DataItemId getId()
    {
      return id;
    }

    public void setUsage_Type(TargetInstanceItem.ITEM_USAGE_TYPE usageType)
    {
      this.usageType = usageType;
    }

    public void setTestMetric(boolean testMetric)
    {
      this.testMetric = testMetric;
    }

    /** Makes this a configuration data item, whose result is diffed against the last one kept. */
    public void setConfig(boolean config)
    {
      this.config = config;
    }

    /** Makes this a data item that the named receivelet pushes. */
    public void setPushDesc(PushDescriptor pushDesc)
    {
      this.pushDesc = pushDesc;
    }

    /** Makes this a data item whose rows the execution descriptor's tables give. */
    public void setExecutionDescriptor(ExecutionDescriptor executionDescriptor)
    {
      this.executionDescriptor = executionDescriptor;
    }

    /** The credentials of the target that the fetchlet query uses (the metric's CredentialRefs). */
    public List<QueryDescriptor.CredentialRef> getCredentialRefs()
    {
      return credentialRefs;
    }

    /** The data item of one target of the type. */
    public TargetInstanceItem createItem(TargetInstance target)
    {
      QueryDescriptor queryDesc = (fetchletId == null) ? null : new QueryDescriptor(fetchletId, target, queryProps);
      if (queryDesc != null)
        queryDesc.getCredentialRefs().addAll(credentialRefs);
      TargetInstanceItem item = new TargetInstanceItem(new DataCollectionId(target.getID(), id), metricType,
          tableDesc, (executionDescriptor == null) ? null : new ExecutionDesc(executionDescriptor, target), queryDesc);
      item.setUsage_Type(usageType);
      item.setPushDesc(pushDesc);
      item.setRemote(target.isRemotelyMonitored());
      item.setTestMetric(testMetric);
      if (config)
        item.setConfig(true, true, TargetInstanceItem.INCREMENTAL_ALGORITHM.FULL);
      return item;
    }
  }

  private final Map<DataItemId, TypeDataItem> items = new LinkedHashMap<DataItemId, TypeDataItem>();
  private DataItemId correlationKeysMetric;

  public synchronized void addDataItem(TypeDataItem item)
  {
    items.put(item.getId(), item);
  }

  public synchronized List<TypeDataItem> getTypeDataItems()
  {
    return new ArrayList<TypeDataItem>(items.values());
  }

  public synchronized int numMetrics()
  {
    return items.size();
  }

  /** The fetchlets the type's data items run. */
  public synchronized Set<String> getFetchletIds()
  {
    Set<String> ids = new TreeSet<String>();
    for (TypeDataItem item : items.values())
    {
      if (item.fetchletId != null)
      {
        ids.add(item.fetchletId);
      }
    }
    return ids;
  }

  /** The data item whose keys correlate the targets of the type, or null. */
  public DataItemId getCorrelationKeysMetric()
  {
    return correlationKeysMetric;
  }

  public void setCorrelationKeysMetric(DataItemId correlationKeysMetric)
  {
    this.correlationKeysMetric = correlationKeysMetric;
  }

  public synchronized ArrayList<DataItemId> getAllTestMetrics()
  {
    ArrayList<DataItemId> ids = new ArrayList<DataItemId>();
    for (TypeDataItem item : items.values())
    {
      if (item.testMetric)
      {
        ids.add(item.id);
      }
    }
    return ids;
  }

  /** The data items that are collected: all but the hidden and real-time-only ones. */
  public synchronized ArrayList<DataItemId> getAllCollectableMetrics()
  {
    ArrayList<DataItemId> ids = new ArrayList<DataItemId>();
    for (TypeDataItem item : items.values())
    {
      if (item.usageType != TargetInstanceItem.ITEM_USAGE_TYPE.HIDDEN
          && item.usageType != TargetInstanceItem.ITEM_USAGE_TYPE.REALTIME_ONLY)
      {
        ids.add(item.id);
      }
    }
    return ids;
  }

  /**
   * The memory the type's data items cost: per column the column descriptor cost, per data item
   * with a query the query descriptor cost, per data item with a computed column the execution
   * descriptor cost.
   */
  public synchronized long computeCost(long columnDescriptorCost, long queryDescriptorCost, long executionDescriptorCost)
  {
    long cost = 0;
    for (TypeDataItem item : items.values())
    {
      if (item.tableDesc != null && item.tableDesc.getColumnDescriptor() != null)
      {
        cost += columnDescriptorCost * item.tableDesc.getColumnDescriptor().size();
        if (item.tableDesc.isAnyComputeExpr())
        {
          cost += executionDescriptorCost;
        }
      }
      if (item.fetchletId != null)
      {
        cost += queryDescriptorCost;
      }
    }
    return cost;
  }
}
