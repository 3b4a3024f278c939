/*
 * Hands out SqlConnectionCache objects from one static map shared by every SqlChannel instance,
 * keyed by an external name built from the connection and its computed cache name, so equal
 * connection definitions share one pool. openChannel creates entries on first use; getStatistics
 * and dumpConnections read the same map, and all three lock it so entries cannot be added while
 * another thread walks it.
 */
package oracle.sysman.gcagent.util.channel;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.sql.SqlConnection;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;

public class SqlChannel implements oracle.sysman.emSDK.agent.channel.SqlChannel
{
  private static Logger logger = LoggingManager.getLogger(SqlChannel.class);
	
  /**
   * Static, so entries last as long as the class; no method here removes them. Every access
   * synchronizes on this map.
   */
  private static Map <String, SqlConnectionCache> channelCache = new HashMap <String, SqlConnectionCache> ();
	
  
  /* (non-Javadoc)
   * @see oracle.sysman.emSDK.agent.channel.SqlChannel#openChannel(oracle.sysman.emSDK.agent.sql.SqlConnection)
   */
  @Override
  public SqlConnectionCache openChannel(SqlConnection sqlconnection) throws SQLException
  {
     // Synchronized to ensure no duplicates in the cache.
     synchronized (channelCache) {
        // The key combines the external name and the computed cache name; a second call with the
        // same key returns the existing entry rather than a new pool.
        String cacheName = SqlConnectionCache.formExternalName(sqlconnection, SqlConnection.computeCacheName(sqlconnection));
        if (channelCache.containsKey(cacheName)) {
          return channelCache.get(cacheName);
        }
        else {
          // Construction happens inside the lock, so concurrent callers for one key cannot create
          // two entries.
          SqlConnectionCache cacheEntry = new SqlConnectionCache(sqlconnection);
          channelCache.put (cacheName, cacheEntry);
          return cacheEntry;
        }
     }   
  }
 
  /**
   * Does nothing; cached entries stay in the shared map.
   */
  public void closeChannel() throws SQLException
  {
  }

  /* (non-Javadoc)
   * @see oracle.sysman.emSDK.agent.channel.SqlChannel#newSqlChannel()
   */
  @Override
  public SqlChannel newSqlChannel()
  {
    // A new instance still sees the same static cache.
    return new SqlChannel();
  }
  
  /**
   * Get Connection Pool statistics for all available cache entries.
   * 
   * @return List of Object arrays, one per cache entry with statistics.  The first value is the key of the
   * cached entry, the second the number of borrowed connections, the third the number of available connections,
   * the fourth the peak connections used, the fifth the average wait time for a connection (in mSecs), the sixth
   * the peak wait time, the seventh the average usage time for each connection (0 until connections are returned),
   * the eighth the number of pending connection requests and the ninth the total number of returned connections.
   * The last three values are the connection count, the connections established and the connections relinquished
   * for this cached entry.
   */
  public List<Object[]> getStatistics() 
  {
    List <Object[]> l = new  ArrayList <Object[]>();

     // Synchronized to prevent add/remove of entries while connections are being created
     synchronized (channelCache) {
       // Only entries whose pool returns statistics produce a row; the others are skipped, so the
       // list can be shorter than the cache.
       for (Map.Entry<String, SqlConnectionCache> e : channelCache.entrySet()) {
          SqlConnectionCache cacheEntry = e.getValue ();
          PoolDataSource pds = cacheEntry.getPool ();
          JDBCConnectionPoolStatistics statistics = pds.getStatistics();
          if (statistics != null) {
            Object [] values = new Object [12];
            values[0] = e.getKey();
            values[1] = statistics.getBorrowedConnectionsCount ();
            values[2] =  statistics.getAvailableConnectionsCount ();
            values[3] = statistics.getPeakConnectionsCount ();
            values[4] =statistics.getAverageConnectionWaitTime ();
            values[5] = statistics.getPeakConnectionWaitTime ();
            long cumulativeConnectionReturnedCount = statistics.getCumulativeConnectionReturnedCount();
            // Average use time is total use time divided by returned connections, e.g. 1200 ms
            // over 4 returns gives 300; with no returns it is 0, which also avoids a long division
            // by zero.
            if (cumulativeConnectionReturnedCount == 0) {
              values[6] = 0;
            }
            else {
              values[6] = statistics.getCumulativeConnectionUseTime () / cumulativeConnectionReturnedCount;
            }
            values[7] = statistics.getPendingRequestsCount ();
            values[8] = statistics.getCumulativeConnectionReturnedCount();

            // The last three values come from the entry's own counters, not from the pool.
            values[9] = cacheEntry.getConnectionStat().getConnectionCount();
            values[10] = cacheEntry.getConnectionStat().getConnectionEstablished();
            values[11] = cacheEntry.getConnectionStat().getConnectionRelinqueshed();

            l.add (values);
          }
       }
     }
     return l;
  }

  /**
   * Dump all connection definition and statistics to the specified Writer.
   * 
   * @param writer Writer where statistics for all the connections will be dumped to
   * @throws SQLException
   * @throws IOException
   */
  public static void dumpConnections (Writer writer) throws SQLException, IOException
  {
    // Synchronized to prevent add/remove of entries while dumps are being done
    synchronized (channelCache) {
      // The separator is written only between entries that were printed, never before the first.
      boolean separator_needed = false;
      for (Map.Entry<String, SqlConnectionCache> e : channelCache.entrySet()) {
         SqlConnectionCache cacheEntry = e.getValue ();
         PoolDataSource pds = cacheEntry.getPool ();
         JDBCConnectionPoolStatistics statistics = pds.getStatistics();
         if (statistics != null) {
           if (separator_needed) {
             writer.append("\n\n------------------------------------\n\n");
           }
           writer.append("Connection Cache Name = " + e.getKey() + "\n");
           // Each printed block holds the name, the cache properties, the pool counters and then
           // the entry's own connection counters.
           cacheEntry.getCacheProperties(writer);
           if (pds == null) {
             writer.append("*** No available statistics for this cache ***\n");
           } else {
             writer.append("\nNumber of active connections = " + statistics.getBorrowedConnectionsCount ());
             writer.append("\nNumber of available connections = " + statistics.getAvailableConnectionsCount ());
             writer.append("\nNumber of abandoned connections = " + statistics.getAbandonedConnectionsCount ());
             writer.append("\nAverage connection waittime (mSecs) = " + statistics.getAverageConnectionWaitTime ());
             writer.append("\nPeak connection waittime (mSecs) = " + statistics.getPeakConnectionWaitTime ());
             writer.append("\nAverage useage time (mSecs) = " + (statistics.getCumulativeConnectionReturnedCount() == 0 ? 0 : statistics.getCumulativeConnectionUseTime () / statistics.getCumulativeConnectionReturnedCount()));
             writer.append("\nPending requests = " + statistics.getPendingRequestsCount ());
             writer.append("\nTotal connections returned = " + statistics.getCumulativeConnectionReturnedCount());
             cacheEntry.dumpConnectionStat(writer);
           }
           separator_needed = true;
         }
      }
    }
  }
}
