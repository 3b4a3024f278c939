/*
 * The agent's HTTP server as the agent's lifecycle starts it (ConfigManager, then HTTPListener):
 * the welcome page, the ping headers, the persistence long poll (a wrong agent URL, a poll held
 * and answered ALIVE, a poll pending at shutdown answered SHUTDOWN) and the DHTML files, on a state
 * directory the test lays out.
 */
package oracle.sysman.gcagent.comm.agent.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the agent components once for all tests and stops them after the last test. All tests
 * share one listener and one state directory.
 */
public class HTTPListenerTest
{
  /**
   * These fields are static because the BeforeAll and AfterAll methods and every test share them.
   */
  private static Path stateDir;

  private static String base;

  private static String emdUrl;

  private static TMComponentSvc components;

  @BeforeAll
  static void startAgentComponents() throws Exception
  {
    int port;
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    base = "http://127.0.0.1:" + port;
    emdUrl = base + "/emd/main/";
    stateDir = Files.createTempDirectory("httplistener");
    Path config = Files.createDirectories(stateDir.resolve("sysman/config"));
    // EMD_URL sets the listener's address. emdRoot and agentStateDir both point at the temp state
    // directory, under which sysman/admin/htmlrec holds the DHTML files.
    Files.write(config.resolve("emd.properties"), ("EMD_URL=" + emdUrl + "\nemdRoot=" + stateDir + "\nagentStateDir=" + stateDir
                                                   + "\n").getBytes(StandardCharsets.UTF_8));
    Path htmlrec = Files.createDirectories(stateDir.resolve("sysman/admin/htmlrec"));
    // This file is served as /playback.html.
    Files.write(htmlrec.resolve("playback.html"), "<html>playback</html>\n".getBytes(StandardCharsets.UTF_8));

    ConfigManager.getInstance().initialize(stateDir.toString());
    components = new TMComponentSvc();
    components.registerComponents();
    components.buildLifecycleStepList();
    // Follows the lifecycle's order: load config, register the components, build the step list,
    // then run startup phase one, which starts the listener.
    components.notifierDriver(TMComponentSvc.TMState.STARTUP_P1, TMComponentSvc.NotifierMode.NORMAL);
  }

  /**
   * Stops the components while a long poll is pending: the poll is answered SHUTDOWN and the port
   * is closed afterwards.
   */
  @AfterAll
  static void stopAgentComponents() throws Exception
  {
    // Starts a 60 s long poll on another thread. getResponseCode blocks there until the agent
    // answers, and the IOException is wrapped because a Supplier cannot throw a checked exception.
    CompletableFuture<HttpURLConnection> poll = CompletableFuture.supplyAsync(() -> {
      try
      {
        HttpURLConnection conn = persistencePoll(emdUrl, 60);
        conn.getResponseCode();
        return conn;
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
    });
    // Half a second lets the poll reach the listener before shutdown begins.
    Thread.sleep(500);
    components.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
    // The poll must be answered within this 20 s limit, far short of its own 60 s wait.
    HttpURLConnection conn = poll.get(20, TimeUnit.SECONDS);
    try
    {
      assertEquals(200, conn.getResponseCode());
      assertEquals("SHUTDOWN", conn.getHeaderField("status"));
      try
      {
        get("/").getResponseCode();
        throw new AssertionError("the listener still answers after shutdown");
      }
      catch (IOException expected)
      {
        // connection refused
      }
    }
    finally
    {
      // Deletes deepest paths first, so each directory is empty when it is removed.
      Files.walk(stateDir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }

  private static HttpURLConnection get(String path) throws IOException
  {
    HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
    // The 30 s read timeout ends a request that is never answered instead of hanging the test.
    conn.setReadTimeout(30000);
    return conn;
  }

  private static HttpURLConnection persistencePoll(String url, int waitSeconds) throws IOException
  {
    // openConnection does not connect yet, so the emdUrl and waitTime headers set next still go
    // out with the request.
    HttpURLConnection conn = get("/emd/persistence/main/");
    conn.setRequestProperty("emdUrl", url);
    conn.setRequestProperty("waitTime", Integer.toString(waitSeconds));
    return conn;
  }

  private static String body(HttpURLConnection conn) throws IOException
  {
    try (InputStream in = conn.getInputStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void rootGivesTheWelcomePage() throws Exception
  {
    HttpURLConnection conn = get("/");
    assertEquals(200, conn.getResponseCode());
    assertTrue(body(conn).contains("EMAgent is working"));
  }

  @Test
  void pingGivesTheAgentHeaders() throws Exception
  {
    HttpURLConnection conn = get("/emd/main/ping");
    assertEquals(200, conn.getResponseCode());
    assertEquals("13.2.0.0.0", conn.getHeaderField("X-ORCL-EMSV"));
    assertNotNull(conn.getHeaderField("X-ORCL-EMCT"));
    // X-ORCL-EMIT must read 30000, while X-ORCL-EMCT only has to be present.
    assertEquals("30000", conn.getHeaderField("X-ORCL-EMIT"));
  }

  @Test
  void persistencePollWithAnotherAgentUrlIsRefused() throws Exception
  {
    // The poll names an agent URL other than this agent's, so it is refused with 412. A wait of 0
    // means it is not held.
    assertEquals(412, persistencePoll("http://127.0.0.1:1/emd/main/", 0).getResponseCode());
  }

  @Test
  void persistencePollIsHeldAndAnsweredAlive() throws Exception
  {
    long start = System.currentTimeMillis();
    // With a one-second wait, the poll is held at least 1000 ms and then answered ALIVE.
    HttpURLConnection conn = persistencePoll(emdUrl, 1);
    assertEquals(200, conn.getResponseCode());
    assertEquals("ALIVE", conn.getHeaderField("status"));
    assertTrue(System.currentTimeMillis() - start >= 1000);
  }

  @Test
  void dhtmlFileIsServedAndAMissingOneIsNotFound() throws Exception
  {
    HttpURLConnection conn = get("/playback.html");
    assertEquals(200, conn.getResponseCode());
    assertEquals("<html>playback</html>\n", body(conn));
    // A file missing from htmlrec gives 404.
    assertEquals(404, get("/js/recorder_all.js").getResponseCode());
  }
}
