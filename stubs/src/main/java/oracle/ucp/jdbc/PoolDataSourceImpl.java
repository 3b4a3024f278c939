/*
 * Stand-in for the vendor's connection pool (oracle.ucp.jdbc), which no public registry serves.
 * Physical connections come from the stand-in OracleDataSource (PostgreSQL underneath). A
 * borrowed connection goes back to the pool on close(); abort() drops it. At most maxPoolSize
 * connections exist; a borrower waits up to connectionWaitTimeout seconds for a free one.
 * Idle connections older than the inactive timeout are dropped; with validation on, a dead idle
 * connection is replaced. Failures to connect are SQLExceptions caused by a
 * UniversalConnectionPoolException that carries the driver's SQLException, as the vendor's pool
 * reports them.
 */
package oracle.ucp.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.UniversalConnectionPoolException;

class PoolDataSourceImpl implements PoolDataSource, JDBCConnectionPoolStatistics
{
    private static class Idle
    {
        final Connection connection;
        final long since = System.currentTimeMillis();

        Idle(Connection connection)
        {
            this.connection = connection;
        }
    }

    private final Deque<Idle> idle = new ArrayDeque<Idle>();
    private final OracleDataSource factory = new OracleDataSource();
    private int maxPoolSize = Integer.MAX_VALUE;
    private int connectionWaitTimeout;
    private int inactiveConnectionTimeout;
    private boolean validateConnectionOnBorrow;
    private String poolName;
    private int total;
    private int borrowed;
    private int peak;
    private int pending;
    private long waitTimeTotal;
    private long waitCount;
    private long peakWaitTime;
    private long useTimeTotal;
    private long returnedCount;

    public void setConnectionFactoryClassName(String className) throws SQLException
    {
        if (!OracleDataSource.class.getName().equals(className))
            throw new SQLException("Unsupported connection factory: " + className);
    }

    /**
     * Only driverType reaches the factory and any other property is dropped, whereas the vendor's
     * pool passes every factory property on to the factory.
     */
    public void setConnectionFactoryProperty(String name, String value)
    {
        if (name.equals("driverType"))
            factory.setDriverType(value);
    }

    public void setUser(String user)
    {
        factory.setUser(user);
    }

    public void setPassword(String password)
    {
        factory.setPassword(password);
    }

    public void setURL(String url)
    {
        factory.setURL(url);
    }

    public void setConnectionProperties(Properties props)
    {
        factory.setConnectionProperties(props);
    }

    /**
     * The size is ignored, unlike the vendor's pool, which keeps at least this many connections
     * open.
     */
    public void setMinPoolSize(int size)
    {
        // connections are made on demand only
    }

    public synchronized void setMaxPoolSize(int size)
    {
        this.maxPoolSize = size;
    }

    /**
     * Ignored, unlike the vendor's pool, which opens this many connections when it starts.
     */
    public void setInitialPoolSize(int size)
    {
        // connections are made on demand only
    }

    public synchronized void setConnectionWaitTimeout(int seconds)
    {
        this.connectionWaitTimeout = seconds;
    }

    public synchronized void setValidateConnectionOnBorrow(boolean validate)
    {
        this.validateConnectionOnBorrow = validate;
    }

    public synchronized void setInactiveConnectionTimeout(int seconds)
    {
        this.inactiveConnectionTimeout = seconds;
    }

    /**
     * Ignored, unlike the vendor's pool, which takes back a borrowed connection left unused this
     * long.
     */
    public void setAbandonedConnectionTimeout(int seconds)
    {
        // borrowed connections are never taken back
    }

    /**
     * Ignored, unlike the vendor's pool, which takes back a borrowed connection held this long,
     * used or not.
     */
    public void setTimeToLiveConnectionTimeout(int seconds)
    {
        // borrowed connections are never taken back
    }

    public void setTimeoutCheckInterval(int seconds)
    {
        // timeouts are checked when a connection is borrowed
    }

    /**
     * Sets the process-wide DriverManager login timeout, which reaches every DriverManager
     * connection in the JVM, not only this pool's as in the vendor's data source.
     */
    public void setLoginTimeout(int seconds)
    {
        java.sql.DriverManager.setLoginTimeout(seconds);
    }

    public synchronized void setConnectionPoolName(String name)
    {
        this.poolName = name;
    }

