/*
 * The target registry as the agent runs it, on a state directory laid out from the shipped
 * template: the components started through TMComponentSvc load the two targets of targets.xml,
 * TargetManager.addTargets and removeTarget rewrite targets.xml, and the agent started again (TMMain
 * in a child JVM) loads the changed set; a target of a type without metadata is loaded fully
 * broken, with the code's reason.
 */
package oracle.sysman.gcagent.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TargetManagerTest
{
  private static final String UP = "Agent is up and running.";

  @TempDir
  Path dir;

  /** Starts the agent (TMMain) in a child JVM and gives its output once it is up; then stops it. */
  static String runAgent(Path stateDir) throws Exception
  {
    return AgentStateDir.runAgent(stateDir, () -> true);
  }

  @Test
  void addAndRemoveRewriteTargetsXmlAndARestartKeepsTheChange() throws Exception
  {
    Path stateDir = AgentStateDir.layOut(dir, "  <Target TYPE=\"host\" NAME=\"host1.example\"/>\n"
        + "  <Target TYPE=\"oracle_emd\" NAME=\"host1.example:3872\"/>\n");
    TMComponentSvc svc = new TMComponentSvc();
    AgentStateDir.startUp(svc, stateDir);
    Path targetsXml = stateDir.resolve("sysman/emd/targets.xml");
    TargetManager tm = TargetManager.getInstance();
    TargetID host2 = TargetID.generateID("host", "host2.example");
    try
    {
      TargetID host1 = TargetID.generateID("host", "host1.example");
      TargetID agent = TargetID.generateID("oracle_emd", "host1.example:3872");
      assertEquals("Host", tm.getTarget(host1).getType().getDisplayName());
      assertFalse(tm.getTarget(agent).isBroken());

      AddTargetResult[] added = tm.addTargets(new String[] {"<Target TYPE=\"host\" NAME=\"host2.example\"/>"},
          new boolean[] {false});
      assertNull(added[0].getError());
      assertNull(tm.removeTarget(host1).getError());
      assertNotNull(tm.getTarget(host2));
      assertNull(tm.getTarget(host1));
      String saved = Files.readString(targetsXml);
      assertTrue(saved.contains("NAME=\"host2.example\""), saved);
      assertFalse(saved.contains("NAME=\"host1.example\""), saved);
    }
    finally
    {
      svc.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
    }
    assertNull(tm.getTarget(host2), "the stopped agent's TargetManager is shut down");

    String saved = Files.readString(targetsXml);
    String out = runAgent(stateDir);
    assertTrue(out.contains(UP), out);
    assertTrue(out.contains("Loading target: [host;host2.example$0] dynamic info"), out);
    assertTrue(out.contains("Loading target: [oracle_emd;host1.example:3872$0] dynamic info"), out);
    assertFalse(out.contains("host;host1.example"), out);
    assertEquals(saved, Files.readString(targetsXml));
  }

  @Test
  void aTargetOfAnUnknownTypeIsLoadedFullyBroken() throws Exception
  {
    Path stateDir = AgentStateDir.layOut(dir, "  <Target TYPE=\"host\" NAME=\"host1.example\"/>\n"
        + "  <Target TYPE=\"no_such_type\" NAME=\"odd1\"/>\n");
    String out = runAgent(stateDir);
    assertTrue(out.contains(UP), out);
    assertTrue(out.contains("Target: [no_such_type;odd1] is fully broken: No metadata for the target type (code=0x1)"), out);
    assertTrue(out.contains("Target no_such_type;odd1: The target is fully broken (code=0x1) for the following reason: "
        + "Unknown target type: no_such_type (TE24)"), out);
    assertTrue(out.contains("Loading target: [host;host1.example$0] dynamic info"), out);
  }
}
