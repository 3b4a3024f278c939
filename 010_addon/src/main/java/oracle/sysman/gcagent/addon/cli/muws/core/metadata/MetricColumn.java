/*
 * One column of a metric being defined: name, label, key flag, description, value type, the
 * query (XPath or JSONPath) that fetches it and an optional threshold.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.metadata;

/**
 * Holds a column's fixed identity, set once in the constructor, and two mutable parts. The query
 * is set through setQuery after construction, and the threshold fields are replaced together by
 * addThreshold. Until addThreshold is called, the threshold strings are null and occurance is 0.
 */
public class MetricColumn
{
  private final String name;
  private final String label;
  private final boolean isKey;
  private final String description;
  private final String type;
  /**
   * MetricData.addColumn fills this right after construction; it stays null until setQuery is
   * called.
   */
  private String query;
  private String thresholdOperator;
  private String criticalThreshold;
  private String warningThreshold;
  private int occurance;
  private String message;
  private String nlsid;

  public MetricColumn(String name, String label, boolean isKey, String description, String type)
  {
    this.name = name;
    this.label = label;
    this.isKey = isKey;
    this.description = description;
    this.type = type;
  }

  /**
   * Each call overwrites all six threshold fields, so a column holds at most one threshold.
   * MetricData.addColumnThreshold calls it for every column whose name matches.
   */
  public void addThreshold(String operator, String critical, String warning, int occurance, String message,
                           String nlsid)
  {
    this.thresholdOperator = operator;
    this.criticalThreshold = critical;
    this.warningThreshold = warning;
    this.occurance = occurance;
    this.message = message;
    this.nlsid = nlsid;
  }

  public String getName() { return name; }
  public String getLabel() { return label; }
  public boolean isKey() { return isKey; }
  public String getDescription() { return description; }
  public String getType() { return type; }
  public String getQuery() { return query; }
  public void setQuery(String query) { this.query = query; }
  public String getThresholdOperator() { return thresholdOperator; }
  public String getCriticalThreshold() { return criticalThreshold; }
  public String getWarningThreshold() { return warningThreshold; }
  public int getOccurance() { return occurance; }
  public String getMessage() { return message; }
  public String getNlsid() { return nlsid; }
}
