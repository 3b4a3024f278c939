package oracle.sysman.gcagent.comm.agent.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import oracle.sysman.gcagent.comm.streams.PacketSource;
import oracle.sysman.gcagent.cxl.StatusAgentRequest;
import oracle.sysman.gcagent.cxl.TMRequestEnvelope;
import oracle.sysman.gcagent.cxl.streams.TMRequestEnvelopePacket;
import oracle.sysman.gcagent.util.clients.emdctlj.EmdCtl;
import oracle.sysman.gcagent.util.clients.emdctlj.EmdCtlStatusSubsystems;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's HTTP listener on its own: each handler it mounts, answered through Jetty.
 */
class HTTPListenerTest
{
  @TempDir
  static Path tmp;
  static String base;
  static String emdURL;
  static String oldEmdRoot;

  @BeforeAll
  static void start() throws Exception
  {
    emdURL = writeStateDir(tmp.resolve("state"), "http");
    base = emdURL.substring(0, emdURL.indexOf("/emd/main/"));
    Path htmlrec = tmp.resolve("home/sysman/admin/htmlrec");
    Files.createDirectories(htmlrec);
    Files.write(htmlrec.resolve("playback.html"), "<html>player</html>".getBytes(StandardCharsets.UTF_8));
    oldEmdRoot = System.setProperty("EMDROOT", tmp.resolve("home").toString());
    HTTPListener.getInstance().start();
  }

  @AfterAll
  static void stop() throws Exception
  {
    HTTPListener.getInstance().stop();
    if (oldEmdRoot == null)
      System.clearProperty("EMDROOT");
    else
      System.setProperty("EMDROOT", oldEmdRoot);
  }

  /** Lays out a state directory whose EMD_URL has a free port; loads it; returns EMD_URL. */
  static String writeStateDir(Path state, String scheme) throws IOException
  {
    int port;
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    String url = scheme + "://127.0.0.1:" + port + "/emd/main/";
    Files.createDirectories(state.resolve("sysman/config"));
    Files.write(state.resolve("sysman/config/emd.properties"),
                ("EMD_URL=" + url + "\nagentTZRegion=UTC\nagentKey=secretkey\n").getBytes(StandardCharsets.UTF_8));
    ConfigManager.getInstance().initialize(state.toString());
    ConfigManager.getInstance().loadDefault();
    return url;
  }

  static HttpURLConnection get(String url, Map<String, String> headers) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    headers.forEach(connection::setRequestProperty);
    return connection;
  }

  static String body(HttpURLConnection connection) throws IOException
  {
    try (InputStream in = connection.getInputStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void welcomePageAtTheRoot() throws Exception
  {
    HttpURLConnection connection = get(base + "/", Map.of());
    assertEquals(200, connection.getResponseCode());
    assertTrue(body(connection).contains("EMAgent is working"));
  }

  @Test
  void pingAnswersWithHeaders() throws Exception
  {
    HttpURLConnection connection = get(base + "/emd/main/ping", Map.of());
    assertEquals(200, connection.getResponseCode());
    assertEquals("13.2.0.0.0", connection.getHeaderField("X-ORCL-EMSV"));
    assertNotNull(connection.getHeaderField("X-ORCL-EMCT"));
    assertEquals("60", connection.getHeaderField("X-ORCL-EMIT"));
    assertEquals("", body(connection));
  }

  @Test
  void persistencePollChecksTheEmdURL() throws Exception
  {
    HttpURLConnection wrong = get(base + "/emd/persistence/main/",
                                  Map.of("X-ORCL-EMUR", "http://elsewhere:1/emd/main/", "X-ORCL-EMWT", "0"));
    assertEquals(412, wrong.getResponseCode());

    HttpURLConnection right = get(base + "/emd/persistence/main/", Map.of("X-ORCL-EMUR", emdURL, "X-ORCL-EMWT", "0"));
    assertEquals(200, right.getResponseCode());
    assertNotNull(right.getHeaderField("X-ORCL-EMST"));
  }

  @Test
  void dhtmlFilesFromHtmlrec() throws Exception
  {
    HttpURLConnection present = get(base + HTTPListener.DHTML_URI + "/playback.html", Map.of());
    assertEquals(200, present.getResponseCode());
    assertEquals("<html>player</html>", body(present));

    // a known file that is not laid out, and an unknown one
    assertEquals(404, get(base + HTTPListener.DHTML_URI + "/js/recorder_all.js", Map.of()).getResponseCode());
    assertEquals(404, get(base + HTTPListener.DHTML_URI + "/other.html", Map.of()).getResponseCode());
  }

  @Test
  void statusThroughTheClient() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    int exitCode;
    try {
      exitCode = EmdCtl.run(new String[] { "status", "agent" });
    }
    finally {
      System.setOut(out);
    }
    assertEquals(0, exitCode);
    assertTrue(printed.toString().contains("EMD_URL: " + emdURL), printed.toString());
  }

  @Test
  void bundledLifecycleRequestsAreRefused() throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection)new URL(base + HTTPLifecycleHandler.LIFECYCLE_URI).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    StatusAgentRequest status = new StatusAgentRequest(EmdCtlStatusSubsystems.AGENT);
    new PacketSource(connection.getOutputStream())
      .putPacket((byte)0, new TMRequestEnvelopePacket(new TMRequestEnvelope(status, status)));
    assertEquals(500, connection.getResponseCode());
    assertTrue(connection.getResponseMessage().contains("cannot be bundled"));
  }

  @Test
  void unknownMainPathIsNotFound() throws Exception
  {
    assertEquals(404, get(base + "/emd/main/nothing", Map.of()).getResponseCode());
  }
}
