/*
 * A CollectionItem element: the metric collected, its schedule and the thresholds on its columns.
 * The agent collects the metrics named by the item's MetricColl elements and reads each metric's
 * conditions inside its MetricColl, so the item holds one MetricColl of its metric.
 */
package oracle.sysman.emSDK.emd.dtd;

public class CollectionItem extends DtdNode
{
  private final DtdNode metricColl = new DtdNode("MetricColl");

  public CollectionItem(String metricName)
  {
    super("CollectionItem");
    setAttribute("NAME", metricName);
    metricColl.setAttribute("NAME", metricName);
    addChild(metricColl);
  }

  /** An IntervalSchedule of the given frequency and unit (Min, Hr, Day). */
  public void setSchedule(int frequency, String unit)
  {
    DtdNode schedule = new DtdNode("Schedule");
    DtdNode interval = new DtdNode("IntervalSchedule");
    interval.setAttribute("INTERVAL", frequency);
    interval.setAttribute("TIME_UNIT", unit);
    schedule.addChild(interval);
    setChild(schedule);
  }

  public void addCondition(String column, String operator, String critical, String warning, int occurrences,
                           String message, String messageNlsid)
  {
    DtdNode condition = new DtdNode("Condition");
    condition.setAttribute("COLUMN_NAME", column);
    condition.setAttribute("OPERATOR", operator);
    condition.setAttribute("CRITICAL", critical);
    condition.setAttribute("WARNING", warning);
    condition.setAttribute("OCCURRENCES", occurrences);
    condition.setAttribute("MESSAGE", message);
    condition.setAttribute("MESSAGE_NLSID", messageNlsid);
    metricColl.addChild(condition);
  }
}
