/*
 * Gives the rows of its child with each value of a numeric column made a number: a text that is
 * a number becomes that number, any other text becomes null.
 */
package oracle.sysman.gcagent.target.rowsource;

import java.math.BigDecimal;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;

import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;

public class TypeCheckRowSource extends ChildRowSource
{
  public TypeCheckRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                            ResponseHandler responseHandler, Rowsource child, CollectionFactory factory,
                            List<ColumnDescriptor> columns, String tableName, int level)
  {
    // The column list given here is what _fetch_internal uses to find the numeric columns.
    super(targetInstance, dataCollectionName, collectionName, responseHandler, child, columns, factory, tableName, level);
  }

  /** Checks the rows of a collection result. */
  public TypeCheckRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                            ResponseHandler responseHandler, CollectionResult result, CollectionFactory factory,
                            List<ColumnDescriptor> columns, String tableName, int level)
  {
    // Wraps the result in a table scan one level deeper, so the depth-indented dumps show the scan
    // below this source.
    this(targetInstance, dataCollectionName, collectionName, responseHandler,
        new TableScanRowSource(targetInstance, dataCollectionName, collectionName, responseHandler, result, columns,
            factory, tableName, level + 1), factory, columns, tableName, level);
  }

  @Override
  public CollectionRow _fetch_internal() throws RowSourceCancelFetchException
  {
    // The child's row is changed in place and the same object is returned; a null row skips the
    // loop and ends the rows.
    CollectionRow row = child._fetch();
    // The loop stops at the shorter of the column list and the row, so the extra columns on either
    // side are left unchanged.
    for (int i = 0; row != null && i < columnNames.size() && i < row.getColumnCount(); i++)
    {
      CollectionValue value = row.getCollectionValueIdx(i);
      // Only a present, non-null value of a NUMERIC column that is not already numeric is
      // converted.
      if (columnNames.get(i).getType() == Fetchlet.ColumnType.NUMERIC && value != null && !value.isnull()
          && !(value instanceof CollectionNumericValue))
      {
        try
        {
          // The text is trimmed before parsing, so " 42 " becomes 42 and "1e3" becomes 1E+3.
          row.setCollectionColumn(new CollectionNumericValue(new BigDecimal(value.toString().trim())), i);
        }
        catch (NumberFormatException e)
        {
          // Text that is not a number, such as "12abc", replaces the value with a null reference.
          row.setCollectionColumn(null, i);
        }
      }
    }
    return row;
  }
}
