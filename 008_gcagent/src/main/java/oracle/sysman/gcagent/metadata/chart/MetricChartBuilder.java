/*
 * Builds a chart of an agent metric for the agent's browser pages: its name, description and
 * title; the kinds of chart (line, bar, pie, area) add their data.
 */
package oracle.sysman.gcagent.metadata.chart;

public abstract class MetricChartBuilder
{
  public abstract String getChartName();

  public abstract String getChartDescription();

  public abstract String getChartTitle();
}
