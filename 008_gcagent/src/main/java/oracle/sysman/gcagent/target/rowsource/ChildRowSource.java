/*
 * A row source over one child row source: rewinding, counting, finding a level and the fetch
 * counts go on to the child.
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

public abstract class ChildRowSource extends Rowsource
{
  protected Rowsource child;

  public ChildRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                        ResponseHandler responseHandler, Rowsource child, List<ColumnDescriptor> columns,
                        CollectionFactory factory, String tableName, int level)
  {
    super(targetInstance, dataCollectionName, collectionName, responseHandler, factory, tableName, level);
    this.child = child;
    this.columnNames = new ArrayList<ColumnDescriptor>(columns != null ? columns : child.getColumns());
  }

  @Override
  public void rewind()
  {
    child.rewind();
  }

  @Override
  public int count()
  {
    return child.count();
  }

  /**
   * The number of rows this source gives, read through from the start; the source is rewound
   * before and after. A cancelled fetch ends the count, as it ends the rows.
   */
  protected int countFetched()
  {
    int n = 0;
    rewind();
    try
    {
      while (_fetch_internal() != null)
      {
        n++;
      }
    }
    catch (RowSourceCancelFetchException e)
    {
    }
    rewind();
    return n;
  }

  @Override
  public Rowsource findLevel(String level)
  {
    return compareLevel(level) ? this : child.findLevel(level);
  }

  @Override
  public void dumpRowCnt(StringBuilder buffer, int topLevel)
  {
    super.dumpRowCnt(buffer, topLevel);
    child.dumpRowCnt(buffer, level);
  }

  @Override
  public int getTotalFetchCnt()
  {
    return child.getTotalFetchCnt();
  }
}
