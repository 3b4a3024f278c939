/*
 * Sends one REST metric request to a remote server and turns the HTTP reply into a Response.
 * dispatch picks one of three paths: register an auth-token request in TokenCache and return its
 * new ID, call through an AuthTokenClient with a cached or newly registered token, or call a plain
 * RESTClient with optional Basic or Digest credentials. Both calling paths go through
 * invokeHttpMethod, which sets SSL trust and key managers and the proxy, invokes the client, and
 * hands the reply to processResponse. The request and securityToken fields are shared by every
 * path. RequestContext supplies the logger, credentials, query properties and fetchlet context.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.ws.dispatch;

import com.sun.jersey.api.client.ClientResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import oracle.sysman.emInternalSDK.muws.common.api.handler.MessageHandler;
import oracle.sysman.emInternalSDK.webservices.rs.api.MediaType;
import oracle.sysman.emInternalSDK.webservices.rs.api.ParameterStyle;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.HTTPAuthScheme;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessToken;
import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.SecurityAssertion;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Method;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Param;
import oracle.sysman.emInternalSDK.webservices.rs.api.request.Resource;
import oracle.sysman.emInternalSDK.webservices.rs.client.AuthTokenClient;
import oracle.sysman.emInternalSDK.webservices.rs.client.RESTClient;
import oracle.sysman.emInternalSDK.webservices.rs.ssl.CompositeTrustManager;
import oracle.sysman.emInternalSDK.webservices.rs.ssl.NonValidatingTrustManager;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.gcagent.addon.cli.muws.util.MuwsUtil;
import oracle.sysman.gcagent.addon.fetchlet.muws.auth.token.AuthTokenData;
import oracle.sysman.gcagent.addon.fetchlet.muws.auth.token.SecurityAssertionMapper;
import oracle.sysman.gcagent.addon.fetchlet.muws.auth.token.TokenCache;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.MessageDispatchException;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.MessageDispatcher;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.RequestContext;
import oracle.sysman.gcagent.addon.fetchlet.muws.core.Response;
import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.DynamicDataExecutor;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.SSLToken;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.SecurityToken;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.UserToken;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.WebServiceClientPolicy;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.ssl.SSLKeyManager;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.ssl.SSLTrustManager;
import oracle.sysman.gcagent.addon.fetchlet.muws.ws.rs.RSMetricRequest;

/**
 * <p> REST client to send RESTfull web service request out to the remote server.
 */
public class JAXRSProxyClient implements MessageDispatcher
{
  /** 
   * The agent trust store as holding certificates for trusted certificate authorities and Enterprise Manager certificates,
   * relative to $AGENT_STATE_DIR
   */
  public static final String AGENT_TRUSTSTORE =
    "sysman" + File.separator + "config" + File.separator + "montrust" + File.separator + "AgentTrust.jks";

  /**
   * Both paths are relative to the java.home directory, and getTrustManagers adds each one only
   * when it exists as a regular file.
   */
  private static final String JSSECACERTS = "lib" + File.separator + "security" + File.separator + "jssecacerts";
  private static final String CACERTS = "lib" + File.separator + "security" + File.separator + "cacerts";
  /**
   * Name of the system property that holds the JRE directory used to resolve the two paths above.
   */
  private static final String JRE_HOME = "java.home";

  /**
   * Read by every dispatch path, and also written: the token paths set AuthTokenType,
   * RefreshAuthTokenFromResponse, ColType and RowType on it.
   */
  protected RSMetricRequest request = null;
  /**
   * May be null. It is checked as a UserToken for HTTP authentication and cast to SSLToken when
   * SSL is enabled.
   */
  protected SecurityToken securityToken;

  protected String responseContentType;

  public JAXRSProxyClient(RSMetricRequest rsMetricRequest, SecurityToken securityToken)
  {
    this.request = rsMetricRequest;
    this.securityToken = securityToken;
  }

  /**
   * The checks run in order, so an auth-token registration request wins even if a token ID is also
   * set. A MessageDispatchException is rethrown unchanged so that its HTTP status survives, and
   * any other exception is wrapped in one.
   */
  @Override
  public Response dispatch() throws MessageDispatchException
  {
    Response response = null;

    try {
      if (request.isAuthTokenRequest()) {
        return registerAuthTokenRequest();
      }

      else if (request.getAuthTokenID() != null) {
        return invokeWithAuthToken();
      }

      else {
        Resource requestMetadata = RESTClient.getResourceFromString(request.getRequestMetadata());
        RESTClient client = new RESTClient(request.getBaseURI());
        client.setTimeout(request.getConnectTimeout(), request.getReadTimeout());
        // The instanceof test already rules out null. A UserToken with any scheme other than
        // Digest or Basic sends no credentials, and the scheme is looked up by its toString name.
        if (securityToken != null &&
            securityToken instanceof UserToken &&
            (securityToken.getPolicyScheme() == WebServiceClientPolicy.DIGEST_AUTHENTICATION ||
             securityToken.getPolicyScheme() == WebServiceClientPolicy.BASIC_AUTHENTICATION)) {
          client.setAuthCredential(HTTPAuthScheme.get(securityToken.getPolicyScheme().toString()),
                                   ((UserToken)securityToken).getUserName(),
                                   ((UserToken)securityToken).getPassword());
        }

        response = invokeHttpMethod(request.getProxyHost(),
                                    request.getProxyPort(),
                                    securityToken,
                                    request.isSSLEnabled(),
                                    client,
                                    requestMetadata,
                                    request.getRequestElementPayload());

        return response;
      }
    } catch (MessageDispatchException e) {
      throw e;
    } catch (Exception e) {
      throw new MessageDispatchException(e);
    }
  }

