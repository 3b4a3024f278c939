/*
 * The forwarder proxy started from FPMain's main in a child JVM, on a state directory the test
 * lays out. The test plays the agent at the other end of the proxy's stdin/stdout pipe, and a JDK
 * HttpServer on 127.0.0.1 plays the management server: an agent's upload to the proxy's port
 * travels through the pipe, the test's agent end hands it to the server, and the server's answer
 * comes back. The settings the code checks: a missing settings file and a -counter below the
 * stored IS_MASTER counter end the proxy with the code's own message and exit code.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import oracle.sysman.gcagent.common.msgserializer.MessageTypeManager;
import oracle.sysman.gcagent.common.msgserializer.persister.PersisterMessageReceiver;
import oracle.sysman.gcagent.common.msgserializer.persister.PersisterMessageSender;
import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;
import oracle.sysman.gcagent.omsproxy.forwarder.PersistenceManager;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Exit;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Information;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Request;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own proxy JVM with EMSTATE on the test's temporary directory, so settings,
 * log and status files stay within one test.
 */
class FPMainTest
{
  /**
   * JUnit gives each test a new empty directory; as EMSTATE it holds
   * sysman/config/fproxy.properties and the sysman/log files the proxy writes.
   */
  @TempDir
  Path stateDir;

  /**
   * Runs FPMain with the test JVM's java binary and class path, the arguments appended after the
   * class name; the caller owns the Process and must stop it and close or drain its streams.
   */
  private Process startProxy(String... args) throws IOException
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(FPMain.class.getName());
    for (String arg : args)
      cmd.add(arg);
    ProcessBuilder builder = new ProcessBuilder(cmd);
    // EMSTATE reaches the proxy through its environment, not as a system property.
    builder.environment().put("EMSTATE", stateDir.toString());
    return builder.start();
  }

  /**
   * Creates sysman/config if absent and replaces any earlier settings file.
   */
  private void writeSettings(String settings) throws IOException
  {
    Path config = stateDir.resolve("sysman/config");
    Files.createDirectories(config);
    Files.writeString(config.resolve("fproxy.properties"), settings);
  }

  private static int freePort() throws IOException
  {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      return socket.getLocalPort();
    }
  }

  /**
   * Reads to end of stream, so on a process's stderr it blocks until the process closes it or
   * exits.
   */
  private static String read(InputStream in) throws IOException
  {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void forwardsAnAgentsUploadThroughThePipeToTheManagementServer() throws Exception
  {
    // Bodies the HTTP server received, in arrival order; appended on the server's handler thread.
    List<String> stored = new ArrayList<String>();
    HttpServer oms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Answers 200 with body "stored" and an X-Oms header, which lets the test see that both
    // reached the uploader back through the proxy.
    oms.createContext("/empbs/upload", exchange -> {
      stored.add(read(exchange.getRequestBody()));
      byte[] answer = "stored".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("X-Oms", "standin");
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    oms.start();
    int proxyPort = freePort();
    writeSettings("REPOSITORY_URL=http://127.0.0.1:" + proxyPort + "/empbs/upload\n");
    Process proxy = startProxy("-forwarder", "gw1");
    PersistenceManager pManager = new PersistenceManager();
    // Writes serialized messages to the proxy's stdin; sender and receiver share one
    // PersistenceManager.
    PersisterMessageSender<MessageType> toProxy = new PersisterMessageSender<MessageType>(proxy.getOutputStream(), pManager);
    // Completed with the headers of the first CONFIGURATION message; the test waits up to 30
    // seconds and checks its Port header equals the port in the settings.
    CompletableFuture<Map<String, String>> configuration = new CompletableFuture<Map<String, String>>();
    List<Request> requests = new ArrayList<Request>();
    // The agent's end: configuration in, requests handed to the management server, answers back
    MessageTypeManager<MessageType> mtManager = new MessageTypeManager<MessageType>(MessageType.class);
    // Any other information type is ignored.
    mtManager.registerMessageType(MessageType.INF, message -> {
      Information information = (Information) message;
      if (information.getInformationType() == Information.TYPE.CONFIGURATION)
        configuration.complete(information.getHeaders());
    });
    // Replays each request against the HTTP server with the path from X-EM-HTTP-REQURI and the
    // method from X-EM-HTTP-METHOD, then returns the body and X-Oms header in a Response carrying
    // the request's id, which pairs answer and request.
    mtManager.registerMessageType(MessageType.REQ, message -> {
      Request request = (Request) message;
      requests.add(request);
      try
      {
        // Host and port come from the local server; the request supplies only the path.
        URL url = new URL("http://127.0.0.1:" + oms.getAddress().getPort() + request.getHeaders().get("X-EM-HTTP-REQURI"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(request.getHeaders().get("X-EM-HTTP-METHOD"));
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.getBody());
        byte[] body = connection.getInputStream().readAllBytes();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Oms", connection.getHeaderField("X-Oms"));
        Response response = new Response(headers, body);
        response.setId(request.getId());
        toProxy.send(response);
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
    });
    PersisterMessageReceiver<MessageType> fromProxy = new PersisterMessageReceiver<MessageType>(proxy.getInputStream(), pManager, mtManager);
    // Reads and dispatches messages until readNextMessage throws, which the loop takes as the end
    // of the proxy's output.
    Thread agentEnd = new Thread(() -> {
      try
      {
        while (true)
          fromProxy.readNextMessage();
      }
      catch (Exception e)
      {
        // the proxy ended
      }
    });
    agentEnd.start();
    try
    {
      assertEquals(Integer.toString(proxyPort), configuration.get(30, TimeUnit.SECONDS).get("Port"));

      // The upload goes to the proxy's own port; getResponseCode blocks until the full round trip
      // through the proxy, the pipe, the agent end and the HTTP server has come back.
      HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + proxyPort + "/empbs/upload").openConnection();
      upload.setRequestMethod("POST");
      upload.setDoOutput(true);
      upload.getOutputStream().write("<upload>cpu 12</upload>".getBytes(StandardCharsets.UTF_8));
      assertEquals(200, upload.getResponseCode());
      assertEquals("stored", read(upload.getInputStream()));
      assertEquals("standin", upload.getHeaderField("X-Oms"));
      // Exactly one body reached the server, unchanged.
      assertEquals(List.of("<upload>cpu 12</upload>"), stored);
      assertEquals(EndPoint.UPLOAD, requests.get(0).getEndPoint());

      // The agent closes the connection: the proxy stops and records it
      toProxy.send(new Exit());
      // waitFor returns false on timeout, failing the assert; exit 0 and a status line starting
      // STOP| and ending exitCode=0 record the normal stop.
      assertTrue(proxy.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, proxy.exitValue());
      String status = Files.readString(stateDir.resolve("sysman/log/" + FPMain.STATUS_FILE_NAME));
      assertTrue(status.startsWith("STOP|") && status.trim().endsWith("exitCode=0"), status);
    }
    finally
    {
      // Harmless on a process that already exited; closing both streams then makes agentEnd's read
      // fail, and the join waits at most ten seconds for it.
      proxy.destroyForcibly().waitFor();
      toProxy.close();
      fromProxy.close();
      agentEnd.join(10000);
      oms.stop(0);
    }
  }

  @Test
  void missingSettingsFileEndsWithTheCodesMessageAndExitCode() throws Exception
  {
    Process proxy = startProxy("-forwarder", "gw1");
    proxy.getOutputStream().close();
    // stderr is read to its end before waitFor, so a full pipe buffer cannot hold the child up.
    String err = read(proxy.getErrorStream());
    assertTrue(proxy.waitFor(30, TimeUnit.SECONDS));
    assertEquals(67, proxy.exitValue());
    // The message names the absolute settings path built from EMSTATE.
    assertTrue(err.contains("java.io.FileNotFoundException:The configuration file "
        + stateDir.resolve("sysman/config/fproxy.properties") + " does not exist"), err);
  }

  @Test
  void smallerCounterThanTheStoredOneExitsWithoutTouchingTheStatus() throws Exception
  {
    // Stores a counter of 5 while the proxy gets -counter 3; as 3 is below 5 the proxy logs the
    // comparison and exits with 68.
    writeSettings("REPOSITORY_URL=http://127.0.0.1:" + freePort() + "/empbs/upload\n_proxyIsMasterCounter=5\n");
    Process proxy = startProxy("-forwarder", "gw1", "-counter", "3");
    proxy.getOutputStream().close();
    assertTrue(proxy.waitFor(30, TimeUnit.SECONDS));
    assertEquals(68, proxy.exitValue());
    assertTrue(Files.readString(stateDir.resolve("sysman/log/gcagent.log"))
        .contains("IS_MASTER Counter (3) is smaller than the current counter (5). Exiting"));
    // Unlike the normal stop, this exit writes no status file.
    assertFalse(Files.exists(stateDir.resolve("sysman/log/" + FPMain.STATUS_FILE_NAME)));
  }
}
