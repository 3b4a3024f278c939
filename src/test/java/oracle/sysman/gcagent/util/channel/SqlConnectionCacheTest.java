/*
 * Takes connections from the SQL channel's connection cache to the local PostgreSQL that
 * .ci/services.d/postgresql.sh starts (127.0.0.1:5432, database gcagenttest, role gcagent).
 */
package oracle.sysman.gcagent.util.channel;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.agent.channel.ChannelFactory;
import oracle.sysman.emSDK.agent.channel.SqlChannel;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.sql.SqlConnection;

import org.junit.jupiter.api.Test;

/**
 * Works the SQL channel's connection cache against a local database. The channel hands back one
 * cache for equal connection requests. The cache hands out connections on which SqlConnection's
 * static helpers run statements and ref cursors. Closing a connection keeps it for reuse, while
 * terminating it does not. The server process ID of a session is how the tests tell a reused
 * connection from a new one.
 */
public class SqlConnectionCacheTest
{
    /**
     * Builds a connection request from properties for host, port, service, user and password. Only
     * the password varies between tests.
     */
    static SqlConnection database(String password)
    {
        Properties request = new Properties();
        request.setProperty("MachineName", "127.0.0.1");
        request.setProperty("Port", "5432");
        request.setProperty("ServiceName", "gcagenttest");
        request.setProperty("UserName", "gcagent");
        request.setProperty("Password", password);
        return new SqlConnection(request, null, null);
    }

    /**
     * pg_backend_pid names the server process behind this session, so two handles reporting the
     * same number share one session.
     */
    static int backendPid(Connection c) throws SQLException
    {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select pg_backend_pid()")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void pooledConnectionRunsAQueryAndIsReused() throws Exception
    {
        SqlChannel channel = ChannelFactory.getChannelFactory().newSqlChannel();
        SqlConnection db = database("gcagent-Secret1");
        oracle.sysman.emSDK.agent.channel.SqlConnectionCache cache = channel.openChannel(db);
        // A new but equal request yields the same cache object, so caches are matched by
        // connection details, not by request instance.
        assertSame(cache, channel.openChannel(database("gcagent-Secret1")));

        // One timing record follows the connection through open, query and close. The LOGOFF_END
        // check below shows that close records its phase there.
        SqlConnection.SqlPhaseTiming timing = new SqlConnection.SqlPhaseTiming(db);
        Connection c = cache.openConnection(null, null, timing);
        int pid = backendPid(c);
        CollectionFactory factory = new CollectionFactory(null, null);
        CollectionResult result = factory.newTableCollectionResult();
        ArrayList<Fetchlet.ColumnDesc> columns = new ArrayList<Fetchlet.ColumnDesc>();
        ArrayList<SqlConnection.inbind> binds = new ArrayList<SqlConnection.inbind>();
        // The string 40 is bound at position 1. The query casts it to int and adds 2, so the
        // answer column reads 42, and the first column holds the logged-in role.
        binds.add(new SqlConnection.inbind(1, "40"));
        // The cast means connections from this cache implement OracleConnection even on this
        // database.
        SqlConnection.ExecuteStatement((OracleConnection) c, result,
                "select current_user as who, cast(? as int) + 2 as answer", false, binds, null, 0, columns, timing, factory);
        Iterator<CollectionRow> rows = result.getCollectionRow();
        CollectionRow row = rows.next();
        assertEquals("gcagent", row.getCollectionValueIdx(0).toString());
        assertEquals("42", row.getCollectionValueIdx(1).toString());
        assertFalse(rows.hasNext());
        // ExecuteStatement also fills the column list, with names taken from the query's aliases.
        assertEquals("who", columns.get(0).getColumnName());
        cache.closeConnection(c, timing);
        assertNotNull(timing.getTime(SqlConnection.SqlTimingPhase.LOGOFF_END));

        // After close, the next open hands back the same session, this time with module and action
        // names and no timing.
        Connection again = cache.openConnection("module", "action", null);
        assertEquals(pid, backendPid(again), "the pooled connection is handed out again");
        // terminateConnection takes the session out of reuse, so the following open starts a
        // session with a different process ID.
        cache.terminateConnection(again);
        Connection fresh = cache.openConnection(null, null, null);
        assertNotEquals(pid, backendPid(fresh), "a terminated connection is not reused");
        cache.closeConnection(fresh, null);
    }

    @Test
    public void refCursorRowsGoToTheResult() throws Exception
    {
        SqlConnectionCache cache = new SqlConnectionCache(database("gcagent-Secret1"));
        Connection c = cache.openConnection(null, null, null);
        try (Statement s = c.createStatement()) {
            // Creates a function returning a refcursor over 1 to n. pg_temp makes it visible only
            // to this session, which is why the same connection calls it below.
            s.execute("create function pg_temp.gc_rows(n int) returns refcursor language plpgsql as "
                    + "$$ declare r refcursor; begin open r for select g, 'row' || g from generate_series(1, n) g; return r; end $$");
        }
        CollectionResult result = new CollectionFactory(null, null).newTableCollectionResult();
        ArrayList<SqlConnection.inbind> binds = new ArrayList<SqlConnection.inbind>();
        // Position 1 in the call escape is the returned cursor, so 3 is bound at position 2 as the
        // function argument, and the cursor yields rows 1, 2 and 3.
        binds.add(new SqlConnection.inbind(2, "3"));
        SqlConnection.ExecuteRefCursor((OracleConnection) c, result, "{? = call pg_temp.gc_rows(cast(? as int))}",
                "SQL_CURSOR", null, null, null, 1, binds);
        // Each cursor row becomes one result row, giving three.
        assertEquals(3, result.CollectionResultRowCnt());
        cache.terminateConnection(c);
    }

    @Test
    public void wrongPasswordGivesTheDriversError() throws Exception
    {
        SqlConnectionCache cache = new SqlConnectionCache(database("wrong-password"));
        SQLException e = assertThrows(SQLException.class, () -> cache.openConnection(null, null, null));
        // The driver's SQLState comes through unchanged. 28P01 is the server's invalid-password
        // code.
        assertEquals("28P01", e.getSQLState(), e.toString());
    }
}
