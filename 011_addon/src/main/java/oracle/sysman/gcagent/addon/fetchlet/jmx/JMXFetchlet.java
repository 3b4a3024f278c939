/*
 * Collects one metric from a JMX server and returns it as a table of rows through the agent's
 * Fetchlet interface. getMetric builds a JMXContext from the request, context, target and optional
 * credentials, connects, and then either hands the whole job to a custom processor class, or
 * resolves the configured ObjectName and reads each matching MBean through JMXRowSet. Each row set
 * goes either to a post-processor invoked by reflection or to processRowSetIntoMetricResult, which
 * writes identity columns taken from the MBean name followed by the attribute values. When the
 * target is down or no MBean matches, a configured single-value result takes the place of the
 * data. Processor classes are loaded through class loaders cached per additional classpath in a
 * static map that every instance shares.
 */
package oracle.sysman.gcagent.addon.fetchlet.jmx;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException.FetchletExceptionType;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.emSDK.agent.fetchlet.jmx.JMXExceptionUtil;
import oracle.sysman.emSDK.agent.fetchlet.jmx.JMXFetchletCustomProcessor;
import oracle.sysman.emSDK.agent.fetchlet.jmx.JMXFetchletPostProcessor;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.common.GeneralUtils;

import org.omg.CORBA.SystemException;

public class JMXFetchlet implements Fetchlet {
  private static Logger m_logger = LoggerFactory.getLogger(JMXFetchlet.class);

  // ******************* MEMBER VARIABLES ******************************* //
  // time monitoring members
  private static long numMetrics = 0;

  /**
   * Start of the current debug reporting window, first set when the class loads and moved forward
   * each time the count is logged.
   */
  private static long lastAccessTime = System.currentTimeMillis();

  // **********************************************************************************
  // The postProcessor_sig is the fixed argument signature of the
  // processMetricResult
  // method that is used when reflection is used to invoke a
  // postProcessor.
  private static Class<?>[] m_postProcessor_sig = null;
  static {
    // The order of these types must match the argument array built in invokePostProcessor, because
    // getMethod resolves processMetricResult by exactly this parameter list.
    try {
      m_postProcessor_sig = new Class[] {
                                         Class.forName("javax.management.ObjectName"),// ObjectName
                                         Class.forName("java.lang.Object"),// Object
                                         Class.forName("oracle.sysman.emSDK.agent.datacollection.CollectionResult"),// CollectionResult
                                         Class.forName("java.util.Properties"),// Request
                                                                               // properties
                                         Class.forName("oracle.sysman.emSDK.agent.TargetID"),// TargetID
                                         Class.forName("oracle.sysman.emSDK.agent.fetchlet.FetchletContext"),// FetchletContext
                                         Class.forName("oracle.sysman.emSDK.agent.datacollection.CollectionFactory"),// CollectionFactory
                                         Class.forName("java.util.ArrayList") };// columnDesc
    }
    catch (Exception ex) {
      m_logger.debug("Could not initialize post processor signature.");
    }
  }

  private static Class<?>[] m_customProcessor_sig = null;
  static {
    try {
      // The order must match the argument array built in getMetric's custom-processor branch:
      // request, columnDesc, factory, context, targetID, credentials, server.
      m_customProcessor_sig = new Class[] {
                                           Class.forName("java.util.Properties"),
                                           Class.forName("java.util.ArrayList"),
                                           Class.forName("oracle.sysman.emSDK.agent.datacollection.CollectionFactory"),
                                           Class.forName("oracle.sysman.emSDK.agent.fetchlet.FetchletContext"),
                                           Class.forName("oracle.sysman.emSDK.agent.TargetID"),
                                           Class.forName("java.util.Map"),
                                           Class.forName("javax.management.MBeanServerConnection") };
    }
    catch (Exception ex) {
      m_logger.debug("Could not initialize custom processor signature.");
    }
  }

  // Cache of class loaders, one per additional classpath
  static Map<String, ClassLoader> m_classloadMaps = new HashMap<String, ClassLoader>();

  // **********************************************************************************

  public JMXFetchlet() {
  }

