/*
 * Gives the first rows of its child, at most the limit.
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

/**
 * Passes through at most limit rows of its child, stopping without reading the child any further
 * once the limit is reached.
 */
public class LimitRowSource extends ChildRowSource
{
  private final int limit;
  /**
   * Counts the non-null rows returned since construction or the last rewind.
   */
  private int given;

  public LimitRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                        ResponseHandler responseHandler, Rowsource child, int limit, CollectionFactory factory,
                        String tableName, int level)
  {
    super(targetInstance, dataCollectionName, collectionName, responseHandler, child, null, factory, tableName, level);
    this.limit = limit;
  }

  @Override
  public CollectionRow _fetch_internal() throws RowSourceCancelFetchException
  {
    // Once limit rows are out, the child is not fetched again; a limit of 0 gives no rows.
    if (given >= limit)
    {
      return null;
    }
    CollectionRow row = child._fetch();
    if (row != null)
    {
      given++;
    }
    return row;
  }

  @Override
  public void rewind()
  {
    super.rewind();
    // Resets the count so a rewound source can give up to limit rows again.
    given = 0;
  }

  @Override
  public int count()
  {
    // Total rows, not rows left: limit 10 over a child of 3 gives 3, over 25 gives 10.
    return Math.min(limit, child.count());
  }
}
