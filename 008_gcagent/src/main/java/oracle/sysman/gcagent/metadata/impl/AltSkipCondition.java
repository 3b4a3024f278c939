/*
 * A target type's alternative skip condition: the metric column whose alert state tells whether
 * the target is up, when the Response metric does not (e.g. a target whose status comes from an
 * associated target: then the association names the target whose metric is read).
 */
package oracle.sysman.gcagent.metadata.impl;

public class AltSkipCondition
{
  private final String metricName;
  private final String columnName;
  private final String assocTarget;

  public AltSkipCondition(String metricName, String columnName, String assocTarget)
  {
    this.metricName = metricName;
    this.columnName = columnName;
    this.assocTarget = assocTarget;
  }

  public String getMetricName()
  {
    return metricName;
  }

  public String getColumnName()
  {
    return columnName;
  }

  /** The association that names the target whose metric is read, or null for the target itself. */
  public String getAssocTarget()
  {
    return assocTarget;
  }
}
