/*
 * Runs Jython scripts through the Jython fetchlet as the agent's fetchlet manager loads it: one
 * imports the shipped helper module, reads its arguments and appends the rows the fetchlet
 * returns; one has the helper run a query on the local PostgreSQL through the SQL fetchlet.
 */
package oracle.sysman.gcagent.addon.fetchlet.jythonfetchlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.fetchlet.AgentFetchletRun;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JythonFetchletTest
{
    /**
     * Each test gets a fresh directory, which run passes both as the agent root and as the
     * fetchlet's state directory.
     */
    @TempDir
    File tmp;

    /**
     * Runs the request through AgentFetchletRun under the fetchlet name "Jython" and the metric
     * "m" for a host target with no credentials. The result has two columns: "name" as a string
     * and "size" as a number.
     */
    private CollectionResult run(Properties request) throws Exception
    {
        // ConfigManager is a process-wide singleton, so the root must be set before collect and
        // taken out again afterwards.
        ConfigManager.getInstance().setProperty("emdRoot", tmp.getPath(), false, false);
        ArrayList<Fetchlet.ColumnDesc> cols = new ArrayList<Fetchlet.ColumnDesc>();
        cols.add(new Fetchlet.ColumnDesc("name", Fetchlet.ColumnType.STRING, true));
        cols.add(new Fetchlet.ColumnDesc("size", Fetchlet.ColumnType.NUMERIC, false));
        // This flag is set on every request run makes, including the empty one in
        // missingScriptIsAUsageError.
        request.setProperty("IS_OCHECK", "TRUE");
        try
        {
            return AgentFetchletRun.collect("Jython", tmp, "m", request, cols,
                TargetID.generateID("host", "h"), null);
        }
        finally
        {
            // Runs even when collect throws, as it does for the missing script, so no later test
            // sees this directory as the root.
            ConfigManager.getInstance().removeProperties(List.of("emdRoot"));
        }
    }

    @Test
    public void scriptRowsBecomeResultRows() throws Exception
    {
        Properties request = new Properties();
        // The script gets its arguments in ARGS with the "arg" prefix taken off, so argName
        // becomes ARGS['Name']. For "abcd", len is 4 and 4 * 1.5 gives 6.0.
        request.setProperty("SCRIPT", "helper.trace('starting')\n"
            + "resultlists.append(['fixed', 7])\n"
            + "resultlists.append([ARGS['Name'], len(ARGS['Name']) * 1.5])\n");
        request.setProperty("argName", "abcd");
        List<List<String>> rows = new ArrayList<List<String>>();
        // Turns each row into a list of its values' string forms, so the whole result can be
        // compared with one assertEquals.
        for (Iterator<CollectionRow> it = run(request).getCollectionRow(); it.hasNext();)
        {
            List<String> row = new ArrayList<String>();
            for (Iterator<CollectionValue> v = it.next().getCollectionValueIterator(); v.hasNext();)
                row.add(String.valueOf(v.next()));
            rows.add(row);
        }
        // The 6.0 from the script comes back as "6" and the integer 7 as "7" in the numeric
        // column.
        assertEquals(List.of(List.of("fixed", "7"), List.of("abcd", "6")), rows);
    }

    @Test
    public void scriptRunsSqlThroughHelper() throws Exception
    {
        Properties request = new Properties();
        // The helper takes a map of connection settings and a statement and yields rows that can
        // be indexed. The query gives one row: the session user and 6 * 7 = 42.
        request.setProperty("SCRIPT", "for row in helper.runSql({'MachineName': '127.0.0.1', 'Port': '5432',"
            + " 'SID': 'gcagenttest', 'UserName': 'gcagent', 'Password': 'gcagent-Secret1',"
            + " 'STATEMENT': 'select current_user, 6 * 7'}):\n"
            + "    resultlists.append([row[0], row[1]])\n");
        // Only the first row is read, because the statement returns exactly one.
        CollectionRow row = run(request).getCollectionRow().next();
        assertEquals("gcagent", row.getCollectionValueIdx(0).toString());
        assertEquals("42", row.getCollectionValueIdx(1).toString());
    }

    @Test
    public void missingScriptIsAUsageError()
    {
        // The request has neither SCRIPT nor SCRIPTFILE, so the fetchlet fails before any script
        // runs.
        FetchletException e = assertThrows(FetchletException.class, () -> run(new Properties()));
        assertEquals(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, e.getExceptionType());
        // The actual message is passed as the failure text, so a mismatch shows what was thrown.
        assertTrue(e.getMessage().contains("Missing both SCRIPTFILE and SCRIPT"), e.getMessage());
    }
}
