/*
 * Posts pipe-sink requests to a running agent and reads only the first frame of each reply.
 * response checks for packet id 0, skips the length and deserializes the TMResponsePacket to
 * return its payload. Every request uses source, an echo of "piped data", as its source half. The
 * sink's results come back from the job receiver through jobMessage. Both tests rely on the job
 * receiver being notified once, before any of them runs.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.sysman.emSDK.agent.client.exception.PeerAgentCommException;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationRequest;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationResponse;
import oracle.sysman.gcagent.cxl.PipeSinkOperationRequest;
import oracle.sysman.gcagent.cxl.streams.TMResponsePacket;
import oracle.sysman.gcagent.jobs.JobStartupNotifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A piped operation sent to the started agent's HTTP listener: the source half runs on the peer
 * agent (here the agent's own endpoint), its output is the input of the sink's command, whose
 * output and exit status go to the job receiver (the management server stand-in). A synchronous
 * pipe is refused; a peer that cannot be reached fails the request.
 */
class PipeSinkOperationActionTest extends StartedAgentTestBase
{
  @BeforeAll
  static void notifyJobReceiver()
  {
    // The sink reports to the job receiver, so it is notified once for the whole class.
    JobStartupNotifier.getInstance().notifyJobReceiver();
  }

  private static Object response(HttpURLConnection connection) throws Exception
  {
    assertEquals(200, connection.getResponseCode(), connection.getResponseMessage());
    try (DataInputStream in = new DataInputStream(connection.getInputStream()))
    {
      // The first byte must be packet id 0, the response frame.
      assertEquals(0, in.read());
      // The length is skipped: ObjectInputStream reads the object straight from the stream, and
      // any later frames are dropped when the stream closes.
      in.readInt();
      return ((TMResponsePacket) new ObjectInputStream(in).readObject()).getResponse();
    }
  }

  private static PerformStreamedOperationRequest source()
  {
    return new PerformStreamedOperationRequest(-1L, "pipe-source", null, null, "/bin/echo",
        new ArrayList<String>(Arrays.asList("piped", "data")), null, null);
  }

  @Test
  void peersOutputIsTheSinksInputAndTheSinkReportsToTheJobReceiver() throws Exception
  {
    // tr maps a-z to A-Z, so "piped data" arriving uppercased shows the source's output became the
    // sink's input.
    PipeSinkOperationRequest sink = new PipeSinkOperationRequest(77L, "pipe-sink", "/usr/bin/tr", Arrays.asList("a-z", "A-Z"),
        null, emdUrl, source());
    assertInstanceOf(PerformStreamedOperationResponse.class, response(post(sink)));

    // The sink's output message is sequence 1 and its status is sequence 2.
    assertEquals("stepId=77 sequenceNumber=1 dataType=output\nPIPED DATA\n", jobMessage("stepId=77", "dataType=output"));
    String status = jobMessage("stepId=77", "dataType=status");
    assertTrue(status.startsWith("stepId=77 sequenceNumber=2 dataType=status exitStatus=0"), status);
  }

  @Test
  void synchronousPipeIsRefusedAndAnUnreachablePeerFailsTheRequest() throws Exception
  {
    // Step -1 makes the pipe synchronous. It is refused at the HTTP level with 406 and no response
    // frame, so response() is not used here.
    HttpURLConnection refused = post(new PipeSinkOperationRequest(-1L, "sync-sink", "/bin/cat", new ArrayList<String>(), null,
        emdUrl, source()));
    assertEquals(406, refused.getResponseCode());
    assertTrue(refused.getResponseMessage().contains("synchronous piped operations are not supported"), refused.getResponseMessage());

    int closedPort;
    // The port is taken and released at once, so nothing listens there when the sink tries the
    // peer.
    try (ServerSocket socket = new ServerSocket(0))
    {
      closedPort = socket.getLocalPort();
    }
    String peer = "http://127.0.0.1:" + closedPort + "/emd/main/";
    PeerAgentCommException pacx = assertInstanceOf(PeerAgentCommException.class,
        response(post(new PipeSinkOperationRequest(78L, "lost-sink", "/bin/cat", new ArrayList<String>(), null, peer, source()))));
    // The failure names the unreachable peer URL as the peer agent's id.
    assertEquals(peer, pacx.getPeerAgentId());
    assertTrue(pacx.getMessage().contains("unable to contact peer agent at " + peer), pacx.getMessage());
  }
}
