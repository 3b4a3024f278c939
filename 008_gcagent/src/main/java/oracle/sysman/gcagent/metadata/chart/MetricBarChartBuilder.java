/*
 * Builds a bar chart: a series of values per name, vertical or horizontal, side by side or
 * stacked.
 */
package oracle.sysman.gcagent.metadata.chart;

import java.util.LinkedHashMap;
import java.util.List;

public abstract class MetricBarChartBuilder<T> extends MetricSeriesChartBuilder<T>
{
  public abstract LinkedHashMap<String, List<T>> getBarChartElements();

  public boolean isHorizontal()
  {
    return false;
  }
}
