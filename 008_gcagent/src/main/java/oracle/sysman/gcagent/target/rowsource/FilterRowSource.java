/*
 * Gives the rows of its child that pass a collection filter.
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

import oracle.sysman.gcagent.metadata.impl.collection.CollectionFilter;

public class FilterRowSource extends ChildRowSource
{
  private final CollectionFilter filter;

  public FilterRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                         ResponseHandler responseHandler, Rowsource child, CollectionFilter filter,
                         CollectionFactory factory, String tableName, int level, List<ColumnDescriptor> columns)
  {
    super(targetInstance, dataCollectionName, collectionName, responseHandler, child, columns, factory, tableName, level);
    this.filter = filter;
  }

  @Override
  public CollectionRow _fetch_internal() throws RowSourceCancelFetchException
  {
    CollectionRow row;
    while ((row = child._fetch()) != null && !filter.matches(row, columnNames))
    {
    }
    return row;
  }
}