    public Connection getConnection() throws SQLException
    {
        long start = System.currentTimeMillis();
        Connection physical = null;
        synchronized (this)
        {
            pending++;
            try
            {
                while (physical == null)
                {
                    Idle next = idle.pollFirst();
                    if (next != null)
                    {
                        boolean expired = inactiveConnectionTimeout > 0
                                && start - next.since > inactiveConnectionTimeout * 1000L;
                        if (expired || (validateConnectionOnBorrow && !next.connection.isValid(5)))
                        {
                            closeQuietly(next.connection);
                            total--;
                            continue;
                        }
                        physical = next.connection;
                    }
                    else if (total < maxPoolSize)
                    {
                        total++;
                        try
                        {
                            physical = factory.getConnection();
                        }
                        catch (SQLException e)
                        {
                            total--;
                            throw new SQLException("Unable to start the connection pool " + poolName,
                                    new UniversalConnectionPoolException("Cannot get connection", e));
                        }
                    }
                    else
                    {
                        long left = start + connectionWaitTimeout * 1000L - System.currentTimeMillis();
                        if (left <= 0)
                            throw new SQLException("No connection available in pool " + poolName + " within "
                                    + connectionWaitTimeout + "s (" + maxPoolSize + " in use)");
                        try
                        {
                            wait(left);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            throw new SQLException("Interrupted waiting for a connection", e);
                        }
                    }
                }
                long waited = System.currentTimeMillis() - start;
                waitTimeTotal += waited;
                waitCount++;
                peakWaitTime = Math.max(peakWaitTime, waited);
                borrowed++;
                peak = Math.max(peak, borrowed);
            }
            finally
            {
                pending--;
            }
        }
        return borrow(physical);
    }

    private synchronized void giveBack(Connection physical, long borrowedAt, boolean keep)
    {
        borrowed--;
        returnedCount++;
        useTimeTotal += System.currentTimeMillis() - borrowedAt;
        if (keep)
            idle.addFirst(new Idle(physical));
        else
            total--;
        notifyAll();
    }

    private OracleConnection borrow(final Connection physical)
    {
        final long borrowedAt = System.currentTimeMillis();
        return (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                new Class<?>[] { OracleConnection.class }, new InvocationHandler()
                {
                    private boolean closed;

                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                    {
                        String name = method.getName();
                        if (name.equals("isClosed") && args == null)
                            return closed;
                        if (name.equals("close") && args == null)
                        {
                            if (!closed)
                            {
                                closed = true;
                                boolean keep = !physical.isClosed();
                                if (keep && !physical.getAutoCommit())
                                    physical.rollback();
                                giveBack(physical, borrowedAt, keep);
                            }
                            return null;
                        }
                        if (name.equals("abort"))
                        {
                            if (!closed)
                            {
                                closed = true;
                                physical.abort(Runnable::run);
                                giveBack(physical, borrowedAt, false);
                            }
                            return null;
                        }
                        if (closed)
                            throw new SQLException("Connection is closed");
                        try
                        {
                            return method.invoke(physical, args);
                        }
                        catch (InvocationTargetException e)
                        {
                            throw e.getCause();
                        }
                    }
                });
    }

    private static void closeQuietly(Connection c)
    {
        try
        {
            c.close();
        }
        catch (SQLException e)
        {
            // dropped anyway
        }
    }

    public JDBCConnectionPoolStatistics getStatistics()
    {
        return this;
    }

    public synchronized int getBorrowedConnectionsCount()
    {
        return borrowed;
    }

    public synchronized int getAvailableConnectionsCount()
    {
        return idle.size();
    }

    public synchronized int getPeakConnectionsCount()
    {
        return peak;
    }

    /**
     * Fixed at 0 because nothing is reclaimed as abandoned here; the vendor's pool counts the
     * connections it reclaims.
     */
    public int getAbandonedConnectionsCount()
    {
        return 0;
    }

    public synchronized long getAverageConnectionWaitTime()
    {
        return waitCount == 0 ? 0 : waitTimeTotal / waitCount;
    }

    public synchronized long getPeakConnectionWaitTime()
    {
        return peakWaitTime;
    }

    public synchronized long getCumulativeConnectionUseTime()
    {
        return useTimeTotal;
    }

    public synchronized long getCumulativeConnectionReturnedCount()
    {
        return returnedCount;
    }

    public synchronized int getPendingRequestsCount()
    {
        return pending;
    }
}
