/*
 * Test base: the agent started (StartedAgent) once for the test class, REPOSITORY_URL on a
 * management server stand-in of its own; both stop after the class's tests. post sends a request
 * envelope, then input, to the agent's client protocol URL (or another agent's).
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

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
    oms = ManagementServer.start(0, 0);
    agent = new StartedAgent(dir, oms);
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
}
