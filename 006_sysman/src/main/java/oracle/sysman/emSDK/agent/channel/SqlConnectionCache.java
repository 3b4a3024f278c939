/*
 * A cache (pool) of connections to one database as one user: hands out a connection, takes it
 * back, or drops it.
 */
package oracle.sysman.emSDK.agent.channel;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.sql.SqlConnection;

public interface SqlConnectionCache
{
    /**
     * A connection from the cache; module and action, when given, name the work to the database.
     */
    public Connection openConnection(String module, String action, SqlConnection.SqlPhaseTiming timing)
            throws SQLException, FetchletException;

    /** gives the connection back to the cache */
    public void closeConnection(Connection connection, SqlConnection.SqlPhaseTiming timing) throws SQLException;

    /** drops the connection at once, e.g. when its statement hangs */
    public void terminateConnection(Connection connection) throws SQLException;
}