  /**
   * Produces the rows for one metric request. Failures in connecting or resolving names become
   * FetchletException of type ALERTABLE_EXCEPTION unless a value-when-down or value-when-no-MBean
   * fallback applies. Per-MBean failures other than communication errors are tolerated only for
   * metrics with transient columns.
   */
  public CollectionResult getMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc,
      CollectionFactory factory, FetchletContext context, TargetID targetID,
      Map<String, Credential> credentials) throws FetchletException {
    if (m_logger.isDebugEnabled()) {
      m_logger.debug("entering getMettric()");
    }

    if (m_logger.isDebugEnabled()) {
      numMetrics++;
    }

    // A null request fails at once as a usage error, before any connection attempt.
    if (null == request) {
      throw new MissingParameterException(
          FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
          "Invalid argument: getMetric(null)");
    }

    JMXContext ctxt = null;
    CollectionResult response = null;
    MBeanServerConnection server = null;

    ObjectName objName = null;
    Set<ObjectName> names = null;

    try {
      // Initialize a helper class for getting data from the request
      // properties
      // and context.
      
      if (credentials != null && credentials.size() > 0) {
        if (m_logger.isDebugEnabled()) {
          m_logger.debug("num creds = " + credentials.size());
        }
        ctxt = new JMXContext(request, context, targetID, m_logger, credentials);
      } else {
        ctxt = new JMXContext(request, context, targetID, m_logger);
      }
      // The connection can come back null, and the expedited check below relies on that case.
      server = ctxt.connect();

      // For an expedited request, a missing connection or a target that is not response-detector
      // enabled short-circuits to the fixed -1 result instead of reading any MBean.
      if (ctxt.getIsExpeditedResponse() && (server == null || !ctxt.getIsResponseDetectorEnabledTarget())) {
        return processDefaultExpeditedResponse(factory, columnDesc);
      }

      String customProcessClass = ctxt.getCustomProcessClass();
      // A custom processor replaces all remaining steps: its CollectionResult is returned as is,
      // with no name lookup, fallback values or autoRowID numbering. An exception thrown inside it
      // arrives wrapped in InvocationTargetException, so it reaches the generic Exception handler
      // below rather than the IOException one.
      if (customProcessClass != null) {

        Class<?> c1 = getProcessorClassObject(ctxt,customProcessClass );

        // The class needs a public no-argument constructor, and the cast fails with
        // ClassCastException if it does not implement JMXFetchletCustomProcessor.
        Object obj = c1.newInstance();
        JMXFetchletCustomProcessor customProcessorImpl = (JMXFetchletCustomProcessor) obj;
        Object[] arg = { request, columnDesc, factory, context, targetID, credentials, server };
        return (CollectionResult) (c1.getMethod("collectMetric", m_customProcessor_sig).invoke(
            customProcessorImpl, arg));
      }

      // A malformed metric name throws MalformedObjectNameException, which ends in the generic
      // handler as "cannot communicate with Target".
      objName = new ObjectName(ctxt.getMetric());

      if (m_logger.isDebugEnabled()) {
        long currTime = System.currentTimeMillis();
        // Integer division rounds down, so 299999 ms gives 4 minutes and nothing is logged until a
        // full five minutes have passed.
        long elapsedTimeInMins = (currTime - lastAccessTime) / (60 * 1000);
        if (elapsedTimeInMins >= 5) {
          m_logger.debug("Collected " + numMetrics + " metrics in " + elapsedTimeInMins
              + " mins ");
          lastAccessTime = currTime;
          numMetrics = 0;
        }
      }

      String valueWhenNoMBean = ctxt.getValueWhenNoMBean();

      // Query the server when the name is a pattern or a fallback value for
      // a missing MBean is configured
      if ((objName != null) && (objName.isPattern() || (valueWhenNoMBean != null))) {
        // Get the queryExp and location list config variable
        QueryExp exp = null;
        // The query expression is optional; with none, queryNames filters by name alone.
        String queryExpStr = ctxt.getQueryExp();
        if (queryExpStr != null) {
          exp = JMXQueryUtil.getQueryFromString(queryExpStr);
        }
        String locationListString = ctxt.getLocationList();
        if (locationListString != null) {
          // Contextual location specific queryNames calls based on
          // location
          String locationProperty = ctxt.getLocationProperty();
          String collectFromAnyLoc = ctxt.getCollectFromAnyLoc();
          // Entries are used exactly as written and are not trimmed, so "s1, s2" queries " s2"
          // with a leading space.
          String[] locationList = locationListString.split(",");

          for (int i = 0; i < locationList.length; i++) {
            // The location key is appended to the configured name, e.g. "d:type=Foo" with property
            // "Location" and entry "s1" gives "d:type=Foo,Location=s1".
            ObjectName locationBasedObjName = new ObjectName(objName.toString() + ","
                + locationProperty + "=" + locationList[i]);
            Set<ObjectName> namesPerLoc = server.queryNames(locationBasedObjName, exp);
            if (m_logger.isDebugEnabled()) {
              m_logger.debug("QueryNames for " + locationBasedObjName + " and " + exp
                  + " returns " + ((namesPerLoc == null) ? 0 : namesPerLoc.size())
                  + " mbeans.");
            }
            // The union builds up inside the set returned by the first query, so later results are
            // added to that same set.
            if (names == null) {
              names = namesPerLoc;
            } else {
              // Union
              names.addAll(namesPerLoc);
            }
            // With collectFromAnyLoc set to "true" (case ignored), the loop stops after the first
            // location that has produced any MBean, so later locations are never queried.
            if (collectFromAnyLoc != null && collectFromAnyLoc.equalsIgnoreCase("true")
                && names != null && names.size() > 0) {
              break;
            }
          }
        } else {
          // Query the set of available MBean names.
          names = server.queryNames(objName, exp);

        }

        // When nothing matches, the no-MBean value wins over the value-when-down. If neither is
        // set, execution falls through with an empty set and the metric returns an empty table.
        if (names.size() == 0) {
          if (m_logger.isDebugEnabled()) {
            m_logger.debug("No MBean(s) found matching pattern " + objName);
          }
          String valueWhenDown = ctxt.getValueWhenDown();
          if (valueWhenNoMBean != null) {
            response = processValueWhenNoMBean(ctxt, factory, columnDesc);
            return response;
          } else if (valueWhenDown != null) {
            response = processValueWhenDown(ctxt, factory, columnDesc);
            return response;
          }
        } else {
          if (m_logger.isDebugEnabled()) {
            m_logger.debug(names.size() + " MBean(s) found matching pattern " + objName);
          }
          // Only the first name in the set's iteration order is cached, keyed by the service URL
          // string.
          if (ctxt.isMetricService() && (objName != null)) {
            // add into cache
            ctxt.cacheMetricServiceMBean(ctxt.getServiceURL().toString(),
                names.toArray()[0].toString());
          }
        }
      } else {
        // A plain name is used without checking that it exists, so a missing MBean shows up only
        // when JMXRowSet reads it.
        names = new HashSet<ObjectName>();
        names.add(objName);
      }

      // Construct the return set of rows and columns.
      response = factory.newTableCollectionResult();
    }
    catch (IOException ioe) {
      // A communication failure while connecting or querying names: the value-when-down takes
      // precedence, and otherwise both branches throw, differing only in whether the message
      // carries the METRIC SKIP marker.
      if (m_logger.isDebugEnabled()) {
        if (ctxt != null) {
          m_logger.debug(
              getLogMessageForException(ioe, ctxt, "IOException: cannot communicate to Target"),
              ioe);
        } else {
          m_logger
              .debug(
                  getLogMessageForConnectException(ioe, context, request, targetID,
                      "IOException: cannot communicate to Target"), ioe);
        }
      }
      String valueWhenDown = ctxt.getValueWhenDown();
      if (valueWhenDown != null) {
        response = processValueWhenDown(ctxt, factory, columnDesc);
        return response;
      }

      // When propagation is on, the exception is thrown with the plain message; otherwise the
      // "<<<METRIC SKIP>>>" prefix marks the failure differently in the exception thrown below.
      boolean propagateIOEx = ctxt.getPropagateIOException();
      if (propagateIOEx) {
        throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
            "cannot communicate with Target", JMXExceptionUtil.filterWLSIOException(ioe));
      } else {
        if (m_logger.isDebugEnabled()) {
          m_logger.debug(
              getLogMessageForConnectException(ioe, context, request, targetID,
                  "Skipping IOException "), ioe);
        }
      }
      throw new FetchletException(
          FetchletExceptionType.ALERTABLE_EXCEPTION,
          "<<<METRIC SKIP>>>cannot communicate with Target",
          JMXExceptionUtil.filterWLSIOException(ioe));
    }
    catch (SystemException cse) {
      // The CORBA runtime exception is handled like an IOException except that it is always
      // propagated, with no skip marker.
      if (m_logger.isDebugEnabled()) {
        if (ctxt != null) {
          m_logger.debug(
              getLogMessageForException(cse, ctxt, "SystemException: cannot communicate to Target"),
              cse);
        } else {
          m_logger
              .debug(
                  getLogMessageForConnectException(cse, context, request, targetID,
                      "SystemException: cannot communicate to Target"), cse);
        }
      }
      String valueWhenDown = ctxt.getValueWhenDown();
      if (valueWhenDown != null) {
        response = processValueWhenDown(ctxt, factory, columnDesc);
        return response;
      }

      throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
          "cannot communicate with Target", cse);
    }
    catch (Exception e) {
      // Any other failure, including reflection errors from a custom processor or a bad query
      // expression, is rethrown as alertable after debug logging.
      if (m_logger.isDebugEnabled()) {
        if (ctxt != null) {
          m_logger.debug(
              getLogMessageForException(e, ctxt, "Exception: cannot communicate to Target"), e);
        } else {
          m_logger
              .debug(
                  getLogMessageForConnectException(e, context, request, targetID,
                      "Exception: cannot communicate to Target"), e);
        }
      }
      // could not open connection with server
      throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
          "cannot communicate with Target", e);
    }

    // Execution reaches here only with a non-null names set and response holding an empty table.
    String postProcessClass = ctxt.getPostProcessClass();
    long t1 = 0;
    long t2 = 0;
    // t1 marks the start of row-set reading and t2 is moved to the end of the last bean's read, so
    // the logged duration stays 0 when debug is off or nothing is read.
    if (m_logger.isDebugEnabled()) {
      t1 = System.currentTimeMillis();
      t2 = t1;
    }

    // Populate the rows
    StringBuilder transientColErrMsg = new StringBuilder();// Store the error message for
                                            // null column data
    String collectFromAnyMBean = ctxt.getCollectFromAnyMBean();
    // Each MBean is read and written into the response in the set's iteration order.
    for (Iterator<ObjectName> i = names.iterator(); i.hasNext();) {

      ObjectName beanName = i.next();
      JMXRowSet rs = null;
      Throwable recvdException = null;
      try {
        // The JMX attribute reads happen inside this constructor; t2 is recorded only after the
        // final bean has been read.
        rs = new JMXRowSet(ctxt, beanName);
        if (m_logger.isDebugEnabled()) {
          if (!i.hasNext()) {
            t2 = System.currentTimeMillis();
          }
        }
      }
      catch (IOException e) {
        // A communication error on any single MBean aborts the whole metric, using the same
        // value-when-down and propagation rules as the connection phase.
        m_logger.warn(getLogMessageWithMBeanForException(e, beanName, ctxt,
            "Communication Error encountered"));
        m_logger.debug("Details: ", e);
        if (rs != null) {
          m_logger.warn(rs.toString());
        }
        String valueWhenDown = ctxt.getValueWhenDown();
        if (valueWhenDown != null) {
          response = processValueWhenDown(ctxt, factory, columnDesc);
          return response;
        }

        boolean propagateIOEx = ctxt.getPropagateIOException();
        if (propagateIOEx) {
          throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
              "cannot communicate with Target", e);
        } else {
          if (m_logger.isDebugEnabled()) {
            m_logger.debug(
                getLogMessageForConnectException(e, context, request, targetID,
                    "Skipping IOException "), e);
          }
        }
        throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
            "<<<METRIC SKIP>>>cannot communicate with Target", e);

      }
      catch (SystemException cse) {
        m_logger.warn(getLogMessageWithMBeanForException(cse, beanName, ctxt,
            "Error: cannot communicate to Target"));
        m_logger.debug("Details: ", cse);
        String valueWhenDown = ctxt.getValueWhenDown();
        if (valueWhenDown != null) {
          response = processValueWhenDown(ctxt, factory, columnDesc);
          return response;
        }
        throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
            "cannot communicate with Target", cse);
      }
      catch (Exception e) {
        m_logger.warn(getLogMessageWithMBeanForException(e, beanName, ctxt,
            "Error encountered"));
        m_logger.debug("Details: ", e);
        if (rs != null) {
          m_logger.warn(rs.toString());
        }

        // Other exceptions are kept rather than thrown, so a metric with transient columns can
        // still report the remaining MBeans.
        recvdException = e;

      }
      catch (Error e) {
        m_logger.warn(getLogMessageWithMBeanForException(e, beanName, ctxt,
            "MBeanException Error encountered"));
        m_logger.debug("Details: ", e);
        if (rs != null) {
          m_logger.warn(rs.toString());
        }

        // Errors are caught as well, so a linkage or similar Error raised while reading one MBean
        // follows the same tolerance rule as an exception.
        recvdException = e;
      }

      // Without transient columns, a failure on one MBean discards every row already collected and
      // fails the metric.
      if (recvdException != null && !ctxt.hasTransientColumns()) {
        // No point continuing further - this metric will not be
        // uploaded
        throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "",
            recvdException);
      }

      // The post-processor receives the current response and its return value becomes the new
      // response, so each MBean's call builds on the previous ones.
      if (postProcessClass != null) {
        // We are postprocessing.
        try {
          if (rs != null) {
            response = invokePostProcessor(ctxt, beanName, postProcessClass, response,
                rs.getRawReturnObject(), targetID, context, factory, columnDesc);
          } else if (recvdException != null) {
            m_logger.error("Error encountered before postprocessing for the mbean("
                + beanName.getCanonicalName() + ") for metric "
                + ctxt.getQualifiedMetricName() + " from server:" + ctxt.getServiceURL(),
                recvdException);
          }
        }
        // We don't want the exceptions to be propagated further up -
        // just log the error
        // in that case and go to the next mbean obj.
        catch (Exception ex) {
          m_logger.error("Error encountered in postprocessing for the mbean("
              + beanName.getCanonicalName() + ") for metric "
              + ctxt.getQualifiedMetricName() + " from server:" + ctxt.getServiceURL(), ex);
        }
      } else {
        try {
          // Without an identityCol property the default "none" makes getMBeanKeyForRow return
          // null, so no identity columns are written.
          String identityProp = request.getProperty("identityCol", "none");
          boolean hasTransientCols = ctxt.hasTransientColumns();

          processRowSetIntoMetricResult(request, rs, beanName, response, identityProp,
              hasTransientCols, transientColErrMsg, factory, columnDesc);
        }
        // We don't want the exceptions to be propagated further up -
        // just log the error
        // in that case and go to the next mbean obj.
        catch (Exception e) {
          // A failure while writing one bean's rows keeps whatever rows were already added for it
          // and moves on to the next bean.
          m_logger.error("Error encountered in processRowSetIntoMetricResult ", e);
          if (rs != null) {
            m_logger.error(rs.toString());
          }

        }
      }// End: postProcessing else

      // Here the match on "true" is case-sensitive, unlike collectFromAnyLoc, and the loop stops
      // after the first bean whether or not it produced rows.
      if (collectFromAnyMBean != null && collectFromAnyMBean.equals("true")) {
        break;
      }
    }

    if (transientColErrMsg.length() > 0) {
      throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
          transientColErrMsg.toString());
    }

    if (m_logger.isDebugEnabled()) {
      m_logger.debug("Response:" + response.toString());
    }

    // Column 0 of every row is overwritten with the prefix and the row's position, e.g. prefix
    // "row" gives "row0", "row1" and DEFAULT gives "0", "1". processRowSetIntoMetricResult leaves
    // column 0 free for this, but post-processor output does not.
    String autoRowIDPrefix = ctxt.getAutoRowID();
    if (autoRowIDPrefix != null) {
      // value can be DEFAULT or some custom value that should be
      // prepended
      Iterator<CollectionRow> rows = response.getCollectionRow();
      if (autoRowIDPrefix.equalsIgnoreCase("DEFAULT")) {
        autoRowIDPrefix = "";
      }
      // The loop runs up to the row count and also checks the iterator, so it never calls next
      // past the last row.
      int numRows = 0;
      if (rows != null) {
        numRows = response.CollectionResultRowCnt();
      }
      for (int q = 0; q < numRows; q++) {
        if (rows.hasNext()) {
          CollectionRow thisRow = rows.next();
          thisRow.setCollectionColumn(
              new CollectionStringValue(autoRowIDPrefix + String.valueOf(q)), 0);
        }
      }
    }

    if (m_logger.isDebugEnabled()) {
      m_logger.debug("Time between start of first JMX call and end of last JMX call on "
          + ctxt.getQualifiedMetricName() + " is " + (t2 - t1) + " msecs to server:"
          + ctxt.getServiceURL());
    }

    return response;
  }

  /**
   * Builds one row whose first column is -1, converted to a number or a string according to the
   * first column's declared type.
   */
  private CollectionResult processDefaultExpeditedResponse(CollectionFactory factory,
      ArrayList<Fetchlet.ColumnDesc> columnDesc) {
    CollectionResult result = factory.newTableCollectionResult();
    CollectionRow thisRow = factory.newCollectionRow();
    thisRow.addCollectionRowColumn(getCollectionValueForCol("-1", 0, columnDesc));
    result.addCollectionRow(thisRow);
    return result;
  }

  /**
   * "NO_ROWS" yields an empty table; any other value becomes a single row with that value in
   * column 0, converted by the first column's type.
   */
  private CollectionResult processValueWhenDown(JMXContext ctxt, CollectionFactory factory,
      ArrayList<Fetchlet.ColumnDesc> columnDesc) {
    String valueWhenDown = ctxt.getValueWhenDown();
    CollectionResult result = factory.newTableCollectionResult();

    if (!"NO_ROWS".equals(valueWhenDown)) {
      CollectionRow thisRow = factory.newCollectionRow();
      thisRow.addCollectionRowColumn(getCollectionValueForCol(valueWhenDown, 0, columnDesc));
      result.addCollectionRow(thisRow);
    }
    return result;
  }

  /**
   * Same rules as processValueWhenDown but for the no-MBean value: "NO_ROWS" means an empty table,
   * anything else one row with one column.
   */
  private CollectionResult processValueWhenNoMBean(JMXContext ctxt, CollectionFactory factory,
      ArrayList<Fetchlet.ColumnDesc> columnDesc) {
    String valueWhenNoMBean = ctxt.getValueWhenNoMBean();
    CollectionResult result = factory.newTableCollectionResult();

    if (!"NO_ROWS".equals(valueWhenNoMBean)) {
      CollectionRow thisRow = factory.newCollectionRow();
      thisRow
          .addCollectionRowColumn(getCollectionValueForCol(valueWhenNoMBean, 0, columnDesc));
      result.addCollectionRow(thisRow);
    }
    return result;
  }

  /**
   * Numeric columns parse the value's string form as a BigDecimal with unlimited precision, so
   * "12.50" keeps scale 2. They need a non-null value in decimal form, and pos must be a valid
   * index into columnDesc.
   */
  private static CollectionValue getCollectionValueForCol(Object val, int pos,
      ArrayList<Fetchlet.ColumnDesc> columnDesc) {
    CollectionValue returnValue = null;
    Fetchlet.ColumnDesc thisColDesc = (Fetchlet.ColumnDesc) columnDesc.get(pos);
    if (thisColDesc.getColumnType() == Fetchlet.ColumnType.NUMERIC) {
      returnValue = new CollectionNumericValue(new BigDecimal(val.toString(),
          MathContext.UNLIMITED));
    } else {
      returnValue = new CollectionStringValue((val != null ? val.toString() : null));
    }
    return returnValue;
  }

  /**
   * Writes the keys into consecutive columns and returns the next free index, e.g. keys ["A","B"]
   * starting at 1 fill columns 1 and 2 and return 3. A null keys array leaves the row untouched
   * and returns the start index.
   */
  private static int updateIdentityColsForRow(CollectionRow thisRow, String[] keys,
      ArrayList<Fetchlet.ColumnDesc> columnDesc, int strtIndex) {
    String s;
    int startIndex = strtIndex;

    if (keys == null) {
      return startIndex;
    }

    for (int k = 0; k < keys.length; k++) {
      s = keys[k];
      thisRow.setCollectionColumn(getCollectionValueForCol(s, startIndex, columnDesc), startIndex);
      startIndex++;
    }
    return startIndex;
  }

  /**
   * process the column data into a collection result returns: void
   */
  public static void processRowSetIntoMetricResult(Properties req, JMXRowSet rs,
      ObjectName beanName, CollectionResult response, String identityProperty,
      boolean hasTransientColumns, StringBuilder transientColErrMsg, CollectionFactory factory,
      ArrayList<Fetchlet.ColumnDesc> columnDesc) throws Exception {
    String[] keys;
    int k;
    String s;

    // A null row set, which happens when reading the bean failed, adds nothing.
    if (rs == null)
      return;
    // The do-while calls next before hasNext, so the row set must yield at least one element.
    Iterator j = rs.iterator();

    int rowCnt = 0;
    int startRowIndex = 0;
    String autoRowIDPrefix = req.getProperty("autoRowID");
    // With autoRowID configured, every row starts at column 1 so that getMetric can later write
    // the row number into column 0.
    if (autoRowIDPrefix != null)
      startRowIndex = startRowIndex + 1;
    int startIndex = startRowIndex;
    int x;
    int y;
    do {
      ArrayList<?> rowArray = (ArrayList) j.next();
      // Add a row for each separate attribute as well.
      CollectionRow resultantRow = null;

      // The bean name is the same on every pass, so the keys are also the same each time.
      keys = getMBeanKeyForRow(beanName, identityProperty);
      // The identity row is added before the data check, so a bean with no rows still contributes
      // one row holding only its identity columns.
      if (keys != null) {
        resultantRow = factory.newCollectionRow();
        response.addCollectionRow(resultantRow);

        for (k = 0; k < keys.length; k++) {
          s = keys[k];

          if (m_logger.isDebugEnabled()) {
            m_logger.debug(rowCnt + "=Identity Column=" + s);
          }
          resultantRow.setCollectionColumn(new CollectionStringValue(s), startIndex);
          startIndex++;
        }
      }

      // A bean that reports no rows stops here after its identity-only row.
      if (rs.hasNoRows()) {
        return;
      }
      if (null != rowArray) {
        // Convert the attribute and possible row data into an
        // array of array of strings
        Object[] rows = rowArray.toArray();

        if (m_logger.isDebugEnabled()) {
          m_logger.debug("Adding " + rows.length + " rows for " + beanName.getCanonicalName());
        }
        for (y = 0; y < rows.length; y++) {
          // 2nd dimension for each row and attribute is insert
          // column data into output object.
          Object[] rowCol = (Object[]) rows[y];

          // The first data row reuses the row already holding the identity columns; every later
          // row starts new.
          if (resultantRow == null) {
            // No identity columns or identity cols have been already added.
            // Add a new row for the data
            resultantRow = factory.newCollectionRow();
            response.addCollectionRow(resultantRow);
          }

          // True only for rows after the first, whose identity columns have not been written yet;
          // it fills them in and moves startIndex past them.
          if (startIndex <= startRowIndex) {
            // Can happen for the first time
            // when no identity cols are asked or keys are null.
            startIndex = updateIdentityColsForRow(resultantRow, keys, columnDesc, startIndex);
          }

          for (x = 0; x < rowCol.length; x++) {
            if (null == rowCol[x]) {
              if (m_logger.isDebugEnabled()) {
                m_logger.debug("Inserted: field(" + (x + startIndex) + "," + y + ")=null");
              }

              // A null cell is stored as a null column and, for metrics without transient columns,
              // a note giving its column and row is added to the error text.
              resultantRow.setCollectionColumn(null, x + startIndex);
              if (hasTransientColumns == false) {
                if (transientColErrMsg == null) {
                  transientColErrMsg = new StringBuilder();
                }
                transientColErrMsg.append("Non Transient column at column index " + (x + startIndex) + " in row " + y
                    + " has a null value. \n");
              }
            } else {
              if (m_logger.isDebugEnabled()) {
                m_logger.debug("Inserted: field(" + (x + startIndex) + "," + y + ")="
                    + rowCol[x].toString());
              }
              // Data columns follow the identity columns, so attribute x lands at column x plus
              // the identity width.
              resultantRow.setCollectionColumn(
                  getCollectionValueForCol(rowCol[x], (x + startIndex), columnDesc),
                  (x + startIndex));
            }
          }
          // resultantRow == null and startIndex goes back to
          // initial value
          // to create a new row and insert x amount of data
          // for the next y after creating
          // a new row.
          resultantRow = null;
          // Resetting to the row's start column makes the next data row rewrite its identity
          // columns through updateIdentityColsForRow.
          startIndex = startRowIndex;
          rowCnt++;
        }// End: For each y
      }// null != rowArray
    } while (true == j.hasNext());
  }

  // Strip out the information from the mbean name
  public static String[] getMBeanKeyForRow(ObjectName mbean, String prop) {
    // "canonical" uses the canonical name, "none" returns null, and "keyed" uses toString(). Any
    // other value is a semicolon list of key names and quoted literals. For d:type=T,name=N,
    // "type;name" returns ["T","N"] (two columns), while "type;\"-\";name" joins the parts into
    // the single key ["T-N"].
    ArrayList<String> splitKeyVals = new ArrayList<String>();
    boolean hasSeparators = false;
    String keyVal = mbean.toString();
    if (prop.equals("canonical")) {
      keyVal = mbean.getCanonicalName();
    } else if (prop.equals("none")) {
      return null;
    } else if (prop.equals("keyed")) {
    } else {
      String[] keys = prop.split(";");
      StringBuilder sb = new StringBuilder();
      Map<?, ?> propMap = mbean.getKeyPropertyList();
      String thisKey = null;
      String thisVal = null;
      for (int i = 0; i < keys.length; i++) {
        thisKey = keys[i];
        // Once a quoted literal has been seen, no ":" is inserted between parts and the result is
        // always the single joined string.
        if (thisKey.startsWith("\"")) {
          // A quoted entry is a literal separator; strip the quotes
          thisVal = thisKey.substring(1, thisKey.length() - 1);
          hasSeparators = true;
        } else {
          // A key missing from the name gives null; in the multi-column form it stays null, and in
          // the joined form only its text is skipped.
          thisVal = (String) propMap.get(thisKey);
          splitKeyVals.add(thisVal);
        }
        if ((i > 0) && !hasSeparators) {
          sb.append(":");
        }
        if (thisVal != null)
          sb.append(thisVal);
      }
      keyVal = sb.toString();
    }
    String[] retKeys = null;
    int splitKeySize = splitKeyVals.size();
    // Only two or more key values without literals produce one column per key; a single key such
    // as "type" yields ["T"] by way of the joined string.
    if (splitKeySize > 1 && !hasSeparators) {
      retKeys = new String[splitKeySize];
      for (int i = 0; i < splitKeySize; i++)
        retKeys[i] = splitKeyVals.get(i);
    } else {
      // An empty joined string becomes a single null key instead of an empty string.
      retKeys = new String[1];
      if (keyVal != null && keyVal.length() > 0)
        retKeys[0] = keyVal;
      else
        retKeys[0] = null;
    }
    return retKeys;
  }

  /**
   * Load a processor class, using a cached class loader for the additional
   * classpath when one is configured.
   *
   * @throws Exception
   *           if the class cannot be loaded; the error is logged and rethrown.
   */
  private Class getProcessorClassObject(JMXContext ctxt, String processorClass)
      throws Exception {
    // Without an additional classpath this class's own loader is used. Otherwise the
    // semicolon-separated file paths become URLs for a URLClassLoader whose parent is the thread's
    // context loader.
    Class<?> c1 = null;
    ClassLoader loader = null;
    String additionalCP = ctxt.getAdditionalClassPath();
    try {
      if (additionalCP == null)
        loader = this.getClass().getClassLoader();
      else {
        // Cache the class loaders for each classpath
        synchronized (m_classloadMaps) {
          loader = m_classloadMaps.get(additionalCP);
          if (loader == null) {
            String[] urlArray = additionalCP.split(";");
            URL urlArr[] = new URL[urlArray.length];
            for (int p = 0; p < urlArray.length; p++) {
              urlArr[p] = new File(urlArray[p]).toURI().toURL();
            }

            loader = new URLClassLoader(urlArr, Thread.currentThread()
                .getContextClassLoader());
            m_classloadMaps.put(additionalCP, loader);
            m_logger.debug("Created new classloader for additionalClasspath "
                + additionalCP);
          } else {
            m_logger
                .debug("Re-using existing classpath classloader for additionalClasspath "
                    + additionalCP);
          }
        }

      }
      // The loader is null only when this class came from the bootstrap loader, and then
      // Class.forName is used instead.
      if (loader == null) {
        c1 = Class.forName(processorClass);
        logClass(c1, null, "NL");
      } else {
        c1 = loader.loadClass(processorClass);
        logClass(c1, loader, "L");
      }
      return c1;
    }

    catch (Exception ee) {
      m_logger.warn("Unable to load processor class " + processorClass
          + " with additional classpath " + additionalCP, ee);
      // The exception is logged here and rethrown unchanged, so callers see the original failure.
      throw ee;
    }

  }

  /**
   * A new post-processor instance is created for every MBean. It receives the bean name, the raw
   * object read from the bean, the response built so far and the context's post-process
   * properties.
   */
  private CollectionResult invokePostProcessor(JMXContext ctxt, ObjectName on,
      String postProcessClass, CollectionResult response, Object dataObj, TargetID targetID,
      FetchletContext context, CollectionFactory factory,
      ArrayList<Fetchlet.ColumnDesc> columnDesc) throws Exception {
    Class<?> c1 = getProcessorClassObject(ctxt,postProcessClass );
    Object obj = c1.newInstance();
    JMXFetchletPostProcessor postProcessorImpl = (JMXFetchletPostProcessor) obj;
    Properties ip = ctxt.getpostProcessProperties();
    Object[] arg = { on, dataObj, response, ip, targetID, context, factory, columnDesc };
    return (CollectionResult) (c1.getMethod("processMetricResult", m_postProcessor_sig)
        .invoke(postProcessorImpl, arg));
  }

  /**
   * Return a whitespace delimited string which describes the exception
   *
   * @param e
   *          an exception
   * @param ctxt
   *          the JMXContext
   *
   * @return a String
   */
  private String getLogMessageForException(Throwable e, JMXContext ctxt, String msg) {
    // When no context exists the message notes that context creation failed instead of naming the
    // service URL and metric.
    StringBuffer sb = new StringBuffer();
    sb.append(msg);
    if (ctxt != null) {
      sb.append(" with serviceURL=");
      sb.append(ctxt.getServiceURL());
      sb.append(" for metric ");
      sb.append(ctxt.getQualifiedMetricName());
    } else {
      sb.append(". Failed to create context ");
    }
    sb.append(":: ");
    sb.append(e.getMessage());
    sb.append(" Cause: ");
    sb.append(e.getCause());

    return sb.toString();
  }

  /**
   * Return a whitespace delimited string which describes the exception
   *
   * @param e
   *          an exception
   * @param beanName
   *          the bean object name
   * @param ctxt
   *          the JMXContext
   *
   * @return a String
   */
  private String getLogMessageWithMBeanForException(Throwable e, ObjectName beanName,
      JMXContext ctxt, String msg) {
    // Requires a non-null context and bean name, so it is called only from the per-MBean handlers,
    // where both exist.
    StringBuffer sb = new StringBuffer();
    sb.append(msg);
    sb.append(" after accessing the mbean(");
    sb.append(beanName.getCanonicalName());
    sb.append(")");
    sb.append(" for metric ");
    sb.append(ctxt.getQualifiedMetricName());
    sb.append(" from server:");
    sb.append(ctxt.getServiceURL());
    sb.append(":: ");
    sb.append(e.getMessage());
    sb.append(" Cause: ");
    sb.append(e.getCause());

    return sb.toString();
  }

  /**
   * Describes a failure without a JMXContext, using the target type and the METRIC_NAME
   * environment property. When serviceURL is absent it prints MachineName followed by the literal
   * text "Port", not a port number.
   */
  private String getLogMessageForConnectException(Throwable e, FetchletContext ctxt,
      Properties request, TargetID targetID, String msg) {
    StringBuffer sb = new StringBuffer();
    sb.append(msg);
    sb.append(" for metric ");
    sb.append(targetID.getTypeName());
    sb.append(":");
    sb.append(ctxt.getEnvironment().getProperty("METRIC_NAME"));
    sb.append(" from server:");
    String connectString = request.getProperty("serviceURL");
    if (connectString == null) {
      sb.append(request.getProperty("MachineName"));
      sb.append(":");
      sb.append("Port");
    } else
      sb.append(connectString);
    sb.append(":: ");
    sb.append(e.getMessage());
    sb.append(" Cause: ");
    sb.append(e.getCause());

    return sb.toString();
  }

  /**
   * Logs only at trace level. For a class from the bootstrap loader it falls back to the passed
   * loader when resolving the class URL, and skips the URL line when both are null.
   */
  private void logClass(Class<?> theClass, ClassLoader loader, String comment) {
    if (m_logger.isTraceEnabled()) {
      if (theClass == null)
        return;
      m_logger.trace("Class " + theClass + " was loaded by: " + theClass.getClassLoader()
          + " (JWF-" + comment + "), passedLoader=" + loader);
      ClassLoader classLoader = theClass.getClassLoader();
      if (classLoader == null) {
        classLoader = loader;
      }
      if (classLoader != null) {
        m_logger.trace("Class URL for (JWF-" + comment + ") " + theClass + ": "
            + GeneralUtils.getClassURL(theClass, classLoader));
      }
    }
  }
}
