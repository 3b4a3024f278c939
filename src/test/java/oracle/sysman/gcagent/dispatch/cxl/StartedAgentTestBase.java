/*
 * Test base: the agent started (StartedAgent) once for the test class, REPOSITORY_URL on a
 * management server stand-in of its own; both stop after the class's tests. A test class that
 * needs targets or files of its own hides startAgent() with one that calls startAgent(targets,
 * files). post sends a request envelope, then input, to the agent's client protocol URL (or
 * another agent's); jobMessage waits for what the management server (or another stand-in) stored
 * with all the parts.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import oms.ManagementServer;
import oracle.sysman.gcagent.comm.streams.PacketSource;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMRequestEnvelope;
import oracle.sysman.gcagent.cxl.streams.TMRequestEnvelopePacket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

abstract class StartedAgentTestBase
{
  @TempDir
  static Path dir;

  static ManagementServer oms;
  static StartedAgent agent;
  static String emdUrl;

  @BeforeAll
  static void startAgent() throws Exception
  {
    startAgent("", Map.of());
  }

  static void startAgent(String targets, Map<String, String> files) throws Exception
  {
    oms = ManagementServer.start(0, 0);
    agent = new StartedAgent(dir, oms, targets, files);
    emdUrl = agent.emdUrl;
  }

  @AfterAll
  static void stopAgent() throws Exception
  {
    if (agent != null)
      agent.stop();
    if (oms != null)
      oms.stop();
  }

  static HttpURLConnection post(TMRequest request, byte... input) throws Exception
  {
    return post(emdUrl, request, input);
  }

  static HttpURLConnection post(String url, TMRequest request, byte... input) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream())
    {
      new PacketSource(out).putPacket((byte) 0, new TMRequestEnvelopePacket(new TMRequestEnvelope(request)));
      out.write(input);
    }
    return connection;
  }

  static String jobMessage(String... parts) throws Exception
  {
    return jobMessage(oms, parts);
  }

  /** The same for what the management server stand-in oms stored. */
  static String jobMessage(ManagementServer oms, String... parts) throws Exception
  {
    for (int i = 0; i < 100; i++)
    {
      for (File file : oms.getUploadDir().listFiles())
      {
        String message = Files.readString(file.toPath());
        if (Arrays.stream(parts).allMatch(message::contains))
          return message;
      }
      Thread.sleep(100);
    }
    return null;
  }
}
