/*
 * Runs an SQL statement or procedure call over JDBC and returns every row of its result set as
 * string columns. getMetric loads the driver class named by the Class property, opens a connection
 * through getConnection and passes it to executeQuery. The connection is closed afterwards
 * whatever the outcome. getConnection builds driver properties from the credentials and from every
 * CONNECT_PROP_-prefixed parameter, and executeQuery binds every SQLINPARAM-prefixed parameter by
 * name before copying the result set. Any SQL failure is raised as a FetchletException instead of
 * being reported in a row.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException.FetchletExceptionType;
import oracle.sysman.emSDK.agent.sql.SqlConnection;

public class JDBCSQLFetchlet implements Fetchlet
{
	public static final String CONN_URL = "ConnInfo";
	public static final String JDBC_CLASS = "Class";
	public static final String STATEMENT = "STATEMENT";
	public static final String USERNAME = "CONNECT_PROP_user";
	public static final String PASSWORD = "CONNECT_PROP_password";
	public static final String ROLE = "CONNECT_PROP_role";
	public static final String CONNECT_PROP_PREFIX = "CONNECT_PROP_";
	public static final String SQLINPARAM_PREFIX = "SQLINPARAM";
	public static final String SQLOUTPARAMPOS = "SQLOUTPARAMPOS";
	public static final String SQLOUTPARAMTYPE = "SQLOUTPARAMTYPE";

	@Override
	public CollectionResult getMetric(Properties parameters, ArrayList<ColumnDesc> paramArrayList,
CollectionFactory cFac, FetchletContext context, TargetID metricId, Map<String, Credential> credentials) throws FetchletException
{

	      CollectionResult response = null;

          if (parameters == null) {
              throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,"Null input");
          }

          String jdbcClass = parameters.getProperty(JDBC_CLASS);
          if (jdbcClass == null) {
              throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION, "Invalid jdbc driver Parameter");
          }
          try {
            // Loading the named class lets the driver register with DriverManager; a missing class
            // is reported as alertable, not as a usage error.
            Class.forName(jdbcClass);
          } catch (ClassNotFoundException cnfe) {
              throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "Property " + JDBC_CLASS + " referencing missing class", cnfe);
          }

          Connection conn = null;

          // The finally block closes the connection whether the query succeeded or threw; if
          // closing also fails, that exception replaces any earlier one from executeQuery.
          try {
            conn = getConnection(parameters);
            response = executeQuery(conn, parameters, cFac);
          } finally {
            try {
              if (conn != null)
                conn.close();
            } catch (Throwable e) {
              throw new FetchletException (FetchletExceptionType.ALERTABLE_EXCEPTION, "Error closing connection. " + e.getMessage());
          }}

          return response;


	}

    /**
     * Requires ConnInfo, CONNECT_PROP_user and CONNECT_PROP_password and throws USEAGE_EXCEPTION
     * for the first one missing, in that order; a SQLException from the driver becomes
     * ALERTABLE_EXCEPTION with the cause attached.
     */
    private Connection getConnection(Properties parameters) throws FetchletException {

      String connUrl = parameters.getProperty(CONN_URL);
      String role = parameters.getProperty(ROLE);
      String user = parameters.getProperty(USERNAME);
      String pwd = parameters.getProperty(PASSWORD);
      Connection conn = null;

      if (connUrl == null) {
        throw new FetchletException (FetchletExceptionType.USEAGE_EXCEPTION, "Invalid URL Parameter");
      }

      if (user == null) {
        throw new FetchletException (FetchletExceptionType.USEAGE_EXCEPTION, "Invalid user");
      }

      if (pwd == null) {
        throw new FetchletException (FetchletExceptionType.USEAGE_EXCEPTION, "Invalid password");
      }

      //set tcps properties
      Properties connProps = SqlConnection.setTCPSProperties(parameters);

      connProps.setProperty("user", user);
      connProps.setProperty("password", pwd);
      if (role != null)
        connProps.setProperty("roleName", role);

      // Every CONNECT_PROP_ parameter is passed to the driver with the prefix stripped, so
      // CONNECT_PROP_user sets user again to the same value and CONNECT_PROP_role=X adds role=X
      // next to roleName=X; propertyNames also includes names that come from the Properties
      // defaults.
      Enumeration enumerator =  parameters.propertyNames();
      String propName;
      while (enumerator.hasMoreElements()) {
        propName = (String)enumerator.nextElement();
        if (propName != null && propName.startsWith(CONNECT_PROP_PREFIX)) {
          String propValue = parameters.getProperty(propName);
          String connPropName = propName.substring(CONNECT_PROP_PREFIX.length());
          connProps.setProperty(connPropName,propValue);
        }
      }

      try {
        conn = DriverManager.getConnection(connUrl, connProps);
      } catch (SQLException se) {
        throw new FetchletException (FetchletExceptionType.ALERTABLE_EXCEPTION, "getConnection(): Error while obtaining connection.", se);

      }
      return conn;

    }

    /**
     * Requires STATEMENT and prepares it with prepareCall, so plain queries and procedure-call
     * syntax take the same path; every SQLException becomes ALERTABLE_EXCEPTION carrying only its
     * message.
     */
    private CollectionResult executeQuery(Connection conn, Properties parameters, CollectionFactory cFac)
      throws FetchletException {
      String stmt = parameters.getProperty(STATEMENT);
      String sqloutparampos = parameters.getProperty(SQLOUTPARAMPOS);
      parameters.getProperty(SQLOUTPARAMTYPE);


      CallableStatement cstmt = null;
      ResultSet rs = null;
      CollectionResult response = null;

      int nCols = 0;

      if (stmt == null) {
          throw new FetchletException(
              FetchletExceptionType.USEAGE_EXCEPTION, "Invalid statement Parameter");
      }

        try {

          cstmt = conn.prepareCall(stmt);

          if (cstmt == null) {
            throw new SQLException("SQL statement prepare Failed");
          }

          // set Input Parameters
          Enumeration enumerator =  parameters.propertyNames();
          String propName;
          while (enumerator.hasMoreElements()) {
            propName = (String)enumerator.nextElement();
            if (propName != null && propName.startsWith(SQLINPARAM_PREFIX)) {
              String inParamValue = parameters.getProperty(propName);
      // The parameter name is the part of the property name after the prefix
              String inParamName = propName.substring(SQLINPARAM_PREFIX.length());
              // Values are always bound as strings by parameter name, e.g. SQLINPARAMdept=10 binds
              // the string 10 to dept, so the order in which properties are enumerated does not
              // matter.
              cstmt.setString(inParamName,inParamValue);
            }
          }

          if (sqloutparampos == null) {
            rs = cstmt.executeQuery();
          }

          // A null result set is raised as a SQLException so the catch below reports it as
          // ALERTABLE_EXCEPTION.
          if (rs == null) {
              throw new SQLException("SQL Execution Failed with NULL ResultSet");
          }

          // The column count is read once from the metadata; an empty result still yields a table
          // result, just with no rows.
          ResultSetMetaData rsmd = rs.getMetaData();
          nCols = rsmd.getColumnCount();


          response = cFac.newTableCollectionResult();

          while (rs.next()) {
            CollectionRow vr = cFac.newCollectionRow();
            for (int iter = 1; iter <= nCols; iter++) {
              // JDBC column i, counted from 1, goes to collection column i-1; getString turns
              // numbers and dates into text and SQL NULL into a null string.
              vr.setCollectionColumn(new CollectionStringValue(rs.getString(iter)), iter - 1);
            }
            response.addCollectionRow(vr);
          }

        } catch (SQLException se) {
          throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "Error while executing query. " + se.getMessage());
        } finally {
          // The result set closes before the statement; a close failure throws
          // ALERTABLE_EXCEPTION, which replaces any exception from the try and discards a response
          // already built.
          try {
            try {
              if (rs != null)
                rs.close();
            } finally {
              if (cstmt != null)
                cstmt.close();
            }
          } catch (Throwable e) {
            throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "Error closing statement or resultset. " +e.getMessage());
        }}
      return response;


    }
}
