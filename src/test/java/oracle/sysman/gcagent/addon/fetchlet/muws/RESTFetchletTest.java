/*
 * Tests the REST fetchlet against an HTTP server on the loopback address that each test starts
 * fresh. Each test builds query properties (BaseURI, RequestMetadata, RowType, ColType) and passes
 * them, with a map of named credentials and optional environment values, to
 * FetchletManager.getMetric under "RESTFetchlet". Each result row is reduced to its toString form.
 * The server's contexts return disk data in JSON or XML behind Basic authentication, issue an
 * OAuth token, check a Bearer token, and echo an API-key header. A test can add contexts while the
 * server runs. The token tests make two collections: the first registers a token and returns its
 * id as a single row, and the second refers to that id through AuthTokenID.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.target.interaction.execution.FetchletManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Collects REST metrics through the agent's fetchlet manager from a server on 127.0.0.1. */
public class RESTFetchletTest
{
  /**
   * Two disks. The JSON used values 12 and 40.5 come back as "12" and "40.5".
   */
  private static final String JSON = "{\"disks\":[{\"name\":\"sda\",\"used\":12},{\"name\":\"sdb\",\"used\":40.5}]}";
  /**
   * The elements are in a namespace under the prefix d, so XML queries must bind the same prefix
   * through the Namespace property ("prefix=uri").
   */
  private static final String XML = "<d:disks xmlns:d='urn:test:disks'><d:disk><d:name>sda</d:name><d:used>12</d:used></d:disk>"
                                  + "<d:disk><d:name>sdb</d:name><d:used>40</d:used></d:disk></d:disks>";

  private HttpServer server;
  private String baseURI;

  @BeforeEach
  void startServer() throws IOException
  {
    // Port 0 lets the OS pick a free port, and baseURI is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    baseURI = "http://127.0.0.1:" + server.getAddress().getPort();
    // Anything other than the exact Basic header for the monitor credential gets 401. Otherwise an
    // Accept value containing "json" selects JSON, and any other value selects XML.
    server.createContext("/api/disks", exchange -> {
      if (!basic("monitor", "secret").equals(exchange.getRequestHeaders().getFirst("Authorization")))
        reply(exchange, 401, "text/plain", "");
      else if (exchange.getRequestHeaders().getFirst("Accept").contains("json"))
        reply(exchange, 200, "application/json", JSON);
      else
        reply(exchange, 200, "application/xml", XML);
    });
    // Issues the token only when the client's Basic header matches and the form body asks for the
    // client_credentials grant.
    server.createContext("/oauth/token", exchange -> {
      String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      boolean client = basic("agent", "s3cret").equals(exchange.getRequestHeaders().getFirst("Authorization"));
      if (client && form.contains("grant_type=client_credentials"))
        reply(exchange, 200, "application/json", "{\"access_token\":\"tok-1\",\"token_type\":\"Bearer\"}");
      else
        reply(exchange, 401, "text/plain", "");
    });
    // Accepts only the Bearer header that carries the token issued above.
    server.createContext("/api/status", exchange -> {
      if ("Bearer tok-1".equals(exchange.getRequestHeaders().getFirst("Authorization")))
        reply(exchange, 200, "application/json", "{\"status\":\"UP\"}");
      else
        reply(exchange, 401, "text/plain", "");
    });
    // Echoes whatever X-Api-Key header arrived, so the test sees what the fetchlet sent. A missing
    // header is echoed as "null".
    server.createContext("/api/keyed", exchange -> reply(exchange, 200, "application/json",
        "{\"key\":\"" + exchange.getRequestHeaders().getFirst("X-Api-Key") + "\"}"));
    server.start();
  }

  @AfterEach
  void stopServer()
  {
    server.stop(0);
  }

