/*
 * Gives the connection cache of a database, one per database and user, made on first use.
 */
package oracle.sysman.emSDK.agent.channel;

import java.sql.SQLException;
import java.util.List;

import oracle.sysman.emSDK.agent.sql.SqlConnection;

public interface SqlChannel
{
    public SqlConnectionCache openChannel(SqlConnection sqlconnection) throws SQLException;

    public SqlChannel newSqlChannel();

    /**
     * One row a cache: name, borrowed, available, peak, average and peak wait (ms), average use
     * (ms), pending, returned, connections made, last made, last given back.
     */
    public List<Object[]> getStatistics();
}
