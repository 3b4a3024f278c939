/*
 * Joins the rows of two child rowsources into rows that hold all left columns followed by all
 * right columns, returned one per fetch. The constructor picks between a nested-loop join and a
 * sort-merge join; for the sort-merge path it usually wraps both children in SortRowSource on
 * their join keys. _fetch_internal starts a fresh result row and sends each call to nestedLoops or
 * sortMergeJoin. Both read and advance the shared leftRow/rightRow cursors across calls and fill
 * that row through combine. rewind clears those cursors so the next fetch starts both sides again.
 * The tracing, execution-table and count methods walk this join and then its left and right
 * subtrees.
 */
package oracle.sysman.gcagent.target.rowsource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.expr.javacc.ParseException;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.common.HTMLencoder;
import oracle.sysman.gcagent.jaxb.table.JaxbTABLE;
import oracle.sysman.gcagent.jaxb.table.JaxbTABLECELL;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDescriptor;
import oracle.sysman.gcagent.target.interaction.execution.FastCompute;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;
import oracle.sysman.gcagent.target.interaction.execution.TIMUtils;
import oracle.sysman.gcagent.util.table.Table;

/**
 * Procedural Join Rowsource. Given two rowsource and join condition, performs either nested loops or
 * sort merge join to join the rowsource and returns the result
 */
public class JoinRowSource extends Rowsource {
    private Rowsource left; // Left side rowsource
    private Rowsource right; // Right side rowsource
    /**
     * Kept across fetch calls as the cursor of the join; null means the next fetch must read a new
     * row from the left side.
     */
    private CollectionRow leftRow; // Current Left side row
    private CollectionRow rightRow; // Current Right side row
    /**
     * Replaced by a new empty row at the start of every _fetch_internal call; combine appends
     * columns to it.
     */
    private CollectionRow result; // Current Result
    // Supported Join types
    public static enum JoinType {
        FULL_INNER,  // Perform a full inner join
        /**
         * In sortMergeJoin, left rows with no match are emitted with null right columns, and right
         * rows with no match are skipped.
         */
        RIGHT_OUTER,  // this will cause smj to be performed
        /**
         * In sortMergeJoin, unmatched rows from either side are emitted, padded with nulls for the
         * other side.
         */
        OUTER,  // this will cause smj to be performed
    };
    private JoinType type;  // JoinType

    /**
     * May be null, in which case every pair of rows counts as a match.
     */
    private List<ExecutionDescriptor.JoinCondition> joinCondition; // Join Key
    /**
     * Set only when there is exactly one join condition.
     */
    private int leftIdx; // Left key column index
    private int rightIdx; // Right key column index
    /**
     * Text of a single join condition in the form table_column operator table_column; it stays
     * null when there are zero or several conditions.
     */
    private String whereClause;
    private boolean performSMJ; // if true perform sort merge join
    /**
     * Side selectors for _compareRows: they choose which key name is looked up when both rows come
     * from the same rowsource.
     */
    private final int LEFT_LEFT_COMPARE = -1;
    private final int LEFT_RIGHT_COMPARE = 0;
    private final int RIGHT_RIGHT_COMPARE = 1;

    /**
     * Internal method to determine whether sort-merge join is available for this join request
     * @param operatorType type of the join operator
     * @param type join type
     * @return true if SMJ is available
     */
    private boolean sortMergeJoinAvailable(ExecutionDescriptor.OperatorType operatorType, JoinType type) {
        // Outer joins always use sort-merge. For other join types, small inputs use nested loops:
        // counts 8 and 12 give 96 < 100, so the result is false, while counts 5 and 30 give 150
        // with EQ, so the result is true. Sort-merge matches equal keys only, so any other
        // operator keeps the nested loops.
        if (type == JoinType.OUTER || type == JoinType.RIGHT_OUTER)
            return true;
        if ((left.count() * right.count()) < 100)
            return false;
        switch (operatorType) {
            case EQ:
                return true;
            case NE:
            case LT:
            case LE:
            case GE:
            case GT:
            default:
                break;
        }
        return false;
    }

