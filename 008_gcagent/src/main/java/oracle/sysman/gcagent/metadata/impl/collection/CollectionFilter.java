/*
 * A filter of a metric collection's rows: a row is kept when its column's value matches the
 * filter (operator EQ: equal to the value; LIKE: matches the LIKE pattern, % a wildcard; NE: not
 * equal). The collection's filter element names no other time to run, so every filter runs before
 * the thresholds are checked.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbFilter;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.target.rowsource.Rowsource;

public class CollectionFilter
{
  private final String columnName;
  private final KeyColumn condition;
  private final boolean negate;

  public CollectionFilter(JaxbFilter jaxbFilter)
  {
    columnName = jaxbFilter.getCOLUMNNAME();
    negate = "NE".equals(jaxbFilter.getOPERATOR());
    condition = new KeyColumn(columnName, negate ? "EQ" : jaxbFilter.getOPERATOR(), jaxbFilter.getContent());
  }

  public String getColumnName()
  {
    return columnName;
  }

  public boolean getAfterSeverityChecking()
  {
    return false;
  }

  /** True if the row passes the filter; a row without the column passes. */
  public boolean matches(CollectionRow row, List<ColumnDescriptor> columns)
  {
    int idx = Rowsource.findColumnIdx(columns, columnName);
    if (idx < 0)
    {
      return true;
    }
    CollectionValue value = row.getCollectionValueIdx(idx);
    String text = (value == null || value.isnull()) ? null : value.toString();
    return (text != null && condition.matches(text)) != negate;
  }
}
