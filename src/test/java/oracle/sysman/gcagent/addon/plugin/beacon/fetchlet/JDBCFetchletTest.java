/*
 * Runs the beacon's JDBC fetchlets through the agent's FetchletManager against the local
 * PostgreSQL (.ci/services.d/postgresql.sh: 127.0.0.1:5432, database gcagenttest, role gcagent).
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.target.interaction.execution.FetchletManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the shared FetchletManager on a fresh state directory before each test and stops it
 * afterwards. Every request goes through the static run helper, which the URL timing and XMPP
 * tests in this document also call. run asks the manager for a metric with an empty column list,
 * an empty context and an empty credential map, then copies the rows into lists of strings,
 * keeping null values as null. The tests cover the timing fetchlet JDBC, including a failed
 * connect and a missing password, and the statement fetchlet JDBCSQL.
 */
public class JDBCFetchletTest
{
    /**
     * Database URL shared by the timing requests and the JDBCSQL request.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/gcagenttest";

    @TempDir
    File stateDir;

    @BeforeEach
    void start()
    {
        // Each test starts the manager with its own temporary state directory before run calls
        // getMetric.
        FetchletManager.getInstance().start(stateDir.getPath());
    }

    @AfterEach
    void stop()
    {
        // Stopping after every test pairs each start with a stop on the shared instance.
        FetchletManager.getInstance().stop();
    }

    /** Runs the named fetchlet through the manager and gives its rows as strings. */
    public static List<List<String>> run(String fetchlet, Properties request) throws FetchletException
    {
        // The CollectionFactory and FetchletContext are built with null parts. The target is a
        // beacon named beacon1, the same name the requests give as BeaconName.
        CollectionResult result = FetchletManager.getInstance().getMetric(fetchlet, request,
            new ArrayList<Fetchlet.ColumnDesc>(), new CollectionFactory(null, null),
            new FetchletContext(new Properties(), null, null, null),
            TargetID.generateID("oracle_beacon", "beacon1"), new HashMap<String, Credential>());
        List<List<String>> rows = new ArrayList<List<String>>();
        for (Iterator<CollectionRow> it = result.getCollectionRow(); it.hasNext();)
        {
            List<String> row = new ArrayList<String>();
            for (Iterator<CollectionValue> v = it.next().getCollectionValueIterator(); v.hasNext();)
            {
                CollectionValue value = v.next();
                // A missing value stays null instead of becoming the text "null"; the
                // failed-connect test checks this with assertNull on column 3.
                row.add((value == null) ? null : value.toString());
            }
            rows.add(row);
        }
        return rows;
    }

    private Properties timing(String url)
    {
        Properties request = new Properties();
        request.setProperty("connstring", url);
        request.setProperty("classstring", "org.postgresql.Driver");
        // generate_series(1, 4) returns four rows, and the timing row reports that count as "4" in
        // column 9.
        request.setProperty("statement", "select g from generate_series(1, 4) g");
        request.setProperty("username", "gcagent");
        request.setProperty("password", "gcagent-Secret1");
        request.setProperty("TxnName", "txn1");
        request.setProperty("BeaconName", "beacon1");
        return request;
    }

    @Test
    void timesAQueryAndReportsAFailedConnectAsARow() throws Exception
    {
        List<String> row = run("JDBC", timing(URL)).get(0);
        assertEquals("txn1", row.get(0));
        // Column 2 is "1" for the successful query; the failed connect below sets it to "0".
        assertEquals("1", row.get(2));
        assertEquals("4", row.get(9));
        // A timing row has 13 columns.
        assertEquals(13, row.size());

        // The URL points at port 1 instead of the database's port, so the connect fails. The
        // fetchlet still returns a row instead of throwing.
        List<String> failed = run("JDBC", timing("jdbc:postgresql://127.0.0.1:1/gcagenttest")).get(0);
        assertEquals("0", failed.get(2));
        // After a failed connect, column 3 is null and column 12 holds a value.
        assertNull(failed.get(3));
        assertNotNull(failed.get(12));
    }

    @Test
    void missingPasswordIsAUsageError()
    {
        Properties request = timing(URL);
        // Unlike an unreachable database, a missing password is refused as a usage error before
        // any row is built.
        request.remove("password");
        FetchletException e = assertThrows(FetchletException.class, () -> run("JDBC", request));
        assertEquals(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, e.getExceptionType());
    }

    @Test
    void jdbcSqlReturnsTheRowsAsStrings() throws Exception
    {
        Properties request = new Properties();
        request.setProperty("ConnInfo", URL);
        request.setProperty("Class", "org.postgresql.Driver");
        // User and password go in as CONNECT_PROP_ properties. The expected current_user gcagent
        // shows that they reach the connection.
        request.setProperty("CONNECT_PROP_user", "gcagent");
        request.setProperty("CONNECT_PROP_password", "gcagent-Secret1");
        request.setProperty("STATEMENT", "select current_user, 40 + 2");
        assertEquals(List.of(List.of("gcagent", "42")), run("JDBCSQL", request));

        // The same request without STATEMENT must fail with exactly this message.
        request.remove("STATEMENT");
        FetchletException e = assertThrows(FetchletException.class, () -> run("JDBCSQL", request));
        assertEquals("Invalid statement Parameter", e.getMessage());
    }
}
