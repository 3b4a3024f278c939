/*
 * Stand-in for the vendor's pooled data source (oracle.ucp.jdbc.PoolDataSource), which no public
 * registry serves. Sizes are connection counts, timeouts seconds.
 */
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Unlike the vendor's interface, which extends javax.sql.DataSource, this one extends nothing, so
 * it cannot be passed where a DataSource is wanted.
 */
public interface PoolDataSource
{
    public void setConnectionFactoryClassName(String className) throws SQLException;

    public void setConnectionFactoryProperty(String name, String value) throws SQLException;

    public void setUser(String user) throws SQLException;

    public void setPassword(String password) throws SQLException;

    public void setURL(String url) throws SQLException;

    public void setConnectionProperties(Properties props) throws SQLException;

    public void setMinPoolSize(int size) throws SQLException;

    public void setMaxPoolSize(int size) throws SQLException;

    public void setInitialPoolSize(int size) throws SQLException;

    public void setConnectionWaitTimeout(int seconds) throws SQLException;

    public void setValidateConnectionOnBorrow(boolean validate) throws SQLException;

    public void setInactiveConnectionTimeout(int seconds) throws SQLException;

    public void setAbandonedConnectionTimeout(int seconds) throws SQLException;

    public void setTimeToLiveConnectionTimeout(int seconds) throws SQLException;

    public void setTimeoutCheckInterval(int seconds) throws SQLException;

    public void setLoginTimeout(int seconds) throws SQLException;

    public void setConnectionPoolName(String name) throws SQLException;

    public Connection getConnection() throws SQLException;

    public JDBCConnectionPoolStatistics getStatistics();
}
