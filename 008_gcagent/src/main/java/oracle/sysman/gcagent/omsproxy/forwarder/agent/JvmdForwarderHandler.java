/*
 * Relays a request for a remote engine to that engine and returns the engine's reply, admitting
 * only agents whose ID is on a list fetched from the engine. getResponse reads the engine URL from
 * configuration and builds the target URL. It passes the request through validateRequest
 * (checksum, ID list, request path, required headers), then opens a connection through
 * getConnection, which adds the forwarder name and timeouts. It reads the reply, refreshes the ID
 * list when a response header reports a newer one, and adds a checksum header. The list, its two
 * timestamps and the SSL socket factory are static and shared by all threads; checkWhitelist and
 * getWhitelist synchronize on the class.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.agent;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.comm.agent.http.ClientConfigComponent;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.omsproxy.forwarder.JvmdConstants;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Request;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Response;
import oracle.sysman.gcagent.omsproxy.forwarder.util.WebUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class JvmdForwarderHandler
{
  private static Logger logger = LoggingManager.getLogger(JvmdForwarderHandler.class);
  public static ConfigProperty<String> jvmdEngineBaseProp = Config.newStringProperty("_jvmdEngineUrl", "");
  public static ConfigProperty<String> forwarderKeyProp = Config.newStringProperty("_jvmdForwarderKey", "");
  public static ConfigProperty<String> engineCertAuthProp = Config.newStringProperty("_jvmdEngineCertAuth", "false");
  
  /**
   * Re-read from configuration on each getResponse call; only a case-insensitive "true" makes
   * getConnection build a dedicated SSL socket factory.
   */
  public static String engineCertAuth = "false";
  private static String forwarderKey = "";
  public static String jvmdEngineBase = "";
  /**
   * Timestamp taken from the engine's list reply, or from the local clock when that value isn't
   * numeric; sent back as last-update and compared with a response header to decide when to
   * refetch.
   */
  public static long whitelistLastUpdate = 0L;
  /**
   * Local clock time of the last fully parsed list fetch, used to refuse fetches that come sooner
   * than MIN_WHITELIST_UPDATE_INTERVAL.
   */
  public static long floodControlLastUpdate = 0L;
  /**
   * Replaced as a whole by checkWhitelist and getResponse rather than edited in place.
   */
  public static List<String> agentWhitelist = new ArrayList();
  /**
   * Stays null until the first https connection made while cert auth is "true".
   */
  public static SSLSocketFactory jvmdSSLSocketFactory = null;
  
  /**
   * Every failure, from missing configuration to checksum, list or connection errors, is caught at
   * the end and turned into an error response, so callers get a Response instead of an exception.
   */
  public static Response getResponse(Request request, TargetID targetId)
  {
    try
    {
      jvmdEngineBase = jvmdEngineBaseProp.get();
      engineCertAuth = engineCertAuthProp.get();
      if (StringUtils.isEmpty(jvmdEngineBase))
      {
        logger.error(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "_jvmdEngineUrl" + " not found in Forwarder emd.properties file.");
        throw new RuntimeException(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "_jvmdEngineUrl" + " not found in Forwarder emd.properties file.");
      }
      if (logger.isDebugEnabled()) {
        logger.debug(WebUtils.logPrefix("INFO", Thread.currentThread()) + "Req = " + request.toString() + " for Repository: " + getEmReposURL() + " to " + "Engine: " + jvmdEngineBase + (jvmdSSLSocketFactory == null ? "" : new StringBuilder(" using SSL from:".length() + jvmdSSLSocketFactory.toString().length()).append(" using SSL from: ").append(jvmdSSLSocketFactory.toString()).toString()) + " with CertAuth: " + engineCertAuth);
      }
      String reqMethod = request.getHeaders().get("X-EM-HTTP-METHOD");
      String reqQuery = request.getHeaders().get("X-EM-HTTP-QRYSTR");
      String jvmdEngine = jvmdEngineBase + "/jamservlet/comm";
      if (!StringUtils.isEmpty(reqQuery)) {
        jvmdEngine = jvmdEngine + "?" + reqQuery;
      }
      Map<String, String> reqHeaders = request.getHeaders();
      // A missing body becomes an empty array, so the checksum and the forwarded write both
      // receive a non-null array.
      byte[] reqBody = request.getBody() == null ? new byte[0] : request.getBody();
      // Validation runs before any connection is opened, so a rejected request never reaches the
      // engine.
      validateRequest(request, reqHeaders, reqBody);
      if (logger.isDebugEnabled()) {
        logger.debug(WebUtils.logPrefix("INFO", Thread.currentThread()) + "Request" + " for Engine = " + jvmdEngine);
      }
      URLConnection remoteConn = getConnection(jvmdEngine, reqHeaders, jvmdSSLSocketFactory);
      byte[] responseData = WebUtils.fetchUrl(remoteConn, reqBody, reqMethod);
      Map<String, String> responseHeaders = WebUtils.getResponseHeaders(remoteConn);
      // Runs before the checksum header is added; it also removes the timestamp header from the
      // map, so that header is not returned to the caller.
      boolean needUpdate = whitelistChanged(responseHeaders);
      WebUtils.addChecksumHeader(responseHeaders, responseData);
      if (logger.isDebugEnabled()) {
        logger.debug(WebUtils.logPrefix("INFO", Thread.currentThread()) + "Response");
      }
      if (needUpdate) {
        // The list is refetched after the reply has been read, so a newer list takes effect for
        // later requests, not for this one.
        try
        {
          agentWhitelist = getWhitelist();
        }
        catch (Exception e)
        {
          logger.error(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Unable to update whitelist from Engine: " + e.getMessage());
        }
      }
      return new Response(responseHeaders, responseData);
    }
    catch (Exception e)
    {
      logger.error(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Exception: " + e.getMessage());
      return getErrorResponse(e.getMessage());
    }
  }
  
  public static URLConnection getConnection(String theUrl, Map<String, String> reqHeaders, SSLSocketFactory sslSocketFactory)
    throws IOException
  {
    // The dedicated factory is built only while it is still null, and only for https URLs with
    // cert auth set to "true".
    if ((theUrl.toLowerCase().startsWith("https://")) && 
      (engineCertAuth.equalsIgnoreCase("true")) && 
      (jvmdSSLSocketFactory == null)) {
      initJvmdSSLSocketFactory();
    }
    String forwarderName = TargetManager.getInstance().getAgentTarget().getID().getName();
    // Writes into the caller's header map, so in getResponse the forwarder name is sent along with
    // the relayed request headers.
    reqHeaders.put("X-EM-FORWARDER", forwarderName);
    URLConnection remoteConn = WebUtils.getConnection(theUrl, reqHeaders, jvmdSSLSocketFactory);
    remoteConn.setConnectTimeout(JvmdConstants.ENGINE_CONNECT_TIMEOUT);
    remoteConn.setReadTimeout(JvmdConstants.ENGINE_READ_TIMEOUT);
    return remoteConn;
  }
  
  protected static void validateRequest(Request request, Map<String, String> reqHeaders, byte[] reqBody)
    throws RuntimeException, IOException
  {
    // The header must equal the decimal string of the body's Adler-32 sum; for an empty body
    // Adler-32 is 1, so the header must read "1".
    String checksumHeader = WebUtils.getChecksumHeader(reqHeaders);
    String checksumActual = Long.toString(WebUtils.getAdler32(reqBody));
    if (!checksumHeader.equals(checksumActual)) {
      throw new RuntimeException(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Checksum failure. Request data corruption detected. " + "Header (" + checksumHeader + ") Actual (" + checksumActual + ")");
    }
    // The list check may contact the engine, so it runs only after the checksum test has passed.
    if (!checkWhitelist(request)) {
      throw new RuntimeException(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Access denied. Download/install a new JVMD Agent from the console.");
    }
    // If the X-EM-HTTP-REQURI header is missing, this line throws NullPointerException, which
    // getResponse also turns into an error response.
    if (!request.getHeaders().get("X-EM-HTTP-REQURI").equalsIgnoreCase("/jamservlet/comm")) {
      throw new RuntimeException(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Illegal request. Try upgrading your JVMD Agent.");
    }
    if (request.getHeaders().get("X-EM-TARGETID") == null) {
      throw new RuntimeException(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Target header. Try upgrading your JVMD Agent.");
    }
    if (request.getHeaders().get("X-EM-WHITELISTID") == null) {
      throw new RuntimeException(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Whitelist header. Try upgrading your JVMD Agent.");
    }
    if (request.getHeaders().get("X-EM-MODULE") == null) {
      throw new RuntimeException(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Module header. Try upgrading your JVMD Agent.");
    }
  }
  
  /**
   * Synchronized on the class together with getWhitelist, so concurrent misses fetch the list one
   * at a time; each miss triggers at most one refetch before the verdict.
   */
  protected static synchronized boolean checkWhitelist(Request request)
  {
    String whitelistId = request.getHeaders().get("X-EM-WHITELISTID");
    if (agentWhitelist.contains(whitelistId)) {
      return true;
    }
    try
    {
      // getWhitelist can also throw RuntimeException, for example under flood control; that is not
      // caught here and propagates out through validateRequest.
      agentWhitelist = getWhitelist();
    }
    catch (IOException ioe)
    {
      logger.error(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Unable to fetch whitelist from Engine: " + ioe.getMessage());
      return false;
    }
    if (agentWhitelist.contains(whitelistId))
    {
      if (logger.isDebugEnabled()) {
        logger.debug(WebUtils.logPrefix("DEBUG", Thread.currentThread()) + "Agent Whitelist ID: " + whitelistId + " passed whitelist check after whitelist update.");
      }
      return true;
    }
    if (logger.isDebugEnabled()) {
      logger.debug(WebUtils.logPrefix("DEBUG", Thread.currentThread()) + "Agent Whitelist ID: " + whitelistId + " failed whitelist check after whitelist update.");
    }
    return false;
  }
  
  public static Response getErrorResponse(String errorMessage)
  {
    // The message travels in a header, while the body is always the fixed text ERROR encoded as
    // UTF-8.
    Map<String, String> responseHeaders = new HashMap();
    responseHeaders.put("X-EM-ERROR-RESPONSE", errorMessage);
    return new Response(responseHeaders, "ERROR".getBytes(Charset.forName("UTF-8")));
  }
  
  public static boolean whitelistChanged(Map<String, String> responseHeaders)
  {
    try
    {
      String whitelistUpdateTime = responseHeaders.remove("X-EM-WHITELISTID-LASTUPDATETIME");
      // A missing or non-numeric header lands in the catch and counts as unchanged. Example: a
      // header of 1500 with whitelistLastUpdate 1200 returns true, and a header of 1200 or less
      // returns false.
      long serverUpdate = new Long(whitelistUpdateTime).longValue();
      if (serverUpdate <= whitelistLastUpdate) {
        return false;
      }
    }
    catch (Exception e)
    {
      if (logger.isDebugEnabled()) {
        logger.debug(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Exception reading response headers from the JVMD Engine: " + e.getMessage());
      }
      return false;
    }
    return true;
  }
  
  /**
   * Returns the new list and updates both timestamps but does not assign the shared field; the
   * local list below shadows that field, so callers assign the result themselves.
   */
  public static synchronized List<String> getWhitelist()
    throws RuntimeException, IOException
  {
    String errorMessage = "Whitelist not updated. ";
    List<String> agentWhitelist = new ArrayList();
    long nowMillis = System.currentTimeMillis();
    // Example: a fetch at 10000 after a last success at 9000 is refused whenever the interval is
    // above 1000 ms; floodControlLastUpdate moves only after a full parse, so failed fetches do
    // not delay the next try.
    if (nowMillis - floodControlLastUpdate < JvmdConstants.MIN_WHITELIST_UPDATE_INTERVAL) {
      throw new RuntimeException(WebUtils.logPrefix("ERROR", Thread.currentThread()) + errorMessage + "Flood Control in effect. " + "Please try again later." + " floodControlLastUpdate: " + floodControlLastUpdate + " nowMillis: " + nowMillis + " (" + (nowMillis - floodControlLastUpdate) + ")");
    }
    jvmdEngineBase = jvmdEngineBaseProp.get();
    forwarderKey = forwarderKeyProp.get();
    if (StringUtils.isEmpty(forwarderKey))
    {
      logger.error(WebUtils.logPrefix("ERROR", Thread.currentThread()) + errorMessage + "_jvmdForwarderKey" + " not found in emd.properties file.");
      throw new RuntimeException(WebUtils.logPrefix("ERROR", Thread.currentThread()) + errorMessage + "_jvmdForwarderKey" + " not found in emd.properties file.");
    }
    String whitelistUrl = jvmdEngineBase + "/jamservlet/comm/whitelist?forwarder-key=" + forwarderKey;
    // The last known engine timestamp is sent as last-update, and it is 0 on the first fetch.
    whitelistUrl = whitelistUrl + "&last-update=" + whitelistLastUpdate;
    // A new empty header map is passed, so the only header this code supplies is the one
    // getConnection adds.
    URLConnection remoteConn = getConnection(whitelistUrl, new HashMap(), jvmdSSLSocketFactory);
    String rawWhitelist = new String(WebUtils.fetchUrl(remoteConn));
    if (logger.isDebugEnabled()) {
      // the forwarder key is left out of the logged URL
      logger.debug(WebUtils.logPrefix("INFO", Thread.currentThread()) + errorMessage + "Updating whitelist from " + jvmdEngineBase + "/jamservlet/comm/whitelist" + " at " + nowMillis + " previous update at " + whitelistLastUpdate + " Result: " + rawWhitelist);
    }
    if (StringUtils.isEmpty(rawWhitelist)) {
      throw new RuntimeException(WebUtils.logPrefix("INFO", Thread.currentThread()) + errorMessage + "JVMD Engine response empty.");
    }
    if (rawWhitelist.startsWith("Error")) {
      throw new RuntimeException(WebUtils.logPrefix("INFO", Thread.currentThread()) + errorMessage + "JVMD Engine response error. " + "Message = " + rawWhitelist);
    }
    if (rawWhitelist.indexOf("|") == -1) {
      throw new RuntimeException(WebUtils.logPrefix("INFO", Thread.currentThread()) + errorMessage + "JVMD Engine response bad format. " + "Message = " + rawWhitelist);
    }
    // The expected reply is a timestamp, a pipe, then a comma-separated ID list, with spaces
    // around separators ignored. Example: "1700 | a1, b2" gives IDs [a1, b2] and
    // whitelistLastUpdate 1700.
    List<String> whitelistData = Arrays.asList(rawWhitelist.split("\\s*\\|\\s*", -1));
    agentWhitelist = whitelistData.get(1).isEmpty() ? new ArrayList() : Arrays.asList(whitelistData.get(1).split("\\s*,\\s*"));
    try
    {
      whitelistLastUpdate = Long.valueOf(whitelistData.get(0)).longValue();
    }
    catch (NumberFormatException ne)
    {
      // When the timestamp is not numeric, local time is stored instead, and later
      // whitelistChanged comparisons use that value.
      whitelistLastUpdate = System.currentTimeMillis();
    }
    floodControlLastUpdate = System.currentTimeMillis();
    

    return agentWhitelist;
  }
  
  public static void initJvmdSSLSocketFactory()
  {
    try
    {
      // Any failure is logged and rethrown unchecked, which stops getConnection and, through
      // getResponse, produces an error response.
      jvmdSSLSocketFactory = WebUtils.getJvmdSSLSocketFactory();
      logger.info(WebUtils.logPrefix("INFO", Thread.currentThread()) + "Created SSL socket factory using SSL params: " + Arrays.toString(WebUtils.getJvmdSslParams()));
    }
    catch (Exception e)
    {
      logger.error(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Unable to create SSL socket factory using SSL params: " + Arrays.toString(WebUtils.getJvmdSslParams()), e);
      throw new RuntimeException(WebUtils.logPrefix("ERROR", Thread.currentThread()) + "Unable to create SSL socket factory using SSL params: " + Arrays.toString(WebUtils.getJvmdSslParams()) + e.getMessage());
    }
  }
  
  public static String getEmReposURL()
  {
    String reposUrl = ClientConfigComponent.getInstance().getURL().toString();
    int mainSlashIndex = reposUrl.indexOf("/", reposUrl.indexOf("://") + 4);
    return reposUrl.substring(0, mainSlashIndex);
  }
}
