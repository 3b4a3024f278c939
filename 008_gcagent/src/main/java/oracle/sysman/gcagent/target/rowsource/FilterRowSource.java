/*
 * Gives the rows of its child that pass a collection filter, or a condition of the form
 * "COLUMN OP VALUE" (OP one of = != < <= > >= LIKE; the value may be quoted; numbers compare as
 * numbers, other values as text, LIKE takes % as a wildcard). A row whose column is null fails a
 * condition.
 */
package oracle.sysman.gcagent.target.rowsource;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionFilter;
import oracle.sysman.gcagent.metadata.impl.collection.KeyColumn;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;

public class FilterRowSource extends ChildRowSource
{
  /**
   * In this expression, group 1 is the column name, group 2 the operator and group 3 the value,
   * with optional quotes and trailing spaces dropped. "<=" and ">=" come before "<" and ">" in the
   * alternation, so "A <= 5" is not read as "<" with the value "= 5". For example, "status like
   * 'Up%'" gives status, like and Up%, and the operator is upper-cased to LIKE below.
   */
  private static final Pattern CONDITION =
      Pattern.compile("^\\s*(\\w+)\\s*(=|!=|<=|>=|<|>|LIKE)\\s*'?(.*?)'?\\s*$", Pattern.CASE_INSENSITIVE);

  private final CollectionFilter filter;
  private final int conditionColumn;
  private final String conditionOperator;
  private final String conditionValue;

  public FilterRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                         ResponseHandler responseHandler, Rowsource child, CollectionFilter filter,
                         CollectionFactory factory, String tableName, int level, String conditionExpr)
  {
    // Passing null columns makes this source take the child's columns, so the filter and the
    // condition's column index follow the child's row layout.
    super(targetInstance, dataCollectionName, collectionName, responseHandler, child, null, factory, tableName, level);
    this.filter = filter;
    if (conditionExpr == null)
    {
      conditionColumn = -1;
      conditionOperator = null;
      conditionValue = null;
      return;
    }
    Matcher m = CONDITION.matcher(conditionExpr);
    // A malformed expression or an unknown column fails the construction with
    // IllegalArgumentException; it does not fail at fetch time.
    if (!m.matches() || findColumnIdx(columnNames, m.group(1)) < 0)
    {
      throw new IllegalArgumentException("Bad filter condition " + conditionExpr);
    }
    conditionColumn = findColumnIdx(columnNames, m.group(1));
    conditionOperator = m.group(2).toUpperCase();
    conditionValue = m.group(3);
  }

  @Override
  public CollectionRow _fetch_internal() throws RowSourceCancelFetchException
  {
    CollectionRow row;
    // Rows that fail are skipped until one passes or the child runs out.
    while ((row = child._fetch()) != null && !passes(row))
    {
    }
    return row;
  }

  /** Counts the rows that pass, not all of the child's. */
  @Override
  public int count()
  {
    return countFetched();
  }

  private boolean passes(CollectionRow row)
  {
    if (filter != null && !filter.matches(row, columnNames))
    {
      return false;
    }
    if (conditionOperator == null)
    {
      return true;
    }
    CollectionValue value = row.getCollectionValueIdx(conditionColumn);
    if (value == null || value.isnull())
    {
      return false;
    }
    String text = value.toString();
    if (conditionOperator.equals("LIKE"))
    {
      return new KeyColumn(null, "LIKE", conditionValue).matches(text);
    }
    int c;
    try
    {
      // Both sides are compared as BigDecimal, so "10" > "9" and "1.0" = "1", since compareTo
      // ignores scale. If either side is not a number, the comparison falls back to case-sensitive
      // text order, where "10" < "9".
      c = new BigDecimal(text.trim()).compareTo(new BigDecimal(conditionValue.trim()));
    }
    catch (NumberFormatException e)
    {
      c = text.compareTo(conditionValue);
    }
    switch (conditionOperator)
    {
      case "=": return c == 0;
      case "!=": return c != 0;
      case "<": return c < 0;
      case "<=": return c <= 0;
      case ">": return c > 0;
      // The default case is ">=", the only operator the pattern allows that is left.
      default: return c >= 0;
    }
  }
}
