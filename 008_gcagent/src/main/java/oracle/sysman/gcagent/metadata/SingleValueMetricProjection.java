/*
 * An internal metric of one value: one column of the given name and one row holding the value
 * that getSingleValue gives at the time of the fetch.
 */
package oracle.sysman.gcagent.metadata;

import oracle.sysman.emSDK.diagkit.ColTypes;

public abstract class SingleValueMetricProjection extends MetricProjection
{
  private final String metricName;

  private final MetricColDefn[] columns;

  protected SingleValueMetricProjection(String metricName, String columnName)
  {
    this.metricName = metricName;
    this.columns = new MetricColDefn[] { new MetricColDefn(columnName, ColTypes.COLTYPES.STRING_TYPE.getInstance()) };
  }

  protected abstract Object getSingleValue();

  @Override
  public String metricName()
  {
    return metricName;
  }

  @Override
  public MetricColDefn[] metricColumnNames()
  {
    return columns;
  }

  @Override
  public void metricValues(FetchWriter fetch)
  {
    fetch.row(new Object[] { getSingleValue() });
  }
}
