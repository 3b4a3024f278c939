/*
 * A critical dynamic property binding that fails at the agent's start. Its query gives a value for
 * only one of its two properties: a target of a type without a Response metric (taken as up) is
 * loaded broken for the missing property, with the value it got. Its query fails: the type's
 * Response metric is run to check the target against the condition of the target's collection
 * file (Status EQ 0 critical): Status 1 loads it broken (the failed computation), Status 0 presumed
 * down, not broken.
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
  private static String type(String name, String metric, String script)
  {
    return "<TargetMetadata META_VER=\"1.0\" TYPE=\"" + name + "\">" + metric + "<InstanceProperties>"
        + "<InstanceProperty NAME=\"ScriptDir\"/><DynamicProperties NAME=\"prefix\" PROP_LIST=\"DiskPrefix;DiskSuffix\" IS_CRITICAL=\"TRUE\">"
        + DynamicPropertiesCollectionTest.query(script, null) + "</DynamicProperties></InstanceProperties></TargetMetadata>";
  }

  private String target(String type)
  {
    return "<Target TYPE=\"" + type + "\" NAME=\"host1\"><Property NAME=\"ScriptDir\" VALUE=\"" + dir + "\"/></Target>";
  }

  /** A Response metric (Status) whose script prints the status. */
  private static String response(String script)
  {
    return "<Metric NAME=\"Response\" TYPE=\"TABLE\"><TableDescriptor><ColumnDescriptor NAME=\"Status\" TYPE=\"NUMBER\"/>"
        + "</TableDescriptor>" + DynamicPropertiesCollectionTest.query(script, null) + "</Metric>";
  }

  /** The collection file of the type's target host1: Response's condition Status EQ 0 is critical. */
  private static String downWhenZero(String type)
  {
    return "<TargetCollection TYPE=\"" + type + "\" NAME=\"host1\"><CollectionItem NAME=\"Response\"><MetricColl NAME=\"Response\">"
        + "<Condition COLUMN_NAME=\"Status\" OPERATOR=\"EQ\" CRITICAL=\"0\"/></MetricColl></CollectionItem></TargetCollection>";
  }

  @Test
  void failedCriticalQueryLeavesTheTargetBrokenOrDown() throws Exception
  {
    Files.writeString(dir.resolve("prefix.sh"), "echo ssd\n");
    Files.writeString(dir.resolve("fail.sh"), "echo no disks >&2\nexit 1\n");
    Files.writeString(dir.resolve("one.sh"), "echo 1\n");
    Files.writeString(dir.resolve("zero.sh"), "echo 0\n");
    startAgent(Map.of("dp_plain", type("dp_plain", "", "prefix.sh"), "dp_up", type("dp_up", response("one.sh"), "fail.sh"),
                      "dp_down", type("dp_down", response("zero.sh"), "fail.sh")),
        target("dp_plain") + target("dp_up") + target("dp_down"),
        Map.of("dp_up_host1", downWhenZero("dp_up"), "dp_down_host1", downWhenZero("dp_down")));

    TargetInstance plain = TargetManager.getInstance().getTargetNoFiltering(TargetID.generateID("dp_plain", "host1"));
    assertTrue(plain.isBroken() && (plain.getBrokenCode() & TargetBroken.BROKEN_DYNAMIC_PROP_MISSING.getCode()) != 0,
        plain.getBrokenCode() + " " + plain.getBrokenReason());
    assertEquals("ssd", plain.getProperties().getProperty("DiskPrefix").getValue());
    assertFalse(plain.isPresumedDown());
    TargetInstance up = TargetManager.getInstance().getTargetNoFiltering(TargetID.generateID("dp_up", "host1"));
    assertFalse(up.isPresumedDown());
    assertTrue(up.isBroken() && (up.getBrokenCode() & TargetBroken.BROKEN_DYNAMIC_PROP_ERROR.getCode()) != 0,
        up.getBrokenCode() + " " + up.getBrokenReason());
    TargetInstance down = TargetManager.getInstance().getTargetNoFiltering(TargetID.generateID("dp_down", "host1"));
    assertTrue(down.isPresumedDown());
    assertFalse(down.isBroken(), down.getBrokenReason());
  }
}