    /**
     * Constructor for JoinRowSource
     * @param left           Left row source
     * @param right          Right row source
     * @param type             Join Type
     * @param where           Join Condition
     */
    public JoinRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
        ResponseHandler responseHandler, Rowsource left,
        Rowsource right, JoinType type, List<ExecutionDescriptor.JoinCondition> where,
        CollectionFactory factory, String tableName, int level) {
        super(targetInstance, dataCollectionName, collectionName, responseHandler, factory, tableName, level);
        logRS(targetInstance, dataCollectionName);
        this.left = left;
        this.right = right;
        this.type = type;
        joinCondition = where;
        rightRow = null;
        leftRow = null;

        // A single join condition: calculate key indexes
        if (where != null && where.size() == 1) {
            ExecutionDescriptor.JoinCondition jc = where.get(0);
            if (sortMergeJoinAvailable(jc.getType(), type))
                performSMJ = true;

            // Key positions are resolved against the unwrapped children before any SortRowSource
            // is wrapped around them.
            leftIdx = Rowsource.findColumnIdx(left.columnNames, jc.getLeftkey());
            rightIdx = Rowsource.findColumnIdx(right.columnNames, jc.getRightkey());
            whereClause = jc.getLeft() + "_" + left.columnNames.get(leftIdx).getColumn_Name();
            whereClause += " " + jc.getType().getInternalRep() + " "
                + jc.getRight() + "_"
                + right.columnNames.get(rightIdx).getColumn_Name();
            if (performSMJ) {
                // Each side is wrapped in a sort on its key column because sortMergeJoin reads
                // both inputs in key order.
                this.left = new SortRowSource(this.targetInstance, this.dataCollectionName, this.collectionName, this.responseHandler, this.left,
                    this.left.columnNames.get(leftIdx).getColumn_Name(), 1,
                    factory, "Join-Sort-left", level);
                this.right = new SortRowSource(this.targetInstance, this.dataCollectionName, this.collectionName, this.responseHandler, this.right,
                    this.right.columnNames.get(rightIdx).getColumn_Name(), 1,
                    factory, "Join-Sort-right", level);

            }
        } else {
            // Outer joins are always performed as SMJ
            if (type == JoinType.OUTER || type == JoinType.RIGHT_OUTER) {
                performSMJ = true;
                ArrayList<String> leftnames = new ArrayList<String>();
                ArrayList<String> rightnames = new ArrayList<String>();
                if (where != null) {
                    for (ExecutionDescriptor.JoinCondition jc: where) {
                        // Only conditions linking exactly these two children by table name add
                        // sort keys; other conditions do not affect the sort order.
                        if ((jc.getLeft().compareTo(left.tableName) == 0) && (jc.getRight().compareTo(right.tableName) == 0)) {
                            leftnames.add(jc.getLeftkey());
                            rightnames.add(jc.getRightkey());
                        }
                    }
                    // Sort wrapping happens only when where is non-null; for an outer join with no
                    // conditions at all, the children are used unsorted.
                    this.left = new SortRowSource(this.targetInstance, this.dataCollectionName, this.collectionName, this.responseHandler, this.left,
                        leftnames, 1, factory, "Join-Sort-left", level);
                    this.right = new SortRowSource(this.targetInstance, this.dataCollectionName, this.collectionName, this.responseHandler, this.right,
                        rightnames, 1, factory, "Join-Sort-right", level);
                }
            } else
                performSMJ = false;
        }
        // The output layout is every left column followed by every right column, the same order
        // that combine fills.
        ArrayList<ColumnDescriptor> newCols = new ArrayList<ColumnDescriptor>(left.columnNames.size() + right.columnNames.size());
        for (int idx = 0; idx < left.columnNames.size(); idx++)
            newCols.add(left.columnNames.get(idx));
        for (int idx = 0; idx < right.columnNames.size(); idx++)
            newCols.add(right.columnNames.get(idx));

        columnNames = newCols;
    }

    /**
     * Combine Left and right join rows into the result row being built using the columns list of this join
     * @param left Left Join Row
     * @param right Right Join Row
     */
    private void combine(CollectionRow left, CollectionRow right) {
        // Each side's values are appended in order, and missing trailing values are padded with
        // nulls up to that side's column count. For example, a left row with 2 values from a
        // 4-column left side adds 2 values and 2 nulls. A null row is padded entirely with nulls,
        // which produces the unmatched half of an outer join row.
        int i = 0;
        if (left == null) {
            for (int idx = 0; idx < this.left.getColumns().size(); idx++)
                result.addCollectionRowColumn(null);
        } else {
            for (Iterator<CollectionValue> iter = left.getCollectionValueIterator(); iter.hasNext(); i++)
                result.addCollectionRowColumn(iter.next());
            for (; i < this.left.getColumns().size(); i++)
                result.addCollectionRowColumn(null);
        }

        i = 0;
        if (right == null) {
            for (int idx = 0; idx < this.right.getColumns().size(); idx++)
                result.addCollectionRowColumn(null);
            return;
        }
        for (Iterator<CollectionValue> iter = right.getCollectionValueIterator(); iter.hasNext(); i++)
            result.addCollectionRowColumn(iter.next());
        for (; i < this.right.getColumns().size(); i++)
            result.addCollectionRowColumn(null);
    }

    /**
     * Nested Loop Fetch function
     * @return Current Result
     */
    private CollectionRow nestedLoops() throws RowSourceCancelFetchException, ParseException {

        // Both cursors persist between calls, so a fetch resumes the scan at the pair where the
        // previous match left off.
        if (leftRow == null)
            leftRow = left._fetch();

        if (rightRow == null)
            rightRow = right._fetch();

        // An empty left side, or a left side already used up, ends the join; an empty right side
        // also gives null, because the loop below never runs.
        if (leftRow == null)
            return null;
        int cmp;
        while (rightRow != null) {
            // With no condition at all, every pair matches, which gives a cross product. Left
            // {a,b} and right {x,y} yield a-x, a-y, b-x, b-y on successive calls and then null.
            if (whereClause == null && joinCondition == null)
                cmp = 0;
            else
                cmp = evaluateCondition();

            //match found
            if (cmp == 0) {
                combine(leftRow, rightRow);
            }
            // The right cursor is moved forward before returning a match so the next call tests
            // the next pair, not the same one again.
            rightRow = right._fetch();
            if (rightRow == null) {
                // At the end of the right side it is rewound and the left side moves on one row,
                // so every left row is scanned against the whole right side.
                right.rewind();
                rightRow = right._fetch();
                leftRow = left._fetch();
                if (leftRow == null) {
                    // When the left side runs out, a match found just before is still returned;
                    // otherwise the join is finished.
                    if (cmp == 0)
                        return (result);
                    else
                        return null;
                }
            }
            if (cmp == 0)
                return (result);
        }
        return null;
    }

    /**
     * Sort Merge Join Row Fetch
     * This code assumes that the left and the right table are already sorted
     * @return Current Join Row
     */
    private CollectionRow sortMergeJoin() throws ParseException, RowSourceCancelFetchException {
        int cmp;
        if (leftRow == null) {
            // The mark records the first left row of the current key group so that group can be
            // replayed against later right rows with the same key.
            leftRow = left._fetch();
            left.setMarkToRow();
        }

        if (rightRow == null)
            rightRow = right._fetch();

        while (leftRow != null && rightRow != null) {
            // Trace with left keys 1,1,2 and right keys 1,1. The call at L1a/R1a returns that
            // pair, and the next left row L1b has the same key. The call at L1b/R1a returns, then
            // the left side moves to 2. The right side moves to R1b, which equals R1a, so leftRow
            // is reset to the marked L1a and the group is joined again with R1b.
            if ((cmp = evaluateCondition()) == 0) {
                CollectionRow currentLeft = leftRow;
                CollectionRow currentRight = rightRow;
                combine(leftRow, rightRow);
                leftRow = left._fetch();
                if (leftRow != null) {
                    // A left key change means the current left group is finished with this right
                    // row, so the right side moves forward. It then either replays the group or
                    // starts a new group by moving the mark.
                    cmp = _compareRows(LEFT_LEFT_COMPARE, currentLeft, leftRow, left, left);
                    if (cmp != 0) {
                        rightRow = right._fetch();
                        if (rightRow != null) {
                            int cmpRight = _compareRows(RIGHT_RIGHT_COMPARE, currentRight, rightRow, right, right);
                            if (cmpRight == 0) {
                                leftRow = left.getMarkedRow();
                            } else {
                                left.setMarkToRow();
                            }
                        }
                    }
                } else {
                    // When the left side has run out, a following right row with the same key
                    // still replays the marked left group.
                    rightRow = right._fetch();
                    if (rightRow != null) {
                        int cmpRight = _compareRows(RIGHT_RIGHT_COMPARE, currentRight, rightRow, right, right);
                        if (cmpRight == 0) {
                            leftRow = left.getMarkedRow();
                        }
                    }
                }
                return result;
            } else if (type == JoinType.FULL_INNER) {
                // A negative compare means the left key is smaller, so the smaller side is
                // skipped; moving left forward also moves the mark.
                if (cmp < 0) {
                    leftRow = left._fetch();
                    left.setMarkToRow();
                } else
                    rightRow = right._fetch();
            } else if (type == JoinType.OUTER) {
                // Each call here emits the smaller row padded with nulls, and only that row's side
                // moves forward.
                if (cmp < 0) {
                    combine(leftRow, null);
                    leftRow = left._fetch();
                    left.setMarkToRow();
                } else {
                    combine(null, rightRow);
                    rightRow = right._fetch();
                }
                return (result);
            } else {
                //  type == RIGHT_OUTER
                if (cmp <= 0) {
                    combine(leftRow, null);
                    leftRow = left._fetch();
                    left.setMarkToRow();
                    return (result);
                }
                rightRow = right._fetch();
            }
        }

        // Past this point one side is exhausted. An inner join stops here. Outer joins emit the
        // remaining row, and each later call fetches the next row of that side, so the rest is
        // drained one row per call.
        if (type == JoinType.FULL_INNER)
            return null;

        if (type == JoinType.RIGHT_OUTER && leftRow == null)
            return (null);

        if (leftRow != null) {
            combine(leftRow, null);
            leftRow = null;
            return (result);
        }

        if (type == JoinType.RIGHT_OUTER && leftRow == null)
            return (null);

        if (rightRow != null) {
            combine(null, rightRow);
            rightRow = null;
            return (result);
        }

        return null;
    }

    /**
     * Adds a trace entry when tracing is enabled; the compare result is returned unchanged either
     * way.
     */
    private int evaluateCondition() throws ParseException {
        int cmp = _evaluateCondition();

        if (tracingEnabled) {
            String joinExpr = _joinCondition();

            RowSourceTrace.getInstance().traceCompare(this, joinExpr, "join condition", (cmp == 0 ? true : false));
        }

        return cmp;
    }

    /**
     * Uses an exact, case-sensitive match on the column name and returns -1 when the name is not
     * present.
     */
    private static int locateColumnIdx(ArrayList<ColumnDescriptor> ColumnNames, String name) {
        for (int idx = 0; idx < ColumnNames.size(); idx++) {
            if (ColumnNames.get(idx).getColumn_Name().compareTo(name) == 0)
                return idx;
        }
        return -1;
    }

    /**
     * Compares the join keys of two rows
     * @return 0 for match, otherwise the ordering of the first differing key
     */
    private int _compareRows(int side, CollectionRow r1, CollectionRow r2,
        Rowsource rowsource1, Rowsource rowsource2) {
        // No join key
        if (joinCondition == null)
            return 0;

        // Conditions are compared in list order, and the first key that differs decides the
        // result, which gives an ordering over several keys. A key missing from either rowsource
        // is skipped, as if equal. A null value sorts before a non-null value, and two nulls are
        // equal. The condition operator is not used here.
        for (ExecutionDescriptor.JoinCondition jc: joinCondition) {
            int lIdx;
            int rIdx;
            if (rowsource1 == rowsource2) {
                if (side == LEFT_LEFT_COMPARE) {
                    // In a same-side compare both rows come from one rowsource, so both indexes
                    // use that side's key name.
                    rIdx = lIdx = locateColumnIdx(rowsource1.columnNames, jc.getLeftkey());
                } else if (side == RIGHT_RIGHT_COMPARE) {
                    lIdx = rIdx = locateColumnIdx(rowsource2.columnNames, jc.getRightkey());
                } else {
                    lIdx = locateColumnIdx(rowsource1.columnNames, jc.getLeftkey());
                    rIdx = locateColumnIdx(rowsource2.columnNames, jc.getRightkey());
                }
            } else {
                lIdx = locateColumnIdx(rowsource1.columnNames, jc.getLeftkey());
                rIdx = locateColumnIdx(rowsource2.columnNames, jc.getRightkey());
            }

            if (lIdx != -1 && rIdx != -1) {
                CollectionValue v1 = r1.getCollectionValueIdx(lIdx);
                CollectionValue v2 = r2.getCollectionValueIdx(rIdx);
                if (v1 != null && v2 != null) {
                    int cmp = v1.compareTo(v2);
                    if (cmp != 0)
                        return cmp;
                } else if (v1 == null && v2 != null)
                    return -1;
                else if (v1 != null && v2 == null)
                    return 1;
            }


        }
        return 0;
    }

    /**
     * Builds the readable text of the current leftRow/rightRow key values for the trace; in
     * sort-merge mode "=" is always shown, because the join there is driven by ordering.
     */
    private String _joinCondition() {
        // No join key
        if (joinCondition == null)
            return " - no join key - ";

        StringBuilder builder = new StringBuilder();


        for (ExecutionDescriptor.JoinCondition jc: joinCondition) {
            int lIdx = locateColumnIdx(left.columnNames, jc.getLeftkey());
            int rIdx;
            if (left == right) {
                rIdx = lIdx;
            } else {
                rIdx = locateColumnIdx(right.columnNames, jc.getRightkey());
            }

            if (lIdx != -1 && rIdx != -1) {
                // Both cursors must be non-null here; the only caller runs while both rows are
                // present.
                CollectionValue v1 = leftRow.getCollectionValueIdx(lIdx);
                CollectionValue v2 = rightRow.getCollectionValueIdx(rIdx);
                if (performSMJ)
                    builder.append(displayValue(v1) + " = " + displayValue(v2));
                else
                    builder.append(displayValue(v1) + " " + jc.getType().toString() + " " + displayValue(v2));
            }


        }
        return builder.toString();
    }

    private String displayValue(CollectionValue v) {
        if (v == null) {
            return "*NULL*";
        } else
            return v.toString();
    }
    /**
     * Evaluate the Join Condition between the values of the left and right Join Row
     * @return 0 for match, 1 otherwise
     */
    private int _evaluateCondition() throws ParseException {
        // No join key
        if (joinCondition == null)
            return 0;

        // In sort-merge mode an ordering is needed, not just a match flag, so the signed key
        // compare is used; its sign tells sortMergeJoin which side to advance.
        if (performSMJ)
            return _compareRows(LEFT_RIGHT_COMPARE, leftRow, rightRow, left, right);

        // In nested-loop mode all conditions must hold: the first condition that fails returns 1,
        // and the result is never negative.
        for (ExecutionDescriptor.JoinCondition jc: joinCondition) {

            int lIdx = Rowsource.findColumnIdx(left.columnNames, jc.getLeftkey());
            int rIdx = Rowsource.findColumnIdx(right.columnNames, jc.getRightkey());

            CollectionValue v1 = leftRow.getCollectionValueIdx(lIdx);

            CollectionValue v2 = rightRow.getCollectionValueIdx(rIdx);
            boolean compareAsNumeric = false;
            // Values are compared as numbers only when both are numeric values; otherwise
            // FastCompute gets false for that flag.
            if (v1 instanceof CollectionNumericValue && v2 instanceof CollectionNumericValue)
                compareAsNumeric = true;


            boolean result = FastCompute.compute(v1, jc.getType(), v2, compareAsNumeric);

            if (result == true) {
            } else
                return 1;
        }
        return 0;
    }


    @Override
    public CollectionRow _fetch_internal() throws RowSourceCancelFetchException {

        // A fresh row per fetch keeps combine from adding to a row that was already returned.
        result = factory.newCollectionRow();

        try {
            if (!performSMJ)
                return nestedLoops();
            else
                return sortMergeJoin();
        } catch (ParseException e) {
            // A failure while evaluating the join condition is reported through the response
            // handler, and null is then returned, which ends this fetch.
            FetchletException f =
                new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
                "Join condition expression failure", e);
            TIMUtils.processFetchletException(targetInstance, dataCollectionName, collectionName, f, responseHandler);
        }
        return null;
    }

    /**
     * Rewind the table by rewinding the Left and Right side and setting the left and right Join Row to NULL
     */
    @Override
    public void rewind() {
        // After rewind, the next fetch reads the first row of both sides again; in sort-merge mode
        // this also sets the left mark again.
        if (tracingEnabled) {
            RowSourceTrace.getInstance().traceRewind(this);
        }
        // Reset Left and Right side
        left.rewind();
        right.rewind();
        // Reset current left and right join row
        leftRow = null; rightRow = null;
    }

    @Override
    public int count() {
        // Gives the size of the cross product of the two children.
        return left.count() * right.count();
    }


    /**
     * See {@link Rowsource#buildExecutionTable}
     */
    @Override
    public void buildExecutionTable(JaxbTABLE table, TargetInstance targetInstance,
        DataItemId itemId, int topLevel) throws HTMLencoder.EMEncodeException {
        // Writes this join's cells first, then the left subtree, then the right subtree.
        buildCells(table, this, targetInstance, itemId, topLevel);

        left.buildExecutionTable(table, targetInstance, itemId, topLevel);
        right.buildExecutionTable(table, targetInstance, itemId, topLevel);
    }

    @Override
    public Rowsource findLevel(String level) {
        // This join and both direct children are checked first, and only then are the subtrees
        // searched, left before right; the result of the right search is returned even when it is
        // null.
        if (compareLevel(level))
            return (this);

        if (left.compareLevel(level))
            return (left);

        if (right.compareLevel((level)))
            return (right);

        Rowsource r = left.findLevel(level);
        if (r != null)
            return (r);

        return (right.findLevel(level));
    }

    @Override
    public void dumpRowCnt(StringBuilder buffer, int topLevel) {
        // Adds two dots per level of depth below topLevel: topLevel 1 and level 3 give four dots.
        // The children receive this join's level as their topLevel.
        for (int i = 0; i < (level - topLevel) * 2; i++)
            buffer.append('.');
        buffer.append("Row source type " + getId() + " - fetched row count = " + fetchCnt + "\n");

        left.dumpRowCnt(buffer, level);
        right.dumpRowCnt(buffer, level);
    }


    @Override
    public void dumpFetchCnt(JaxbTABLE table, int level) {
        ArrayList<JaxbTABLECELL> cells = new ArrayList<JaxbTABLECELL>(2);
        cells.add(Table.createCell(ident("Row source type " + getId() + "- fetched row count",
            level, getLevel()), null));

        // Each call adds one two-cell row, with the label and this join's fetch count, before the
        // children add their own rows.
        cells.add(Table.createCell(Integer.toString(fetchCnt), null));
        Table.storeRow(table, cells);

        left.dumpFetchCnt(table, level);
        right.dumpFetchCnt(table, level);
    }

    // Out of band routine for SMJ Test framework
    public void setTestConfiguration() {
        // Only the flag is set, so sortMergeJoin then runs on the children exactly as given, with
        // no sort wrapping added here.
        performSMJ = true;
    }

    @Override
    public int getTotalFetchCnt() {
        // Only the children's counts are added together; this join's own fetchCnt is not part of
        // the total.
        return (left.getTotalFetchCnt() + right.getTotalFetchCnt());
    }
}
