/*
 * The agent's side that a receivelet reports through: metric data (plain, or checked against the
 * metric's thresholds first), alerts, collection errors, target status changes and requests to run
 * a collection now; and the alert message text the agent would make for a column value.
 */
package oracle.sysman.emSDK.agent.receivelet;

import java.util.ArrayList;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;

/**
 * Each callback takes the reporting receivelet as its first argument, beside the target and metric
 * it concerns.
 */
public interface ReceiveletCallbacks
{
    /**
     * Both data callbacks take the same arguments, so a receivelet can move from one to the other
     * without reshaping its result; either may refuse it by throwing ReceiveletException.
     */
    public void reportData(Receivelet receivelet, TargetID targetId, String metricName,
                           CollectionResult result, String receiveletId,
                           ArrayList<Fetchlet.ColumnDesc> columns) throws ReceiveletException;

    public void reportDataWithThresholding(Receivelet receivelet, TargetID targetId,
                                           String metricName, CollectionResult result,
                                           String receiveletId,
                                           ArrayList<Fetchlet.ColumnDesc> columns)
        throws ReceiveletException;

    public void reportEvent(Receivelet receivelet, TargetID targetId, String metricName,
                            String columnName, AlertDescription alert, boolean statefulAlert)
        throws ReceiveletException;

    /**
     * Unlike the other callbacks, this one and reportTargetStatusChange declare no checked
     * exception, so a receivelet can call them from inside its own error handling without another
     * try block.
     */
    public void reportError(Receivelet receivelet, TargetID targetId, String metricName,
                            String timestamp, String errMsg, boolean isWarning);

    public void reportTargetStatusChange(Receivelet receivelet, TargetID targetId, Exception e);

    /**
     * The MsgFormatter returned gives the alert text through getMessage, with getMessageNLSID and
     * getMessageParams for its NLS id and parameters.
     */
    public MsgFormatter formatMsg(Receivelet receivelet, TargetID targetId, String metricName,
                                  String columnName, String columnValue, String[] keyArray,
                                  AlertDescription.AlertSeverity severity)
        throws ReceiveletException;

    /**
     * Same as the overload above, but it also receives a CollectionRow alongside the column value.
     */
    public MsgFormatter formatMsg(Receivelet receivelet, TargetID targetId, String metricName,
                                  String columnName, String columnValue, String[] keyArray,
                                  CollectionRow row, AlertDescription.AlertSeverity severity)
        throws ReceiveletException;

    public void collectConfigCollection(Receivelet receivelet, TargetID targetId,
                                        String collectionName) throws ReceiveletException;
}
