/*
 * A target type's DynamicProperties computed by the agent at start: a QueryDescriptor's script
 * (OS command fetchlet) prints the value of the property DiskPrefix, an ExecutionDescriptor takes
 * DiskSuffix from the table of the type's metric suffixes, and the type's metric, whose script takes
 * %DiskPrefix%-%DiskSuffix% as its argument, uploads rows made with these values to the management
 * server stand-in.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DynamicPropertiesCollectionTest extends StandInAgentTestBase
{
  /** The OS command fetchlet's query of the script, found in the target's ScriptDir. */
  static String query(String script, String args)
  {
    return "<QueryDescriptor FETCHLET_ID=\"OSFetchlet\">" + ReceiveletAgent.property("command", "/bin/sh")
        + ReceiveletAgent.property("script", script) + "<Property NAME=\"scriptLoc\" SCOPE=\"INSTANCE\">ScriptDir</Property>"
        + (args == null ? "" : ReceiveletAgent.property("args", args))
        + ReceiveletAgent.property("delimiter", "|") + "</QueryDescriptor>";
  }

  @Test
  void dynamicPropertyComputedAtStartReachesTheMetricsQuery() throws Exception
  {
    Files.writeString(dir.resolve("prefix.sh"), "echo ssd\n");
    Files.writeString(dir.resolve("suffix.sh"), "echo p1\n");
    Files.writeString(dir.resolve("disks.sh"), "echo \"$1|42\"\n");
    String type = "<TargetMetadata META_VER=\"1.0\" TYPE=\"dp_host\"><Metric NAME=\"diskUsage\" TYPE=\"TABLE\">"
        + ReceiveletAgent.DISK_TABLE + query("disks.sh", "%DiskPrefix%-%DiskSuffix%") + "</Metric>"
        + "<Metric NAME=\"suffixes\" TYPE=\"TABLE\"><TableDescriptor><ColumnDescriptor NAME=\"suffix\" TYPE=\"STRING\"/>"
        + "</TableDescriptor>" + query("suffix.sh", null) + "</Metric><InstanceProperties>"
        + "<InstanceProperty NAME=\"ScriptDir\"/><DynamicProperties NAME=\"prefix\" PROP_LIST=\"DiskPrefix\">"
        + query("prefix.sh", null) + "</DynamicProperties><DynamicProperties NAME=\"suffix\" PROP_LIST=\"DiskSuffix\">"
        + "<ExecutionDescriptor><GetTable NAME=\"suffixes\"/></ExecutionDescriptor></DynamicProperties>"
        + "</InstanceProperties></TargetMetadata>";
    startAgent(Map.of("dp_host", type), "<Target TYPE=\"dp_host\" NAME=\"host1\"><Property NAME=\"ScriptDir\" VALUE=\""
        + dir + "\"/></Target>", Map.of("dp_host_host1", ReceiveletAgent.collection("dp_host", "host1", 1, "diskUsage")));

    String rows = uploaded("DC", "MN=\"diskUsage\"");
    assertNotNull(rows, "no metric rows uploaded");
    assertTrue(rows.contains("ssd-p1"), rows);
  }
}
