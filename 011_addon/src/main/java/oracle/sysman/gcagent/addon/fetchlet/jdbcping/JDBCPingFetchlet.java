package oracle.sysman.gcagent.addon.fetchlet.jdbcping;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.InterruptableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.sql.SqlConnection;

/**
 * Fetchlet to calculate the average ping time in milliseconds for a connect string
 * and the percentage of ping messages that were dropped. This is accomplished by
 * pinging the TNS listener via a JDBC connect. The input specifies the connect string,
 * target name and the number of pings to run. If the expected error codes aren't returned,
 * or they aren't returned for >=1 pings, then default exception messages are given.
 *
 */
public class JDBCPingFetchlet implements InterruptableFetchlet
{
  // class data members
  private volatile boolean isInterruptedByAgent = false;

  // request property names
  public static final String CONN_STRING = "STDINConnectString";
  public static final String TXN_NAME = "STDINTxnName";
  public static final String BCN_NAME = "STDINBeaconName";
  public static final String NUM_TRIES = "STDINNumTries";

  // regex format for parsing connect string
  private static final String REGEX_FORMAT_TO_PARSE_PARAMETER = "[(]%s=[[.\\w]+[-_]*[.\\w]+]+[)]";

  // new connect string format to use. if using SID or sevice_name
  private static final String NEW_CONNECT_STRING_FORMAT_SID = "jdbc:oracle:thin:@%s:%s:%s";
  private static final String NEW_CONNECT_STRING_FORMAT_SERVICE = "jdbc:oracle:thin:@//%s:%s/%s";
  private static final String NEW_CONNECT_STRING_FORMAT = "jdbc:oracle:thin:@%s";

  // expected ORA-***** error codes
  // 1034 means the TNS listener is UP and the DB is DOWN
  // 1017 means the TNS listener is UP and the DB is UP
  // 17002 means the TNS listener is DOWN
  private static final int TNS_UP_DB_DOWN = 1034;
  private static final int TNS_UP_DB_UP = 1017;
  private static final int TNS_DOWN = 17002;

  /**
   * Nested inner class used to store status, average response time, percentage of dropped pings
   * and a status description
   */
  private class JDBCPingResult
  {
    private int status;
    private double averageResponseTime;
    private double percentagePingsDropped;
    private String statusDesc;
  }

