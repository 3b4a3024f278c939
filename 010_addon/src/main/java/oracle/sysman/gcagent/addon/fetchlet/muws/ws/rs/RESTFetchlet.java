/*
 * The REST fetchlet: collects a metric from a REST resource. It fills the request context
 * (fetchlet context, target, collection factory, query properties, typed credentials) and has
 * MetricCollectionManager run an RSMetricRequest; the table comes back as the RowType (JSONPath,
 * XPath or # functions) and ColType of the query define it. Any failure becomes a
 * FetchletException with the failure's own message.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.ws.rs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emInternalSDK.muws.common.api.credential.AliasCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.CSFKeyCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.QueryCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.SecretKeyCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.StoreCredential;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.MetricCollectionManager;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.RequestContext;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.credential.FetchletCredentialConstants.CredentialType;

public class RESTFetchlet implements Fetchlet
{
  public CollectionResult getMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                    CollectionFactory factory, FetchletContext context, TargetID targetID,
                                    Map<String, Credential> credentials) throws FetchletException
  {
    RequestContext requestContext = RequestContext.getInstance();
    requestContext.clear();
    try {
      Map<String, Credential> typedCredentials = toQueryCredentials(credentials);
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

  /**
   * The credentials by set name, each typed by its credential type (a type without one of these
   * names is taken as a user name and password); typed ones stay as they are.
   */
  private static Map<String, Credential> toQueryCredentials(Map<String, Credential> credentials)
  {
    Map<String, Credential> typed = new HashMap<String, Credential>();
    if (credentials == null)
      return typed;
    for (Map.Entry<String, Credential> entry : credentials.entrySet())
    {
      Credential cred = entry.getValue();
      String name = cred.getCredentialName();
      String type = cred.getCredentialType() == null ? "" : cred.getCredentialType();
      if (cred instanceof QueryCredential)
        typed.put(entry.getKey(), cred);
      else if (type.equalsIgnoreCase(CredentialType.StoreCredential.name()))
        typed.put(entry.getKey(), new StoreCredential(name, type, cred.getProperties()));
      else if (type.equalsIgnoreCase(CredentialType.SecretKeyCredential.name()))
        typed.put(entry.getKey(), new SecretKeyCredential(name, type, cred.getProperties()));
      else if (type.equalsIgnoreCase(CredentialType.CSFKeyCredential.name()))
        typed.put(entry.getKey(), new CSFKeyCredential(name, type, cred.getProperties()));
      else
        typed.put(entry.getKey(), new AliasCredential(name, type, cred.getProperties()));
    }
    return typed;
  }
}
