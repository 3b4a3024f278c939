/*
 * Limits a metric collection's rows: keeps the first COUNT rows (all when not set), after
 * sorting them on ORDER_BY_COLUMN in the ORDER given (ASC or DESC) when a column is named.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import oracle.sysman.gcagent.jaxb.targetcol.JaxbLimitRows;

public class LimitRows
{
  public static enum SortOrder { ASCENDING, DESCENDING }

  private final int limitTo;
  private final String columnName;
  private final SortOrder sortOrder;

  public LimitRows(JaxbLimitRows jaxbLimitRows)
  {
    limitTo = jaxbLimitRows.isSetCOUNT() ? Integer.parseInt(jaxbLimitRows.getCOUNT().trim()) : Integer.MAX_VALUE;
    columnName = jaxbLimitRows.getORDERBYCOLUMN();
    if (!jaxbLimitRows.isSetORDER())
    {
      sortOrder = null;
    }
    else
    {
      sortOrder = jaxbLimitRows.getORDER().toUpperCase().startsWith("DESC") ? SortOrder.DESCENDING : SortOrder.ASCENDING;
    }
  }

  public int getLimitTo()
  {
    return limitTo;
  }

  public String getColumnName()
  {
    return columnName;
  }

  public SortOrder getSortOrder()
  {
    return sortOrder;
  }
}
