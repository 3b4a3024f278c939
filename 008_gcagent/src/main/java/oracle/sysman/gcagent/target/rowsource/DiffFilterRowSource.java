/*
 * Gives the rows of its child that changed since the last collection (inserted, updated or
 * deleted rows of a row-by-row incremental data item); unchanged rows are left out.
 */
package oracle.sysman.gcagent.target.rowsource;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;

public class DiffFilterRowSource extends ChildRowSource
{
  public DiffFilterRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                             ResponseHandler responseHandler, Rowsource child, List<ColumnDescriptor> columns,
                             CollectionFactory factory, String tableName, int level)
  {
    super(targetInstance, dataCollectionName, collectionName, responseHandler, child, columns, factory, tableName, level);
  }

  @Override
  public CollectionRow _fetch_internal() throws RowSourceCancelFetchException
  {
    CollectionRow row;
    while ((row = child._fetch()) != null && row.getOpcode() == CollectionResult.DIFF_OPCODE.NONE)
    {
    }
    return row;
  }

  /** Counts the changed rows, not all of the child's. */
  @Override
  public int count()
  {
    return countFetched();
  }
}
