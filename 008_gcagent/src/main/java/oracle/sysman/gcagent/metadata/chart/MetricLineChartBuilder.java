/*
 * Builds a line chart: a series of values per name. A series can be drawn against a second y
 * axis (isDataY2, when getY2axisTitle is set) and with its linear regression line.
 */
package oracle.sysman.gcagent.metadata.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MetricLineChartBuilder<T> extends MetricChartBuilder
{
  public abstract Map<String, List<T>> getLineChartElements();

  /** The labels of the points along the x axis: 1, 2, ... as many as the longest series has. */
  public List<String> getGroupNames(Map<String, List<T>> elements)
  {
    int points = 0;
    for (List<T> series : elements.values())
    {
      points = Math.max(points, series.size());
    }
    List<String> names = new ArrayList<String>(points);
    for (int i = 1; i <= points; i++)
    {
      names.add(Integer.toString(i));
    }
    return names;
  }

  public String getXaxisTitle()
  {
    return "";
  }

  public String getYaxisTitle()
  {
    return "";
  }

  public boolean isStacked()
  {
    return false;
  }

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
