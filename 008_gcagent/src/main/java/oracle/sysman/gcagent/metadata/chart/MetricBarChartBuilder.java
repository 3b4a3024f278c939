/*
 * Builds a bar chart: a series of values per name, vertical or horizontal, side by side or
 * stacked.
 */
package oracle.sysman.gcagent.metadata.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MetricBarChartBuilder<T> extends MetricChartBuilder
{
  public abstract LinkedHashMap<String, List<T>> getBarChartElements();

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

  public boolean isHorizontal()
  {
    return false;
  }
}
