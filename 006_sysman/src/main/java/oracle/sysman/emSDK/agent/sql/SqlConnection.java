/*
 * The database a SQL fetchlet connects to, taken from the request (MachineName, Port, SID or
 * ServiceName or ConnectDescriptor, Role, UserName, Password, Protocol) and its credentials
 * (UserName/Password). Forms the thin URL and the name of the connection cache, and runs a
 * statement, putting the rows it selects into a collection result.
 */
package oracle.sysman.emSDK.agent.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;

public class SqlConnection
{
    private static final String TCPS = "TCPS";

    private final String machineName;
    private final String port;
    private final String sid;
    private final String serviceName;
    private final String connectDescr;
    private final String role;
    private final String userName;
    private final String password;
    private final String protocol;
    private final boolean prelimMode;
    private final Properties request;

    /** the phases of a SQL execution whose times are kept */
    public static enum SqlTimingPhase
    {
        CONNECT_START, CONNECT_END, EXECUTE_START, EXECUTE_END, FETCH_START, FETCH_END, LOGOFF_START, LOGOFF_END
    }

    /**
     * When each phase of one execution on a connection was reached (ms).
     */
    public static class SqlPhaseTiming
    {
        private final SqlConnection connection;
        private final Map<SqlTimingPhase, Long> times = new EnumMap<SqlTimingPhase, Long>(SqlTimingPhase.class);

        public SqlPhaseTiming(SqlConnection connection)
        {
            this.connection = connection;
        }

        public void initSqlPhaseTiming(SqlTimingPhase phase)
        {
            times.put(phase, System.currentTimeMillis());
        }

        public Long getTime(SqlTimingPhase phase)
        {
            return times.get(phase);
        }

        public SqlConnection getConnection()
        {
            return connection;
        }
    }

    /** a value bound to the statement's parameter at position pos */
    public static class inbind
    {
        public final int pos;
        public final String value;

        public inbind(int pos, String value)
        {
            this.pos = pos;
            this.value = value;
        }

        public int getbindPos()
        {
            return pos;
        }
    }

    /** an out parameter of a callable statement at position pos, of the given JDBC type */
    public static class outbind
    {
        public final int pos;
        public final int type;
        /** the value the statement returned in it, as text */
        String outValue;

        public outbind(int pos, int type)
        {
            this.pos = pos;
            this.type = type;
        }

        public String getoutValue()
        {
            return outValue;
        }
    }

    public SqlConnection(Properties request, Map<String, Credential> credentials, TargetID targetId)
    {
        this.request = request;
        Properties creds = new Properties();
        if (credentials != null)
        {
            for (Credential c : credentials.values())
                if (c != null && c.getProperties() != null)
                    creds.putAll(c.getProperties());
        }
        machineName = request.getProperty("MachineName");
        port = request.getProperty("Port");
        sid = request.getProperty("SID");
        serviceName = request.getProperty("ServiceName");
        connectDescr = request.getProperty("ConnectDescriptor");
        role = firstOf(request.getProperty("Role"), creds.getProperty("Role"));
        userName = firstOf(request.getProperty("UserName"), creds.getProperty("UserName"));
        password = firstOf(request.getProperty("Password"), creds.getProperty("Password"));
        protocol = request.getProperty("Protocol");
        prelimMode = Boolean.parseBoolean(request.getProperty("prelim_auth"));
        if (machineName == null && connectDescr == null)
            throw new IllegalArgumentException("MachineName or ConnectDescriptor must be given");
        if (userName == null)
            throw new IllegalArgumentException("UserName must be given");
    }

    private static String firstOf(String a, String b)
    {
        return (a != null && !a.isEmpty()) ? a : b;
    }

    public String getMachineName()
    {
        return machineName;
    }

    public String getPort()
    {
        return port;
    }

