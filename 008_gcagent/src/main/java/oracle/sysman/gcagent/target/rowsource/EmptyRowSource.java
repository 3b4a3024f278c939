/*
 * A row source with the given columns and no rows.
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

public class EmptyRowSource extends Rowsource
{
  public EmptyRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                        ResponseHandler responseHandler, List<ColumnDescriptor> columns, CollectionFactory factory,
                        String tableName, int level)
  {
    super(targetInstance, dataCollectionName, collectionName, responseHandler, factory, tableName, level);
    // The list is copied, so later changes to the caller's list do not reach this source. A null
    // list makes the ArrayList constructor throw NullPointerException.
    this.columnNames = new ArrayList<ColumnDescriptor>(columns);
  }

  @Override
  public CollectionRow _fetch_internal()
  {
    // Null marks the end of rows, so every fetch ends at once. Rewind has nothing to reset, and
    // count is 0 without fetching.
    return null;
  }

  @Override
  public void rewind()
  {
  }

  @Override
  public int count()
  {
    return 0;
  }
}
