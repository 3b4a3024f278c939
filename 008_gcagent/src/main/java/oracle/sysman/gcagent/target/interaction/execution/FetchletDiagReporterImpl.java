/*
 * Takes what a running fetchlet reports about itself (e.g. the pid and command of the process it
 * runs) for one metric collection of a target, and shows it, while the collection runs, as the
 * internal metric "FetchletDiagInfo". remove() drops the collection's facts once it is over.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.fetchlet.FetchletDiagReporter;
import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;

public class FetchletDiagReporterImpl implements FetchletDiagReporter
{
  /**
   * Keys are reporter instances compared by identity, since the class does not override equals or
   * hashCode, so each reporter has its own entry. The concurrent map lets the metric read entries
   * while collections report or finish.
   */
  private static final Map<FetchletDiagReporterImpl, Map<String, String>> running =
      new ConcurrentHashMap<FetchletDiagReporterImpl, Map<String, String>>();

  static
  {
    // Runs once, when the class is first initialised, so the metric is registered before any
    // reporter can add facts.
    InternalMetrics.getInstance().createInternalMetric(new DiagInfoMetric());
  }

  private final TargetID targetId;
  private final String collectionName;
  private final String dataCollectionName;

  public FetchletDiagReporterImpl(TargetID targetId, String collectionName, String dataCollectionName)
  {
    this.targetId = targetId;
    this.collectionName = collectionName;
    this.dataCollectionName = dataCollectionName;
  }

  public void reportDiagInfo(String name, String value)
  {
    // computeIfAbsent creates each reporter's map at most once, even when several threads report
    // at the same time. The TreeMap keeps facts sorted by name, and a repeated name replaces the
    // earlier value.
    Map<String, String> facts = running.computeIfAbsent(this, r -> new TreeMap<String, String>());
    // TreeMap is not thread-safe, so writes lock the same map object that metricValues locks while
    // reading it.
    synchronized (facts)
    {
      facts.put(name, value);
    }
  }

  /** Drops the facts of this collection. */
  public void remove()
  {
    running.remove(this);
  }

  private static class DiagInfoMetric extends MetricProjection
  {
    /**
     * Rows are built in this column order, so the MetricName column receives the data collection
     * name.
     */
    private final MetricColDefn[] columns =
    {
        new MetricColDefn("TargetId", COLTYPES.TARGETID_TYPE.getInstance()),
        new MetricColDefn("CollectionName", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("MetricName", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("Name", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("Value", COLTYPES.STRING_TYPE.getInstance())
    };

    @Override
    public String metricName()
    {
      return "FetchletDiagInfo";
    }

    @Override
    public String metricComment()
    {
      return "What the running fetchlets report about themselves";
    }

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      for (Map.Entry<FetchletDiagReporterImpl, Map<String, String>> e : running.entrySet())
      {
        FetchletDiagReporterImpl r = e.getKey();
        // Holding the fact map's lock stops a concurrent put from changing the TreeMap while it is
        // being iterated.
        synchronized (e.getValue())
        {
          // Writes one row per fact, so an entry's row count equals the number of distinct names
          // reported for it.
          for (Map.Entry<String, String> fact : e.getValue().entrySet())
            fetch.row(new Object[] { r.targetId, r.collectionName, r.dataCollectionName, fact.getKey(), fact.getValue() });
        }
      }
    }
  }
}
