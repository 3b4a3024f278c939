/*
 * A critical dynamic property binding whose query, run at the agent's start, gives a value for only
 * one of its two properties: a target of a type without a Response metric (taken as up) is loaded
 * broken for the missing property, with the value it got; a target of a type whose Response
 * metric (run to check it) reports it down is loaded as presumed down, not broken.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Map;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.metadata.TargetBroken;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;

import org.junit.jupiter.api.Test;

class FailedDynamicPropertiesTest extends StandInAgentTestBase
{
  private static String type(String name, String metric)
  {
    return "<TargetMetadata META_VER=\"1.0\" TYPE=\"" + name + "\">" + metric + "<InstanceProperties>"
        + "<InstanceProperty NAME=\"ScriptDir\"/><DynamicProperties NAME=\"prefix\" PROP_LIST=\"DiskPrefix;DiskSuffix\" IS_CRITICAL=\"TRUE\">"
        + DynamicPropertiesCollectionTest.query("prefix.sh", null) + "</DynamicProperties></InstanceProperties></TargetMetadata>";
  }

  private String target(String type)
  {
    return "<Target TYPE=\"" + type + "\" NAME=\"host1\"><Property NAME=\"ScriptDir\" VALUE=\"" + dir + "\"/></Target>";
  }

  @Test
  void failedCriticalQueryLeavesTheTargetBrokenOrDown() throws Exception
  {
    Files.writeString(dir.resolve("prefix.sh"), "echo ssd\n");
    Files.writeString(dir.resolve("status.sh"), "touch '" + dir.resolve("checked") + "'\necho 0\n");
    String response = "<Metric NAME=\"Response\" TYPE=\"TABLE\"><TableDescriptor><ColumnDescriptor NAME=\"Status\" TYPE=\"NUMBER\"/>"
        + "</TableDescriptor>" + DynamicPropertiesCollectionTest.query("status.sh", null) + "</Metric>";
    startAgent(Map.of("dp_up", type("dp_up", ""), "dp_down", type("dp_down", response)), target("dp_up") + target("dp_down"), Map.of());

    TargetInstance up = TargetManager.getInstance().getTargetNoFiltering(TargetID.generateID("dp_up", "host1"));
    assertTrue(up.isBroken() && (up.getBrokenCode() & TargetBroken.BROKEN_DYNAMIC_PROP_MISSING.getCode()) != 0,
        up.getBrokenCode() + " " + up.getBrokenReason());
    assertEquals("ssd", up.getProperties().getProperty("DiskPrefix").getValue());
    assertFalse(up.isPresumedDown());
    TargetInstance down = TargetManager.getInstance().getTargetNoFiltering(TargetID.generateID("dp_down", "host1"));
    assertTrue(Files.exists(dir.resolve("checked")), "Response metric not run");
    assertTrue(down.isPresumedDown());
    assertFalse(down.isBroken(), down.getBrokenReason());
  }
}
