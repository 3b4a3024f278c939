/*
 * The alert message of a value that a receivelet pushes for a metric column: the message of the
 * metric's condition on that column (its clear message for a clear) with the placeholders filled
 * in from the value, the key, the row and the target as threshold alerts have them; without such a
 * condition, the plain "column is value" text.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.receivelet.MsgFormatter;
import oracle.sysman.emSDK.agent.receivelet.Receivelet;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.impl.collection.Condition;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;

public class MsgFormatterImpl implements MsgFormatter
{
  /**
   * Always set; messageNLSID and messageParams stay null when no matching condition is found.
   */
  private final String message;
  private final String messageNLSID;
  private final String messageParams;

  public MsgFormatterImpl(Receivelet receivelet, TargetID targetId, String metricName,
                          String columnName, String columnValue, String[] keyArray,
                          CollectionRow row, AlertSeverity severity)
      throws ReceiveletException
  {
    // An unknown target or metric fails with an internal exception instead of falling back to the
    // plain message.
    TargetInstance targetInstance = TargetManager.getInstance().getTarget(targetId);
    if (targetInstance == null)
      throw new ReceiveletException(ReceiveletException.ReceiveletExceptionType.INTERNAL_EXCEPTION, "unknown target ", targetId);
    // The metric's table description is needed later for the column descriptors and the column's
    // index.
    TargetInstanceItem item = targetInstance.getMetric(new DataItemId(metricName));
    if (item == null)
      throw new ReceiveletException(ReceiveletException.ReceiveletExceptionType.INTERNAL_EXCEPTION, "unknown metric: " + metricName, targetId);

    Condition condition = null;
    // The manager is found by the receivelet's ID; when none is registered, no condition is found
    // and the plain message is built.
    ReceiveletManager<?> manager = ReceiveletInteractionMgr.getInstance()
        .getReceiveletManager(ReceiveletCBImpl.getReceiveletId(receivelet));
    if (manager != null)
    {
      for (Object c : manager.getConditions(targetId, metricName))
      {
        // The first condition on this column wins; any later condition for the same column is
        // ignored.
        if (((Condition) c).getColumnName().equals(columnName))
        {
          condition = (Condition) c;
          break;
        }
      }
    }
    // Key parts are joined with commas, e.g. {"db1","ts2"} gives "db1,ts2"; no key array means a
    // null key.
    String keyValue = (keyArray == null) ? null : String.join(",", keyArray);
    if (condition == null)
    {
      // E.g. column cpu, value 95 and key "db1,ts2" give "cpu is 95 for db1,ts2"; without a key
      // the " for" part is left out.
      message = columnName + " is " + columnValue + ((keyValue == null) ? "" : " for " + keyValue);
      messageNLSID = null;
      messageParams = null;
      return;
    }

    // Only SEVERITY_CLEAR picks the condition's clear message and clear NLS ID; every other
    // severity uses the normal ones.
    boolean clear = severity == AlertSeverity.SEVERITY_CLEAR;
    Threshold.msgFormat fmt = new Threshold.msgFormat(
        clear ? condition.getClearMessage() : condition.getMessage(),
        clear ? condition.getClearMessageNLSId() : condition.getMessageNLSId(),
        keyValue, condition, severity, keyArray != null);
    ArrayList<ColumnDescriptor> columns = item.getTableDesc().getColumnDescriptor();
    int colIdx = -1;
    // No break: when a name appears twice, the last match wins; colIdx stays -1 if the column is
    // not in the table description.
    for (int i = 0; i < columns.size(); i++)
    {
      if (columns.get(i).getColumn_Name().equals(columnName))
        colIdx = i;
    }
    // The pushed value is wrapped as a string collection value for the formatter, and a null value
    // stays null.
    message = fmt.format_message(targetInstance, item, row,
                                 (columnValue == null) ? null : new CollectionStringValue(columnValue),
                                 condition.getOccurrences(), columns, keyValue,
                                 condition.getOperator(), colIdx);
    // The NLS ID and parameters come from the same formatter that built the message, so all three
    // describe the same alert text.
    messageNLSID = fmt.getID();
    messageParams = fmt.getMsgParam();
  }

  public String getMessage()
  {
    return message;
  }

  public String getMessageNLSID()
  {
    return messageNLSID;
  }

  public String getMessageParams()
  {
    return messageParams;
  }
}
