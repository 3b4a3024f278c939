/*
 * The agent's state store as the agent's start runs it (the components through TMComponentSvc, on a
 * state directory laid out from the shipped template): StateMgr's INIT reads the values kept under
 * <stateDir>/sysman/emd/state/statemgmt, its PURGESTATE removes the state of a target that
 * targets.xml does not name, and a value stored through its API lands there and reads back.
 */
package oracle.sysman.gcagent.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.metadata.AgentStateDir;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateMgrTest
{
  @TempDir
  Path dir;

  @Test
  void startupReadsTheStatePurgesUnknownTargetsAndStoresNewValues() throws Exception
  {
    Path stateDir = AgentStateDir.layOut(dir, "  <Target TYPE=\"host\" NAME=\"host1.example\"/>\n"
        + "  <Target TYPE=\"my:type\" NAME=\"t1\"/>\n");
    Path statemgmt = stateDir.resolve("sysman/emd/state/statemgmt");
    Path kept = statemgmt.resolve("host/host1.example/testlayer");
    Path gone = statemgmt.resolve("host/gone.example");
    Files.createDirectories(kept);
    Files.createDirectories(gone.resolve("testlayer"));
    Files.writeString(kept.resolve("seen"), "kept value");
    Files.writeString(gone.resolve("testlayer/seen"), "stale value");
    Path washedType = Files.createDirectories(statemgmt.resolve("my%3Atype/t1/testlayer"));
    Files.writeString(washedType.resolve("seen"), "washed type value");

    TMComponentSvc svc = new TMComponentSvc();
    AgentStateDir.startUp(svc, stateDir);
    try
    {
      StateMgr stateMgr = StateMgr.getInstance();
      TargetID host1 = TargetID.generateID("host", "host1.example");
      assertEquals(statemgmt.toFile().getAbsoluteFile(), stateMgr.getStateMgmtDir().getAbsoluteFile());
      assertEquals("kept value", stateMgr.stateGet(new StateMgr.StateKey(host1, "testlayer", "seen")));
      assertFalse(Files.exists(gone));
      assertEquals("washed type value",
          stateMgr.stateGet(new StateMgr.StateKey(TargetID.generateID("my:type", "t1"), "testlayer", "seen")));
      assertNull(stateMgr.stateGet(new StateMgr.StateKey(TargetID.generateID("host", "gone.example"), "testlayer", "seen")));

      StateMgr.StateKey key = new StateMgr.StateKey(host1, "testlayer", "stored");
      assertTrue(stateMgr.upsertStateEntry(key, "new value", false));
      assertEquals("new value", Files.readString(kept.resolve("stored")));
      assertEquals("new value", stateMgr.stateGetWithRefresh(key));
    }
    finally
    {
      svc.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
    }
  }
}
