/*
 * The lifecycle requests on the started agent (TMMain in a child JVM): the emdctl client's status
 * request is answered with the agent's status; a bundle of lifecycle requests is refused; the
 * client's stop request ends the agent ("Agent shutdown is complete", exit code 0).
 */
package oracle.sysman.gcagent.comm.agent.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.comm.streams.PacketSource;
import oracle.sysman.gcagent.cxl.StatusAgentRequest;
import oracle.sysman.gcagent.cxl.TMRequestEnvelope;
import oracle.sysman.gcagent.cxl.streams.TMRequestEnvelopePacket;
import oracle.sysman.gcagent.util.clients.emdctlj.EmdCtl;
import oracle.sysman.gcagent.util.clients.emdctlj.EmdCtlStatusSubsystems;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a real agent process and drives it from this JVM over HTTP and through the emdctl client,
 * in the order: bundled request, status, stop.
 */
class HTTPLifecycleTest
{
  @TempDir
  Path tmp;

  @Test
  void statusBundleAndStopOnTheStartedAgent() throws Exception
  {
    int port;
    // Opening port 0 picks a free port. The socket closes so that the child agent can bind that
    // port through EMD_URL.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    String emdUrl = "http://127.0.0.1:" + port + "/emd/main/";
    Path state = tmp.resolve("state");
    Path config = Files.createDirectories(state.resolve("sysman/config"));
    // The child reads EMD_URL from this emd.properties, under the state directory it is given with
    // -DEMSTATE.
    Files.write(config.resolve("emd.properties"), ("EMD_URL=" + emdUrl + "\n").getBytes(StandardCharsets.UTF_8));
    Path log = tmp.resolve("agent.out");
    // The child runs TMMain with this JVM's java binary and classpath. Its combined output goes to
    // the log file that is polled below.
    Process agent = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                                       "-DEMSTATE=" + state, "-cp", System.getProperty("java.class.path"),
                                       "oracle.sysman.gcagent.tmmain.TMMain")
      .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    PrintStream out = System.out;
    try
    {
      // Waits up to 300 × 100 ms = 30 s for the startup line, stopping early if the process dies.
      for (int i = 0; i < 300 && agent.isAlive() && !Files.readString(log).contains("Agent is up and running"); i++)
        Thread.sleep(100);
      // The client side loads the same state directory, so EmdCtl finds the same EMD_URL as the
      // child.
      ConfigManager.getInstance().initialize(state.toString());

      // The lifecycle URI is resolved against the agent URL. Nothing is sent until the output
      // stream is opened and getResponseCode is called.
      HttpURLConnection bundle = (HttpURLConnection) new URL(new URL(emdUrl), HTTPLifecycleHandler.LIFECYCLE_URI).openConnection();
      bundle.setRequestMethod("POST");
      bundle.setDoOutput(true);
      StatusAgentRequest status = new StatusAgentRequest(EmdCtlStatusSubsystems.AGENT);
      // Sends one envelope carrying two status requests. The agent refuses such a bundle with 500
      // and a "cannot be bundled" message.
      new PacketSource(bundle.getOutputStream()).putPacket((byte) 0, new TMRequestEnvelopePacket(new TMRequestEnvelope(status, status)));
      assertEquals(500, bundle.getResponseCode(), Files.readString(log));
      assertTrue(bundle.getResponseMessage().contains("cannot be bundled"), bundle.getResponseMessage());

      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // EmdCtl prints to System.out, so its output is captured while status and stop run, and
      // System.out is restored before the assertions.
      System.setOut(new PrintStream(printed, true));
      int statusCode = EmdCtl.run(new String[] { "status", "agent" });
      int stopCode = EmdCtl.run(new String[] { "stop", "agent" });
      System.setOut(out);

      assertEquals(0, statusCode, printed.toString());
      assertTrue(printed.toString().contains("Status agent: Agent is Running and Ready"), printed.toString());
      assertTrue(printed.toString().contains("EMD_URL: " + emdUrl), printed.toString());
      assertEquals(0, stopCode, printed.toString());
      assertTrue(printed.toString().contains("Agent is stopped"), printed.toString());
      // After stop, the child must exit on its own within 30 s, with code 0.
      assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, agent.exitValue());
      assertTrue(Files.readString(log).contains("Agent shutdown is complete"), Files.readString(log));
    }
    finally
    {
      System.setOut(out);
      // Ends the child if the stop never reached it. The finally block also restores System.out if
      // an exception came before the restore above.
      agent.destroyForcibly();
    }
  }
}
