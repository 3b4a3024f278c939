/*
 * Runs one of the beacon's protocol tests as a metric: the request's protocol property names the
 * test (XMPP runs xmpp.XMPPProtocolTest), which is made for the request, checked, run and closed.
 * The row holds the transaction and beacon names, then what the test gives: status (1 passed, 0
 * failed), total time, the time of each step and a message. A failed test is a row with status 0;
 * a request the test refuses is a usage error that carries the test's row.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet;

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
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException.FetchletExceptionType;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;

public class ProtocolTestFetchlet implements Fetchlet
{
  /**
   * Request property naming the test; its case does not matter, because newTest builds both the
   * package part and the class part of the name from it.
   */
  public static final String PROTOCOL = "protocol";

  public CollectionResult getMetric(Properties request, ArrayList<ColumnDesc> columnDesc,
                                    CollectionFactory factory, FetchletContext context,
                                    TargetID targetID, Map<String, Credential> credentials)
      throws FetchletException
  {
    // A null request and a blank protocol are both rejected before any test exists, so there is
    // nothing to clean up yet.
    String protocol = (request == null) ? null : request.getProperty(PROTOCOL);
    if (protocol == null || protocol.trim().length() == 0) {
      throw new MissingParameterException(FetchletExceptionType.USEAGE_EXCEPTION, "Missing property " + PROTOCOL);
    }
    // Made outside the try, so cleanup runs only for a test that was actually created.
    AbstractProtocolTest test = newTest(protocol.trim(), request);
    try {
      try {
        test.validateRequest(request);
      } catch (ProtocolTestException e) {
        // A refused request still reports the test's row if it attached one; a null row gives a
        // row holding only the two names.
        throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION, reason(e), e,
                                    toResult(e.getResult(), request, factory));
      }
      Object[] result;
      try {
        result = test.executeTest(request);
      } catch (ProtocolTestException e) {
        // A run failure with no row becomes an alertable error; with a row, that row is returned
        // as the result, normally carrying status 0 and its message.
        if (e.getResult() == null) {
          throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, reason(e), e);
        }
        result = e.getResult();
      }
      return toResult(result, request, factory);
    } finally {
      // Runs after every outcome, including exceptions thrown by validation, by the run or by
      // toResult.
      test.cleanup();
    }
  }

  private static String reason(ProtocolTestException e)
  {
    // Prefers the cause's message to the bundle text; getExceptionMessage falls back to the class
    // name when there is no message.
    return ProtocolTestUtils.getExceptionMessage((e.getCause() != null) ? e.getCause() : e);
  }

  private static AbstractProtocolTest newTest(String protocol, Properties request) throws FetchletException
  {
    // Example: "xmpp", "XMPP" or "Xmpp" all give <this package>.xmpp.XMPPProtocolTest.
    String className = ProtocolTestFetchlet.class.getPackage().getName() + "." + protocol.toLowerCase()
                       + "." + protocol.toUpperCase() + "ProtocolTest";
    try {
      // The class needs a public constructor taking Properties and must extend
      // AbstractProtocolTest; a missing class, a missing constructor, a throwing constructor or a
      // wrong type all end as "Unknown protocol".
      return (AbstractProtocolTest) Class.forName(className).getConstructor(Properties.class).newInstance(request);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION, "Unknown protocol " + protocol, e);
    }
  }

  private static CollectionResult toResult(Object[] values, Properties request, CollectionFactory factory)
  {
    CollectionResult result = factory.newTableCollectionResult();
    CollectionRow row = factory.newCollectionRow();
    row.addCollectionRowColumn(new CollectionStringValue(request.getProperty("TxnName")));
    row.addCollectionRowColumn(new CollectionStringValue(request.getProperty("BeaconName")));
    // Always one row: the transaction and beacon names first, then the test's values in the order
    // given.
    for (Object value : (values == null) ? new Object[0] : values) {
      if (value instanceof Number) {
        // Any Number is cut to a long, so a Double of 12.7 is reported as 12.
        row.addCollectionRowColumn(new CollectionNumericValue(((Number) value).longValue()));
      } else {
        // Non-numbers go in as their toString text; a null value stays a null string column, so
        // the columns keep their positions.
        row.addCollectionRowColumn(new CollectionStringValue((value == null) ? null : value.toString()));
      }
    }
    result.addCollectionRow(row);
    return result;
  }
}
