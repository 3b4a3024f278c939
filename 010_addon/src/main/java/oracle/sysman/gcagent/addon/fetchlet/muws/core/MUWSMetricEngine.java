/*
 * Collects one web service metric: applies the query's dynamic data, makes the metric request of
 * the request class over the query properties, builds its security token (policy, user
 * credential, SSL stores), dispatches it and turns the reply into the table its RowType and
 * ColType define. A Response metric whose service cannot be reached gives the target-down row
 * (status 0) instead of failing.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import oracle.sysman.emInternalSDK.muws.common.api.credential.AliasCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.StoreCredential;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.DynamicDataExecutor;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.FetchletSecurityQueryProperty;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.SSLToken;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.SecurityToken;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.UserToken;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.WebServiceClientPolicy;

public class MUWSMetricEngine implements FetchletSecurityQueryProperty
{
  /** Value of the status column of a Response metric whose target is down. */
  private static final String TARGET_DOWN = "0";

  public CollectionResult getMetric(boolean isResponseMetric, Properties queryProperties,
                                    Map<String, Credential> credentials, CollectionFactory connectionFactory,
                                    Class metricRequestClass) throws Exception
  {
    RequestContext context = RequestContext.getInstance();
    context.set("queryProperties", queryProperties);
    context.set("credentials", credentials);
    if (connectionFactory != null)
      context.set("connectionFactory", connectionFactory);

    if (queryProperties.containsKey(MetricQueryProperty.PROPERTY_DYNAMIC_DATA))
      DynamicDataExecutor.process(queryProperties, credentials,
                                  queryProperties.getProperty(MetricQueryProperty.PROPERTY_DYNAMIC_DATA));

    MetricRequest request = (MetricRequest) metricRequestClass.getDeclaredConstructor().newInstance();
    request.init(queryProperties);
    Response response;
    try {
      response = request.getDispatcher(getSecurityToken(queryProperties, credentials)).dispatch();
    } catch (MessageDispatchException e) {
      if (!isResponseMetric)
        throw e;
      context.getLogger().log(Level.INFO, "Target down: " + e.getMessage());
      return new MetricQueryResultBuilder(connectionFactory, new MetricDefinition(queryProperties),
          Response.newInstance(e.getStatus(), null, null, TARGET_DOWN)).getCollectionResultForTargetDown();
    }
    if (context.getLogger().isDebugOn())
      context.getLogger().log(Level.FINE, "Response: " + response);

    // the definition is read after the dispatch, which may set RowType and ColType
    MetricDefinition definition = new MetricDefinition(request.getQueryProperties());
    return new MetricQueryResultBuilder(connectionFactory, definition, response).getCollectionResult();
  }

  /**
   * The security context of the query: a user token when a user credential set is named, else an
   * SSL token; null credentials sets leave the stores unset.
   */
  private SecurityToken getSecurityToken(Properties queryProperties, Map<String, Credential> credentials)
    throws FetchletException
  {
    String policyName = queryProperties.getProperty(PROPERTY_SECURITY_POLICY);
    WebServiceClientPolicy policy = WebServiceClientPolicy.get(policyName);
    if (policy == null)
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                  "Unsupported security policy: " + policyName);
    StoreCredential trustStore = (StoreCredential) getCredential(PROPERTY_SSL_TRUST_STORE_CREDENTIAL, queryProperties, credentials);
    StoreCredential keyStore = (StoreCredential) getCredential(PROPERTY_SSL_KEY_STORE_CREDENTIAL, queryProperties, credentials);
    boolean trustServerCert = "true".equalsIgnoreCase(queryProperties.getProperty(PROPERTY_TRUST_SERVER_CERT, "").trim());

    Credential user = getCredential(PROPERTY_USER_CREDENTIAL, queryProperties, credentials);
    if (policy != WebServiceClientPolicy.NONE && user == null)
      throw new MissingParameterException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                          "Credential \"" + PROPERTY_USER_CREDENTIAL + "\" is expected for security policy " + policy);
    if (user != null)
      return new UserToken(policy, (AliasCredential) user, trustStore, keyStore, trustServerCert);
    return new SSLToken(policy, trustStore, keyStore, trustServerCert);
  }

  /** The credential of the set the property names, null when the property is not set. */
  private static Credential getCredential(String property, Properties queryProperties,
                                          Map<String, Credential> credentials) throws MissingParameterException
  {
    String set = queryProperties.getProperty(property);
    if (set == null || set.trim().length() == 0)
      return null;
    Credential credential = credentials == null ? null : credentials.get(set.trim());
    if (credential == null)
      throw new MissingParameterException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                          "Credentials is not set for '" + property + "'");
    return credential;
  }
}
