/*
 * Receivelet callbacks for tests: they keep what a receivelet reports (data, events, errors,
 * collection requests) in a queue that the test waits on.
 */
package oracle.sysman.gcagent.addon.receivelet;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.receivelet.MsgFormatter;
import oracle.sysman.emSDK.agent.receivelet.Receivelet;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletCallbacks;

/**
 * Implements ReceiveletCallbacks by turning each report call into a four-element array and adding
 * it to the public reports queue. Each array holds a kind tag (data, thresholdData, event, error,
 * status or collect), the target, the metric or collection name, and the payload. The queue is
 * unbounded, so add does not block the receivelet, and tests can take entries in arrival order.
 * formatMsg queues nothing; it returns a formatter whose fixed text is built from column, value
 * and severity.
 */
public class RecordingCallbacks implements ReceiveletCallbacks
{
    /**
     * Entries appear in call order. A test can wait on take or poll until the receivelet reports.
     */
    public final BlockingQueue<Object[]> reports = new LinkedBlockingQueue<Object[]>();

    public void reportData(Receivelet r, TargetID t, String metric, CollectionResult result,
                           String id, ArrayList<Fetchlet.ColumnDesc> columns)
    {
        // The id and the columns are not recorded.
        reports.add(new Object[] { "data", t, metric, result });
    }

    public void reportDataWithThresholding(Receivelet r, TargetID t, String metric,
                                           CollectionResult result, String id,
                                           ArrayList<Fetchlet.ColumnDesc> columns)
    {
        reports.add(new Object[] { "thresholdData", t, metric, result });
    }

    public void reportEvent(Receivelet r, TargetID t, String metric, String column,
                            AlertDescription alert, boolean stateful)
    {
        // The column and the stateful flag are dropped; the alert description is the payload.
        reports.add(new Object[] { "event", t, metric, alert });
    }

    public void reportError(Receivelet r, TargetID t, String metric, String ts, String msg,
                            boolean isWarning)
    {
        // ts and isWarning are dropped, so a warning and an error produce the same entry.
        reports.add(new Object[] { "error", t, metric, msg });
    }

    public void reportTargetStatusChange(Receivelet r, TargetID t, Exception e)
    {
        // Status entries leave the name slot null and carry the exception as payload.
        reports.add(new Object[] { "status", t, null, e });
    }

    public MsgFormatter formatMsg(Receivelet r, TargetID t, String metric, String column,
                                  String value, String[] keys, AlertDescription.AlertSeverity sev)
    {
        // Delegates to the overload with a null row, so both forms yield the same text.
        return formatMsg(r, t, metric, column, value, keys, null, sev);
    }

    public MsgFormatter formatMsg(Receivelet r, TargetID t, String metric, String column,
                                  String value, String[] keys, CollectionRow row,
                                  AlertDescription.AlertSeverity sev)
    {
        // With column cpu and value 95, the text begins "cpu is 95 (", followed by the severity's
        // string form and a closing parenthesis.
        String text = column + " is " + value + " (" + sev + ")";
        return new MsgFormatter()
        {
            public String getMessage()
            {
                return text;
            }

            public String getMessageNLSID()
            {
                // No NLS id or parameters are supplied, so only the plain text from getMessage
                // carries the message.
                return null;
            }

            public String getMessageParams()
            {
                return null;
            }
        };
    }

    public void collectConfigCollection(Receivelet r, TargetID t, String collection)
    {
        // The collection name goes in the slot other entries use for the metric, and the payload
        // is null.
        reports.add(new Object[] { "collect", t, collection, null });
    }
}
