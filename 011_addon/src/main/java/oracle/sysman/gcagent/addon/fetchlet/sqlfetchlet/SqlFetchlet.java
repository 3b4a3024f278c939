/*
 * Runs a SQL statement or procedural call against an Oracle database for the agent and returns the
 * rows as a collection result. getMetric parses the request into connection, general and bind
 * parameter objects. It then opens either a pooled connection from the SQL channel cache or a
 * dedicated connection kept per target and metric name, executes through SqlConnection, optionally
 * transposes the result, and then releases or keeps the connection. Dedicated connections and
 * per-target persistence checkers live in static maps shared by every instance; lifecycle events
 * abort or stop them, and internal metrics report on them. The instance fields oconnection and
 * cache hold the current call's connection so interruptFetchlet can cut it off.
 */
package oracle.sysman.gcagent.addon.fetchlet.sqlfetchlet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.channel.ChannelFactory;
import oracle.sysman.emSDK.agent.channel.SqlChannel;
import oracle.sysman.emSDK.agent.channel.SqlConnectionCache;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.CacheableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.FetchletMetric;
import oracle.sysman.emSDK.agent.fetchlet.FetchletParameterList;
import oracle.sysman.emSDK.agent.fetchlet.InterruptableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.TargetLifecycle;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.agent.sql.SqlConnection;
import oracle.sysman.emSDK.agent.util.param.AddonParameter;
import oracle.sysman.emSDK.agent.util.param.AddonParameterList;
import oracle.sysman.emSDK.agent.util.tokenizer.Tokenizer;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.Holder;

public class SqlFetchlet implements FetchletParameterList, InterruptableFetchlet, FetchletMetric, CacheableFetchlet, TargetLifecycle {

	/**
	 * Agent-wide list of error prefixes, null by default; prefixSkipIDforIgnoreErrors reads it
	 * only when the request sets addnlOraErrorsBool.
	 */
	private static final ConfigProperty<String> IgnoreDownOraErrorList = Config.newStringProperty(
			"IgnoreDownOraErrorList", null);

	private static final ConfigProperty<Boolean> connectWithTCPS = Config.newBooleanProperty("connectWithTCPS", false);

	private static Logger logger = LoggerFactory.getLogger(SqlFetchlet.class);

	/**
	 * Every request key the fetchlet understands; the nested parameter classes look values up
	 * through params.get by these names, so any new key read there must also be added here.
	 */
	public static final AddonParameterList params = new AddonParameterList() {
		{
			// connect descriptor content parameters:
			add(new AddonParameter("MachineName", false, false));
			add(new AddonParameter("Port", false, false));
			add(new AddonParameter("Protocol", false, false));
			add(new AddonParameter("SID", false, false));
			add(new AddonParameter("ServiceName", false, false));
			add(new AddonParameter("ConnectDescriptor", false, false));
			add(new AddonParameter("OidRepSchemaName", false, true));
			add(new AddonParameter("OracleHome", false, true));
			add(new AddonParameter("UserName", false, false));
			add(new AddonParameter("password", false, false));
			add(new AddonParameter("Role", false, false));
			// general statement content parameters
			add(new AddonParameter("STATEMENT", false, false));
			add(new AddonParameter("FILENAME", false, false));
			add(new AddonParameter("NUMROWS", false, false));
			// bind parameters content:
			add(new AddonParameter("SQLINPARAM", true, false));
			add(new AddonParameter("SQLOUTPARAMPOS", false, false));
			add(new AddonParameter("SQLOUTPARAMTYPE", false, false));
			add(new AddonParameter("SQLWARNINGPARAMPOS", false, false));
			add(new AddonParameter("transpose", false, false));
			// message filtering control and other behavior qualifying parameters:
			add(new AddonParameter("ignoreDownOraErrorsBool", false, false));
			add(new AddonParameter("addnlOraErrorsBool", false, false));
			add(new AddonParameter("addnlOrOverrideDownOraErrors", false, false));
			add(new AddonParameter("dedicatedConnection", false, false));
		}
	};

	/**
	 * Module prefix handed to the connection cache; getMetric appends the target type name to it.
	 */
	private static final String MODULE = "emagent_SQL_";

	public AddonParameterList getParameterList() {
		return params;
	}

	enum BindType {
		SQL_Fetchlet_STRING
	}

	/**
	 * Connection details parsed from the request; an IllegalArgumentException raised by
	 * SqlConnection becomes an INTERNAL_EXCEPTION, so callers only see FetchletException.
	 */
	public class ConnectionParameters { // Connection specification parameters
		// class containment:
		SqlConnection connection;
		String OidRepSchemaName;
		String OracleHome;
		boolean dedicatedConnection;

		protected ConnectionParameters(Properties request, Map<String, Credential> credentials, TargetID targetId)
				throws FetchletException {
			try {
				connection = new SqlConnection(request, credentials, targetId);
				// Defaults to false, so a request uses the pooled connection cache unless it asks
				// for a dedicated connection.
				dedicatedConnection = params.get("dedicatedConnection").getBooleanValue(request, false);
			} catch (IllegalArgumentException e) {
				throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, e.getMessage(),
						e);
			}
		}

