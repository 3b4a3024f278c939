/*
 * Compute expressions of a table's columns as a collection evaluates them: a rate from the
 * previous collection's row of the same key (PREV), and the error path of an unknown column.
 */
package oracle.sysman.gcagent.target.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.expr.javacc.ParseException;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;

/**
 * Evaluates compute expressions over a three-column table: disk is the key, reads is a number, and
 * rate at index 2 receives the result. The row helper builds rows with an empty rate column.
 * ExpressionEngine parses the expression, and ComputeExpression.computeExpressionValue evaluates
 * it through a ColumnLookup that holds the previous result, the current row and the target column.
 * The lookup resolves PREV(reads) against the previous row with the same key, and it leaves the
 * result unset when no such row exists. Syntax errors and unknown columns both end in
 * ParseException.
 */
class ComputeExpressionTest
{
  private final CollectionFactory factory = new CollectionFactory(null, null);
  /**
   * The order matches the row helper: disk at 0, which is the only column passed true, reads at 1,
   * and rate at 2, the column the expressions fill.
   */
  private final List<ColumnDescriptor> columns = Arrays.asList(
      new ColumnDescriptor("disk", Fetchlet.ColumnType.STRING, true),
      new ColumnDescriptor("reads", Fetchlet.ColumnType.NUMERIC, false),
      new ColumnDescriptor("rate", Fetchlet.ColumnType.NUMERIC, false));

  private CollectionRow row(String disk, long reads)
  {
    CollectionRow row = factory.newCollectionRow(3);
    row.addCollectionRowColumn(new CollectionStringValue(disk));
    row.addCollectionRowColumn(new CollectionNumericValue(reads));
    // The rate column starts empty, and computeExpressionValue writes its result at index 2.
    row.addCollectionRowColumn(null);
    return row;
  }

  @Test
  void rateFromThePreviousRowOfTheSameKey() throws Exception
  {
    CollectionResult previous = factory.newTableCollectionResult();
    // The previous rows are not in the current row's order, so PREV must find sda by its key
    // rather than by position.
    previous.addCollectionRow(row("sdb", 5));
    previous.addCollectionRow(row("sda", 100));
    ExpressionEngine rate = new ExpressionEngine("(reads - PREV(reads)) / __interval");
    assertTrue(rate.isPreviousValueReferenced());

    CollectionRow current = row("sda", 160);
    // Index 2 is the column to fill; the 30f here is what __interval reads, as the expected result
    // below shows.
    ColumnLookup lookup = new ColumnLookup(columns, previous, current, 2, 30f, null, null, null, 1f, null, null);
    ComputeExpression.computeExpressionValue(rate, lookup);

    // (160 − 100) / 30 = 2; compareTo is used because BigDecimal.equals also compares scale.
    assertEquals(0, current.getCollectionValueIdx(2).collectionNumberValue().compareTo(new java.math.BigDecimal(2)));
    assertTrue(lookup.previousValueReferenced());

    // a key the previous collection did not have gives no value
    CollectionRow added = row("sdc", 7);
    ComputeExpression.computeExpressionValue(rate,
        new ColumnLookup(columns, previous, added, 2, 30f, null, null, null, 1f, null, null));
    // sdc has no previous row, so the rate stays null instead of the evaluation throwing.
    assertNull(added.getCollectionValueIdx(2));
  }

  @Test
  void unknownColumnAndBadSyntaxFail()
  {
    // A syntax error already fails when the engine is built.
    assertThrows(ParseException.class, () -> new ExpressionEngine("reads +"));
    CollectionRow current = row("sda", 1);
    // The unknown column "writes" parses, but evaluating it also throws ParseException, here with
    // no previous collection.
    assertThrows(ParseException.class, () -> ComputeExpression.computeExpressionValue(new ExpressionEngine("writes * 2"),
        new ColumnLookup(columns, null, current, 2, 30f, null, null, null, 0f, null, null)));
  }
}
