/*
 * Compares two collected values with a condition operator, as thresholds, key column filters and
 * join conditions do: numbers by value when asked to compare numerically, else by text. CONTAINS
 * looks for the right value in the left one and MATCH takes the right value as a regular
 * expression. A missing or null value never satisfies an operator.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;

public class FastCompute
{
  private FastCompute()
  {
  }

  /**
   * Compares the row's value of the column with a threshold given as text; the text is read as a
   * number when the column is numeric.
   */
  public static boolean compute(TargetInstanceItem item, CollectionRow row, int colIdx,
                                ExecutionDescriptor.OperatorType operator, String value)
  {
    if (value == null)
      return false;
    ColumnDescriptor column = (ColumnDescriptor) item.getTableDesc().getColumnDescriptor().get(colIdx);
    boolean numeric = column.getColumn_Type() == Fetchlet.ColumnType.NUMERIC;
    CollectionValue right;
    if (numeric)
    {
      try
      {
        right = new CollectionNumericValue(new BigDecimal(value.trim(), MathContext.UNLIMITED));
      }
      catch (NumberFormatException e)
      {
        numeric = false;
        right = new CollectionStringValue(value);
      }
    }
    else
    {
      right = new CollectionStringValue(value);
    }
    return compute(row.getCollectionValueIdx(colIdx), operator, right, numeric);
  }

  /**
   * Whether "left operator right" holds.
   */
  public static boolean compute(CollectionValue left, ExecutionDescriptor.OperatorType operator,
                                CollectionValue right, boolean numeric)
  {
    if (left == null || right == null || left.isnull() || right.isnull())
      return false;
    String leftText = left.toString();
    String rightText = right.toString();
    int cmp;
    BigDecimal leftNumber = numeric ? number(left) : null;
    BigDecimal rightNumber = numeric ? number(right) : null;
    if (leftNumber != null && rightNumber != null)
      cmp = leftNumber.compareTo(rightNumber);
    else
      cmp = leftText.compareTo(rightText);
    switch (operator)
    {
      case EQ:
        return cmp == 0;
      case NE:
        return cmp != 0;
      case LT:
        return cmp < 0;
      case LE:
        return cmp <= 0;
      case GT:
        return cmp > 0;
      case GE:
        return cmp >= 0;
      case MATCH:
        try
        {
          return Pattern.compile(rightText).matcher(leftText).matches();
        }
        catch (PatternSyntaxException e)
        {
          return false;
        }
      case CONTAINS:
        return leftText.contains(rightText);
      default:
        return false;
    }
  }

  private static BigDecimal number(CollectionValue v)
  {
    BigDecimal n = v.collectionNumberValue();
    if (n != null)
      return n;
    try
    {
      return new BigDecimal(v.toString().trim(), MathContext.UNLIMITED);
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }
}
