/*
 * Gives the rows of another data item of the target (a real-time request, or a table that an
 * execution descriptor reads from a metric): the first fetch runs the data item's collection
 * (its action, which a request can cancel) and the rows of its result follow, from startRow on.
 */
package oracle.sysman.gcagent.target.rowsource;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.target.interaction.execution.ExecuteTask;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;

public class TableRowSource extends Rowsource
{
  /**
   * Wraps the ExecuteTask built in the constructor; getAction hands it out so a caller can cancel
   * the collection.
   */
  private final Action<ExecuteTask.ExecutionResult> action;
  /**
   * Number of leading result rows skipped each time the source is rewound.
   */
  private final int startRow;
  /**
   * Null until the first fetch, and also null when the collection gave no nested result.
   */
  private CollectionResult result;
  private Iterator<CollectionRow> rows;

  public TableRowSource(final TargetInstance targetInstance, final String dataCollectionName, String collectionName,
                        final ResponseHandler responseHandler, boolean useCache, final int depth,
                        List<ColumnDescriptor> columns, final Properties collectionProperties,
                        final Properties userProperties, final Rowsource exceptionRowsource, ColumnDescriptor tableDesc,
                        CollectionFactory factory, int level, String tableName, int startRow,
                        final TargetID referringTargetId)
  {
    super(targetInstance, dataCollectionName, collectionName, responseHandler, factory, tableName, level);
    this.columnNames = new java.util.ArrayList<ColumnDescriptor>(columns);
    this.startRow = startRow;
    // The task is only built here; nothing runs until the first fetch calls the action.
    final ExecuteTask task = new ExecuteTask(targetInstance, dataCollectionName, collectionProperties, null, null,
        null, responseHandler, true, depth, userProperties, exceptionRowsource, referringTargetId);
    this.action = new Action<ExecuteTask.ExecutionResult>()
    {
      public ExecuteTask.ExecutionResult call() throws Exception
      {
        return task.call();
      }

      // Allows the thread that runs the collection to be interrupted when the task is cancelled.
      public boolean isInterruptible()
      {
        return true;
      }

      public boolean cancel()
      {
        return task.cancel();
      }
    };
  }

  /** The collection this source runs, for cancelling it. */
  public Action<ExecuteTask.ExecutionResult> getAction()
  {
    return action;
  }

  @Override
  public CollectionRow _fetch_internal() throws RowSourceCancelFetchException
  {
    // A null iterator means the collection has not yet given any rows.
    if (rows == null)
    {
      try
      {
        ExecuteTask.ExecutionResult executionResult = action.call();
        // A missing execution result or nested result leaves result null, so the source gives no
        // rows.
        result = (executionResult == null || executionResult.getNestedResult() == null) ? null
            : executionResult.getNestedResult().getCollectionResult();
      }
      catch (Exception e)
      {
        // Any failure of the collection, a cancel included, becomes a
        // RowSourceCancelFetchException, which fetch turns into an end of rows.
        throw new RowSourceCancelFetchException("Collection of " + dataCollectionName + " failed: " + e);
      }
      // Rewind creates the iterator and skips the first startRow rows before the first row is
      // returned.
      rewind();
    }
    return (rows != null && rows.hasNext()) ? rows.next() : null;
  }

  @Override
  public void rewind()
  {
    // Before the collection has run there is no result, so a rewind does nothing.
    if (result != null)
    {
      // Each rewind takes a new iterator from the result: with startRow 2 over 5 rows, rows 3 to 5
      // follow; with fewer rows, the skip stops at the end.
      rows = result.getCollectionRow();
      for (int i = 0; i < startRow && rows.hasNext(); i++)
      {
        rows.next();
      }
    }
  }

  @Override
  public int count()
  {
    // Rows after startRow: 5 rows with startRow 2 give 3, and startRow 7 gives max(0, -2) = 0;
    // before the first fetch it is 0.
    return (result == null) ? 0 : Math.max(0, result.CollectionResultRowCnt() - startRow);
  }
}