  /**
   * Builds a Basic Authorization header from user:password in UTF-8, Base64-encoded. For example,
   * user "a" and password "b" give "Basic YTpi".
   */
  private static String basic(String user, String password)
  {
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * An empty body is sent with length -1, which HttpServer treats as no body. Otherwise the exact
   * length is sent and the bytes are written. The exchange is closed in both cases.
   */
  private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0)
      try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    exchange.close();
  }

  /**
   * RowType lists one JSONPath, XPath or "#" function per column, separated by semicolons. ColType
   * gives "name:TYPE" for each column in the same order. The path has no leading slash and is
   * resolved against BaseURI.
   */
  private Properties query(String path, String accept, String rowType, String colType)
  {
    Properties query = new Properties();
    query.setProperty("BaseURI", baseURI);
    query.setProperty("RequestMetadata", "<resource path='" + path + "'><method name='GET' accept='" + accept + "'/></resource>");
    query.setProperty("RowType", rowType);
    query.setProperty("ColType", colType);
    return query;
  }

  /**
   * Returns a single-entry map keyed by the set name. The query refers to that name through
   * UserCredential, OAuth2ClientCredential or a DynamicData valueRef.
   */
  private static Map<String, Credential> credential(String set, String user, String password)
  {
    Properties properties = new Properties();
    properties.setProperty("Alias", user);
    properties.setProperty("Password", password);
    Map<String, Credential> credentials = new HashMap<String, Credential>();
    credentials.put(set, new Credential(set, "AliasCredential", properties));
    return credentials;
  }

  private static List<String> collect(Properties query, Map<String, Credential> credentials) throws FetchletException
  {
    return collect(query, credentials, new Properties());
  }

  /**
   * The column list is empty, and rows come from RowType and ColType instead. The environment goes
   * in as the FetchletContext's first argument, which is how METRIC_NAME and FETCHLET_STATE_DIR
   * reach the fetchlet.
   */
  private static List<String> collect(Properties query, Map<String, Credential> credentials, Properties environment)
    throws FetchletException
  {
    CollectionResult result = FetchletManager.getInstance().getMetric("RESTFetchlet", query, new ArrayList<>(),
        new CollectionFactory(null, null),
        new FetchletContext(environment, null, null, null), TargetID.generateID("host", "h1"), credentials);
    List<String> rows = new ArrayList<String>();
    for (Iterator<CollectionRow> it = result.getCollectionRow(); it.hasNext(); )
      rows.add(it.next().toString());
    return rows;
  }

  /**
   * Changes the given Properties in place and returns them, so calls can be nested.
   */
  private Properties basicAuth(Properties query)
  {
    query.setProperty("SecurityPolicy", "BASIC");
    query.setProperty("UserCredential", "hostCreds");
    return query;
  }

  @Test
  void collectsAJsonMetricWithBasicAuth() throws Exception
  {
    // Each path yields one value per disk, and the two lists pair up by position into one row per
    // disk.
    Properties query = basicAuth(query("api/disks", "application/json", "$.disks[*].name;$.disks[*].used", "name:STRING;used:NUMBER"));

    assertEquals(List.of("[sda, 12]", "[sdb, 40.5]"), collect(query, credential("hostCreds", "monitor", "secret")));
    // Reuses the same query with streaming on. The rows must be identical.
    query.setProperty("EnableStreaming", "true");
    assertEquals(List.of("[sda, 12]", "[sdb, 40.5]"), collect(query, credential("hostCreds", "monitor", "secret")));
  }

  @Test
  void failedStreamedCollectionLeavesNoTempFile(@TempDir Path dir) throws Exception
  {
    // Disk names are not numbers, so typing the name column as NUMBER makes the collection fail
    // partway through.
    Properties query = basicAuth(query("api/disks", "application/json", "$.disks[*].name", "name:NUMBER"));
    query.setProperty("EnableStreaming", "true");
    Properties environment = new Properties();
    // The state directory starts empty, so any file left by the failed streamed collection shows
    // up in the count below.
    environment.setProperty("FETCHLET_STATE_DIR", dir.toString());

    assertThrows(FetchletException.class, () -> collect(query, credential("hostCreds", "monitor", "secret"), environment));
    assertEquals(0, dir.toFile().list().length);
  }

  @Test
  void collectsAnXmlMetricWithTheStatusFunction() throws Exception
  {
    // #HttpStatusCode adds the response status as a third column.
    Properties query = basicAuth(query("api/disks", "application/xml", "/d:disks/d:disk/d:name;/d:disks/d:disk/d:used;#HttpStatusCode",
                                       "name:STRING;used:NUMBER;status:NUMBER"));
    query.setProperty("Namespace", "d=urn:test:disks");

    // The status appears only in the first row, and the XML's 40 gives "40".
    assertEquals(List.of("[sda, 12, 200]", "[sdb, 40]"), collect(query, credential("hostCreds", "monitor", "secret")));
  }

  @Test
  void collectsAnXmlMetricFromAReplyThatNamesItsDtd() throws Exception
  {
    // The reply declares an external DTD that no context serves, yet rows are still expected.
    server.createContext("/api/typed", exchange -> reply(exchange, 200, "application/xml", "<!DOCTYPE d:disks SYSTEM 'disks.dtd'>" + XML));
    Properties query = query("api/typed", "application/xml", "/d:disks/d:disk/d:name", "name:STRING");
    query.setProperty("Namespace", "d=urn:test:disks");

    // The query sets no SecurityPolicy and the map is empty, because this context checks no
    // Authorization header.
    assertEquals(List.of("[sda]", "[sdb]"), collect(query, new HashMap<String, Credential>()));
  }

  @Test
  void wrongCredentialGivesTheHttpStatusError()
  {
    Properties query = basicAuth(query("api/disks", "application/json", "$.disks[*].name", "name:STRING"));

    FetchletException e = assertThrows(FetchletException.class,
        () -> collect(query, credential("hostCreds", "monitor", "wrong")));
    // The code is shown in brackets within a fixed sentence, and the whole message must match.
    assertEquals("Unexpected HTTP response code [401] received.", e.getMessage());
  }

  @Test
  void dynamicDataPutsACredentialIntoTheRequest() throws Exception
  {
    Properties query = query("api/keyed", "application/json", "$.key", "key:STRING");
    // Sends a header parameter whose value is the placeholder %KEY%.
    query.setProperty("RequestMetadata", "<resource path='api/keyed'><method name='GET' accept='application/json'>"
        + "<param name='X-Api-Key' value='%KEY%' style='header'/></method></resource>");
    // Before the request, the operation replaces %KEY% in RequestMetadata with the Password of the
    // apiCreds set. Here that is "k-42", which the server echoes back.
    query.setProperty("DynamicData", "<DynamicData>\n<Operations property='RequestMetadata'>"
        + "<Operation type='Credential' valueRef='apiCreds.Password' pattern='%KEY%'/></Operations></DynamicData>");

    assertEquals(List.of("[k-42]"), collect(query, credential("apiCreds", "api", "k-42")));
  }

  @Test
  void collectsOverHttpsTrustingTheServerByATrustStoreCredential(@TempDir Path dir) throws Exception
  {
    // Uses the keytool of the JDK that runs the tests.
    String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    // The SAN IP entry matches the loopback address the client connects to, so the certificate
    // fits that host.
    keytool(dir, keytool, "-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", "srv.p12", "-storepass", "changeit");
    keytool(dir, keytool, "-exportcert", "-alias", "srv", "-keystore", "srv.p12", "-storepass", "changeit", "-file", "srv.cer");
    // The trust store holds only the server's exported certificate.
    keytool(dir, keytool, "-importcert", "-noprompt", "-alias", "srv", "-file", "srv.cer", "-storetype", "JKS",
            "-keystore", "trust.jks", "-storepass", "changeit");
    KeyStore keyStore = KeyStore.getInstance(dir.resolve("srv.p12").toFile(), "changeit".toCharArray());
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    // Key managers only: the server presents its own key and does not ask for client certificates.
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/api/disks", exchange -> reply(exchange, 200, "application/json", JSON));
    https.start();
    // The @AfterEach method stops only the plain server, so this server is stopped here even when
    // the assertion fails.
    try {
      Properties query = query("api/disks", "application/json", "$.disks[*].name", "name:STRING");
      query.setProperty("BaseURI", "https://127.0.0.1:" + https.getAddress().getPort());
      // Names a StoreCredential whose Location is the JKS trust store. No other store property is
      // given.
      query.setProperty("SSLTrustStoreCredential", "trustCreds");
      Properties store = new Properties();
      store.setProperty("Location", dir.resolve("trust.jks").toString());
      Map<String, Credential> credentials = new HashMap<String, Credential>();
      credentials.put("trustCreds", new Credential("trustCreds", "StoreCredential", store));

      assertEquals(List.of("[sda]", "[sdb]"), collect(query, credentials));
    } finally {
      https.stop(0);
    }
  }

  /**
   * Runs the command in dir with stderr merged into stdout. It reads all the output before
   * waiting, so a full pipe cannot stall the process, and then requires exit code 0.
   */
  private static void keytool(Path dir, String... command) throws Exception
  {
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    process.getInputStream().readAllBytes();
    assertEquals(0, process.waitFor());
  }

  @Test
  void responseMetricOfAnUnreachableServiceGivesTargetDown() throws Exception
  {
    // Binds a free loopback port and closes it straight away, leaving a port that should refuse
    // the fetchlet's connection.
    int closedPort;
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    // #SetValue:1 asks for the constant 1, and #HttpStatusCode asks for the status code.
    Properties query = query("api/disks", "application/json", "#SetValue:1;#HttpStatusCode", "Status:NUMBER;code:NUMBER");
    query.setProperty("BaseURI", "http://127.0.0.1:" + closedPort);
    Properties environment = new Properties();
    environment.setProperty("METRIC_NAME", "Response");

    // With METRIC_NAME "Response" and no server, the result is a row rather than an exception: 0
    // in place of the set value and -1 for the status code.
    assertEquals(List.of("[0, -1]"), collect(query, new HashMap<String, Credential>(), environment));
  }

  @Test
  void collectsWithAnOAuth2TokenRegisteredByATokenRequest() throws Exception
  {
    // The same credential map serves both the registration and the later query.
    Map<String, Credential> credentials = credential("oauthClient", "agent", "s3cret");
    Properties register = new Properties();
    register.setProperty("BaseURI", baseURI);
    register.setProperty("AuthTokenRequest", "true");
    register.setProperty("AuthTokenServiceURL", baseURI + "/oauth/token");
    register.setProperty("AuthorizationGrantType", "OAUTH2_CLIENT_CREDENTIALS_GRANT");
    register.setProperty("OAuth2ClientCredential", "oauthClient");
    // The registration's result is a single row holding the token id.
    List<String> token = collect(register, credentials);
    assertEquals(1, token.size());

    Properties query = query("api/status", "application/json", "$.status", "status:STRING");
    // Strips the brackets of the row's toString form to get the raw id. For example, "[abc]"
    // becomes "abc".
    query.setProperty("AuthTokenID", token.get(0).substring(1, token.get(0).length() - 1));

    assertEquals(List.of("[UP]"), collect(query, credentials));
  }

  @Test
  void collectsWithAWebSessionTokenFromALoginThroughTheProxyWithTheCustomHeader() throws Exception
  {
    // Sets X-Session only when both the Basic header and the X-Tenant value match. It always
    // answers 200, so a missing header shows up later as a wrong session value.
    server.createContext("/session/login", exchange -> {
      if (basic("monitor", "secret").equals(exchange.getRequestHeaders().getFirst("Authorization"))
          && "t1".equals(exchange.getRequestHeaders().getFirst("X-Tenant")))
        exchange.getResponseHeaders().set("X-Session", "s-1");
      reply(exchange, 200, "text/plain", "");
    });
    server.createContext("/api/session", exchange -> reply(exchange, 200, "application/json",
        "{\"session\":\"" + exchange.getRequestHeaders().getFirst("X-Session") + "\"}"));
    Map<String, Credential> credentials = credential("hostCreds", "monitor", "secret");
    Properties register = basicAuth(new Properties());
    // The service URL names a host other than the test server, and the registration sets no proxy.
    register.load(new StringReader("""
        AuthTokenRequest=true
        AuthTokenServiceURL=http://tokens.test/session/login
        AuthorizationGrantType=WEB_SESSION_AUTHENTICATION
        RequestMetadata=<resource path=''><method name='GET'/></resource>
        AuthTokenName=X-Session
        AuthTokenCarrier=HEADER
        CustomHeader=X-Tenant: t1
        """));
    // Set after load because the server's port is only known at run time.
    register.setProperty("BaseURI", baseURI);
    List<String> token = collect(register, credentials);

    Properties query = query("api/session", "application/json", "$.session", "session:STRING");
    query.setProperty("AuthTokenID", token.get(0).substring(1, token.get(0).length() - 1));
    // Makes the test server itself the proxy. It answers proxied requests by their path.
    query.setProperty("ProxyHost", "127.0.0.1");
    query.setProperty("ProxyPort", String.valueOf(server.getAddress().getPort()));

    // "s-1" comes back only if the login carried the Basic credential and the custom tenant
    // header.
    assertEquals(List.of("[s-1]"), collect(query, credentials));
  }
}
