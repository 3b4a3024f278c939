/*
 * Gives the rows of its child sorted on one or more columns, ascending (order 1) or descending
 * (order -1); null values count as the lowest. A column the child does not have gives
 * IllegalArgumentException.
 */
package oracle.sysman.gcagent.target.rowsource;

import java.util.Collections;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;

import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;

public class SortRowSource extends ChildRowSource
{
  /**
   * Indexes into columnNames of the sort keys, resolved once in the constructor and used by the
   * comparator on every comparison.
   */
  private final int[] sortColumns;
  private final int order;
  /**
   * Null until the first fetch, then holds every row of the child in sorted order.
   */
  private List<CollectionRow> sorted;
  private int next;

  public SortRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                       ResponseHandler responseHandler, Rowsource child, String column, int order,
                       CollectionFactory factory, String tableName, int level)
  {
    // The one-column form wraps the name in a one-element list and shares the checks of the list
    // form.
    this(targetInstance, dataCollectionName, collectionName, responseHandler, child,
        Collections.singletonList(column), order, factory, tableName, level);
  }

  public SortRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                       ResponseHandler responseHandler, Rowsource child, List<String> columns, int order,
                       CollectionFactory factory, String tableName, int level)
  {
    super(targetInstance, dataCollectionName, collectionName, responseHandler, child, null, factory, tableName, level);
    this.order = order;
    sortColumns = new int[columns.size()];
    for (int i = 0; i < sortColumns.length; i++)
    {
      // findColumnIdx matches names ignoring case and gives -1 for an unknown name or a missing
      // column list, so every sort key is checked before any row is read.
      sortColumns[i] = findColumnIdx(columnNames, columns.get(i));
      if (sortColumns[i] < 0)
      {
        throw new IllegalArgumentException("No column " + columns.get(i));
      }
    }
  }

  @Override
  public CollectionRow _fetch_internal() throws RowSourceCancelFetchException
  {
    // The first fetch drains the whole child into memory and sorts it; later fetches only step
    // through the list.
    if (sorted == null)
    {
      sorted = new ArrayList<CollectionRow>();
      for (CollectionRow row; (row = child._fetch()) != null;)
      {
        sorted.add(row);
      }
      // Collections.sort is stable, so rows equal on every key keep the child's order.
      Collections.sort(sorted, new Comparator<CollectionRow>()
      {
        public int compare(CollectionRow a, CollectionRow b)
        {
          for (int idx : sortColumns)
          {
            // Keys are compared in the order given, and the first one that differs decides: for
            // keys (A,B), rows (1,5) and (1,3) tie on A, and B gives a positive result.
            int c = compareValues(a.getCollectionValueIdx(idx), b.getCollectionValueIdx(idx));
            if (c != 0)
            {
              // With order -1 that result is negated, so (1,5) sorts before (1,3), and nulls move
              // to the end.
              return c * order;
            }
          }
          return 0;
        }
      });
    }
    return next < sorted.size() ? sorted.get(next++) : null;
  }

  private static int compareValues(CollectionValue a, CollectionValue b)
  {
    boolean aNull = (a == null || a.isnull());
    boolean bNull = (b == null || b.isnull());
    if (aNull || bNull)
    {
      // A null is equal to another null and lower than any value, e.g. (null, 3) gives -1.
      return aNull == bNull ? 0 : (aNull ? -1 : 1);
    }
    return a.compareTo(b);
  }

  @Override
  public void rewind()
  {
    // Only resets the position: the sorted list is kept, so the child is neither rewound nor read
    // again.
    next = 0;
  }
}
