/*
 * Stand-in for the vendor's pool factory (oracle.ucp.jdbc.PoolDataSourceFactory), which no
 * public registry serves: each call gives a new, empty pool.
 */
package oracle.ucp.jdbc;

public class PoolDataSourceFactory
{
    public static PoolDataSource getPoolDataSource()
    {
        return new PoolDataSourceImpl();
    }
}
