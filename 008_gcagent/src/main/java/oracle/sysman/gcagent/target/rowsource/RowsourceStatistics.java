/*
 * Statistics of the row source trees run by the collections, per target and data item: how many
 * runs, their total time and the rows they gave. Shown as the agent's internal metric
 * RowsourceStatistics.
 */
package oracle.sysman.gcagent.target.rowsource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;

public class RowsourceStatistics extends MetricProjection
{
  private static final RowsourceStatistics s_instance = new RowsourceStatistics();

  private final MetricColDefn[] columns = new MetricColDefn[] {
      new MetricColDefn("TargetID", ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
      new MetricColDefn("DataItem", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("Executions", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("ElapsedMs", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("Rows", ColTypes.COLTYPES.LONG_TYPE.getInstance()) };

  /** Per target and data item: executions, elapsed milliseconds, rows. */
  private final Map<TargetID, Map<DataItemId, long[]>> statistics = new ConcurrentHashMap<TargetID, Map<DataItemId, long[]>>();

  public static synchronized RowsourceStatistics getInstance()
  {
    if (InternalMetrics.getMetricDefn(s_instance.metricName()) == null)
    {
      InternalMetrics.getInstance().createInternalMetric(s_instance);
    }
    return s_instance;
  }

  /** Records a run of a row source tree that started at elapsedStart and gave rows rows. */
  public void recordExecution(TargetID targetId, DataItemId itemId, Rowsource rowSource, long elapsedStart, int rows)
  {
    long[] counts = statistics.computeIfAbsent(targetId, t -> new ConcurrentHashMap<DataItemId, long[]>())
        .computeIfAbsent(itemId, i -> new long[3]);
    synchronized (counts)
    {
      counts[0]++;
      counts[1] += System.currentTimeMillis() - elapsedStart;
      counts[2] += rows;
    }
  }

  @Override
  public String metricName()
  {
    return "RowsourceStatistics";
  }

  @Override
  public String metricComment()
  {
    return "Runs, time and rows of the row source trees of the collections";
  }

  @Override
  public MetricColDefn[] metricColumnNames()
  {
    return columns;
  }

  @Override
  public void metricValues(FetchWriter fetch)
  {
    for (Map.Entry<TargetID, Map<DataItemId, long[]>> target : statistics.entrySet())
    {
      for (Map.Entry<DataItemId, long[]> item : target.getValue().entrySet())
      {
        long[] counts = item.getValue();
        synchronized (counts)
        {
          fetch.row(new Object[] { target.getKey(), item.getKey().getName(), counts[0], counts[1], counts[2] });
        }
      }
    }
  }
}
