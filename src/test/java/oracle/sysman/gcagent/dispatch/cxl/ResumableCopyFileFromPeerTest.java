package oracle.sysman.gcagent.dispatch.cxl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A resumable copy between two started agents, the source (TMMain in a child JVM) serving its file
 * in part: the receiving agent (TMMain in a child JVM) records the blocks its sink took, and
 * prepare answers the next; restarted (here in this JVM) on its state directory it uploads the
 * entry's IncompletePutFiles row at start and answers the same block; a sink that cannot write
 * adds no block, a resume onto a removed partial file fails at the job receiver and in the log
 * with no process left, and the resumed copy completes the file and drops the entry; a put cut
 * off again whose partial file is removed is started over by prepare and completed from block 0.
 */
class ResumableCopyFileFromPeerTest
{
  @TempDir
  Path dir;

  private final List<Process> children = new ArrayList<Process>();

  /** TMMain in a child JVM on a state directory laid out in dir/name; gives its EMD_URL once it is up. */
  private String startAgent(String name, ManagementServer oms, String targets) throws Exception
  {
    Path stateDir = AgentStateDir.layOut(dir.resolve(name), targets, oms.getHttpPort());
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

  /** The dd copy from block 0 of what the source serves (its command and arguments). */
  private static ResumableCopyFileFromPeerRequest copy(long stepId, String source, String copy, String serve, String... serveArgs)
  {
    return new ResumableCopyFileFromPeerRequest(stepId, "copy", "/bin/dd", Arrays.asList("of=" + copy, "bs=65536"), null, source,
        new PerformStreamedOperationRequest(-1L, "serve", null, null, serve, Arrays.asList(serveArgs), null, null), false, copy);
  }

  /** The dd copy of the peer file from block 2 on, to the file of; the source, dd from block 2 too. */
  private static ResumableCopyFileFromPeerRequest resume(long stepId, String of, String source, String peerFile, String copy)
  {
    return new ResumableCopyFileFromPeerRequest(stepId, "resume", "/bin/dd", Arrays.asList("of=" + of, "bs=65536", "seek=2", "conv=notrunc"), null, source,
        new PerformStreamedOperationRequest(-1L, "serve", null, null, "/bin/dd", Arrays.asList("if=" + peerFile, "bs=65536", "skip=2", "status=none"), null, null),
        false, copy);
  }

  @Test
  void copyIsResumedAtTheBlocksItsSinkTookEvenAfterARestart() throws Exception
  {
    ManagementServer oms = ManagementServer.start(0, 0);
    TMComponentSvc svc = new TMComponentSvc();
    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
    appender.setThreshold(Level.WARN);
    Logger.getRootLogger().addAppender(appender);
    try
    {
      byte[] content = new byte[3 * 65536 + 1000];
      new Random(18).nextBytes(content);
      String peerFile = Files.write(dir.resolve("peer.bin"), content).toString();
      String copy = dir.resolve("copy.bin").toString();
      String source = startAgent("source", oms, "");
      String receiver = startAgent("receiver", oms, "<Target TYPE=\"oracle_emd\" NAME=\"receiver:3872\"/>\n");
      PrepareResumableCopyFileFromPeerRequest prepare = new PrepareResumableCopyFileFromPeerRequest(source, peerFile, copy, "password");
      assertEquals(0, assertInstanceOf(PrepareResumablePutFileResponse.class, send(receiver, prepare)).getNextBlock());

      // the source serves 2 blocks and a part of the third
      send(receiver, copy(81L, source, copy, "/usr/bin/head", "-c", "150000", peerFile));
      assertNotNull(StartedAgentTestBase.jobMessage(oms, "stepId=81 ", "exitStatus=0"));
      assertEquals(2, assertInstanceOf(PrepareResumablePutFileResponse.class, send(receiver, prepare)).getNextBlock());

      // the receiving agent restarts, in this JVM, on its state directory, now collecting IncompletePutFiles
      children.get(1).destroy();
      assertTrue(children.get(1).waitFor(60, TimeUnit.SECONDS));
      Files.writeString(Files.createDirectories(dir.resolve("receiver/agent/sysman/emd/collection")).resolve("oracle_emd_receiver:3872.xml"),
          "<TargetCollection TYPE=\"oracle_emd\" NAME=\"receiver:3872\"><CollectionItem NAME=\"puts\"><Schedule><IntervalSchedule INTERVAL=\"1\""
          + " TIME_UNIT=\"Sec\"/></Schedule><MetricColl NAME=\"IncompletePutFiles\" UPLOAD=\"1\"/></CollectionItem></TargetCollection>");
      AgentStateDir.startUp(svc, dir.resolve("receiver/agent"));
      String row = StartedAgentTestBase.jobMessage(oms, "MN=\"IncompletePutFiles\"", copy);
      assertTrue(row != null && row.contains(Long.toString(2L * 65536)), row);
      JobStartupNotifier.getInstance().notifyJobReceiver();
      PrepareResumablePutFileResponse resumed = assertInstanceOf(PrepareResumablePutFileResponse.class, send(receiver, prepare));
      assertEquals(2, resumed.getNextBlock());
      CRC32 received = new CRC32();
      received.update(content, 0, 2 * 65536);
      assertEquals(received.getValue(), resumed.getIncrementalChecksum());

      // a sink that cannot write (its directory is missing) adds no block
      send(receiver, resume(83L, dir.resolve("missing/copy.bin").toString(), source, peerFile, copy));
      assertNotNull(StartedAgentTestBase.jobMessage(oms, "stepId=83 ", "exitStatus=1"));
      assertEquals(2, assertInstanceOf(PrepareResumablePutFileResponse.class, send(receiver, prepare)).getNextBlock());

      // a resume onto a removed partial file fails before its sink starts, and no dd is left waiting
      Path kept = Files.move(dir.resolve("copy.bin"), dir.resolve("kept.bin"));
      send(receiver, resume(84L, copy, source, peerFile, copy));
      assertNotNull(StartedAgentTestBase.jobMessage(oms, "stepId=84 ", "does not hold the 2 blocks received"));
      assertTrue(log.toString().contains(copy + " does not hold the 2 blocks received"), log.toString());
      BooleanSupplier ddRunning = () -> ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").endsWith("/dd"));
      for (int i = 0; i < 100 && ddRunning.getAsBoolean(); i++)
        Thread.sleep(100);
      assertFalse(ddRunning.getAsBoolean());
      Files.move(kept, dir.resolve("copy.bin"));

      send(receiver, resume(82L, copy, source, peerFile, copy));
      assertNotNull(StartedAgentTestBase.jobMessage(oms, "stepId=82 ", "exitStatus=0"));
      assertArrayEquals(content, Files.readAllBytes(dir.resolve("copy.bin")));

      // a put cut off again whose partial file is then removed starts over at block 0, and a copy from 0 completes
      assertEquals(0, assertInstanceOf(PrepareResumablePutFileResponse.class, send(receiver, prepare)).getNextBlock());
      send(receiver, copy(85L, source, copy, "/usr/bin/head", "-c", "150000", peerFile));
      assertNotNull(StartedAgentTestBase.jobMessage(oms, "stepId=85 ", "exitStatus=0"));
      Files.delete(dir.resolve("copy.bin"));
      assertEquals(0, assertInstanceOf(PrepareResumablePutFileResponse.class, send(receiver, prepare)).getNextBlock());
      assertEquals(0L, incompletePutFiles().get(0)[4]);
      send(receiver, copy(86L, source, copy, "/bin/cat", peerFile));
      assertNotNull(StartedAgentTestBase.jobMessage(oms, "stepId=86 ", "exitStatus=0"));
      assertArrayEquals(content, Files.readAllBytes(dir.resolve("copy.bin")));
      assertTrue(incompletePutFiles().isEmpty());
      assertNull(StateMgr.getInstance().stateGet(new StateMgr.StateKey("rpf", ResumablePutFileReceiver.generateFileNameStateKey(copy), false)));
    }
    finally
    {
      Logger.getRootLogger().removeAppender(appender);
      svc.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
      for (Process child : children)
        child.destroyForcibly().waitFor(60, TimeUnit.SECONDS);
      oms.stop();
    }
  }
}