  private List<Param> getCustomHeader(String headerStr)
  {
    List<Param> headers = new ArrayList<Param>();

    // header values may carry credentials, so only their presence is logged
    RequestContext.getInstance().getLogger().log(Level.INFO, "Custom headers provided: " + (headerStr != null));

    headerStr = headerStr != null ? headerStr.trim() : "";
    if (headerStr.length() > 0) {
      String[] pairs = headerStr.split("\\s*,\\s*");

      if (pairs != null && pairs.length > 0) {
        for (String p : pairs) {
          p = p.trim();
          String[] header = p.split("\\s*:\\s*");

          if (header != null && header.length == 2)
            headers.add(new Param(header[0], header[1], ParameterStyle.HEADER.toString()));
        }
      }
    }

    return headers;
  }

  /**
   * Looks up the token entry for the request's token ID, builds a security assertion from the
   * current credentials, and calls through an AuthTokenClient. The client's access token and the
   * credential hash are then saved back to the cache entry.
   */
  private Response invokeWithAuthToken() throws Exception
  {
    String tokenID = request.getAuthTokenID();
    AuthTokenData tokenData = TokenCache.getAuthTokenData(tokenID);
    // An ID that is not in the cache is registered again from the ID alone, so later calls find
    // the entry.
    if (tokenData == null) {
      tokenData = TokenCache.registerAuthToken(tokenID);
    }

    AccessToken accessToken = tokenData.getToken();
    Properties regTokenQueryProperties = tokenData.getQueryProperties();
    Properties queryProperties = request.getQueryProperties();

    //update query properties with dynamic data
    if (regTokenQueryProperties.containsKey("DynamicData")) {
      DynamicDataExecutor
        .process(regTokenQueryProperties, (Map<String, Credential>)RequestContext.getInstance().get("credentials"),
                 regTokenQueryProperties.getProperty("DynamicData"));
    }

    String baseURI = request.getBaseURI();
    String tokenServiceURL = regTokenQueryProperties.getProperty("AuthTokenServiceURL");

    //prefer the parameters of the metrics query; fall back to those of the token request if they don't exist
    if (!queryProperties.containsKey("AuthTokenType") &&
        regTokenQueryProperties.containsKey("AuthTokenType")) {
      request.setProperty("AuthTokenType",
                          regTokenQueryProperties.getProperty("AuthTokenType"));
    }
    if (!queryProperties.containsKey("RefreshAuthTokenFromResponse") &&
        regTokenQueryProperties.containsKey("RefreshAuthTokenFromResponse")) {
      request.setProperty("RefreshAuthTokenFromResponse",
                          regTokenQueryProperties.getProperty("RefreshAuthTokenFromResponse"));
    }

    @SuppressWarnings("unchecked")
    Map<String, Credential> credentials =
      (Map<String, Credential>)RequestContext.getInstance().get("credentials");
    SecurityAssertion secAssertion = SecurityAssertionMapper.getSecurityAssertion(credentials, regTokenQueryProperties);

    // The hash of the current assertion is compared with the hash stored at the last call. Any
    // difference drops the cached access token, so the client has to get a new one. Entries made
    // by registerAuthTokenRequest start with hash -1 and no token.
    int credentialHash = secAssertion.hashCode();
    boolean credChanged = credentialHash != tokenData.getCredentialHash();
    if (credChanged)
      accessToken = null;

    RequestContext.getInstance().getLogger()
      .log(Level.INFO, "AuthTokenID: " + tokenID + ", credChanged: " + credChanged);

    boolean refreshTokenFromRespones = request.refreshTokenFromResponse();
    List<Param> customHeaders = getCustomHeader(regTokenQueryProperties.getProperty("CustomHeader"));

    AuthTokenClient client =
      new AuthTokenClient(baseURI, tokenServiceURL, secAssertion, accessToken, refreshTokenFromRespones, customHeaders);
    client.setTimeout(request.getConnectTimeout(), request.getReadTimeout());

    Resource resource = RESTClient.getResourceFromString(request.getRequestMetadata());
    Response response = invokeHttpMethod(request.getProxyHost(),
                                         request.getProxyPort(),
                                         securityToken,
                                         request.isSSLEnabled(),
                                         client,
                                         resource,
                                         request.getRequestElementPayload());

    // store the updated token
    tokenData.setToken(client.getAccessToken());
    // Reached only if the call succeeded. An error status or exception skips it, so the entry
    // keeps its old token and hash.
    tokenData.setCredentialHash(credentialHash);

    return response;
  }

