/*
 * Gives the rows of its child with the columns in the data item's order: column i of a row is
 * column remap[i] of the child's row (a null value where remap[i] is -1).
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

public class ColumnRemap extends ChildRowSource
{
  private final List<Integer> remap;

  public ColumnRemap(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                     ResponseHandler responseHandler, Rowsource child, List<Integer> remap, CollectionFactory factory,
                     List<ColumnDescriptor> columns, String tableName, int level)
  {
    super(targetInstance, dataCollectionName, collectionName, responseHandler, child, columns, factory, tableName, level);
    this.remap = remap;
  }

  @Override
  public CollectionRow _fetch_internal() throws RowSourceCancelFetchException
  {
    CollectionRow row = child._fetch();
    if (row == null)
    {
      return null;
    }
    CollectionRow remapped = factory.newCollectionRow(remap.size());
    for (Integer idx : remap)
    {
      remapped.addCollectionRowColumn(idx < 0 || idx >= row.getColumnCount() ? null : row.getCollectionValueIdx(idx));
    }
    return remapped;
  }
}
