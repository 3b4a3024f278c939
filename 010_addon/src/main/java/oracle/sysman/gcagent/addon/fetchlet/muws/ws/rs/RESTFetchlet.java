/*
 * The REST fetchlet: collects a metric from a REST resource. It fills the request context
 * (fetchlet context, target, collection factory, query properties, typed credentials) and has
 * MetricCollectionManager run an RSMetricRequest; the table comes back as the RowType (JSONPath,
 * XPath or # functions) and ColType of the query define it. Any failure becomes a
 * FetchletException with the failure's own message.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.ws.rs;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.MetricCollectionManager;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.RequestContext;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.credential.FetchletCredentialConstants;

public class RESTFetchlet implements Fetchlet
{
  public CollectionResult getMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                    CollectionFactory factory, FetchletContext context, TargetID targetID,
                                    Map<String, Credential> credentials) throws FetchletException
  {
    RequestContext requestContext = RequestContext.getInstance();
    requestContext.clear();
    try {
      Map<String, Credential> typedCredentials = FetchletCredentialConstants.toQueryCredentials(credentials);
      requestContext.set("fetchletContext", context);
      requestContext.set("targetID", targetID);
      requestContext.set("connectionFactory", factory);
      requestContext.set("queryProperties", request);
      requestContext.set("credentials", typedCredentials);
      return new MetricCollectionManager().getMetric(factory, typedCredentials, request, RSMetricRequest.class);
    } catch (FetchletException e) {
      throw e;
    } catch (Exception e) {
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, e.getMessage(), e);
    } finally {
      requestContext.clear();
    }
  }
}
