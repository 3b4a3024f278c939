/*
 * Test support: starts the agent's components through TMComponentSvc, as TMMain does, on a state
 * directory laid out from the shipped template (AgentStateDir) with the given target types
 * (metadata files), targets and collection files; sends traps with snmptrap; reads what the agent
 * queued for upload. The agent's singletons allow one start per JVM (one per test class).
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import oracle.sysman.gcagent.metadata.AgentStateDir;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;

class ReceiveletAgent
{
  static final String TRAP_OID = "1.3.6.1.4.1.99999.0.1";
  static final String EVENT_TRAP_OID = "1.3.6.1.4.1.99999.0.2";
  static final String DISK_OID = "1.3.6.1.4.1.99999.1.1";
  static final String USED_OID = "1.3.6.1.4.1.99999.1.2";

  /** The disk table of a metric: a key column and a number. */
  static final String DISK_TABLE = "<TableDescriptor><ColumnDescriptor NAME=\"disk\" TYPE=\"STRING\" IS_KEY=\"TRUE\"/>"
      + "<ColumnDescriptor NAME=\"used\" TYPE=\"NUMBER\"/></TableDescriptor>";

  /**
   * A trap-receiving device type: its diskUsage rows come from the SNMP trap receivelet on the
   * target's TrapPort property.
   */
  static final String SNMP_DEVICE_TYPE = "<TargetMetadata META_VER=\"1.0\" TYPE=\"snmp_device\"><Metric NAME=\"diskUsage\" TYPE=\"TABLE\">"
      + DISK_TABLE + "<PushDescriptor RECVLET_ID=\"SNMPRecvlt\">" + property("ListenAddress", "127.0.0.1")
      + property("ListenPort", "%TrapPort%") + property("MatchTrapOID", TRAP_OID) + property("COMMUNITY", "gcagent")
      + property("KeydiskOID", DISK_OID) + property("DatausedOID", USED_OID) + "</PushDescriptor></Metric>"
      + "<InstanceProperties><InstanceProperty NAME=\"TrapPort\"/></InstanceProperties></TargetMetadata>";

  final Path stateDir;
  private TMComponentSvc components;

  /**
   * Lays out dir/agent (AgentStateDir) with the targets, a REPOSITORY_URL (a closed port of this
   * machine) so that the agent queues uploads, a metadata file per type and a collection file per
   * TYPE_NAME.
   */
  ReceiveletAgent(Path dir, Map<String, String> types, String targets, Map<String, String> collections) throws Exception
  {
    stateDir = AgentStateDir.layOut(dir, targets);
    try (ServerSocket upload = new ServerSocket(0))
    {
      Files.writeString(stateDir.resolve("sysman/config/emd.properties"),
          "REPOSITORY_URL=https://127.0.0.1:" + upload.getLocalPort() + "/empbs/upload\n", StandardOpenOption.APPEND);
    }
    for (Map.Entry<String, String> type : types.entrySet())
      Files.writeString(stateDir.resolve("sysman/admin/metadata/" + type.getKey() + ".xml"), type.getValue());
    Path collectionDir = Files.createDirectories(stateDir.resolve("sysman/emd/collection"));
    for (Map.Entry<String, String> collection : collections.entrySet())
      Files.writeString(collectionDir.resolve(collection.getKey() + ".xml"), collection.getValue());
  }

  static String property(String name, String value)
  {
    return "<Property NAME=\"" + name + "\">" + value + "</Property>";
  }

  /** The collection file of a target: its metric collected every interval seconds, the rows of every run uploaded. */
  static String collection(String type, String name, int interval, String metric)
  {
    return "<TargetCollection TYPE=\"" + type + "\" NAME=\"" + name + "\"><CollectionItem NAME=\"" + metric + "Coll\">"
        + "<Schedule><IntervalSchedule INTERVAL=\"" + interval + "\" TIME_UNIT=\"Sec\"/></Schedule>"
        + "<MetricColl NAME=\"" + metric + "\" UPLOAD=\"1\"/></CollectionItem></TargetCollection>";
  }

  void start() throws Exception
  {
    components = new TMComponentSvc();
    AgentStateDir.startUp(components, stateDir);
  }

  void shutdown() throws Exception
  {
    if (components != null)
      components.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
    components = null;
  }

  static int freeUdpPort() throws Exception
  {
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
    {
      return socket.getLocalPort();
    }
  }

  /** Sends a v2c trap with the disk (disk1) and used (42) variables. */
  static void snmptrap(int port, String trapOid) throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder("snmptrap", "-v2c", "-c", "gcagent", "127.0.0.1:" + port, "", trapOid,
        DISK_OID, "s", "disk1", USED_OID, "i", "42").redirectErrorStream(true);
    pb.environment().put("MIBS", "");
    pb.environment().put("MIBDIRS", "/nonexistent");
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
  }

  /**
   * The upload the agent queued (a file below sysman/emd/upload) that holds the element (DC: metric
   * rows, AE: an alert) with the text, waiting up to ten seconds for it; null when none came.
   */
  String upload(String element, String text) throws Exception
  {
    return upload(stateDir.resolve("sysman/emd/upload"), element, text);
  }

  /** The same for the files below dir (e.g. the uploads the management server stand-in stored). */
  static String upload(Path dir, String element, String text) throws Exception
  {
    List<String> uploads = uploads(dir, element, text, 1, 10);
    return uploads.isEmpty() ? null : uploads.get(0);
  }

  /**
   * The uploads queued (files below sysman/emd/upload) that hold the element with the text, waiting
   * up to thirty seconds for count of them (a remote host's runs follow its remote cache push);
   * fewer when no more came.
   */
  List<String> uploads(String element, String text, int count) throws Exception
  {
    return uploads(stateDir.resolve("sysman/emd/upload"), element, text, count, 30);
  }

  private static List<String> uploads(Path dir, String element, String text, int count, int seconds) throws Exception
  {
    List<String> uploads = new ArrayList<String>();
    for (int i = 0; i < seconds * 10 && uploads.size() < count; i++)
    {
      uploads.clear();
      try (Stream<Path> files = Files.walk(dir))
      {
        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
        {
          String content = Files.readString(file);
          if (content.contains("<" + element + " ") && content.contains(text))
            uploads.add(content);
        }
      }
      catch (IOException e)
      {
        // not there yet, or a file renamed while read: look again
      }
      if (uploads.size() < count)
        Thread.sleep(100);
    }
    return uploads;
  }
}
