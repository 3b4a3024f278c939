/*
 * Keeps, per target, the metrics whose last collection failed while the target was not down
 * (Threshold records each failure and each later success), and shows them as the internal metric
 * "TargetMetricFailures": one row per target with failing metrics.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataCollectionId;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Each target's set of failing names is sorted and guarded by its own monitor. The constructor
 * registers FailureMetric once, when s_instance is built, and that metric reads this instance's
 * failingMetrics.
 */
public class TargetFailureManager
{
  private static final Logger logger = LoggingManager.getLogger(TargetFailureManager.class);
  private static final TargetFailureManager s_instance = new TargetFailureManager();

  /**
   * A set is removed once it is emptied, and only while its lock is held, so a set still in the
   * map has not been given up by recordMetricCollectionSuccess.
   */
  private final Map<TargetID, Set<String>> failingMetrics = new ConcurrentHashMap<TargetID, Set<String>>();

  private TargetFailureManager()
  {
    InternalMetrics.getInstance().createInternalMetric(new FailureMetric());
  }

  public static TargetFailureManager getInstance()
  {
    return s_instance;
  }

  public void recordMetricCollectionError(TargetID targetId, DataCollectionId id)
  {
    while (true)
    {
      // Between computeIfAbsent and taking the lock, a concurrent success may empty the set and
      // remove it from the map. The check below catches that case and loops to get or create a
      // fresh set, so the failure is not added to a detached set and lost.
      Set<String> metrics = failingMetrics.computeIfAbsent(targetId, t -> new TreeSet<String>());
      synchronized (metrics)
      {
        if (failingMetrics.get(targetId) != metrics)
          continue;
        // add returns false for a name already present, so a repeated failure of the same metric
        // is logged only the first time.
        if (metrics.add(id.getDataItemName()) && logger.isDebugEnabled())
          logger.debug("Metric " + id.getDataItemName() + " of " + targetId + " fails to collect");
        return;
      }
    }
  }

  public void recordMetricCollectionSuccess(TargetID targetId, DataCollectionId id)
  {
    Set<String> metrics = failingMetrics.get(targetId);
    // A target with no set has no recorded failures, so there is nothing to clear.
    if (metrics == null)
      return;
    synchronized (metrics)
    {
      metrics.remove(id.getDataItemName());
      if (metrics.isEmpty())
        failingMetrics.remove(targetId, metrics);
    }
  }

  private class FailureMetric extends MetricProjection
  {
    private final MetricColDefn[] columns =
    {
        new MetricColDefn("TargetId", COLTYPES.TARGETID_TYPE.getInstance()),
        new MetricColDefn("FailingMetrics", COLTYPES.INTEGER_TYPE.getInstance()),
        new MetricColDefn("Metrics", COLTYPES.STRING_TYPE.getInstance())
    };

    @Override
    public String metricName()
    {
      return "TargetMetricFailures";
    }

    @Override
    public String metricComment()
    {
      return "Metrics whose last collection failed, by target";
    }

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // Each set is locked while it is read, so the count and the joined names come from one
      // state. A set just created but not yet filled is empty and gives no row. For example, {CPU,
      // Disk} gives the row (target, 2, "CPU,Disk").
      for (Map.Entry<TargetID, Set<String>> e : failingMetrics.entrySet())
      {
        synchronized (e.getValue())
        {
          if (!e.getValue().isEmpty())
            fetch.row(new Object[] { e.getKey(), e.getValue().size(), String.join(",", e.getValue()) });
        }
      }
    }
  }
}
