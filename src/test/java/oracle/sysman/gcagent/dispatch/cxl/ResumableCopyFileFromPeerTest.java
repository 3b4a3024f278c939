package oracle.sysman.gcagent.dispatch.cxl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import oms.ManagementServer;
import oracle.sysman.clis.ChildJvm;
import oracle.sysman.gcagent.comm.streams.PacketSink;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationRequest;
import oracle.sysman.gcagent.cxl.PrepareResumableCopyFileFromPeerRequest;
import oracle.sysman.gcagent.cxl.PrepareResumablePutFileResponse;
import oracle.sysman.gcagent.cxl.ResumableCopyFileFromPeerRequest;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.streams.TMResponsePacket;
import oracle.sysman.gcagent.dispatch.receiver.ResumablePutFileReceiver;
import oracle.sysman.gcagent.jobs.JobStartupNotifier;
import oracle.sysman.gcagent.metadata.AgentStateDir;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.tmmain.TMMain;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A resumable copy between two started agents, the source (TMMain in a child JVM) serving its file
 * in part: the receiving agent (TMMain in a child JVM) records the blocks it got, and prepare
 * answers the next; restarted (here in this JVM) on its state directory it answers the same block,
 * and the resumed copy completes the file and drops the entry.
 */
class ResumableCopyFileFromPeerTest
{
  @TempDir
  Path dir;

  private final List<Process> children = new ArrayList<Process>();

  /** TMMain in a child JVM on a state directory laid out in dir/name; gives its EMD_URL once it is up. */
  private String startAgent(String name, ManagementServer oms) throws Exception
  {
    Path stateDir = AgentStateDir.layOut(dir.resolve(name), "", oms.getHttpPort());
    Path props = stateDir.resolve("sysman/config/emd.properties");
    Path log = dir.resolve(name + ".log");
    children.add(ChildJvm.start(Map.of("EMSTATE", stateDir.toString()), log.toFile(), TMMain.class));
    for (int i = 0; i < 600 && !Files.readString(log).contains(TMMain.START_MSG); i++)
      Thread.sleep(100);
    assertTrue(Files.readString(log).contains(TMMain.START_MSG), Files.readString(log));
    Properties emd = new Properties();
    try (InputStream in = Files.newInputStream(props))
    {
      emd.load(in);
    }
    return emd.getProperty("EMD_URL");
  }

  /** Posts the request to the agent and gives its response, once the agent is done with the request. */
  private static Serializable send(String emdUrl, TMRequest request) throws Exception
  {
    try (InputStream in = StartedAgentTestBase.post(emdUrl, request).getInputStream())
    {
      Serializable response = new PacketSink(in).getNextPacket((byte) 0, TMResponsePacket.class).getResponse();
      in.readAllBytes();
      return response;
    }
  }

  private static List<Object[]> incompletePutFiles()
  {
    List<Object[]> rows = new ArrayList<Object[]>();
    InternalMetrics.getMetricDefn("IncompletePutFiles").metricValues(rows::add);
    return rows;
  }

  @Test
  void copyCutOffIsResumedAtTheBlockItStoppedEvenAfterARestart() throws Exception
  {
    ManagementServer oms = ManagementServer.start(0, 0);
    TMComponentSvc svc = new TMComponentSvc();
    try
    {
      byte[] content = new byte[3 * 65536 + 1000];
      new Random(18).nextBytes(content);
      String peerFile = Files.write(dir.resolve("peer.bin"), content).toString();
      String copy = dir.resolve("copy.bin").toString();
      String source = startAgent("source", oms);
      String receiver = startAgent("receiver", oms);
      PrepareResumableCopyFileFromPeerRequest prepare = new PrepareResumableCopyFileFromPeerRequest(source, peerFile, copy, "password");
      assertEquals(0, assertInstanceOf(PrepareResumablePutFileResponse.class, send(receiver, prepare)).getNextBlock());

      // the source serves 2 blocks and a part of the third
      send(receiver, new ResumableCopyFileFromPeerRequest(81L, "copy", "/bin/dd", Arrays.asList("of=" + copy, "bs=65536"), null, source,
          new PerformStreamedOperationRequest(-1L, "serve", null, null, "/usr/bin/head", Arrays.asList("-c", "150000", peerFile), null, null), false, copy));
      assertEquals(2, assertInstanceOf(PrepareResumablePutFileResponse.class, send(receiver, prepare)).getNextBlock());

      // the receiving agent restarts, in this JVM, on its state directory
      children.get(1).destroy();
      assertTrue(children.get(1).waitFor(60, TimeUnit.SECONDS));
      AgentStateDir.startUp(svc, dir.resolve("receiver/agent"));
      JobStartupNotifier.getInstance().notifyJobReceiver();
      PrepareResumablePutFileResponse resumed = assertInstanceOf(PrepareResumablePutFileResponse.class, send(receiver, prepare));
      assertEquals(2, resumed.getNextBlock());
      CRC32 received = new CRC32();
      received.update(content, 0, 2 * 65536);
      assertEquals(received.getValue(), resumed.getIncrementalChecksum());
      assertEquals(2L * 65536, incompletePutFiles().get(0)[4]);

      send(receiver, new ResumableCopyFileFromPeerRequest(82L, "resume", "/bin/dd", Arrays.asList("of=" + copy, "bs=65536", "seek=2", "conv=notrunc"), null, source,
          new PerformStreamedOperationRequest(-1L, "serve", null, null, "/bin/dd", Arrays.asList("if=" + peerFile, "bs=65536", "skip=2", "status=none"), null, null),
          false, copy));
      for (int i = 0; i < 100 && !Arrays.equals(content, Files.readAllBytes(dir.resolve("copy.bin"))); i++)
        Thread.sleep(100);
      assertArrayEquals(content, Files.readAllBytes(dir.resolve("copy.bin")));
      assertTrue(incompletePutFiles().isEmpty());
      assertNull(StateMgr.getInstance().stateGet(new StateMgr.StateKey("rpf", ResumablePutFileReceiver.generateFileNameStateKey(copy), false)));
    }
    finally
    {
      svc.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
      for (Process child : children)
        child.destroyForcibly().waitFor(60, TimeUnit.SECONDS);
      oms.stop();
    }
  }
}
