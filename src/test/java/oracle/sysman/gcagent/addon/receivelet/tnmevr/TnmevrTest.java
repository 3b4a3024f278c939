/*
 * Replays a tnmevr script, started by the agent's receivelet manager for a target's metric: a data
 * row, an event with context, a metric error, and an event for a target never added (dropped);
 * data for a metric removed before the start is skipped and the script plays on.
 */
package oracle.sysman.gcagent.addon.receivelet.tnmevr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.gcagent.addon.receivelet.RecordingCallbacks;
import oracle.sysman.gcagent.target.interaction.execution.ReceiveletFactory;
import oracle.sysman.gcagent.target.interaction.execution.ReceiveletInteractionMgr;
import oracle.sysman.gcagent.target.interaction.execution.ReceiveletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes a script into a temp directory and points the metric property SCRIPT_FILE at
 * it. It then starts the tnmevr receivelet and reads the reports its callbacks record, each an
 * array of kind, target, metric and payload.
 */
public class TnmevrTest
{
    @TempDir
    File tmp;

    @Test
    public void replaysScriptEvents() throws Exception
    {
        File script = new File(tmp, "script.xml");
        // The script order is a data row, an event for target nohost/x, an event for host/h1 with
        // one context column, a zero-second pause and a warning metric error. LOOP false plays it
        // once, so exactly three reports are expected.
        Files.writeString(script.toPath(),
            "<tnmevrScript LOOP=\"false\">\n"
            + " <tnmevrInstruction><tnmevrData TARGET_TYPE=\"host\" TARGET_NAME=\"h1\" METRIC_NAME=\"Load\">"
            + "<tnmevrRow><tnmevrValue>cpu0</tnmevrValue><tnmevrValue>3</tnmevrValue></tnmevrRow>"
            + "</tnmevrData></tnmevrInstruction>\n"
            + " <tnmevrInstruction><tnmevrEvent TARGET_TYPE=\"nohost\" TARGET_NAME=\"x\" METRIC_NAME=\"Load\""
            + " COLUMN_NAME=\"value\" COLUMN_VALUE=\"1\" MESSAGE=\"ignored\"/></tnmevrInstruction>\n"
            + " <tnmevrInstruction><tnmevrEvent TARGET_TYPE=\"host\" TARGET_NAME=\"h1\" METRIC_NAME=\"Load\""
            + " COLUMN_NAME=\"value\" COLUMN_VALUE=\"97\" KEY_VALUE=\"cpu0\" SEVERITY=\"WARNING\""
            + " MESSAGE=\"load is high\" DATE=\"2024-01-02 03:04:05\">"
            + "<tnmevrEventContext COLUMN_NAME=\"name\" VALUE=\"cpu0\"/></tnmevrEvent></tnmevrInstruction>\n"
            + " <tnmevrInstruction><tnmevrPause SECONDS=\"0\"/></tnmevrInstruction>\n"
            + " <tnmevrInstruction><tnmevrMetricError TARGET_TYPE=\"host\" TARGET_NAME=\"h1\""
            + " METRIC_NAME=\"Load\" MESSAGE=\"collection broke\" ISWARNING=\"true\"/></tnmevrInstruction>\n"
            + "</tnmevrScript>\n");

        ArrayList<Fetchlet.ColumnDesc> cols = new ArrayList<Fetchlet.ColumnDesc>();
        // The event context below names column name, and the STRING type given here is what the
        // alert's context later reports for it.
        cols.add(new Fetchlet.ColumnDesc("name", Fetchlet.ColumnType.STRING, true));
        cols.add(new Fetchlet.ColumnDesc("value", Fetchlet.ColumnType.NUMERIC, false));
        Properties props = new Properties();
        // SCRIPT_FILE is a metric property; the receivelet itself is created with empty
        // properties.
        props.setProperty("SCRIPT_FILE", script.getPath());
        TargetID target = TargetID.generateID("host", "h1");

        RecordingCallbacks callbacks = new RecordingCallbacks();
        ReceiveletInteractionMgr agent = ReceiveletInteractionMgr.getInstance();
        try
        {
            ReceiveletManager<?> manager = agent.initReceivelet("tnmevr", callbacks, new Properties());
            manager.addMetric(target, "Load", props, cols, null, null);
            agent.startReceivelets();
            // The manager returned by initReceivelet is the one registered under the tnmevr
            // class's factory ID.
            assertSame(manager, agent.getReceiveletManager(ReceiveletFactory.getID(tnmevr.class)));
            // No conditions are listed for the metric after it was added and started.
            assertTrue(manager.getConditions(target, "Load").isEmpty());
            checkReports(callbacks, target);
            manager.removeTarget(target);
        }
        finally
        {
            // stop runs in finally, so the started receivelet ends even when an assertion fails.
            agent.stop();
        }
    }

