/*
 * Pings the local PostgreSQL (.ci/services.d/postgresql.sh, 127.0.0.1:5432, database gcagenttest)
 * with the JDBC ping fetchlet through the agent's fetchlet manager: on the right port the server
 * answers (refusing the ping's login), on a port where nothing listens the ping fails; a connect
 * string without a port and a ping count of 0 are refused.
 */
package oracle.sysman.gcagent.addon.fetchlet.jdbcping;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.fetchlet.AgentFetchletRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds a JDBC ping request from STDIN-prefixed entries, runs it through AgentFetchletRun and
 * keeps only the first result row; descriptor builds the connect string for a loopback port. The
 * tests read row values by index. Index 0 holds the transaction name, index 2 is "1" when the
 * server answered and "0" otherwise, and index 6 carries the failure message.
 */
public class JDBCPingFetchletTest
{
    @TempDir
    File tmp;

    /**
     * Two tries unless a test asks for another count.
     */
    private CollectionRow ping(String connectString) throws FetchletException
    {
        return ping(connectString, "2");
    }

    private CollectionRow ping(String connectString, String numTries) throws FetchletException
    {
        Properties request = new Properties();
        // A null connect string leaves the entry out of the request.
        if (connectString != null)
            request.setProperty("STDINConnectString", connectString);
        request.setProperty("STDINTxnName", "dbping");
        request.setProperty("STDINBeaconName", "beacon1");
        request.setProperty("STDINNumTries", numTries);
        ArrayList<Fetchlet.ColumnDesc> cols = new ArrayList<Fetchlet.ColumnDesc>();
        // next() on an empty iterator throws NoSuchElementException, so a run that yields no row
        // fails here.
        return AgentFetchletRun.collect("JDBCPing", tmp, "JDBCPing", request, cols,
            TargetID.generateID("beacon", "beacon1"), null).getCollectionRow().next();
    }

    private static String descriptor(int port)
    {
        // Uses SID gcagenttest, the name of the test database.
        return "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=127.0.0.1)(PORT=" + port
            + "))(CONNECT_DATA=(SID=gcagenttest)))";
    }

    @Test
    public void listenerUpOnRightPortAndDownOnWrongPort() throws Exception
    {
        CollectionRow up = ping(descriptor(5432));
        assertEquals("dbping", up.getCollectionValueIdx(0).toString());
        assertEquals("1", up.getCollectionValueIdx(2).toString());
        assertEquals("0", up.getCollectionValueIdx(4).toString());

        // Binds an ephemeral loopback port and closes it again, leaving a port where nothing
        // should be listening.
        int freePort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            freePort = s.getLocalPort();
        }
        CollectionRow down = ping(descriptor(freePort));
        assertEquals("0", down.getCollectionValueIdx(2).toString());
        assertTrue(down.getCollectionValueIdx(6).toString().contains("listener is down"));
    }

    @Test
    public void malformedConnectStringIsReported() throws Exception
    {
        // With no PROTOCOL and no PORT, the failure comes back in the row rather than as an
        // exception.
        CollectionRow row = ping("(DESCRIPTION=(ADDRESS=(HOST=127.0.0.1)))");
        assertEquals("0", row.getCollectionValueIdx(2).toString());
        assertEquals("The connect string is inappropriately formatted.", row.getCollectionValueIdx(6).toString());
        // A ping count of 0, by contrast, throws INTERNAL_EXCEPTION even with a valid descriptor.
        FetchletException e = assertThrows(FetchletException.class, () -> ping(descriptor(5432), "0"));
        assertEquals(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, e.getExceptionType());
    }
}
