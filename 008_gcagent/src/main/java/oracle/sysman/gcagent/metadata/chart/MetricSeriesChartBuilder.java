/*
 * What the series charts (line, bar, area) have in common: the labels along the x axis, the axis
 * titles and whether the series are stacked.
 */
package oracle.sysman.gcagent.metadata.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MetricSeriesChartBuilder<T> extends MetricChartBuilder
{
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
}
