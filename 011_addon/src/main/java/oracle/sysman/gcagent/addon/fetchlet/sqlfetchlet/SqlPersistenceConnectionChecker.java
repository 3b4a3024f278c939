/*
 * Keeps one dedicated connection per target open (so the agent still gets in when the database
 * runs out of sessions) and checks it on its own thread every _sqlPersistenceCheckInterval
 * seconds: a connection that no longer answers is aborted and opened again. It records whether
 * the database answered, since when it is watched, how long it has been down, what it is doing,
 * and how long the request in progress has been waiting; the DatabasePersistence metric of the
 * SQL fetchlet reports these. Switched on by _enableSqlPersistence.
 */
package oracle.sysman.gcagent.addon.fetchlet.sqlfetchlet;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

class SqlPersistenceConnectionChecker implements Runnable {

	static final ConfigProperty<Boolean> enableSqlPersistence = Config.newBooleanProperty("_enableSqlPersistence", false);
	private static final ConfigProperty<Integer> checkInterval = Config.newIntProperty("_sqlPersistenceCheckInterval", 60);
	private static final Logger logger = LoggerFactory.getLogger(SqlPersistenceConnectionChecker.class);

	private final TargetID targetId;
	private volatile SqlFetchlet.ConnectionParameters params;
	private OracleConnection connection;
	private Thread thread;
	private volatile boolean stopped;
	private volatile boolean up;
	private volatile String phase = "INITIAL";
	private final long monitoredSince = System.currentTimeMillis();
	private volatile long downSince;
	private volatile long requestSince;

	SqlPersistenceConnectionChecker(TargetID targetId) {
		this.targetId = targetId;
	}

	/**
	 * Starts watching the target's database with the connection parameters of the collection
	 * that asked for it.
	 */
	synchronized void acquire(SqlFetchlet.ConnectionParameters params, TargetID targetId, FetchletContext context) {
		this.params = params;
		if (thread == null) {
			thread = new Thread(this, "SqlPersistence " + targetId);
			thread.setDaemon(true);
			thread.start();
		}
	}

	synchronized void stop() {
		stopped = true;
		phase = "STOPPED";
		if (thread != null) {
			thread.interrupt();
		}
	}

	public void run() {
		while (!stopped) {
			check();
			try {
				Thread.sleep(checkInterval.get().intValue() * 1000L);
			} catch (InterruptedException e) {
				break;
			}
		}
		closeConnection();
	}

	private void check() {
		requestSince = System.currentTimeMillis();
		try {
			if (connection != null) {
				phase = "PINGING";
				if (connection.pingDatabase() != 0) {
					closeConnection();
				}
			}
			if (connection == null) {
				phase = "CONNECTING";
				connection = (OracleConnection) SqlFetchlet.acquireDedicatedConnection(params);
			}
			up = true;
			downSince = 0;
		} catch (SQLException e) {
			logger.debug("persistent connection of " + targetId + " failed: " + e.getMessage());
			closeConnection();
			if (up || downSince == 0) {
				downSince = System.currentTimeMillis();
			}
			up = false;
		} finally {
			requestSince = 0;
			if (!stopped) {
				phase = "WAITING";
			}
		}
	}

	private void closeConnection() {
		if (connection != null) {
			try {
				connection.abort();
			} catch (SQLException e) {
			}
			connection = null;
		}
	}

	String getStatus() {
		return up ? "UP" : "DOWN";
	}

	String getTimeMonitored() {
		return seconds(monitoredSince);
	}

	String getTimeDown() {
		return up ? "0" : seconds(downSince);
	}

	String getMonitoringPhase() {
		return phase;
	}

	String getRequestOutstanding() {
		return seconds(requestSince);
	}

	private static String seconds(long since) {
		return (since == 0) ? "0" : String.valueOf((System.currentTimeMillis() - since) / 1000);
	}
}
