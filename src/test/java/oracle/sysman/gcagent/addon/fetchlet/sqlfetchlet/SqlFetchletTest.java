/*
 * Runs a query with bind values on the local PostgreSQL (.ci/services.d/postgresql.sh:
 * 127.0.0.1:5432, database gcagenttest, role gcagent) through the SQL fetchlet as the agent's
 * fetchlet manager loads it, over a pooled and over a dedicated connection; a call's ref cursor
 * gives the rows and a plain out bind a warning; a request naming neither machine nor user is
 * refused.
 */
package oracle.sysman.gcagent.addon.fetchlet.sqlfetchlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.fetchlet.AgentFetchletRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test starts from the same base request: connection properties plus a statement whose two
 * placeholders are filled from SQLINPARAM1 and SQLINPARAM2. query runs a request through
 * AgentFetchletRun.collect with two declared columns and reads string rows back. The bind test
 * runs the base request twice, the second time with dedicatedConnection set, and expects identical
 * rows. The call test first creates a PL/pgSQL function over plain JDBC, then swaps the statement,
 * the in-binds and the out-bind settings. The refusal test removes the machine and user
 * properties.
 */
public class SqlFetchletTest
{
    /**
     * JUnit supplies a fresh temporary directory per test, which query and the plain call pass to
     * collect.
     */
    @TempDir
    File tmp;

    private List<List<String>> query(Properties request) throws FetchletException
    {
        ArrayList<Fetchlet.ColumnDesc> cols = new ArrayList<Fetchlet.ColumnDesc>();
        cols.add(new Fetchlet.ColumnDesc("name", Fetchlet.ColumnType.STRING, true));
        cols.add(new Fetchlet.ColumnDesc("doubled", Fetchlet.ColumnType.NUMERIC, false));
        // The target type is oracle_database, named like the SID. No credential map is passed, so
        // user and password reach the fetchlet only through the request.
        return AgentFetchletRun.rows(AgentFetchletRun.collect("SQL", tmp, "Doubled", request, cols,
                 TargetID.generateID("oracle_database", "gcagenttest"), null));
    }

    private static Properties request()
    {
        Properties request = new Properties();
        request.setProperty("MachineName", "127.0.0.1");
        request.setProperty("Port", "5432");
        request.setProperty("SID", "gcagenttest");
        request.setProperty("UserName", "gcagent");
        request.setProperty("Password", "gcagent-Secret1");
        // With the binds 'a' and 21, the where clause keeps ('a', 1) by name and ('b', 21) by
        // number and drops ('c', 5). Doubling n gives a → 2 and b → 42, ordered by name.
        request.setProperty("STATEMENT",
            "select x.name, x.n * 2 as doubled from (values ('a', 1), ('b', 21), ('c', 5)) as x(name, n)"
            + " where x.name = ? or x.n = cast(? as int) order by x.name");
        request.setProperty("SQLINPARAM1", "a");
        // Bind values are strings. The second is cast to int inside the statement, so the
        // comparison with the integer column holds even if the value is bound as text.
        request.setProperty("SQLINPARAM2", "21");
        return request;
    }

    @Test
    public void queryWithBindsOverPooledAndDedicatedConnections() throws Exception
    {
        // The NUMERIC column comes back as the text "2" and "42"; the pooled and dedicated runs
        // must match this list exactly.
        List<List<String>> expected = List.of(List.of("a", "2"), List.of("b", "42"));
        assertEquals(expected, query(request()));
        Properties dedicated = request();
        dedicated.setProperty("dedicatedConnection", "true");
        assertEquals(expected, query(dedicated));
    }

    @Test
    public void callReturnsCursorRowsOrOutValue() throws Exception
    {
        // The function has to exist before the fetchlet calls it. create or replace lets the setup
        // run again on a database that already has it.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/gcagenttest", "gcagent",
                "gcagent-Secret1"); Statement s = c.createStatement()) {
            s.execute("create or replace function gc_doubled(m int) returns refcursor language plpgsql as $$"
                + " declare r refcursor; begin open r for select x.name, x.n * 2 from (values ('a', 1), ('b', 21))"
                + " as x(name, n) where x.n >= m order by x.name; return r; end $$");
        }
        Properties cursor = request();
        // The first ? receives the return value and the second takes the argument. With
        // SQLINPARAM1 removed, only SQLINPARAM2 (21) is bound. Only ('b', 21) passes x.n >= 21,
        // which gives the single expected row b → 42.
        cursor.setProperty("STATEMENT", "{? = call gc_doubled(cast(? as int))}");
        cursor.remove("SQLINPARAM1");
        cursor.setProperty("SQLOUTPARAMPOS", "1");
        // SQL_CURSOR makes the rows of the returned ref cursor the result rows.
        cursor.setProperty("SQLOUTPARAMTYPE", "SQL_CURSOR");
        assertEquals(List.of(List.of("b", "42")), query(cursor));

        Properties plain = request();
        // Same layout as the cursor call, but without SQLOUTPARAMTYPE. upper('abc') yields ABC,
        // which must arrive as the result's warning message instead of a row. That is why this run
        // declares no columns.
        plain.setProperty("STATEMENT", "{? = call upper(?)}");
        plain.remove("SQLINPARAM1");
        plain.setProperty("SQLINPARAM2", "abc");
        plain.setProperty("SQLOUTPARAMPOS", "1");
        assertEquals("ABC", AgentFetchletRun.collect("SQL", tmp, "Upper", plain, new ArrayList<Fetchlet.ColumnDesc>(),
                TargetID.generateID("oracle_database", "gcagenttest"), null).getWarningMsg());
    }

    @Test
    public void requestWithoutMachineAndUserIsRefused()
    {
        Properties request = request();
        // Both properties are dropped together, and the refusal message must name MachineName.
        request.remove("MachineName");
        request.remove("UserName");
        FetchletException e = assertThrows(FetchletException.class, () -> query(request));
        assertTrue(e.getMessage().contains("MachineName"), e.getMessage());
    }
}
