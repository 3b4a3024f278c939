/*
 * Stand-in for the vendor's pool statistics (oracle.ucp.jdbc), which no public registry serves.
 * Times are in milliseconds.
 */
package oracle.ucp.jdbc;

public interface JDBCConnectionPoolStatistics
{
    public int getBorrowedConnectionsCount();

    public int getAvailableConnectionsCount();

    public int getPeakConnectionsCount();

    public int getAbandonedConnectionsCount();

    public long getAverageConnectionWaitTime();

    public long getPeakConnectionWaitTime();

    public long getCumulativeConnectionUseTime();

    public long getCumulativeConnectionReturnedCount();

    public int getPendingRequestsCount();
}
