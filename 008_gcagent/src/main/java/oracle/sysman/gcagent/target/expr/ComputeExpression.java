/*
 * Computes a column's compute expression for one row and stores the value (null if any value it
 * reads is null) in that column of the row.
 */
package oracle.sysman.gcagent.target.expr;

import java.math.BigDecimal;

import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.expr.javacc.ParseException;

public class ComputeExpression
{
  public static void computeExpressionValue(ExpressionEngine expression, ColumnLookup lookup) throws ParseException
  {
    BigDecimal value = expression.evaluate(lookup);
    lookup.getRow().setCollectionColumn(value == null ? null : new CollectionNumericValue(value), lookup.getColumnIdx());
  }
}
