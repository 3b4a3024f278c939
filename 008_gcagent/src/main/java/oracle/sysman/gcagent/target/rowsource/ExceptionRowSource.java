/*
 * The exception table of a data item: when a collection fails with a message that the table's
 * condition (a regular expression; none matches every message) matches, the collection gives one
 * row instead, the message in its first column and null in the others.
 */
package oracle.sysman.gcagent.target.rowsource;

import java.util.regex.Pattern;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;

import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;

public class ExceptionRowSource extends Rowsource
{
  private final Pattern condition;
  private String exceptionMessage;
  private boolean fetched;

  public ExceptionRowSource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                            ResponseHandler responseHandler, List<ColumnDescriptor> columns, String conditionExpr,
                            CollectionFactory factory, String tableName, int level)
  {
    super(targetInstance, dataCollectionName, collectionName, responseHandler, factory, tableName, level);
    this.columnNames = new ArrayList<ColumnDescriptor>(columns);
    this.condition = (conditionExpr == null) ? null : Pattern.compile(conditionExpr, Pattern.DOTALL);
  }

  /** True if a failure with this message gives the exception row. */
  public boolean use(String message)
  {
    return condition == null || (message != null && condition.matcher(message).find());
  }

  public void setExceptionMessage(String exceptionMessage)
  {
    this.exceptionMessage = exceptionMessage;
    this.fetched = false;
  }

  @Override
  public CollectionRow _fetch_internal()
  {
    if (fetched || exceptionMessage == null)
    {
      return null;
    }
    fetched = true;
    CollectionRow row = factory.newCollectionRow(columnNames.size());
    for (int i = 0; i < columnNames.size(); i++)
    {
      row.addCollectionRowColumn(i == 0 ? new CollectionStringValue(exceptionMessage) : null);
    }
    return row;
  }

  @Override
  public void rewind()
  {
    fetched = false;
  }

  @Override
  public int count()
  {
    return exceptionMessage == null ? 0 : 1;
  }
}