		protected SqlConnection getSqlConnection() {
			return connection;
		}

		protected String getOidRepSchemaName() {
			return OidRepSchemaName;
		}

		protected String getOracleHome() {
			return OracleHome;
		}

		protected boolean isDedicatedConnection() {
			return dedicatedConnection;
		}
	}

	/**
	 * Statement text, row limit and error-filtering flags taken from the request; the constructor
	 * fails before any connection is opened.
	 */
	protected class GeneralParameters { // Request general parameters
		String Statement;
		String Filename;
		int Numrows;
		private boolean ignoreDownOraErrors;
		private boolean addnlOraErrors;
		private String addnlOrOverrideDownOraErrors; // comma separated
														// ora-errors

		protected GeneralParameters(Properties request) throws FetchletException {

			Statement = params.get("STATEMENT").getStringValue(request);
			Filename = params.get("FILENAME").getStringValue(request);

			// File contents replace any STATEMENT value, and each line is followed by "\n" so
			// lines stay separate; two lines "SELECT 1" and "FROM dual" become "SELECT 1\nFROM
			// dual\n".
			if (Filename != null) {
				StringBuffer buffer = new StringBuffer();
				BufferedReader in = null;
				try {
					in = new BufferedReader(new FileReader(Filename));
					String buf = null;
					while ((buf = in.readLine()) != null) {
						buffer.append(buf);
						buffer.append("\n");
					}
					Statement = buffer.toString();
				} catch (IOException e) {
					throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
							"I/O reading reading from file " + Filename, e);
				} finally {
					// Runs on both success and I/O failure, so the reader is always released.
					FileUtils.silentClose(in);
				}
			}

			// Reached only when both keys are absent, because a successful file read always sets
			// Statement.
			if (Statement == null && Filename == null) {
				throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
						"Request does not contain sql statement");
			}

			if (Statement != null) { // lose trailing ;
				String trimStmt = Statement.trim();
				if (trimStmt.endsWith(";")) {
					String trimStmtUC = trimStmt.toUpperCase();
					// The semicolon is dropped unless the text contains both BEGIN and END in any
					// case, so procedural blocks keep it; "select * from t;" becomes "select *
					// from t", while "begin p; end;" stays unchanged.
					if (trimStmtUC.indexOf("BEGIN") == -1 || trimStmtUC.indexOf("END") == -1) {
						int len = trimStmt.length();
						trimStmt = trimStmt.substring(0, len - 1);
						if (logger.isTraceEnabled()) {
							logger.trace("Trimming statement from " + Statement + " to " + trimStmt);
						}
						Statement = trimStmt;
					}
				}
			}

			// Get number of rows to process/return
			Numrows = params.get("NUMROWS").getIntValue(request, 0);
			// Zero, the default, is allowed and is passed unchanged to the result factory and to
			// the executor.
			if (Numrows < 0) {
				throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
						"Invalid value '" + Numrows + "' for NUMROWS in request");
			}

			// delivery error filtering
			ignoreDownOraErrors = params.get("ignoreDownOraErrorsBool").getBooleanValue(request, false);
			addnlOraErrors = params.get("addnlOraErrorsBool").getBooleanValue(request, false);
			addnlOrOverrideDownOraErrors = params.get("addnlOrOverrideDownOraErrors").getStringValue(request);
		}

		protected String getStatement() {
			return Statement;
		}

		protected String getFilename() {
			return Filename;
		}

		protected int getNumrows() {
			return Numrows;
		}

		protected boolean getIgnoreDownOraErrors() {
			return ignoreDownOraErrors;
		}

		protected boolean getAddnlOraErrors() {
			return addnlOraErrors;
		}

		protected String getAddnlOrOverrideDownOraErrors() {
			return addnlOrOverrideDownOraErrors;
		}
	}

	/**
	 * Bind settings validated in two passes: a scan over every property name collects input binds
	 * and rejects malformed keys, then the collected binds are checked for count, position range
	 * and duplicates.
	 */
	protected class BindParameters {
		/**
		 * Caps both the number of input binds and the highest bind position.
		 */
		private static final int MAX_INPARAMS = 25;

		int SQLOutParamPos;
		String SQLOutParamType;
		boolean Transpose;

		ArrayList<SqlConnection.inbind> SQLInParam = null;

		private int SQLWarnParamPos;

		protected BindParameters(Properties request) throws FetchletException {

			// validate input parameters for out of range argument:
			Enumeration<?> e = request.propertyNames();
			int maxId = 0;
			// Records bind positions already seen during the second pass, so a duplicate position
			// is rejected.
			BitSet usedBindPos = new BitSet(maxId);
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				// Bind Parameter:
				if (key.startsWith(params.get("SQLINPARAM").getName(), 0)) {
					// The text after "SQLINPARAM" is the bind position, so "SQLINPARAM2" with
					// value "x" binds "x" at position 2; a non-numeric suffix is rejected as a
					// usage error.
					String paramid = key.substring("SQLINPARAM".length());
					if (paramid.length() == 0) {
						throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
								"Invalid name-value pair 'SQLINPARAM' for SQL input parameter");
					}
					if (SQLInParam == null) {
						SQLInParam = new ArrayList<SqlConnection.inbind>();
					}
					int id;
					try {
						id = Integer.parseInt(paramid);
					} catch (NumberFormatException nfe) {
						throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
								"Invalid name-value pair '" + key + "' for SQL input parameter", nfe);
					}
					// negative positions are raised to zero
					id = Math.max(id, maxId);
					SQLInParam.add(new SqlConnection.inbind(id, request.getProperty(key)));
				}

				// only the exact parameter name is accepted
				if (key.startsWith(params.get("SQLOUTPARAMPOS").getName(), 0)) {
					// A key such as "SQLOUTPARAMPOS1" fails here, because output positions cannot
					// carry a suffix.
					if (key.compareTo(params.get("SQLOUTPARAMPOS").getName()) != 0) {
						throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
								"Invalid SQLOUTPARAMPOS");
					}
				}
				// only the exact parameter name is accepted
				if (key.startsWith(params.get("SQLOUTPARAMTYPE").getName(), 0)) {
					if (key.compareTo(params.get("SQLOUTPARAMTYPE").getName()) != 0) {
						throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
								"Invalid SQLOUTPARAMTYPE");
					}
				}
			}

			// 3. get actual value of 'SQLOUTPARAMTYPE'
			SQLOutParamType = params.get("SQLOUTPARAMTYPE").getStringValue(request);

			// check that SQLOutParamPos is provided if SQLOutParamType is given
			SQLOutParamPos = params.get("SQLOUTPARAMPOS").getIntValue(request, 0);
			// Position 0 means no output bind everywhere below, so a type given without a position
			// is rejected.
			if ((null != SQLOutParamType) && (SQLOutParamPos == 0)) {
				throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
						"SQLOUTPARAMPOS - specified parameter required");
			}

			// A malformed value is reported with the raw string from the request rather than the
			// parser's own message.
			try {
				SQLWarnParamPos = params.get("SQLWARNINGPARAMPOS").getIntValue(request, 0);
			} catch (FetchletException f) {
				throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
						"Invalid value " + params.get("SQLWARNINGPARAMPOS").getStringValue(request)
								+ " for SQLWARNINGPARAMPOS param");
			}

			// Position 0 means no warning bind; a warning needs an output bind because
			// ExecuteStatement gathers both into one out-bind list.
			if ((SQLWarnParamPos != 0) && (SQLOutParamPos == 0)) {
				throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
						"SQLWARNINGPARAMPOS - must be specified in conjuction with SQLOUTPARAMPOS");
			}

			// The count is checked before positions; SQLINPARAM1 and SQLINPARAM01 both parse to 1
			// and are rejected as duplicates, and a position above 25 is rejected even when there
			// are fewer binds.
			if (null != SQLInParam) {
				if (SQLInParam.size() > MAX_INPARAMS) {
					throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
							"SQL input parameters more than "+MAX_INPARAMS);
				}
				Iterator<SqlConnection.inbind> i = SQLInParam.iterator();
				while (i.hasNext()) {
					SqlConnection.inbind desc = i.next();
					if (usedBindPos.get(desc.getbindPos())) { // Already in use?
						throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
								"SQLINPARAM(" + desc.getbindPos() + ")");
					}
					// bind position must not exceed the maximum
					if (desc.getbindPos() > MAX_INPARAMS) { // Too many
						throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
								"Too many SQL input parameters");
					}
					usedBindPos.set(desc.getbindPos());
				}
			}
			// Defaults to false; getMetric applies it after the statement has run.
			Transpose = params.get("transpose").getBooleanValue(request, false);
		}

		/**
		 * Returns 0 when the request carried no SQLINPARAM keys.
		 */
		protected int getSQLInParamCnt() {
			if (SQLInParam != null) {
				return SQLInParam.size();
			}
			return 0;
		}

		protected int getSQLOutParamPos() {
			return SQLOutParamPos;
		}

		protected String getSQLOutParamType() {
			return SQLOutParamType;
		}

		protected boolean getTranspose() {
			return Transpose;
		}

		/**
		 * Null when no input binds were given; passed unchanged to SqlConnection.
		 */
		protected ArrayList<SqlConnection.inbind> getInputParams() {
			return SQLInParam;
		}

		// Getter for SQL Warning Parameter Position
		public int getSQLWarnParamPos() {
			return SQLWarnParamPos;
		}

	}

	/**
	 * Holds the connection of the call in progress so interruptFetchlet can reach it; each
	 * getMetric call overwrites it.
	 */
	private Connection oconnection = null;
	/**
	 * Set only on the pooled path; interruptFetchlet uses its presence to choose
	 * terminateConnection over abort.
	 */
	private SqlConnectionCache cache = null;

	/**
	 * Key for the dedicated connection map: a target plus a metric name, so each metric of a
	 * target gets its own connection.
	 */
	static class DedicatedConnectionHolder {
		private TargetID targetId;
		private String metricName;
		private int hashCode;

		public DedicatedConnectionHolder(TargetID targetId, String metricName) {
			this.targetId = targetId;
			this.metricName = metricName;
			// Hash computed once from "target;metric"; the fields are not reassigned after
			// construction in the shown code.
			this.hashCode = (targetId + ";" + metricName).hashCode();
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal when metric name and target ID both match, with two nulls counted as equal.
			if (this == obj)
				return true;
			if (!(obj instanceof DedicatedConnectionHolder))
				return false;
			DedicatedConnectionHolder other = (DedicatedConnectionHolder) obj;
			if (metricName == null) {
				if (other.metricName != null)
					return false;
			} else if (!metricName.equals(other.metricName))
				return false;
			if (targetId == null) {
				if (other.targetId != null)
					return false;
			} else if (!targetId.equals(other.targetId))
				return false;
			return true;
		}

		public TargetID getTargetId() {
			return targetId;
		}

		public String getMetricName() {
			return metricName;
		}

	}

	/**
	 * Shared by all instances; each key maps to a Holder whose monitor serializes ping, reconnect
	 * and abort for that connection. getMetric removes an entry after a failure, while
	 * removeDedicatedConnections only empties the holder.
	 */
	private static final ConcurrentHashMap<DedicatedConnectionHolder, Holder<OracleConnection>> dedicatedConnections = new ConcurrentHashMap<DedicatedConnectionHolder, Holder<OracleConnection>>();
	/**
	 * A plain HashMap; every use in the shown code synchronizes on the map itself.
	 */
	private static final Map<TargetID, SqlPersistenceConnectionChecker> persistenceConnectionChecker = new HashMap<TargetID, SqlPersistenceConnectionChecker>();

	/**
	 * Opens a new thin-driver connection outside any pool from the parsed connection details; the
	 * caller owns the returned connection and must close or abort it.
	 */
	protected static Connection acquireDedicatedConnection(ConnectionParameters connectionParams) throws SQLException {
		OracleDataSource ods = new OracleDataSource();
		String url;
		String role;
		SqlConnection sqlconnection = connectionParams.getSqlConnection();

		url = SqlConnection.formURL(sqlconnection);
		ods.setUser(sqlconnection.getUserName());
		ods.setPassword(sqlconnection.getCleartext_Password());
		ods.setDriverType("thin");
		ods.setURL(url);
		// The property set from SqlConnection carries the TCPS settings; the role is added to the
		// same object before it is handed to the data source.
		Properties p = sqlconnection.setTCPSPropertiesForSqlFetchlet();
		role = sqlconnection.getRole();
		// A role other than NORMAL, such as SYSDBA, is sent as internal_logon; a null role or
		// NORMAL adds nothing.
		if (role != null && role.compareTo("NORMAL") != 0) {
			p.put("internal_logon", role);
		}
		ods.setConnectionProperties(p);

		if (logger.isDebugEnabled()) {
			logger.debug("SqlFetchlet: Connect URL: " + url);
		}

		Connection con = ods.getConnection();

		if (logger.isTraceEnabled()) {
			logger.debug("SqlFetchlet: Succeeded in acquiring connection");
		}

		return con;
	}

	private String getSQLStatement(GeneralParameters general) {
		return general.getStatement();
	}

	/**
	 * Chooses between the generic ref-cursor executor and the plain or callable statement
	 * executor, then adds any warning returned through an out bind to the result.
	 */
	protected void ExecuteStatement(String statement_to_execute, CollectionResult result, BindParameters bind,
			GeneralParameters general, Connection oconnection, ArrayList<Fetchlet.ColumnDesc> columnDesc,
			SqlConnection.SqlPhaseTiming timing, CollectionFactory factory) throws SQLException, FetchletException {
		ArrayList<SqlConnection.outbind> outBinds = null;

		// The output type SQL_CURSOR takes the ref-cursor path; no output position, or any other
		// (or no) output type, takes the ExecuteStatement path.
		if (bind.getSQLOutParamPos() != 0 && "SQL_CURSOR".equals(bind.getSQLOutParamType())) {
			// generic REF cursor support for procedural calls
			SqlConnection.ExecuteRefCursor((OracleConnection) oconnection, result, statement_to_execute,
					bind.getSQLOutParamType(), columnDesc, timing, factory, bind.getSQLOutParamPos(),
					bind.getInputParams());
		} else {
			if (bind.getSQLOutParamPos() != 0) {
				// The output position is added first and the warning position second; the warning
				// handling below relies on this order when it reads index 1.
				outBinds = new ArrayList<SqlConnection.outbind>();
				outBinds.add(new SqlConnection.outbind(bind.getSQLOutParamPos(), 1));
				// Warning specified one, add it to be retrieved from callable
				// stmt.
				if (bind.getSQLWarnParamPos() != 0) {
					outBinds.add(new SqlConnection.outbind(bind.getSQLWarnParamPos(), 1));
				}
			}
			// Handle simple statement or callable OUT MIDs
			SqlConnection.ExecuteStatement((OracleConnection) oconnection, result, statement_to_execute,
					bind.getSQLOutParamPos() != 0, bind.getInputParams(), outBinds, general.getNumrows(), columnDesc,
					timing, factory);
		}

		// handle warning message from statement
		if (bind.getSQLWarnParamPos() != 0 && outBinds != null) {
			// The warning text comes from the second out bind after execution has filled it in.
			if (result != null) {
				result.addWarningMsg(outBinds.get(1).getoutValue());
			}
		}
	}

	private void ProcessWarning(String warning, CollectionResult result) {
		result.addWarningMsg(warning);
	}

	/**
	 * Validates the request, obtains a connection, runs the statement and returns the table
	 * result. A SQL failure while connecting becomes INTERNAL_EXCEPTION, and a SQL failure while
	 * executing becomes ALERTABLE_EXCEPTION, with the message possibly marked for skipping.
	 */
	public CollectionResult getMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc,
			CollectionFactory factory, FetchletContext context, TargetID targetid, Map<String, Credential> credentials)
					throws FetchletException {

		CollectionResult Result;
		// A null request is rejected before any parsing.
		if (request == null) {
			throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, "Null input");
		}

		// 1. Validate connection parameters:
		// instantiate objects for connection,request and metric parameters:
		ConnectionParameters connectionParams = new ConnectionParameters(request, credentials, targetid);
		// Parsing runs in the order connection, general, bind; each constructor throws on invalid
		// input, so nothing is opened for a malformed request.
		GeneralParameters GeneralParams = new GeneralParameters(request);
		BindParameters BindParams = new BindParameters(request);

		// 2. validate client input sufficiency:
		if ((connectionParams.getSqlConnection().getMachineName() == null
				|| connectionParams.getSqlConnection().getConnectDescr() == null)
				&& connectionParams.getSqlConnection().getUserName() == null) {
			// Thrown only when the user name is missing and at least one of machine name or
			// connect descriptor is missing; any request with a user name passes this check.
			throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
					"MachineName and UserName must both be specified");
		}

		// 3. Create and save the result once everything else succeeded...
		Result = factory.newTableCollectionResult(GeneralParams.getNumrows());

		// 3b. instantiate a connection timer for the document
		SqlConnection connection = connectionParams.connection;
		// One timing object follows the call through cache open, execution and cache close.
		SqlConnection.SqlPhaseTiming timing = new SqlConnection.SqlPhaseTiming(connection);

		// 4. Open a SQL connection.
		oconnection = null;
		cache = null;
		DedicatedConnectionHolder holder = null;
		try {
			// The key is built only for dedicated connections and uses METRIC_NAME from the
			// fetchlet environment.
			if (connectionParams.isDedicatedConnection()) {
				holder = new DedicatedConnectionHolder(targetid,
						context.getEnvironment().getProperty("METRIC_NAME"));
			}

			logger.trace("Acquiring connection");
			if (connectionParams.isDedicatedConnection()) {
				if (logger.isTraceEnabled()) {
					logger.trace("Acquiring dedicated connection");
				}
				Holder<OracleConnection> connectionHolder = new Holder<OracleConnection>();
				// putIfAbsent makes concurrent callers for the same key share one Holder; a caller
				// that loses the race adopts the existing one.
				Holder<OracleConnection> insertResult = dedicatedConnections.putIfAbsent(holder, connectionHolder);
				if (insertResult != null) {
					// we already have a connection for this target/metricName
					// combination. Use the
					// dedicated connection holder which is already present.
					connectionHolder = insertResult;
				}
				// get connection holder
				synchronized (connectionHolder) {
					// Under the holder's lock only one thread pings or replaces this connection;
					// statement execution later runs outside the lock.
					OracleConnection oracleConnection = connectionHolder.get();
					if (oracleConnection != null) {
						int pingRes;
						try {
							pingRes = oracleConnection.pingDatabase();
							oconnection = oracleConnection;
						} catch (SQLException e) {
							pingRes = -1;
						}
						// A non-zero ping result or a ping SQLException leads to the old
						// connection being aborted and replaced with a fresh one.
						if (pingRes != 0) {
							oracleConnection.abort();
							connectionHolder
									.set((OracleConnection) acquireDedicatedConnection(connectionParams));
							oconnection = connectionHolder.get();
						}
					} else {
						// An empty holder, either new or emptied by removeDedicatedConnections,
						// gets a fresh connection.
						connectionHolder.set((OracleConnection) acquireDedicatedConnection(connectionParams));
						oconnection = connectionHolder.get();
					}
				}
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("Acquiring connection cache entry");
				}
				// A new channel is asked for the cache entry on each call; the connection is
				// tagged with the module prefix plus target type, and with the metric name.
				cache = getSqlConnectionCacheEntry(connectionParams.getSqlConnection());
				oconnection = cache.openConnection(MODULE + targetid.getTypeName(),
						context.getEnvironment().getProperty("METRIC_NAME"), timing);
			}
		} catch (SQLException e) {
			// Connection failure cleanup: a dedicated connection is closed and its map entry
			// removed, a pooled one is returned to the cache; errors while closing are ignored and
			// the original error is wrapped.
			if (oconnection != null) {
				if (logger.isTraceEnabled()) {
					logger.trace("SqlFetchlet caught exception:", e);
				}
				try {
					if (connectionParams.isDedicatedConnection()) {
						oconnection.close();
						dedicatedConnections.remove(holder);
					} else {
						cache.closeConnection(oconnection, timing);
					}
				} catch (SQLException e1) {
					// ignore.
				}
			}
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
					"Failed to connect", e);
		}

		// At most one persistence checker is created per target, only for dedicated connections
		// with the config switch on; the check and the put run under the map lock so concurrent
		// calls cannot create two.
		if (connectionParams.isDedicatedConnection()
				&& SqlPersistenceConnectionChecker.enableSqlPersistence.get().booleanValue()) {
			synchronized (persistenceConnectionChecker) {
				if (persistenceConnectionChecker.get(targetid) == null) {
					SqlPersistenceConnectionChecker sqlPersistenceChecker = new SqlPersistenceConnectionChecker(
							targetid);
					persistenceConnectionChecker.put(targetid, sqlPersistenceChecker);
					sqlPersistenceChecker
							.acquire(new ConnectionParameters(request, credentials, targetid), targetid, context);
				}
			}
		}

		String statement_to_execute = getSQLStatement(GeneralParams);

		// Tells the finally block whether a dedicated connection must be discarded rather than
		// kept.
		boolean exceptionOccurred = false;
		try {
			// 5. Execute the statement and process/return the result.
			try {
				logger.trace("Executing statement " + statement_to_execute);

				//
				// Handle manual Ref Cursor OUT PROCEDURE variants
				//
				ExecuteStatement(statement_to_execute, Result, BindParams, GeneralParams, oconnection, columnDesc,
						timing, factory);

				// Transposing replaces the result object returned to the caller.
				if (BindParams.getTranspose()) {
					Result = Result.transposeCollectionResult();
				}
			} catch (SQLException e) {
				exceptionOccurred = true;
				// The SQL message is passed through the ignore-list check, which may prefix it
				// with the skip marker.
				String finalErrMsg = prefixSkipIDforIgnoreErrors(GeneralParams, e.getMessage());
				throw new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION, finalErrMsg);
			}
		} finally {
			try {
				// A dedicated connection stays in its holder after success for reuse; after
				// failure it is aborted and its entry removed, so the next call starts a new
				// holder. A pooled connection is always returned to the cache.
				if (connectionParams.isDedicatedConnection()) {
					if (exceptionOccurred) {
						if (oconnection != null) {
							OracleConnection oracleConnection = (OracleConnection) oconnection;
							oracleConnection.abort();
						}
						dedicatedConnections.remove(holder);
					}
				} else {
					if (oconnection != null) {
						cache.closeConnection(oconnection, timing);
					}
				}
			} catch (SQLException e) {
				// An exception thrown here replaces any exception already leaving the try block.
				throw new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION,
						"Close connection failure", e);
			}

		}
		return Result;
	}

	/**
	 * Returns the message unchanged unless error ignoring is on and the message starts with one of
	 * the listed prefixes; with the list "ORA-01034,ORA-12541", the message "ORA-12541: no
	 * listener" becomes "<<<METRIC SKIP>>>ORA-12541: no listener".
	 */
	private String prefixSkipIDforIgnoreErrors(GeneralParameters generalParams, String message) {

		if (!generalParams.getIgnoreDownOraErrors()) {
			return message;
		}

		String ignoreList;

		// With addnlOraErrorsBool the request list is appended to the configured one; without it
		// the request list replaces the configured list entirely.
		if (generalParams.getAddnlOraErrors()) {
			ignoreList = (String) IgnoreDownOraErrorList.get();

			if (generalParams.getAddnlOrOverrideDownOraErrors() != null) {
				ignoreList = ignoreList + "," + generalParams.getAddnlOrOverrideDownOraErrors();
			}
		} else {
			ignoreList = generalParams.getAddnlOrOverrideDownOraErrors();
		}

		// No default specified
		if (ignoreList == null) {
			return message;
		}

		// Tokens are split on commas and matched with startsWith, so the token "ORA-125" also
		// matches any message starting with "ORA-1254".
		Tokenizer token = new Tokenizer(ignoreList, Tokenizer.Token_Type.LINETOKEN, null, ",", null,
				null, null);

		try {
			String prefix;
			while ((prefix = token.nextToken()) != null) {
				if (message.startsWith(prefix)) {
					return "<<<METRIC SKIP>>>" + message;
				}
			}
		} catch (FetchletException e) {
			// Tokenizer errors become unchecked, since the method has no checked exception of its
			// own.
			throw new IllegalStateException(e);
		}

		return message;
	}

	/**
	 * Asks the channel factory for a SQL channel and returns the connection cache entry it opens
	 * for these connection details.
	 */
	protected SqlConnectionCache getSqlConnectionCacheEntry(SqlConnection sqlconnection) throws SQLException {

		SqlChannel Sql_Channel;

		Sql_Channel = ChannelFactory.getChannelFactory().newSqlChannel();

		return Sql_Channel.openChannel(sqlconnection);
	}

	/**
	 * Stops the call in progress: a pooled connection is terminated through its cache, a dedicated
	 * one is aborted.
	 */
	public boolean interruptFetchlet() throws FetchletException {
		try {
			if (cache != null && oconnection != null) {
				cache.terminateConnection(oconnection);
			} else {
				if (oconnection != null) {
					OracleConnection oracleConnection = (OracleConnection) oconnection;
					oracleConnection.abort();
				}
			}
			return true;
		} catch (Throwable e) {
			// Any failure is swallowed and true is still returned, so the result never reports
			// whether the interrupt took effect.
			return true;
		}
	}

	/**
	 * Lists one row per dedicated connection key, giving target type, target name and metric name.
	 */
	private static class SqlDedicatedConnectionsStats extends FetchletMetric.FetchletMetricDefn {

		public String[] metricColumnNames() {
			return new String[] { "TargetType", "TargetName", "Metric" };
		}

		public String metricName() {
			return "DedicatedConnections";
		}

		public CollectionResult metricResult(CollectionFactory factory) {
			CollectionResult result;
			// Keys whose holder was emptied by removeDedicatedConnections still appear, since only
			// getMetric removes entries.
			synchronized (dedicatedConnections) {
				result = factory.newTableCollectionResult();
				for (DedicatedConnectionHolder key : dedicatedConnections.keySet()) {
					CollectionRow r = factory.newCollectionRow();
					r.addCollectionRowColumn(new CollectionStringValue(key.getTargetId().getTypeName()));
					r.addCollectionRowColumn(new CollectionStringValue(key.getTargetId().getName()));
					r.addCollectionRowColumn(new CollectionStringValue(key.getMetricName()));
					result.addCollectionRow(r);
				}
			}
			return result;
		}

	}

	/**
	 * Reports the SQL channel's statistics, one row per statistics array, with columns taken by
	 * position.
	 */
	private static class SqlChannelStats extends FetchletMetric.FetchletMetricDefn {

		public String[] metricColumnNames() {
			return new String[] { "CacheName", "Active Connections", "Available Connections", "Peak Connections",
					"Avg Connection Waittime (mSecs)", "Peak Connection WaitTime (mSecs)", "Avg Useage time (mSecs)",
					"Pending Requests", "Total Connections Made", "Connection Calls", "Connection Last Established",
					"Connection Last Relinqueshed" };
		}

		public String metricName() {
			return "ConnectionPool";
		}

		public CollectionResult metricResult(CollectionFactory factory) {
			SqlChannel sqlChannel = ChannelFactory.getChannelFactory().newSqlChannel();
			List<Object[]> statList = sqlChannel.getStatistics();

			CollectionResult result = factory.newTableCollectionResult();

			for (Object[] stats : statList) {

				CollectionRow row = factory.newCollectionRow();

				for (int i = 0; i < stats.length; i++) {

					// A null statistic is kept as a null column so the later values stay under
					// their headings.
					if (stats[i] == null) {
						row.addCollectionRowColumn(null);
					} else {
						row.addCollectionRowColumn(new CollectionStringValue(stats[i].toString()));
					}
				}

				result.addCollectionRow(row);
			}
			return result;
		}

		public int cacheSize() {
			return 10;
		}

		public int cycle() {
			return 300;
		}

	}

	/**
	 * Reports one row per target that has a persistence checker, using the checker's getters for
	 * each column.
	 */
	protected class SqlPersistenceConnections extends FetchletMetric.FetchletMetricDefn {

		private final String[] columns = new String[] { "Database Name", //
				"TargetStatus", //
				"TimeMonitored[s]", //
				"TimeDown[s]", //
				"MonitoringPhase", //
				"RequestOutstanding[s]" };

		public String metricName() {
			return "DatabasePersistence";
		}

		public String[] metricColumnNames() {
			return columns;
		}

		public CollectionResult metricResult(CollectionFactory factory) {
			CollectionResult result = factory.newTableCollectionResult();

			// Uses the same lock as checker creation and removal, so iteration never overlaps a
			// change to the HashMap.
			synchronized (persistenceConnectionChecker) {
				for (Map.Entry<TargetID, SqlPersistenceConnectionChecker> e : persistenceConnectionChecker
						.entrySet()) {
					SqlPersistenceConnectionChecker checker = e.getValue();

					CollectionRow row = factory.newCollectionRow();
					row.addCollectionRowColumn(new CollectionStringValue(e.getKey().toString()));
					row.addCollectionRowColumn(new CollectionStringValue(checker.getStatus()));
					row.addCollectionRowColumn(new CollectionStringValue(checker.getTimeMonitored()));
					row.addCollectionRowColumn(new CollectionStringValue(checker.getTimeDown()));
					row.addCollectionRowColumn(new CollectionStringValue(checker.getMonitoringPhase()));
					row.addCollectionRowColumn(new CollectionStringValue(checker.getRequestOutstanding()));

					result.addCollectionRow(row);
				}
			}

			return result;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.sysman.emSDK.agent.fetchlet.FetchletMetric#fetchletMetrics()
	 */
	public List<FetchletMetric.FetchletMetricDefn> fetchletMetrics() {
		// Builds the three internal metric definitions exposed by this fetchlet.
		List<FetchletMetric.FetchletMetricDefn> internalMetrics = new ArrayList<FetchletMetric.FetchletMetricDefn>(2);
		internalMetrics.add(new SqlChannelStats());
		internalMetrics.add(new SqlDedicatedConnectionsStats());
		internalMetrics.add(new SqlPersistenceConnections());

		return internalMetrics;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.sysman.emSDK.agent.fetchlet.CacheableFetchlet#CloseFetchlet(oracle.sysman.emSDK.agent.fetchlet.
	 * CacheableFetchlet.REASONCODE)
	 */
	public void CloseFetchlet(CacheableFetchlet.REASONCODE arg0) throws FetchletException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.sysman.emSDK.agent.fetchlet.CacheableFetchlet#InitializeFetchlet()
	 */
	public void InitializeFetchlet() throws FetchletException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.sysman.emSDK.agent.fetchlet.TargetLifecycle#newTargetEvent(oracle.sysman.emSDK.agent.TargetID)
	 */
	public void newTargetEvent(TargetID targetId) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.sysman.emSDK.agent.fetchlet.TargetLifecycle#modifyTargetEvent(oracle.sysman.emSDK.agent.TargetID)
	 */
	public void modifyTargetEvent(TargetID targetId) {
		// A modified target is handled like a removed one: its connections are aborted and its
		// checker stopped, so the next getMetric rebuilds them from the new properties.
		removeTargetEvent(targetId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.sysman.emSDK.agent.fetchlet.TargetLifecycle#blackoutStateChangeEvent(oracle.sysman.emSDK.agent.
	 * TargetID, boolean, java.util.Date)
	 */
	public void blackoutStateChangeEvent(TargetID targetId, boolean blackoutEntry, Date blackoutTS) {
		// Only entering a blackout aborts dedicated connections, and the persistence checker keeps
		// running; on leaving, the next getMetric reconnects through the empty-holder branch.
		if (blackoutEntry) {
			// remove all dedicated connections of the target
			removeDedicatedConnections(targetId);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.sysman.emSDK.agent.fetchlet.TargetLifecycle#removeTargetEvent(oracle.sysman.emSDK.agent.TargetID)
	 */
	public void removeTargetEvent(TargetID targetId) {
		// Aborts the target's dedicated connections, then stops and drops its persistence checker
		// under the map lock.
		removeDedicatedConnections(targetId);
		synchronized (persistenceConnectionChecker) {
			SqlPersistenceConnectionChecker checker = persistenceConnectionChecker.remove(targetId);
			if (checker != null)
				checker.stop();
		}
	}

	/**
	 * Map entries are kept and only their holders are emptied, so a later getMetric for the same
	 * key creates a new connection in the existing holder.
	 */
	private void removeDedicatedConnections(TargetID targetId) {
		// abort all dedicated connections of the target
		Iterator<Map.Entry<DedicatedConnectionHolder, Holder<OracleConnection>>> it = dedicatedConnections
				.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<DedicatedConnectionHolder, Holder<OracleConnection>> e = it.next();
			if (e.getKey().getTargetId().equals(targetId)) {
				Holder<OracleConnection> connectionHolder = e.getValue();
				if (connectionHolder != null) {
					// Takes the same lock as getMetric's ping and reconnect, so an abort waits for
					// those steps to finish but not for a statement that is already running.
					synchronized (connectionHolder) {
						OracleConnection connection = connectionHolder.get();
						if (connection != null) {
							try {
								// force abort because we don't know if
								// another fetchlet is in process.
								OracleConnection oconnection = connection;
								oconnection.abort();
							} catch (SQLException e1) {
							}
							// The holder is cleared even when abort failed, so the old connection
							// is never reused.
							connectionHolder.set(null);
						}
					}
				}
			}

		}
	}

}
