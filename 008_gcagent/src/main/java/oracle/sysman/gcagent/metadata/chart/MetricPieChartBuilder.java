/*
 * Builds a pie chart: a value per name.
 */
package oracle.sysman.gcagent.metadata.chart;

import java.util.Map;

public abstract class MetricPieChartBuilder<T> extends MetricChartBuilder
{
  public abstract Map<String, T> getPieChartElements();
}
