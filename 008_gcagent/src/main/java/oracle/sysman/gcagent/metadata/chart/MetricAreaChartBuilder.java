/*
 * Builds an area chart: a series of values per name, overlaid or stacked.
 */
package oracle.sysman.gcagent.metadata.chart;

import java.util.List;
import java.util.Map;

public abstract class MetricAreaChartBuilder<T> extends MetricSeriesChartBuilder<T>
{
  public abstract Map<String, List<T>> getAreaChartElements();
}
