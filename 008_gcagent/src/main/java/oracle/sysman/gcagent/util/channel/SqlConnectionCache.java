/*
 * Wraps a UCP pool data source around the user, password and URL held by a SqlConnection, so that
 * SQL fetchlets can borrow and return pooled database connections. The constructor reads the agent
 * config properties once, sizes and times the pool, and names it after the target. openConnection
 * borrows a connection and, if a module or action is given, tags the session; closeConnection
 * gives it back, and terminateConnection aborts its socket. A small connectionStat object records
 * the last acquire and release times for dumps, and SQLExceptions wrapped by UCP are unwrapped
 * before they are rethrown.
 */
package oracle.sysman.gcagent.util.channel;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.sql.SqlConnection;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.Holder;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public class SqlConnectionCache implements oracle.sysman.emSDK.agent.channel.SqlConnectionCache
{

	// Notes about SqlConnectionCache:
 //1) The SqlConnection object is still used to derive the Username/Password/database URL information for 
 //   a SQL Connection.
 //2) SqlConnection uses the Timeout parameter to cap the amount of time to wait for a connection,
 //   as in done by looping around a connection get or by just waiting out the timeout and just giving up.
 //   this Timeout value becomes the setConnectionWaitTimeout value
 //3) A destroy function is not exposed here, rely on closeConnection to close/return the connection
 
	private static final String   CONNECTION_TYPE                      = "thin";
	/**
	 * Default for the wait, inactivity, time-to-live, check-interval and login timeouts below, and
	 * for the OCI cleanup interval.
	 */
	private static final int DEFAULT_TIMEOUT			= 300; 

	/**
	 * Paired with OCIPoolCleanupInterval; the larger of the two becomes the pool's connection wait
	 * timeout.
	 */
	private static final ConfigProperty<Integer> Connection_Timeout = Config
			.newIntProperty("SqlConnectionCache.Connection_Timeout",
					Integer.valueOf(DEFAULT_TIMEOUT));
	
	private static final ConfigProperty<Integer> OCIPoolCleanupInterval	=   Config.newIntProperty("OCIPoolCleanupInterval", Integer.valueOf(DEFAULT_TIMEOUT));

	private static final ConfigProperty<Integer> Connection_MinCacheLimit = Config
			.newIntProperty("SqlConnectionCache.Connection_MinCacheLimit",
					Integer.valueOf(0));

	/**
	 * Paired with MaxOCIConnectionPerTarget; the larger of the two becomes the maximum pool size.
	 * With both at their default of 10 the pool holds at most 10 connections, and raising either
	 * one to 25 gives 25.
	 */
	private static final ConfigProperty<Integer> Connection_MaxCacheLimit    = Config.newIntProperty("SqlConnectionCache.Connection_MaxCacheLimit", Integer.valueOf(10));
	
	private static final ConfigProperty<Integer> MaxOCIConnectionPerTarget    =   Config.newIntProperty("MaxOCIConnectionPerTarget", Integer.valueOf(10));

	private static final ConfigProperty<Integer> Connection_InitialLimit = Config
			.newIntProperty("SqlConnectionCache._InitialLimit",
					Integer.valueOf(0));

	/**
	 * When true, the pool validates each connection as it is borrowed.
	 */
	private static final ConfigProperty<Boolean> Connection_ValidateConnection = Config
			.newBooleanProperty(
					"SqlConnectionCache._ValidateConnection",
					Boolean.valueOf(true));

	private static final ConfigProperty<Integer> Connection_InactivityTimeout = Config
			.newIntProperty("SqlConnectionCache._InactivityTimeout",
					Integer.valueOf(DEFAULT_TIMEOUT));

	private static final ConfigProperty<Integer> Connection_AbandonedTimeout = Config
		    .newIntProperty("SqlConnectionCache._AbandonedTimeout",
		            Integer.valueOf(0));

	private static final ConfigProperty<Integer> Connection_TimeToLiveTimeout = Config
			.newIntProperty("SqlConnectionCache._TimeToLiveTimeout",
					Integer.valueOf(DEFAULT_TIMEOUT));

	private static final ConfigProperty<Integer> Connection_PropertyCheckInterval = Config
			.newIntProperty(
					"SqlConnectionCache._PropertyCheckInterval",
					Integer.valueOf(DEFAULT_TIMEOUT));

	private static final ConfigProperty<Integer> Connection_LoginTimeout = Config
			.newIntProperty("SqlConnectionCache._ConnectionLoginTimeout",
					Integer.valueOf(DEFAULT_TIMEOUT));

	/**
	 * Passed to the shared UCP pool manager as its JMX flag when the manager is first fetched.
	 */
	private static final ConfigProperty<Boolean> CONNECTION_POOL_JMX_MBEAN = Config
			.newBooleanProperty("_SqlConnectionCache.JMXMBean",
					Boolean.valueOf(false));

	private static final ConfigProperty<Boolean> connectWithTCPS = Config
			.newBooleanProperty("connectWithTCPS", Boolean.valueOf(false));

	private static Logger logger = LoggingManager
			.getLogger(SqlConnectionCache.class);

	private String cacheName;
	private String externalName;
	/**
	 * Lower-cased logon role sent as internal_logon; it stays null for a NORMAL or absent role, so
	 * no role property is set.
	 */
	private String role = null;

	/**
	 * Running record of pool use, kept for diagnostic dumps: acquire stamps the time and counts,
	 * ConnectionRelinqueshed only stamps the time.
	 */
	static class connectionStat
	{

		Date connectionEstablished = null;
		Date connectionRelinqueshed = null;
		int connections = 0;

		public Date getConnectionEstablished()
		{
			return connectionEstablished;
		}

		public Date getConnectionRelinqueshed()
		{
			return connectionRelinqueshed;
		}

		public int getConnectionCount()
		{
			return connections;
		}

		protected connectionStat()
		{

		}

		public void acquire()
		{
			connectionEstablished = new Date();
			// Nothing ever decrements this count, so it is the total number of successful borrows,
			// not the number of connections currently open.
			connections++;
		}

		/**
		 * Writes only the timestamps that have been set, so a cache that has never lent out a
		 * connection writes nothing.
		 */
		public void dumpConnectionStat(Writer writer) throws IOException
		{
			if (connectionEstablished != null)
				writer.append("\nConnection Last Established at "
						+ DateAdapter.dateToString(connectionEstablished));
			if (connectionRelinqueshed != null)
				writer.append("\nConnection Last Relinqueshed at "
						+ DateAdapter.dateToString(connectionRelinqueshed));
		}

		public void ConnectionRelinqueshed()
		{
			connectionRelinqueshed = new Date();
		}
	}

	private connectionStat connectionStats;

	private PoolDataSource pds;
	private Holder<UniversalConnectionPoolManager> mgr = new Holder<UniversalConnectionPoolManager>();

	protected PoolDataSource getPool()
	{
		return pds;
	}

	protected void getCacheProperties(Writer writer) throws IOException
	{

		// Repeats the constructor's max() rules and reads the config properties again at call
		// time, so the report shows the values the rules give now, not values read back from the
		// pool.
		int maxCache = Math.max(Connection_MaxCacheLimit.get(),
				MaxOCIConnectionPerTarget.get());
		int timeout = Math.max(Connection_Timeout.get(),
				OCIPoolCleanupInterval.get());
		
		writer.append("MinCacheLimit = "
				+ Integer.toString(Connection_MinCacheLimit.get()));
		writer.append("\nMaxPoolSize = " + Integer.toString(maxCache));
		writer.append("\nInitialLimit = "
				+ Integer.toString(Connection_InitialLimit.get()));
		writer.append("\nConnectionWaitTimeout = "
				+ Integer.toString(timeout));
		writer.append("\nValidationConnection = "
				+ Boolean.toString(Connection_ValidateConnection.get()));
		writer.append("\nInactivityTimeout = "
				+ Integer.toString(Connection_InactivityTimeout.get()));
		writer.append("\nAbandonedTimeout = "
				+ Integer.toString(Connection_AbandonedTimeout.get()));
		writer.append("\nTimeToLiveTimeout = "
				+ Integer.toString(Connection_TimeToLiveTimeout.get()));
		writer.append("\nPropertyCheckInterval = "
				+ Integer.toString(Connection_PropertyCheckInterval.get()));

	}

	public SqlConnectionCache(SqlConnection sqlconnection) throws SQLException
	{

		// A role that prints as "NORMAL" counts as no role; any other role, say SYSDBA, is passed
		// on as "sysdba".
		if (sqlconnection.getRole() != null){
			if (sqlconnection.getRole().toString().compareTo("NORMAL") != 0){
				role = sqlconnection.getRole().toString().toLowerCase();
			}else{
				role = null;
			}
			
		}else{
			role = null;
		}
		
		// Replaced by the TCPS properties that sqlconnection returns; the role and prelim flags
		// are then added to that object.
		Properties connProperties = new Properties();

        // get the number of connections
		// SqlConnection (for Oracle DB) sizes its cache off the maxConnections per target
		
        int maxCache = Math.max(Connection_MaxCacheLimit.get(),
				MaxOCIConnectionPerTarget.get());
		int timeout = Math.max(Connection_Timeout.get(),
				OCIPoolCleanupInterval.get());
        // Failure to get the UCP manager or set its JMX flag is only logged at debug level, and
        // the pool is still built.
        try
        {
            synchronized (mgr)
            {
                if (mgr.get() == null)
                {
                    mgr.set(UniversalConnectionPoolManagerImpl
                            .getUniversalConnectionPoolManager());
                    mgr.get().setJmxEnabled(CONNECTION_POOL_JMX_MBEAN.get());
                }
            }
        } catch (UniversalConnectionPoolException e)
        {
            if (logger.isDebugEnabled())
                logger.debug("UCP JMX Mbean control exception occurred",
                        e);
        }
        
		// Every setter below sits in one try block, so a failure at any of them ends construction
		// with the unwrapped SQLException and leaves connectionStats unset.
		pds = PoolDataSourceFactory.getPoolDataSource();
		try
		{
			// this must be set to an oracle datasource
			pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
			pds.setUser(sqlconnection.getUserName());
			// the password is passed in the clear for this call
			pds.setPassword(sqlconnection.getCleartext_Password());
			pds.setConnectionFactoryProperty("driverType", CONNECTION_TYPE);
			pds.setURL(SqlConnection.formURL(sqlconnection));
			connProperties = sqlconnection.setTCPSPropertiesForSqlFetchlet();
			if (role != null){
				connProperties.put("internal_logon", role);
			}
			if (sqlconnection.getPrelimMode()){
				connProperties.setProperty ("prelim_auth", "true");
			}
				
			// Connection properties are handed to the pool only when TCPS, role or prelim settings
			// added at least one entry.
			if (!connProperties.isEmpty())
				pds.setConnectionProperties(connProperties);
			pds.setMinPoolSize(Connection_MinCacheLimit.get());
			pds.setMaxPoolSize(maxCache);
			pds.setInitialPoolSize(Connection_InitialLimit.get());
			pds.setConnectionWaitTimeout(timeout);
			pds.setValidateConnectionOnBorrow(Connection_ValidateConnection
					.get());
			pds.setInactiveConnectionTimeout(Connection_InactivityTimeout
					.get());
			pds.setAbandonedConnectionTimeout(Connection_AbandonedTimeout.get());
			pds.setTimeToLiveConnectionTimeout(Connection_TimeToLiveTimeout
					.get());
			pds.setTimeoutCheckInterval(Connection_PropertyCheckInterval.get());
			pds.setLoginTimeout(Connection_LoginTimeout.get());
			// the pool is named after the external name derived from the cache name
			cacheName = SqlConnection.computeCacheName(sqlconnection);
			externalName = formExternalName(sqlconnection, cacheName);
			pds.setConnectionPoolName(externalName);
			
		} catch (SQLException se)
        {
            throw unwrapSQLException(se);
        }

		// Created only once configuration has succeeded, so any constructed cache has a stats
		// object for open and close to update.
		connectionStats = new connectionStat();
	}

	// externalized pool name: service name, connect descriptor or
	// machine:sid:port, followed by the cache name
	protected static String formExternalName(SqlConnection sqlconnection,
			String cacheName)
	{
		// Order of precedence is service name, then connect descriptor, then machine, SID and
		// port. For example, service "orcl" with cache name "c1" gives "orcl:c1".
		if (sqlconnection.getServiceName() != null)
			return sqlconnection.getServiceName() + ":" + cacheName;
		if (sqlconnection.getConnectDescr() != null)
			return sqlconnection.getConnectDescr() + ":" + cacheName;
		return sqlconnection.getMachineName() + ":" + sqlconnection.getSid()
				+ ":" + sqlconnection.getPort() + ":" + cacheName;
	}

	/**
	 * Brackets the pool borrow with CONNECT_START and CONNECT_END timing marks, so the measured
	 * time covers any wait for a free connection, up to the wait timeout.
	 */
	public java.sql.Connection openConnection(String module, String action,
			SqlConnection.SqlPhaseTiming timing) throws java.sql.SQLException,
			FetchletException
	{

		if (timing != null)
			timing.initSqlPhaseTiming(SqlConnection.SqlTimingPhase.CONNECT_START);

		Connection connection = null;

		try
		{
			// A UCP failure wrapping a SQLException surfaces here as the inner SQLException.
			connection = pds.getConnection();
			if (logger.isDebugEnabled())
				logger.debug(
						"SqlConnectionCache: Succeeded in acquiring connection in SQLConnectionCache");

		} catch (SQLException se)
        {
            throw unwrapSQLException(se);
        }

		if (connection == null)
		{
			throw new SQLException(
					"SqlConnectionCache: Failed to get a connection from the pool");
		}
		// Counted only after a non-null connection has been obtained; failed borrows leave the
		// stats untouched.
		connectionStats.acquire();

		if (timing != null)
			timing.initSqlPhaseTiming(SqlConnection.SqlTimingPhase.CONNECT_END);
		
		// set both MODULE and ACTION via a statement
		if (module == null && action == null)
			return connection;

		String statement;

		statement = "begin dbms_application_info.set_module(:1, :2); end;";

		ArrayList<SqlConnection.inbind> inbinds = new ArrayList<SqlConnection.inbind>(2);

		inbinds.add(new SqlConnection.inbind(1, module));
		inbinds.add(new SqlConnection.inbind(2, action));
		
		CollectionFactory collectionFactory = new CollectionFactory(null, null);
		boolean returned = false;
		try
		{
			// The cast requires the pooled connection to be an OracleConnection, or it throws
			// ClassCastException before any statement runs.
			SqlConnection.ExecuteStatement((OracleConnection) connection, null,
					statement, true, inbinds, null, 0, null, null,
					collectionFactory);
			returned = true;
		} catch (SQLException e)
		{
			// module is not set, the connection is still returned
			logger.error(e.getMessage(), e);
			returned = true;
		} finally
		{
			if (!returned)
			{
				try
				{
					connection.close();
				} catch (SQLException ce)
				{
					logger.error(ce.getMessage(), ce);
				}
			}
		}

		return connection;
	}

	/**
	 * Marks LOGOFF_START, closes the borrowed connection, then marks LOGOFF_END and stamps the
	 * release time. A null connection still gets both marks and the stamp.
	 */
	public void closeConnection(java.sql.Connection connection,
			SqlConnection.SqlPhaseTiming timing) throws java.sql.SQLException
	{
		if (timing != null)
			timing.initSqlPhaseTiming(SqlConnection.SqlTimingPhase.LOGOFF_START);

		if (connection != null)
        {
            try
            {
                // If close throws, the exception leaves at once, so LOGOFF_END and the release
                // stamp are skipped.
                connection.close();
            } catch (SQLException se)
            {
                throw unwrapSQLException(se);
            }
        }
		
		if (timing != null)
			timing.initSqlPhaseTiming(SqlConnection.SqlTimingPhase.LOGOFF_END);

		connectionStats.ConnectionRelinqueshed();
	}

	/**
	 * Takes an OracleConnection, or the cast throws ClassCastException. It does not touch timing
	 * or stats, so the caller still needs closeConnection afterwards.
	 */
	public void terminateConnection(java.sql.Connection connection)
			throws java.sql.SQLException
	{

		// OracleConnection.abort() closes the underlying (socket) connection
		// to the database without notifying the pool.
		// closeConnection can still be used to return the connection to
		// the pool.

		if (connection != null)
		{
			OracleConnection oconnection = (OracleConnection) connection;

			try
			{
			    oconnection.abort();
	         
			} catch (SQLException se)
            {
				throw unwrapSQLException(se);
			}
		}
	}

	protected void dumpConnectionStat(Writer writer) throws IOException
	{
		this.connectionStats.dumpConnectionStat(writer);

	}

	protected connectionStat getConnectionStat()
	{
		return this.connectionStats;
	}

    // returns the SQLException wrapped by a UCP exception, if any
    private SQLException unwrapSQLException (SQLException se)
    {
        if (se !=null && se.getCause() != null && 
              (se.getCause() instanceof UniversalConnectionPoolException) &&
              (se.getCause().getCause() != null) &&
               (se.getCause().getCause() instanceof SQLException))
            return (SQLException)se.getCause().getCause();
        else
            return se;
    }

}
