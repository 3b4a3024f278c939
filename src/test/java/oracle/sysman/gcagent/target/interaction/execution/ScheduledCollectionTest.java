/*
 * The agent's own scheduled collection: a target type's metric names the OS command fetchlet in its
 * QueryDescriptor with a script of the test as its query properties (its location a target
 * property, by SCOPE INSTANCE); the target's collection file runs it every second with a
 * condition. After the agent's start the script's rows and the condition's alert are queued for
 * upload, and its clear once the script's value falls below the condition; the metric that the
 * condition's upload trigger names has its rows queued while one row violates the condition; a
 * metric without a condition but with an UPLOAD count has its rows queued, through its LIKE filter
 * if it has one; a metric whose script fails queues the collection's error.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ScheduledCollectionTest extends ReceiveletAgentTestBase
{
  private static String metric(String name, String script)
  {
    return "<Metric NAME=\"" + name + "\" TYPE=\"TABLE\">" + ReceiveletAgent.DISK_TABLE
        + "<QueryDescriptor FETCHLET_ID=\"OSFetchlet\">" + ReceiveletAgent.property("command", "/bin/sh")
        + ReceiveletAgent.property("script", script) + "<Property NAME=\"scriptLoc\" SCOPE=\"INSTANCE\">ScriptDir</Property>"
        + ReceiveletAgent.property("delimiter", "|") + "</QueryDescriptor></Metric>";
  }

  @Test
  void scheduledScriptRowsAndConditionAlertAreQueued() throws Exception
  {
    Files.writeString(dir.resolve("used"), "42");
    Files.writeString(dir.resolve("disks.sh"), "echo \"disk1|$(cat '" + dir.resolve("used") + "')\"\necho 'disk2|7'\n");
    Files.writeString(dir.resolve("broken.sh"), "echo 'no such disk' >&2\nexit 3\n");
    Files.writeString(dir.resolve("pct.sh"), "echo 'a%b|5'\n");
    String type = "<TargetMetadata META_VER=\"1.0\" TYPE=\"cmd_host\">" + metric("diskUsage", "disks.sh")
        + metric("brokenDisks", "broken.sh") + metric("diskList", "disks.sh") + metric("pctDisks", "pct.sh")
        + metric("diskTriggered", "disks.sh")
        + "<InstanceProperties><InstanceProperty NAME=\"ScriptDir\"/></InstanceProperties></TargetMetadata>";
    String collection = "<TargetCollection TYPE=\"cmd_host\" NAME=\"host1\"><CollectionItem NAME=\"disks\">"
        + "<Schedule><IntervalSchedule INTERVAL=\"1\" TIME_UNIT=\"Sec\"/></Schedule>"
        + "<MetricColl NAME=\"diskUsage\" UPLOAD_IF_SEVERITY=\"WARNING\"><Condition COLUMN_NAME=\"used\" OPERATOR=\"GT\""
        + " WARNING=\"40\" CRITICAL=\"90\" MESSAGE=\"Disk %disk% is %value% used\">"
        + "<UploadTrigger COLLECTION_NAME=\"disks\" METRIC_NAME=\"diskTriggered\"/></Condition></MetricColl>"
        + "<MetricColl NAME=\"diskTriggered\"/><MetricColl NAME=\"brokenDisks\"/><MetricColl NAME=\"diskList\" UPLOAD=\"1\"/>"
        + "<MetricColl NAME=\"pctDisks\" UPLOAD=\"1\"><Filter COLUMN_NAME=\"disk\" OPERATOR=\"LIKE\">a\\%%</Filter></MetricColl>"
        + "</CollectionItem></TargetCollection>";
    agent = new ReceiveletAgent(dir, Map.of("cmd_host", type),
        "<Target TYPE=\"cmd_host\" NAME=\"host1\"><Property NAME=\"ScriptDir\" VALUE=\"" + dir + "\"/></Target>",
        Map.of("cmd_host_host1", collection));
    agent.start();

    String rows = agent.upload("DC", "MN=\"diskUsage\"");
    assertNotNull(rows, "no metric rows queued");
    assertTrue(rows.contains("<RH><CI NM=\"disk\">disk1</CI><CI NM=\"used\">42</CI></RH>")
        && rows.contains("<RC>disk2,7</RC>"), rows);
    // without a condition, the rows go up as the metric collection's UPLOAD count asks
    String listed = agent.upload("DC", "MN=\"diskList\"");
    assertNotNull(listed, "no rows of the metric without a condition queued");
    assertTrue(listed.contains("<RC>disk2,7</RC>"), listed);
    // a LIKE filter with an escaped % before the wildcard keeps the row whose disk starts with "a%"
    String filtered = agent.upload("DC", "MN=\"pctDisks\"");
    assertNotNull(filtered, "no rows of the filtered metric queued");
    assertTrue(filtered.contains("<CI NM=\"disk\">a%b</CI>"), filtered);
    // disk1 above the warning fires the condition's upload trigger, though disk2 after it is clear
    String triggered = agent.upload("DC", "MN=\"diskTriggered\"");
    assertNotNull(triggered, "no rows of the triggered metric queued");
    assertTrue(triggered.contains("<RC>disk2,7</RC>"), triggered);
    String alert = agent.upload("AE", "MN=\"diskUsage\" MC=\"used\"");
    assertNotNull(alert, "no threshold alert queued");
    assertTrue(alert.contains("KV=\"disk1\" CV=\"42\" SL=\"WARNING\" AT=\"METRIC_THRESHOLD_ALERT\" CN=\"disks\"")
        && alert.contains("M=\"Disk disk1 is 42 used\""), alert);
    Files.writeString(dir.resolve("used"), "12");
    String clear = agent.upload("AE", "MC=\"used\" KV=\"disk1\" CV=\"12\"");
    assertNotNull(clear, "no clear queued");
    assertTrue(clear.contains("SL=\"CLEAR\" AT=\"METRIC_THRESHOLD_ALERT\""), clear);
    String error = agent.upload("AE", "MN=\"brokenDisks\"");
    assertNotNull(error, "no collection error alert queued");
    assertTrue(error.contains("SL=\"CRITICAL\" AT=\"METRIC_COLLECTION_ALERT\" CN=\"disks\"") && error.contains("no such disk"), error);
  }
}
