/*
 * Receivelets that the agent starts from its targets' type metadata, in one agent start: an
 * SNMP event trap on a column with a push condition of the target's collection becomes an alert
 * with the condition's message, once while the severity stays; a tnmevr script's data and event
 * reach the agent's side; and a receivelet that no name stands for is the factory's error in the
 * agent's log while the agent runs on.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static oracle.sysman.gcagent.target.interaction.execution.ReceiveletAgent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import oracle.sysman.gcagent.tmmain.AgentStatus;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts one agent for all tests with three target types that each have a push descriptor on a
 * disk table. snmp_device uses the SNMP receivelet on a free local UDP port, and its collection
 * carries a pushed condition on the used column. replayed plays a tnmevr script file with one data
 * row and one event. nopush names a receivelet that does not exist. During start, messages from
 * ReceiveletInteractionMgr's logger are captured so that the error about the unknown receivelet
 * can be checked later. The tests then send traps and read what the agent queued for upload.
 */
public class AgentReceiveletsTest
{
  @TempDir
  static Path dir;

  private static ReceiveletAgent agent;
  private static int port;
  /**
   * Static so that the last test can read the messages written while the agent started.
   */
  private static final StringWriter log = new StringWriter();

  @BeforeAll
  static void startAgent() throws Exception
  {
    // Picked first because the SNMP receivelet's ListenPort is fixed in the metadata and the traps
    // are sent to it.
    port = freeUdpPort();
    String snmpDevice = "<TargetMetadata META_VER=\"1.0\" TYPE=\"snmp_device\"><Metric NAME=\"diskEvent\" TYPE=\"TABLE\">"
        + DISK_TABLE + "<PushDescriptor RECVLET_ID=\"SNMPRecvlt\">" + property("ListenAddress", "127.0.0.1")
        + property("ListenPort", String.valueOf(port)) + property("MatchTrapOID", EVENT_TRAP_OID)
        + property("COMMUNITY", "gcagent") + property("KeydiskOID", DISK_OID) + property("EventusedOID", USED_OID)
        + property("SeverityCode", "CRITICAL") + "</PushDescriptor></Metric></TargetMetadata>";
    Path script = dir.resolve("script.xml");
    // LOOP="false" makes the script play its data row and then its event a single time.
    Files.writeString(script, "<tnmevrScript LOOP=\"false\">"
        + "<tnmevrInstruction><tnmevrData TARGET_TYPE=\"replayed\" TARGET_NAME=\"device1\" METRIC_NAME=\"diskUsage\">"
        + "<tnmevrRow><tnmevrValue>disk2</tnmevrValue><tnmevrValue>7</tnmevrValue></tnmevrRow></tnmevrData></tnmevrInstruction>"
        + "<tnmevrInstruction><tnmevrEvent TARGET_TYPE=\"replayed\" TARGET_NAME=\"device1\" METRIC_NAME=\"diskUsage\""
        + " COLUMN_NAME=\"used\" COLUMN_VALUE=\"97\" KEY_VALUE=\"disk2\" SEVERITY=\"WARNING\" MESSAGE=\"disk2 is full\"/>"
        + "</tnmevrInstruction></tnmevrScript>");
    String replayed = "<TargetMetadata META_VER=\"1.0\" TYPE=\"replayed\"><Metric NAME=\"diskUsage\" TYPE=\"TABLE\">"
        + DISK_TABLE + "<PushDescriptor RECVLET_ID=\"tnmevr\">" + property("SCRIPT_FILE", script.toString())
        + "</PushDescriptor></Metric></TargetMetadata>";
    String noPush = "<TargetMetadata META_VER=\"1.0\" TYPE=\"nopush\"><Metric NAME=\"diskUsage\" TYPE=\"TABLE\">"
        + DISK_TABLE + "<PushDescriptor RECVLET_ID=\"NoSuchRecvlt\"/></Metric></TargetMetadata>";
    // Only snmp_device device1 has a collection, keyed type_name; its condition on used is pushed
    // with a message template that uses %disk% and %value%.
    agent = new ReceiveletAgent(dir,
        Map.of("snmp_device", snmpDevice, "replayed", replayed, "nopush", noPush),
        "<Target TYPE=\"snmp_device\" NAME=\"device1\"/><Target TYPE=\"replayed\" NAME=\"device1\"/>"
        + "<Target TYPE=\"nopush\" NAME=\"device1\"/>",
        Map.of("snmp_device_device1", "<TargetCollection TYPE=\"snmp_device\" NAME=\"device1\"><CollectionItem NAME=\"events\">"
            + "<MetricColl NAME=\"diskEvent\" UPLOAD_IF_SEVERITY=\"WARNING\"><Condition COLUMN_NAME=\"used\" OPERATOR=\"GT\""
            + " PUSH=\"TRUE\" MESSAGE=\"Disk %disk% pushed %value%\"/></MetricColl></CollectionItem></TargetCollection>"));
    // The %m%n pattern writes bare messages one per line, which the contains checks match.
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
    Logger logger = Logger.getLogger(ReceiveletInteractionMgr.class.getName());
    logger.addAppender(appender);
    try
    {
      agent.start();
    }
    finally
    {
      // Removed in finally so that only messages from start are captured, even when start throws.
      logger.removeAppender(appender);
    }
  }