  /**
   * Gets the results of the JDBC ping and returns the average ping response time and the
   * percentage of pings that were dropped
   *
   * @param request the request properties
   * @return   CollectionResult collResult
   * @exception FetchletException
   */
  public CollectionResult getMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                    CollectionFactory factory, FetchletContext context,
                                    TargetID targetID, Map<String, Credential> credentials)
    throws FetchletException
  {
    // null input is a failure
    if (request == null)
    {
      throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
                                  "Null input");
    }

    String connectString = request.getProperty(CONN_STRING);
    String bcn = request.getProperty(BCN_NAME);
    String txn = request.getProperty(TXN_NAME);
    String stringNumTries = request.getProperty(NUM_TRIES, "1");

    // final result needed to return status, average response time and percentage of dropped pings
    JDBCPingResult res = new JDBCPingResult();

    // holds the error code
    int errorCode = 0;

    int successfulPings = 0;

    int totalPingsToMake = 0;
    try
    {
      totalPingsToMake = Integer.parseInt(stringNumTries.trim());
      if (totalPingsToMake <= 0)
        throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                    "Number of Pings must be greater than 0. Current value is: " +
                                    totalPingsToMake);
    }
    catch (NumberFormatException nfe)
    {
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                  "Number Format Exception", nfe);
    }

    // the format of the connect string, which includes host, port, service name and
    // SID, is irregular so it needs to be strictly formatted through the getConnectString function
    String newConnectString = getConnectString(connectString);

    // make sure the connect string was constructed correctly
    if (newConnectString.isEmpty())
    {
      res.status = 0;
      res.statusDesc = "The connect string is inappropriately formatted.";
    }
    else
    {
      // start the timing for the pings
      long start = System.currentTimeMillis();

      // connection used to connect
      Connection conn = null;

      // make x amount of pings
      for (int i = 0; i < totalPingsToMake && !isInterruptedByAgent; i++)
      {
        try
        {
          // try connecting with bad credentials so that the error message will look like
          // "ORA-01017: invalid username/password; logon denied"
          Properties connProps = new Properties();
          connProps = SqlConnection.setTCPSProperties(request);

          connProps.setProperty("user", "bad_username");
          connProps.setProperty("password", "bad_password");

          // connect using the connect string formated prior to looking through the pings
          // and connection properties
          conn = DriverManager.getConnection(newConnectString, connProps);
        }
        catch (SQLException e)
        {
          // doesn't need to have a default exception message because if any
          // one of the pings succeeds, then the overall run for the input is a success
          errorCode = e.getErrorCode();

          // TNS_UP_DB_UP means the listener was UP and the DB was UP, TNS_UP_DB_DOWN means the
          // listener was UP, but the DB was DOWN. Both of these cases represent a successful ping.
          // However, in the case of errorCode == TNS_DOWN, the TNS listener is DOWN and so ping has
          // failed. The last else handles the case where the error code was neither TNS_UP_DB_UP,
          // TNS_UP_DB_DOWN or TNS_DOWN, so an exception is thrown
          if (errorCode == TNS_UP_DB_UP || errorCode == TNS_UP_DB_DOWN)
          {
            successfulPings++;
          }
          else if (errorCode == TNS_DOWN)
          {
            // nothing needs to be done
          }
          else
          {
            throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                        "Unexpected error code: " + errorCode +
                                        ". Expected error codes are: " + TNS_UP_DB_UP + ", " +
                                        TNS_UP_DB_DOWN + ", " + TNS_DOWN + ".");
          }
        }
        finally
        {
          try
          {
            // close the connection
            if (conn != null)
            {
              conn.close();
            }
          }
          catch (Throwable e)
          {
            throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                        "SQL exception", e);
          }
        }
      }

      // the total response time is the end time minus the starting time
      long totalResponseTime = System.currentTimeMillis() - start;

      // make sure at least one of the pings succeeded, otherwise the custom default exception message
      // is returned
      if (successfulPings > 0)
      {
        res.status = 1;
        res.averageResponseTime = (double)totalResponseTime / totalPingsToMake;
        res.percentagePingsDropped =
            (double)(totalPingsToMake - successfulPings) / totalPingsToMake;
      }
      else
      {
        res.status = 0;
        res.statusDesc =
            "Either the TNS listener is down or the connect stringparameters (hostname, port, etc.) are invalid";
      }
    }

    // Initialize a new collection factory for use in this run
    CollectionResult response = factory.newTableCollectionResult();
    CollectionRow vr = factory.newCollectionRow();
    int idx = 0;

    vr.setCollectionColumn(new CollectionStringValue(txn), idx++);
    vr.setCollectionColumn(new CollectionStringValue(bcn), idx++);

    // the status code is either 0 or 1 so res.status can only be 0 or 1
    if (res.status != 0)
    {
      // status 1: the status, response time, dropped pings and description columns are set
      vr.setCollectionColumn(new CollectionNumericValue(res.status), idx++);
      vr.setCollectionColumn(new CollectionNumericValue(res.averageResponseTime), idx++);
      vr.setCollectionColumn(new CollectionNumericValue(res.percentagePingsDropped), idx++);
      vr.setCollectionColumn(new CollectionStringValue(res.statusDesc), idx++);
    }
    else
    {
      // status 0: only the status and the description have values
      vr.setCollectionColumn(new CollectionNumericValue(res.status), idx++);
      vr.setCollectionColumn(null, idx++);
      vr.setCollectionColumn(null, idx++);
      vr.setCollectionColumn(null, idx++);
      vr.setCollectionColumn(new CollectionStringValue(res.statusDesc), idx++);
    }

    response.addCollectionRow(vr);

    return response;
  }

  /**
   * Take the connect string and fetch the host, port, service and SID.
   * Use those parameters to create a connect string that works with JDBC pings.
   * @param conn_desc old connect string
   * @return resulting connect string
   */
  private String getConnectString(String conn_desc)
  {
    conn_desc = conn_desc.toLowerCase();

    // get the host, port and SID or service name so a new connect string can be constructed
    String host = parseParameterValue(conn_desc, "host");
    String port = parseParameterValue(conn_desc, "port");
    String sid = parseParameterValue(conn_desc, "sid");
    String serviceName = "";

    // service name only needs to be initialized if sid was empty,
    // if string is empty, SQL Connect would reject it anyway
    if (sid.equals(""))
      serviceName = parseParameterValue(conn_desc, "service_name");

    // make sure all pieces of the connect string are there, otherwise construct it
    // as if all the pieces were empty
    if (host.equals("") || port.equals("") || (sid.equals("") && serviceName.equals("")))
      return "";
    else
      return String.format(NEW_CONNECT_STRING_FORMAT, conn_desc);
  }

  /**
   * Take the connect string and fetch the host, port, service and SID.
   * Use those parameters to create a connect string that works with JDBC pings.
   * @param oldConnectString old connect string
   * @return resulting connect string
   */
  private String reconstructConnectString(String oldConnectString)
  {
    oldConnectString = oldConnectString.toLowerCase();

    // get the host, port and SID or service name so a new connect string can be constructed
    String host = parseParameterValue(oldConnectString, "host");
    String port = parseParameterValue(oldConnectString, "port");
    String sid = parseParameterValue(oldConnectString, "sid");
    String serviceName = "";

    // service name only needs to be initialized if sid was empty,
    // if string is empty, SQL Connect would reject it anyway
    if (sid.equals(""))
      serviceName = parseParameterValue(oldConnectString, "service_name");

    // make sure all pieces of the connect string are there, otherwise construct it
    // as if all the pieces were empty
    if (host.equals("") || port.equals("") || sid.equals(""))
    {
      // SID was empty but other values weren't
      if (host.equals("") || port.equals("") || serviceName.equals(""))
        return "";
      else
      {
        // service name type connect string
        String[] args = { host, port, serviceName };
        return String.format(NEW_CONNECT_STRING_FORMAT_SERVICE, args);
      }
    }
    else
    {
      // SID type connect string
      String[] args = { host, port, sid };
      return String.format(NEW_CONNECT_STRING_FORMAT_SID, args);
    }
  }

  /**
   * Uses regex to pull out the parameter value for the specified parameter
   * from the given string.
   * If the parameter wasn't found, it will be empty.
   * @param toParse string containing the full parameter list.
   * @param parameterName the parameter value to search for
   * @return parameterValue
   */
  private String parseParameterValue(String toParse, String parameterName)
  {
    String parameterValue = "";

    // uses regex to pull out the parameter value for host, port, or SID/service name
    String regexPattern = String.format(REGEX_FORMAT_TO_PARSE_PARAMETER, parameterName);
    Pattern p = Pattern.compile(regexPattern);
    Matcher m = p.matcher(toParse);

    // if no match could be found for the periods or the non word, none are found
    // as returned by find()
    boolean isMatchFound = m.find();

    if (isMatchFound)
    {
      // match should look like "(host=dbhost.example)"
      String match = m.group();

      // clip off the "(host=" and the final ")" so just the host value is left
      parameterValue = match.substring(parameterName.length() + 2, match.length() - 1);
    }
    return parameterValue;
  }


  /**
   * * Inform the fetchlet that it is being interrupted
   * @return   boolean indicating that interrupt was completed
   * @exception FetchletException
   */
  public boolean interruptFetchlet() throws FetchletException
  {
    isInterruptedByAgent = true;
    return true;
  }

}
