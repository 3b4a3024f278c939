/*
 * An internal metric of the agent: a named table whose rows a part of the agent produces on demand
 * from its own state, to show how that part is doing.
 */
package oracle.sysman.gcagent.metadata;

import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;

public abstract class MetricProjection
{
  public abstract String metricName();

  public abstract String metricComment();

  public abstract MetricColDefn[] metricColumnNames();

  /** Writes the current rows to the writer. */
  public abstract void metricValues(FetchWriter fetch);

  /** Writes the current rows that the context (e.g. CTX_TARGET_NAME) selects; null for all. */
  public void metricValues(FetchWriter fetch, Properties context)
  {
    metricValues(fetch);
  }

  /** The columns the rows are sorted by, first one first; null for no sorting. */
  public List<MetricColDefn> metricSortColumns()
  {
    return null;
  }

  /** 1 to sort the rows ascending, -1 descending. */
  public int sortOrder()
  {
    return 1;
  }

  /** The colour to show a value of the column in, or null for the default. */
  public String metricColorColumn(int idx, CollectionValue v)
  {
    return null;
  }

  /** The charts that show the metric's rows in the agent's browser pages; null for none. */
  public List<MetricChartBuilder> getMetricCharts()
  {
    return null;
  }

  /** Seconds between two periodic collections of the metric; 0 when it is only fetched on demand. */
  public int cycle()
  {
    return 0;
  }
}