    @Test
    public void dataForARemovedMetricIsSkipped() throws Exception
    {
        File script = new File(tmp, "removed.xml");
        // The script has two instructions for h2: a data row, then a warning metric error.
        Files.writeString(script.toPath(),
            "<tnmevrScript LOOP=\"false\">\n"
            + " <tnmevrInstruction><tnmevrData TARGET_TYPE=\"host\" TARGET_NAME=\"h2\" METRIC_NAME=\"Load\">"
            + "<tnmevrRow><tnmevrValue>cpu0</tnmevrValue><tnmevrValue>3</tnmevrValue></tnmevrRow>"
            + "</tnmevrData></tnmevrInstruction>\n"
            + " <tnmevrInstruction><tnmevrMetricError TARGET_TYPE=\"host\" TARGET_NAME=\"h2\""
            + " METRIC_NAME=\"Load\" MESSAGE=\"still playing\" ISWARNING=\"true\"/></tnmevrInstruction>\n"
            + "</tnmevrScript>\n");
        Properties props = new Properties();
        props.setProperty("SCRIPT_FILE", script.getPath());
        TargetID target = TargetID.generateID("host", "h2");

        RecordingCallbacks callbacks = new RecordingCallbacks();
        ReceiveletInteractionMgr agent = ReceiveletInteractionMgr.getInstance();
        try
        {
            ReceiveletManager<?> manager = agent.initReceivelet("tnmevr", callbacks, new Properties());
            // An empty column list is enough, because the data row for this metric is never
            // reported.
            manager.addMetric(target, "Load", props, new ArrayList<Fetchlet.ColumnDesc>(), null, null);
            // The metric is removed before startReceivelets, so when the script plays, its data
            // instruction finds no metric and is skipped.
            manager.removeMetric(target, "Load");
            agent.startReceivelets();
            // The first report is already the error, which shows the skipped data produced nothing
            // and play went on to the next instruction.
            Object[] error = callbacks.reports.poll(10, TimeUnit.SECONDS);
            assertNotNull(error);
            assertEquals("error", error[0]);
            assertEquals("still playing", error[3]);
            manager.removeTarget(target);
        }
        finally
        {
            agent.stop();
        }
    }

    private static void checkReports(RecordingCallbacks callbacks, TargetID target) throws Exception
    {
        // Reports arrive in script order, and each poll waits up to 10 seconds.
        Object[] data = callbacks.reports.poll(10, TimeUnit.SECONDS);
        assertEquals("data", data[0]);
        assertEquals(target, data[1]);
        List<String> row = new ArrayList<String>();
        // Builds the row values in column order: cpu0, then 3.
        for (Iterator<CollectionValue> v = ((CollectionResult) data[3]).getCollectionRow().next()
                 .getCollectionValueIterator(); v.hasNext();)
            row.add(String.valueOf(v.next()));
        assertEquals(List.of("cpu0", "3"), row);

        // The nohost event produced no report, so the next report is the h1 event.
        Object[] event = callbacks.reports.poll(10, TimeUnit.SECONDS);
        assertEquals("event", event[0]);
        AlertDescription alert = (AlertDescription) event[3];
        assertEquals("load is high", alert.getMessage());
        assertEquals(AlertDescription.AlertSeverity.SEVERITY_WARNING, alert.getSeverity());
        assertEquals("cpu0", alert.getKeyValue());
        // This context entry comes from tnmevrEventContext: its column name, with type STRING
        // taken from the column list.
        assertEquals("name", alert.getContext().get(0).getColumnName());
        assertEquals("STRING", alert.getContext().get(0).getColumnType());

        Object[] error = callbacks.reports.poll(10, TimeUnit.SECONDS);
        assertEquals("error", error[0]);
        assertEquals("collection broke", error[3]);
        // Half a second with nothing more shows there is no report beyond these three, so the
        // nohost event was dropped rather than delayed.
        assertNull(callbacks.reports.poll(500, TimeUnit.MILLISECONDS));
    }
}
