/*
 * An agent statistic: rows the agent records about its own work (e.g. target events), shown as an
 * internal metric of the agent (AgentStatManager registers it): the metric's name, columns and
 * rows are the statistic's name, columns and snapshot.
 */
package oracle.sysman.gcagent.metadata;

import java.util.List;

import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;

public abstract class AgentStat<R extends AgentStatRow> extends MetricProjection
{
  public abstract MetricColDefn[] getStatColumns();

  public abstract List<MetricColDefn> metricSortColumns();

  public abstract int sortOrder();

  public abstract String getStatName();

  public abstract List<R> getStatSnapshot(boolean forRTM);

  public abstract int getCacheSize();

  public abstract int getSnapshotCycle();

  public abstract List<MetricChartBuilder> getMetricCharts();

  public abstract String statComment();

  @Override
  public String metricName()
  {
    return getStatName();
  }

  @Override
  public String metricComment()
  {
    return statComment();
  }

  @Override
  public MetricColDefn[] metricColumnNames()
  {
    return getStatColumns();
  }

  @Override
  public void metricValues(FetchWriter fetch)
  {
    for (R row : getStatSnapshot(fetch.isCollectionRTM()))
    {
      fetch.row(row.getValues());
    }
  }
}
