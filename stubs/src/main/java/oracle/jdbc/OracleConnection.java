/*
 * Stand-in for the vendor's JDBC connection type (oracle.jdbc.OracleConnection), which no
 * public registry serves. Connections from the stand-in OracleDataSource and PoolDataSource
 * implement it over a PostgreSQL connection; abort() drops the physical connection at once.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
    public void abort() throws SQLException;

    /**
     * 0 when the database answers, -1 when it does not.
     */
    public int pingDatabase() throws SQLException;
}
