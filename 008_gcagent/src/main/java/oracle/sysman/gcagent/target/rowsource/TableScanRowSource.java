/*
 * Gives the rows of a collection result, in order.
 */
package oracle.sysman.gcagent.target.rowsource;

import java.util.Iterator;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;

public class TableScanRowSource extends Rowsource
{
  /**
   * May be null, in which case the source gives no rows and counts 0.
   */
  private final CollectionResult result;
  private Iterator<CollectionRow> rows;

  public TableScanRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                            ResponseHandler responseHandler, CollectionResult result, List<ColumnDescriptor> columns,
                            CollectionFactory factory, String tableName, int level)
  {
    super(targetInstance, dataCollectionName, collectionName, responseHandler, factory, tableName, level);
    this.result = result;
    this.columnNames = new ArrayList<ColumnDescriptor>(columns);
    // Rewinding here lets the first fetch start at the first row without an explicit rewind.
    rewind();
  }

  @Override
  public CollectionRow _fetch_internal()
  {
    // A null iterator or an exhausted one gives null, the end of rows.
    return (rows != null && rows.hasNext()) ? rows.next() : null;
  }

  @Override
  public void rewind()
  {
    // Each rewind takes a new iterator from the result, so the rows start again from the first.
    rows = (result == null) ? null : result.getCollectionRow();
  }

  @Override
  public int count()
  {
    // The total number of rows in the result, however many have already been fetched.
    return (result == null) ? 0 : result.CollectionResultRowCnt();
  }
}
