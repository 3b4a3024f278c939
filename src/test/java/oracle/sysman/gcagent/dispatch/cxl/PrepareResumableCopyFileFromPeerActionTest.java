package oracle.sysman.gcagent.dispatch.cxl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import oracle.sysman.emSDK.agent.client.exception.FileOperationException;
import oracle.sysman.emSDK.agent.client.exception.PeerAgentCommException;
import oracle.sysman.gcagent.comm.streams.PacketSink;
import oracle.sysman.gcagent.cxl.PrepareResumableCopyFileFromPeerRequest;
import oracle.sysman.gcagent.cxl.PrepareResumablePutFileResponse;
import oracle.sysman.gcagent.cxl.streams.TMResponsePacket;
import oracle.sysman.gcagent.dispatch.receiver.ResumablePutFileReceiver;

import org.junit.jupiter.api.Test;

/**
 * A resumable copy from a peer agent prepared through the started agent's HTTP listener: the agent
 * forwards the checksum request to the peer (here the agent's own endpoint), registers the copy
 * with the resumable put receiver and answers where the copy goes on; a peer that cannot be reached
 * or that cannot read its file fails the request.
 */
class PrepareResumableCopyFileFromPeerActionTest extends StartedAgentTestBase
{
  private static Serializable send(PrepareResumableCopyFileFromPeerRequest request) throws Exception
  {
    HttpURLConnection connection = post(request);
    assertEquals(200, connection.getResponseCode(), connection.getResponseMessage());
    try (InputStream in = connection.getInputStream())
    {
      return new PacketSink(in).getNextPacket((byte) 0, TMResponsePacket.class).getResponse();
    }
  }

  @Test
  void copyIsPreparedWithThePeersChecksumAndResumedWhereItStopped() throws Exception
  {
    byte[] content = "the peer agent's file\n".getBytes();
    Path peerFile = Files.write(dir.resolve("peer.txt"), content);
    String localFile = dir.resolve("copy.txt").toString();
    CRC32 crc = new CRC32();
    crc.update(content);

    Serializable first = send(new PrepareResumableCopyFileFromPeerRequest(emdUrl, peerFile.toString(), localFile, "password"));
    PrepareResumablePutFileResponse response = assertInstanceOf(PrepareResumablePutFileResponse.class, first);
    assertEquals(ResumablePutFileReceiver.getInstance().getDefaultBlockSize(), response.getBlockSize());
    assertEquals(0, response.getNextBlock());

    // the receiver holds the copy (its partial file) under the peer's checksum: blocks received go on from there
    Files.write(dir.resolve("copy.txt"), new byte[2 * response.getBlockSize()]);
    ResumablePutFileReceiver.getInstance().prepare(localFile, crc.getValue(), "password").incrementBlocksReceived(2, 99L);
    response = assertInstanceOf(PrepareResumablePutFileResponse.class,
        send(new PrepareResumableCopyFileFromPeerRequest(emdUrl, peerFile.toString(), localFile, "password")));
    assertEquals(2, response.getNextBlock());
    assertEquals(99L, response.getIncrementalChecksum());
  }

  @Test
  void unreachablePeerAndUnreadablePeerFileFailTheRequest() throws Exception
  {
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0))
    {
      closedPort = socket.getLocalPort();
    }
    String peer = "http://127.0.0.1:" + closedPort + "/emd/main/";
    PeerAgentCommException pacx = assertInstanceOf(PeerAgentCommException.class,
        send(new PrepareResumableCopyFileFromPeerRequest(peer, "/any", dir.resolve("a").toString(), "password")));
    assertEquals(peer, pacx.getPeerAgentId());
    assertTrue(pacx.getMessage().contains("unable to contact the peer agent at " + peer), pacx.getMessage());

    FileOperationException fox = assertInstanceOf(FileOperationException.class,
        send(new PrepareResumableCopyFileFromPeerRequest(emdUrl, dir.resolve("missing").toString(), dir.resolve("b").toString(), "password")));
    assertTrue(fox.getMessage().contains("missing"), fox.getMessage());
  }
}
