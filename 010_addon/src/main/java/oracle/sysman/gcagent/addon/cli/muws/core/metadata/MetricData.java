/*
 * A metric being defined by a metric console: its name, columns, the namespaces of its queries
 * and its collection schedule. getRowType and getColType give the fetchlet's RowType and ColType
 * properties: the column queries, and name:TYPE pairs, each list joined by ";".
 */
package oracle.sysman.gcagent.addon.cli.muws.core.metadata;

import java.util.ArrayList;
import java.util.List;

public class MetricData
{
  /** Separator of the entries of RowType, ColType and Namespace. */
  public static final String LIST_SEPARATOR = ";";

  private static final String[] NUMERIC_TYPES =
  { "int", "integer", "long", "short", "byte", "double", "float", "decimal", "number",
    "unsignedInt", "unsignedLong", "unsignedShort", "positiveInteger", "nonNegativeInteger" };

  private final String name;
  private final List<MetricColumn> columns = new ArrayList<MetricColumn>();
  private String namespace = "";
  private String collectionUnit;
  private int collectionFrequency;

  public MetricData(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public List<MetricColumn> getColumns()
  {
    return columns;
  }

  /** Schema types that hold numbers give NUMBER columns, all others STRING. */
  public void addColumn(String columnName, String label, boolean isKey, String query, String type)
  {
    String columnType = "STRING";
    String localType = type == null ? "" : type.substring(type.indexOf(':') + 1);
    for (String numeric : NUMERIC_TYPES)
      if (numeric.equalsIgnoreCase(localType))
        columnType = "NUMBER";
    MetricColumn column = new MetricColumn(columnName, label, isKey, "", columnType);
    column.setQuery(query);
    columns.add(column);
  }

  public void addColumnThreshold(String columnName, String operator, String critical, String warning,
                                 int occurance, String message, String nlsid)
  {
    for (MetricColumn column : columns)
      if (column.getName().equals(columnName))
        column.addThreshold(operator, critical, warning, occurance, message, nlsid);
  }

  public String getRowType()
  {
    StringBuilder buf = new StringBuilder();
    for (MetricColumn column : columns)
      buf.append(buf.length() == 0 ? "" : LIST_SEPARATOR).append(column.getQuery());
    return buf.toString();
  }

  public String getColType()
  {
    StringBuilder buf = new StringBuilder();
    for (MetricColumn column : columns)
      buf.append(buf.length() == 0 ? "" : LIST_SEPARATOR).append(column.getName()).append(':').append(column.getType());
    return buf.toString();
  }

  public String getNamespace()
  {
    return namespace;
  }

  public void setNamespace(String namespace)
  {
    this.namespace = namespace;
  }

  public void setCollectionSchedule(String unit, int frequency)
  {
    this.collectionUnit = unit;
    this.collectionFrequency = frequency;
  }

  public String getCollectionUnit()
  {
    return collectionUnit;
  }

  public int getCollectionFrequency()
  {
    return collectionFrequency;
  }
}