    public String getSid()
    {
        return sid;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getConnectDescr()
    {
        return connectDescr;
    }

    public String getRole()
    {
        return role;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getCleartext_Password()
    {
        return password;
    }

    public boolean getPrelimMode()
    {
        return prelimMode;
    }

    /**
     * The thin URL: the connect descriptor when given, else //host:port/service, else
     * host:port:sid.
     */
    public static String formURL(SqlConnection c)
    {
        if (c.connectDescr != null)
            return "jdbc:oracle:thin:@" + c.connectDescr;
        String port = c.port == null ? "1521" : c.port;
        if (c.serviceName != null)
            return "jdbc:oracle:thin:@//" + c.machineName + ":" + port + "/" + c.serviceName;
        return "jdbc:oracle:thin:@" + c.machineName + ":" + port + ":" + c.sid;
    }

    /**
     * Connections of one credential (user, password, role) to one database share a cache; the
     * password counts by its hash only, so that it shows in no pool name.
     */
    public static String computeCacheName(SqlConnection c)
    {
        return c.userName + (c.role == null ? "" : "/" + c.role) + "#" + Integer.toHexString(java.util.Objects.hashCode(c.password))
            + "@" + formURL(c);
    }

    /**
     * The driver properties for a TCPS (SSL) connection taken from the request: the trust and
     * key store settings (javax.net.ssl.*); empty for plain TCP.
     */
    public static Properties setTCPSProperties(Properties request)
    {
        Properties props = new Properties();
        if (request != null && TCPS.equalsIgnoreCase(request.getProperty("Protocol")))
        {
            for (String name : request.stringPropertyNames())
                if (name.startsWith("javax.net.ssl."))
                    props.setProperty(name, request.getProperty(name));
        }
        return props;
    }

    public Properties setTCPSPropertiesForSqlFetchlet()
    {
        return setTCPSProperties(request);
    }

    /**
     * Runs the statement with the in binds; a callable one (isCall) also returns the out binds,
     * each added to the result as a warning. The rows a query selects (at most numrows when
     * numrows > 0) go to result, each column as a string; columnDesc, when given and empty, gets
     * the column names.
     */
    public static void ExecuteStatement(OracleConnection connection, CollectionResult result, String statement,
            boolean isCall, List<inbind> inbinds, List<outbind> outbinds, int numrows,
            ArrayList<Fetchlet.ColumnDesc> columnDesc, SqlPhaseTiming timing, CollectionFactory factory)
            throws SQLException
    {
        if (timing != null)
            timing.initSqlPhaseTiming(SqlTimingPhase.EXECUTE_START);
        PreparedStatement stmt = isCall ? connection.prepareCall(statement) : connection.prepareStatement(statement);
        try
        {
            if (inbinds != null)
                for (inbind b : inbinds)
                    stmt.setString(b.pos, b.value);
            if (isCall && outbinds != null)
                for (outbind b : outbinds)
                    ((CallableStatement) stmt).registerOutParameter(b.pos, b.type == 1 ? Types.VARCHAR : b.type);
            if (numrows > 0)
                stmt.setMaxRows(numrows);
            boolean hasRows = stmt.execute();
            if (timing != null)
                timing.initSqlPhaseTiming(SqlTimingPhase.EXECUTE_END);
            if (result == null)
                return;
            if (isCall && outbinds != null)
                for (outbind b : outbinds)
                {
                    Object value = ((CallableStatement) stmt).getObject(b.pos);
                    b.outValue = (value == null) ? null : value.toString();
                    if (value != null)
                        result.addWarningMsg(value.toString());
                }
            if (hasRows)
                fetchRows(stmt.getResultSet(), result, columnDesc, timing, factory);
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * Runs a callable statement whose out parameter at cursorPos is a cursor (outType
     * "SQL_CURSOR"), with the in binds, and puts the cursor's rows into result as
     * ExecuteStatement does.
     */
    public static void ExecuteRefCursor(OracleConnection connection, CollectionResult result, String statement,
            String outType, ArrayList<Fetchlet.ColumnDesc> columnDesc, SqlPhaseTiming timing, CollectionFactory factory,
            int cursorPos, List<inbind> inbinds) throws SQLException
    {
        if (timing != null)
            timing.initSqlPhaseTiming(SqlTimingPhase.EXECUTE_START);
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false); // a cursor lives as long as its transaction
        boolean done = false;
        try (CallableStatement stmt = connection.prepareCall(statement))
        {
            if (inbinds != null)
                for (inbind b : inbinds)
                    stmt.setString(b.pos, b.value);
            stmt.registerOutParameter(cursorPos, OracleTypes.CURSOR);
            stmt.execute();
            if (timing != null)
                timing.initSqlPhaseTiming(SqlTimingPhase.EXECUTE_END);
            try (ResultSet rs = (ResultSet) stmt.getObject(cursorPos))
            {
                fetchRows(rs, result, columnDesc, timing, factory);
            }
            done = true;
        }
        finally
        {
            try
            {
                if (done)
                    connection.commit();
                else
                {
                    try
                    {
                        connection.rollback();
                    }
                    catch (SQLException ignored)
                    {
                    }
                }
            }
            finally
            {
                connection.setAutoCommit(autoCommit);
            }
        }
    }

    private static void fetchRows(ResultSet rs, CollectionResult result, ArrayList<Fetchlet.ColumnDesc> columnDesc,
            SqlPhaseTiming timing, CollectionFactory factory) throws SQLException
    {
        if (timing != null)
            timing.initSqlPhaseTiming(SqlTimingPhase.FETCH_START);
        ResultSetMetaData md = rs.getMetaData();
        if (columnDesc != null && columnDesc.isEmpty())
            for (int i = 1; i <= md.getColumnCount(); i++)
                columnDesc.add(new Fetchlet.ColumnDesc(md.getColumnLabel(i), Fetchlet.ColumnType.STRING, false));
        while (rs.next())
        {
            CollectionRow row = factory != null ? factory.newCollectionRow() : new CollectionRow();
            for (int i = 1; i <= md.getColumnCount(); i++)
                row.addCollectionRowColumn(new CollectionStringValue(rs.getString(i)));
            result.addCollectionRow(row);
        }
        if (timing != null)
            timing.initSqlPhaseTiming(SqlTimingPhase.FETCH_END);
    }
}
