/*
 * Runs one SQL query against a database over JDBC and reports how long each phase took as a single
 * metric row. getMetric reads the connection, driver, statement and credential properties and
 * loads the driver class. It then connects, prepares, executes, drains the result set and closes,
 * timing each step into a JDBCResult. A SQLException in any of these steps is recorded rather than
 * thrown, so a failed query still yields a row. Only a missing parameter, a missing driver class
 * or a failure while closing raises FetchletException, and the layout of the row depends on
 * whether the query succeeded.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.sql.SqlConnection;

public class JDBCFetchlet implements Fetchlet
{
	public static final String CONN_STRING = "connstring";
	public static final String CLASS_STRING = "classstring";
	public static final String STATEMENT = "statement";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String TXN_NAME = "TxnName";
	public static final String BCN_NAME = "BeaconName";
	public static final String ROLE = "role";
	public static final String STMT_PLSQL = "PLSQL";
	public static final String STMT_SQL = "SQL";

	/**
	 * Holds the per-phase timings in milliseconds, the row count and the outcome of one run;
	 * status starts at -1, meaning no failure was recorded, and is set to 0 when a SQLException is
	 * caught.
	 */
	class JDBCResult
    {
      public long totalTime;
      public long connectTime;
      public long prepTime;
      public long execTime;
      public long fetchTime;
      public long closeTime;
      public int numRows;
      public String statusDesc;
      public int status;

      public JDBCResult()
      {
          status = -1;
      }
    }

	/**
	 * Role and the beacon and transaction names are optional, and a null name becomes a string
	 * column holding null; USEAGE_EXCEPTION is thrown when parameters is null or any of
	 * connstring, classstring, statement, username or password is missing.
	 */
	@Override
	public CollectionResult getMetric(Properties parameters, ArrayList<Fetchlet.ColumnDesc> paramArrayList,
 CollectionFactory cFac, FetchletContext context, TargetID metricId, Map<String, Credential> credentials) throws FetchletException
 {
	     CollectionResult response = null;

	        if (parameters == null) {
	            throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,"Null input");
	        }

	        String connStr =  parameters.getProperty(CONN_STRING);
	        String classStr = parameters.getProperty(CLASS_STRING);
	          String stmt = parameters.getProperty(STATEMENT);
	          String role = parameters.getProperty(ROLE);
	          String user = parameters.getProperty(USERNAME);
	          String pwd = parameters.getProperty(PASSWORD);
	          String bcn = parameters.getProperty(BCN_NAME);
	          String txn = parameters.getProperty(TXN_NAME);
	          if (connStr == null || classStr == null || stmt == null ||
	              user == null || pwd == null) {
	              throw new FetchletException(
	                      FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
	                      "Invalid Parameters");
	          }
	          try {
	              // Loading the class by name lets a JDBC driver register itself with
	              // DriverManager before getConnection is called.
	              Class.forName(classStr);
	          } catch (ClassNotFoundException cnfe) {
	              throw new FetchletException(
	                      FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
	                      "Property classstring referencing missing class", cnfe);
	          }

	          Connection conn = null;
	          PreparedStatement pstmt = null;
	          CallableStatement cstmt = null;
	          ResultSet rs = null;
	          long start = 0;
	          JDBCResult res = new JDBCResult();

	          try {



	              // The credentials are added to the result of SqlConnection.setTCPSProperties, so
	              // they override any entries of the same name.
	              //set tcps properties
	              Properties connProps = SqlConnection.setTCPSProperties(parameters);
	              connProps.setProperty("user", user);
	              connProps.setProperty("password", pwd);
	              if (role != null)
	                  connProps.setProperty("roleName", role);

	              // Each phase is timed in wall-clock milliseconds by resetting start just before
	              // it; if a phase throws, its time and all later ones stay 0.
	              start = System.currentTimeMillis();
	              conn = DriverManager.getConnection(connStr, connProps);
	              res.connectTime = System.currentTimeMillis() - start;

	              start = System.currentTimeMillis();
	              pstmt = conn.prepareStatement(stmt);
	              res.prepTime = System.currentTimeMillis() - start;

	              start = System.currentTimeMillis();
	              rs = pstmt.executeQuery();
	              res.execTime = System.currentTimeMillis() - start;

	              // A null result set is turned into a SQLException so it is reported through the
	              // same failure path as driver errors.
	              if (rs == null) {
	                  throw new SQLException("SQL Execution Failed");
	              }

	              int count = 0;
	              start = System.currentTimeMillis();
	              // Every row is fetched and its first column read, so fetchTime covers pulling
	              // data and not only advancing the cursor; the value itself is discarded.
	              while (rs.next()) {
	                  count++;
	                  rs.getObject(1);
	              }
	              res.fetchTime = System.currentTimeMillis() - start;
	              res.numRows =count;
	          } catch (SQLException sqle) {
	              res.status =  0;
	              res.statusDesc = sqle.getMessage();
	          } finally {
	              // Close time is measured across all the closes, done in reverse order of
	              // opening; any close failure, even after a successful query, is rethrown as
	              // ALERTABLE_EXCEPTION, so no row is returned.
	              try {
	                  start = System.currentTimeMillis();

	                  try {
	                      if (rs != null)
	                          rs.close();
	                  } finally {
	                      try {
	                          if (cstmt != null)
	                              cstmt.close();
	                      } finally {
	                          try {
	                              if (pstmt != null)
	                                  pstmt.close();
	                          } finally {
	                              if (conn != null)
	                                  conn.close();
	                          }
	                      }
	                  }

	                  res.closeTime = System.currentTimeMillis() - start;
	              } catch (Throwable e) {
	                  throw new FetchletException(
	                          FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION,
	                          "SQL exception", e);
	              }

	          }

	          // totalTime is the sum of the phase timings, not a separate clock reading, e.g.
	          // 40+5+12+8+3 gives 68.
	          res.totalTime = res.connectTime + res.prepTime + res.execTime +
	              res.fetchTime + res.closeTime;

	          response = cFac.newTableCollectionResult();
	          CollectionRow vr = cFac.newCollectionRow();
	          int idx = 0;
	          vr.setCollectionColumn(new CollectionStringValue(txn), idx++);
	          vr.setCollectionColumn(new CollectionStringValue(bcn), idx++);
	          // A status still at -1 means no SQLException was caught, and it is then reported as
	          // 1, so the status column reads 1 for success and 0 for failure.
	          if (res.status != 0) {
	              res.status = 1;
	              vr.setCollectionColumn(new CollectionNumericValue(res.status), idx++);
	              vr.setCollectionColumn(new CollectionNumericValue(res.totalTime), idx++);
	              vr.setCollectionColumn(new CollectionNumericValue(res.connectTime), idx++);
	              vr.setCollectionColumn(new CollectionNumericValue(res.prepTime),idx++);
	              vr.setCollectionColumn(new CollectionNumericValue(res.execTime),idx++);
	              vr.setCollectionColumn(new CollectionNumericValue(res.fetchTime),idx++);
	              vr.setCollectionColumn(new CollectionNumericValue(res.closeTime),idx++);
	              vr.setCollectionColumn(new CollectionNumericValue(res.numRows),idx++);

	              // Per-row averages use float division, e.g. totalTime 20 and fetchTime 6 over 4
	              // rows give 5.0 and 1.5; with zero rows both columns are null strings, which
	              // avoids dividing by zero.
	              if (res.numRows > 0) {
	                  vr.setCollectionColumn(new CollectionNumericValue((float)res.totalTime/res.numRows), idx++);
	                  vr.setCollectionColumn(new CollectionNumericValue((float)res.fetchTime/res.numRows), idx++);
	              } else {
	                  vr.setCollectionColumn(new CollectionStringValue(null), idx++);
	                  vr.setCollectionColumn(new CollectionStringValue(null), idx++);
	              }
	              vr.setCollectionColumn(new CollectionStringValue(res.statusDesc),idx++);

	          } else {
	              // The failure row keeps the same thirteen column positions: status 0, then nine
	              // nulls where the timings, row count and averages would be, and the error
	              // message last.
	              vr.setCollectionColumn(new CollectionNumericValue(res.status), idx++);
	              vr.setCollectionColumn(null,idx++);
	              vr.setCollectionColumn(null,idx++);
	              vr.setCollectionColumn(null,idx++);
	              vr.setCollectionColumn(null,idx++);
	              vr.setCollectionColumn(null,idx++);
	              vr.setCollectionColumn(null,idx++);
	              vr.setCollectionColumn(null,idx++);
	              vr.setCollectionColumn(null,idx++);
	              vr.setCollectionColumn(null,idx++);
	              vr.setCollectionColumn(new CollectionStringValue(res.statusDesc),idx++);
	          }
	          response.addCollectionRow(vr);

	          return response;
		
	}

}
