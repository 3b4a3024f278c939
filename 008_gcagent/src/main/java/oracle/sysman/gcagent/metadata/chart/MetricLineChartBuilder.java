/*
 * Builds a line chart: a series of values per name. A series can be drawn against a second y
 * axis (isDataY2, when getY2axisTitle is set) and with its linear regression line.
 */
package oracle.sysman.gcagent.metadata.chart;

import java.util.List;
import java.util.Map;

public abstract class MetricLineChartBuilder<T> extends MetricSeriesChartBuilder<T>
{
  public abstract Map<String, List<T>> getLineChartElements();

  /** The title of the second y axis, or null for none. */
  public String getY2axisTitle()
  {
    return null;
  }

  public boolean isDataY2(String seriesName)
  {
    return false;
  }

  public boolean linearRegression(String seriesName)
  {
    return false;
  }
}