  @AfterAll
  static void stopAgent() throws Exception
  {
    // agent stays null if setup failed before it was built.
    if (agent != null)
      agent.shutdown();
  }

  @Test
  void eventTrapOfAPushConditionIsSentOncePerSeverity() throws Exception
  {
    // Two identical traps: the second, at an unchanged severity, must not add an alert.
    snmptrap(port, EVENT_TRAP_OID);
    snmptrap(port, EVENT_TRAP_OID);
    String alert = agent.upload("AE", "MN=\"diskEvent\"");
    assertNotNull(alert, "no event alert queued");
    // The template's %disk% and %value% are filled with the trap's key value disk1 and column
    // value 42.
    assertTrue(alert.contains("TN=\"device1\" MN=\"diskEvent\" MC=\"used\" KV=\"disk1\" CV=\"42\" SL=\"CRITICAL\"")
        && alert.contains("CN=\"events\"") && alert.contains("M=\"Disk disk1 pushed 42\""), alert);
    // Leaves a second for an alert from the repeated trap to reach the upload directory before the
    // files are counted.
    Thread.sleep(1000);
    try (Stream<Path> files = Files.walk(agent.stateDir.resolve("sysman/emd/upload")))
    {
      // Exactly one upload file that names diskEvent shows that the repeated trap sent nothing.
      assertEquals(1, files.filter(f -> f.toFile().isFile() && read(f).contains("MN=\"diskEvent\"")).count());
    }
  }

  private static String read(Path file)
  {
    try
    {
      return Files.readString(file);
    }
    catch (IOException e)
    {
      // A file that vanished or could not be read counts as not matching instead of breaking the
      // stream.
      return "";
    }
  }

  @Test
  void tnmevrScriptDataAndEventReachTheAgent() throws Exception
  {
    // The data instruction becomes a DC row that maps the script's values disk2 and 7 to the
    // columns disk and used.
    String row = agent.upload("DC", "TT=\"replayed\"");
    assertNotNull(row, "no metric row queued");
    assertTrue(row.contains("<RH><CI NM=\"disk\">disk2</CI><CI NM=\"used\">7</CI></RH>"), row);
    // The event keeps the key, value, severity and message exactly as the script gives them.
    String alert = agent.upload("AE", "TT=\"replayed\"");
    assertNotNull(alert, "no event alert queued");
    assertTrue(alert.contains("KV=\"disk2\" CV=\"97\" SL=\"WARNING\"") && alert.contains("M=\"disk2 is full\""), alert);
  }

  @Test
  void unknownReceiveletIsLoggedAndTheAgentRuns() throws Exception
  {
    // Both the failure to attach the metric and the factory's error must appear in what start
    // logged.
    assertTrue(log.toString().contains("Receivelet NoSuchRecvlt cannot take diskUsage of nopush;device1"), log.toString());
    assertTrue(log.toString().contains("Unknown receivelet NoSuchRecvlt"), log.toString());
    // No manager is registered for the unknown id, and the agent still reports RUNNING.
    assertNull(ReceiveletInteractionMgr.getInstance().getReceiveletManager("NoSuchRecvlt"));
    assertEquals(AgentStatus.RUNNING, AgentStatus.getCurrentStatus());
  }
}
