/*
 * What a compute expression of one column reads for one row: the row's other columns by name, the
 * same row (same key values) of the previous collection for PREV, the collection interval, the
 * current time (local and GMT) and the count of earlier collections.
 */
package oracle.sysman.gcagent.target.expr;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.expr.javacc.ParseException;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.target.rowsource.Rowsource;

/**
 * Serves one row and one computed column: the expression engine calls value and previousValue on
 * it while evaluating, and previousValueReferenced then tells whether the evaluation read any
 * PREV.
 */
public class ColumnLookup
{
  private final List<ColumnDescriptor> columns;
  /**
   * The previous collection's result; when it is null every PREV read gives null, and so does the
   * whole computed value.
   */
  private final CollectionResult previousResult;
  private final CollectionRow row;
  /**
   * The column the computed value is written into; ComputeExpression reads it together with getRow
   * to store the result.
   */
  private final int columnIdx;
  private final Float interval;
  private final Float sysdate;
  private final Float gmtDate;
  private final Float count;
  /**
   * Set by previousValue before anything else, so it is true even when that call then throws or
   * finds no previous row.
   */
  private boolean previousValueReferenced;

  public ColumnLookup(List<ColumnDescriptor> columns, CollectionResult previousResult, CollectionRow row,
                      int columnIdx, Float interval, Float sysdate, Float gmtDate, CollectionResult currentResult,
                      Float count, TargetInstance target, Properties userProperties)
  {
    this.columns = columns;
    this.previousResult = previousResult;
    this.row = row;
    this.columnIdx = columnIdx;
    this.interval = interval;
    this.sysdate = sysdate;
    this.gmtDate = gmtDate;
    this.count = count;
  }

  public CollectionRow getRow()
  {
    return row;
  }

  public int getColumnIdx()
  {
    return columnIdx;
  }

  /** True once the expression read a previous value. */
  public boolean previousValueReferenced()
  {
    return previousValueReferenced;
  }

  private int columnIndex(String name) throws ParseException
  {
    // A negative index means the name matches no column descriptor; it is reported as a parse
    // error rather than read as a missing value.
    int idx = Rowsource.findColumnIdx(columns, name);
    if (idx < 0)
    {
      throw new ParseException("Unknown column " + name);
    }
    return idx;
  }

  private static BigDecimal number(CollectionValue value, String name) throws ParseException
  {
    // A missing or null value gives null, which the engine carries through +, -, * and /, so the
    // whole expression becomes null.
    if (value == null || value.isnull())
    {
      return null;
    }
    // Numeric values are used as they are; other values are parsed from their trimmed text, so "
    // 42 " gives 42 while "n/a" fails with a parse error naming the column.
    if (value.collectionNumberValue() != null)
    {
      return value.collectionNumberValue();
    }
    try
    {
      return new BigDecimal(value.toString().trim());
    }
    catch (NumberFormatException e)
    {
      throw new ParseException("Column " + name + " is not a number: " + value.toString());
    }
  }

  private static BigDecimal number(Float value)
  {
    // Goes through the Float's text, so 0.1f becomes exactly 0.1 rather than the long binary
    // expansion that conversion through a double would give.
    return value == null ? null : new BigDecimal(value.toString());
  }

  /** The value of a column of the row, or of __interval, __sysdate, __GMTdate, __count. */
  public BigDecimal value(String name) throws ParseException
  {
    // The special names are matched without regard to case and checked before the columns, so a
    // column named, say, __COUNT can't be read by name.
    if (name.equalsIgnoreCase("__interval"))
      return number(interval);
    if (name.equalsIgnoreCase("__sysdate"))
      return number(sysdate);
    if (name.equalsIgnoreCase("__GMTdate"))
      return number(gmtDate);
    if (name.equalsIgnoreCase("__count"))
      return number(count);
    return number(row.getCollectionValueIdx(columnIndex(name)), name);
  }

  /** The column's value in the previous collection's row with the same key values, or null. */
  public BigDecimal previousValue(String name) throws ParseException
  {
    previousValueReferenced = true;
    // The name is checked before the null test below, so an unknown column fails even on the first
    // collection, when there is no previous result.
    int idx = columnIndex(name);
    if (previousResult == null)
    {
      return null;
    }
    // A linear scan: the first previous row with matching keys wins, so with duplicate keys the
    // earliest such row in the previous result is used.
    Iterator<CollectionRow> rows = previousResult.getCollectionRow();
    while (rows.hasNext())
    {
      CollectionRow previous = rows.next();
      if (sameKey(previous))
      {
        return number(previous.getCollectionValueIdx(idx), name);
      }
    }
    return null;
  }

  /**
   * Compares only the key columns, by their text; two nulls match, a null and a value don't. With
   * no key columns every row matches, so the first previous row is used.
   */
  private boolean sameKey(CollectionRow previous)
  {
    for (int i = 0; i < columns.size(); i++)
    {
      if (columns.get(i).getIs_Key())
      {
        CollectionValue a = row.getCollectionValueIdx(i);
        CollectionValue b = previous.getCollectionValueIdx(i);
        String sa = (a == null || a.isnull()) ? null : a.toString();
        String sb = (b == null || b.isnull()) ? null : b.toString();
        // String equality, so two values match only when their text is identical, even if they are
        // numerically equal.
        if (sa == null ? sb != null : !sa.equals(sb))
        {
          return false;
        }
      }
    }
    return true;
  }
}