  /**
   * SSL setup must happen before invoke, because the trust and key managers are fixed on the
   * client. proxyPort is parsed only when a proxy host is given. A missing or non-numeric port
   * throws NumberFormatException, which dispatch wraps. The Accept type of the innermost method
   * becomes the expected content type.
   */
  private Response invokeHttpMethod(String proxyHost, String proxyPort, SecurityToken token, boolean useSSL,
                                    RESTClient client, Resource resource,
                                    String elementPayload) throws Exception
  {
    setHttpsProperties(client, token, useSSL);
    if (proxyHost != null) {
      client.setProxy(proxyHost, Integer.parseInt(proxyPort));
    }

    ClientResponse response = client.invoke(resource, elementPayload);

    String responseContentType = getMethod(resource).getAccept();

    return processResponse(response, responseContentType);
  }

  // navigate down the resource tree returning the underlying method
  private static Method getMethod(Resource resource)
  {
    // Follows the chain of nested resources to the last one. For /a/b/c, the method of c is
    // returned. The resource passed in must not be null.
    Resource r = resource;
    while (r.getResource() != null) {
      r = r.getResource();
    }
    return r.getMethod();
  }

  /**
   * Sets the SSL properties of the client.
   * 
   * @param client The RESTClient to which HTTP request is made.
   * @param securityToken The security token which needs to process by the client.
   * @param useSSL {@code true} if target server is SSL enabled, {@code false} otherwise.
   * @throws Exception In case of errors.
   */
  public static void setHttpsProperties(RESTClient client, SecurityToken securityToken,
                                        boolean useSSL) throws Exception
  {
    // Does nothing when useSSL is false. When true, the token must be null or an SSLToken.
    if (useSSL) {
      SSLToken sslToken = (SSLToken)securityToken;
      // Trust-all mode installs a NonValidatingTrustManager and no key manager, so no client
      // certificate is offered.
      if (sslToken != null && sslToken.isTrustServerCertForSSL()) {
        RequestContext.getInstance().getLogger().log(Level.INFO,
                                                     "Used non-validating trust manager for SSL");
        client.setSSLProperties(null, new TrustManager[] { new NonValidatingTrustManager() });
      }

      else {
        TrustManager[] trustMgr = null;
        List<String> trustStoreList = new ArrayList<String>();

        if (sslToken != null && sslToken.isTrustStoreCredentialProvided()) {
          String trustStoreLoc = sslToken.getTrustStoreLocation();
          // A blank location is ignored, which leaves the list empty so the default stores are
          // used.
          trustStoreLoc = trustStoreLoc != null ? trustStoreLoc.trim() : "";
          if (trustStoreLoc.length() > 0)
            trustStoreList.add(trustStoreLoc);
        }

        // add agent trust store, jre's jssecacerts, and jre's cacerts if they exists.
        trustMgr = getTrustManagers(trustStoreList);

        KeyManager keyMgr[] = null;
        // When a key store credential is flagged, its location is required. If it is null or
        // empty, MissingParameterException is thrown before any SSL property is set.
        if (sslToken != null && sslToken.isKeyStoreCredentialProvided()) {
          String keyStoreLoc = sslToken.getKeyStoreLocation();
          if (keyStoreLoc != null && keyStoreLoc.length() > 0)
            keyMgr = new KeyManager[] { new SSLKeyManager(keyStoreLoc, null) };
          else
            throw new MissingParameterException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                                "Credential \"SSLKeyStoreCredential\" is expected.");
          RequestContext.getInstance().getLogger().log(Level.INFO,
                                                       "Used SSL Keystore location: " + keyStoreLoc);
        }

        client.setSSLProperties(keyMgr, trustMgr);
        RequestContext.getInstance().getLogger().log(Level.INFO,
                                                     "Configured trust manager and key manager for SSL handshaking");
      }
    }
  }

  @Override
  public void setMessageCustomHandler(List<MessageHandler> handlerList)
  {
  }

  /**
   * Status 400 or above closes the response and throws with that status. Otherwise the body is
   * read as a string, unless streaming is on. In streaming mode the body is left in the entity
   * stream and a placeholder string is passed instead.
   */
  private Response processResponse(ClientResponse response, String expectedContentType) throws MessageDispatchException
  {
    int status = response.getStatus();
    if (status >= 400) {
      RequestContext.getInstance().getLogger().log(Level.INFO,
                                                   "Unexpected HTTP response code: " + status);
      response.close();
      throw new MessageDispatchException(status, "Unexpected HTTP response code [" + status + "] received.");
    }

    // If the expected type is null or blank, the Content-Type the server sent is used.
    if (expectedContentType == null || expectedContentType.trim().length() == 0)
      expectedContentType = response.getType().toString();

    String responseMsg = "";
    // A 204 reply has no body, so the message stays empty.
    if (status != 204) {
      if (!request.useStreaming()) {
        responseMsg = response.getEntity(String.class);
        // A body that is neither JSON nor XML is escaped and wrapped in a response element, so
        // that later XML row extraction can read it as one value.
        if (!MediaType.isJSON(expectedContentType) && !MediaType.isXML(expectedContentType))
          responseMsg = "<response>" + MuwsUtil.escapeXML(responseMsg) + "</response>";
      }
    }

    return Response.newInstance(response,
                                request.useStreaming() ? "<...STREAMING MODE...>" : responseMsg,
                                request.useStreaming(),
                                response.getEntityInputStream());
  }

  /**
   * No separator is added between the two parts, so the agent state directory is used as a prefix
   * exactly as RequestContext returns it.
   */
  public static String getAgentTruststore() throws Exception
  {
    String agentStateDir = RequestContext.getAgentStateDir();

    return agentStateDir + AGENT_TRUSTSTORE;
  }

  /**
   * Makes no HTTP call. It stores the current query properties under a new ID with hash -1 and no
   * access token, and returns that ID as a one-row XML reply.
   */
  private Response registerAuthTokenRequest()
  {
    int credentialHash = -1; //no Credential needed
    Properties queryProperties = (Properties)RequestContext.getInstance().get("queryProperties");

    AuthTokenData authTokenData = new AuthTokenData(queryProperties, credentialHash, null);
    String tokenID = TokenCache.registerAuthToken(authTokenData);

    RequestContext.getInstance().getLogger().log(Level.INFO, "Token Cache: new token ID: " + tokenID);

    // These make row extraction read a single STRING column named tokenID from the //response
    // element built below.
    request.setProperty("ColType", "tokenID:STRING");
    request.setProperty("RowType", "//response");

    return Response.newInstance("<response>" + MuwsUtil.escapeXML(tokenID) + "</response>");
  }

  /**
   * Constructs TrustManagers to set the SSL properties.
   * 
   * @param trustStoreList the trust store locations; when empty, the agent and JRE trust stores are added
   * @return a single trust manager, composite if several trust stores are used
   * @throws Exception In case of errors.
   */
  private static TrustManager[] getTrustManagers(List<String> trustStoreList) throws Exception
  {
    // The default stores are used only when no explicit trust store was given. The agent store is
    // added without checking that it exists, while each JRE file is added only if present. For
    // example, java.home "/jre" gives "/jre/lib/security/cacerts".
    if (trustStoreList.size() == 0) {
      trustStoreList.add(getAgentTruststore()); //add Agent truststore

      String jreHome = System.getProperty(JRE_HOME);
      jreHome = jreHome == null ? "" : jreHome.trim();
      if (jreHome.length() > 0) {
        if (!jreHome.endsWith(File.separator))
          jreHome += File.separator;

        String jssecacerts = jreHome + JSSECACERTS;
        File trustStore = new File(jssecacerts);
        if (trustStore.exists() && trustStore.isFile())
          trustStoreList.add(jssecacerts);

        String cacerts = jreHome + CACERTS;
        trustStore = new File(cacerts);
        if (trustStore.exists() && trustStore.isFile())
          trustStoreList.add(cacerts);
      }
    }

    List<TrustManager> trustManagers = new ArrayList<TrustManager>();
    for (String trustStore : trustStoreList) {
      trustManagers.add(new SSLTrustManager(trustStore, null));
    }

    // add Enterprise Manager's trust store
    FetchletContext fetchletContext = (FetchletContext)RequestContext.getInstance().get("fetchletContext");
    TrustManager emTrustMgr = fetchletContext.getEMTrustManager();
    if (emTrustMgr != null)
      trustManagers.add(emTrustMgr);

    RequestContext.getInstance().getLogger().log(Level.INFO,
                                                 "SSL Truststore(s): " + trustStoreList.toString());

    // The result is always a one-element array: the single manager as-is, or a
    // CompositeTrustManager over several. For example, the agent store, cacerts and the EM manager
    // give a composite of three.
    return new TrustManager[] { trustManagers.size() == 1 ? trustManagers.get(0) :
                                (TrustManager)new CompositeTrustManager(trustManagers) };
  }

}
