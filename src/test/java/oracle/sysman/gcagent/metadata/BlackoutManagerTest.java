/*
 * The agent started (TMMain in a child JVM) on a state directory whose blackouts.xml holds a
 * command-line blackout of one host with a still approximate start: the blackout starts at the
 * agent's start, so the host is skipped by the dynamic property load as blacked out while the
 * other host loads, and blackouts.xml is written back with the precise start.
 */
package oracle.sysman.gcagent.metadata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlackoutManagerTest
{
  @TempDir
  Path dir;

  @Test
  void aBlackoutStartedAtTheAgentsStartSkipsTheTargetsDynamicProperties() throws Exception
  {
    Path stateDir = AgentStateDir.layOut(dir, "  <Target TYPE=\"host\" NAME=\"host1.example\"/>\n"
        + "  <Target TYPE=\"host\" NAME=\"host2.example\"/>\n");
    Path blackoutsXml = stateDir.resolve("sysman/emd/blackouts.xml");
    Files.writeString(blackoutsXml, "<Blackouts><Blackout NAME=\"patch1\" CREATEDUSING=\"COMMAND_LINE\""
        + " STARTAPPROXIMATION=\"TRUE\"><Target NAME=\"host1.example\" TYPE=\"host\"/><ScheduleComponent"
        + " STARTDATE=\"2000-01-01\" STARTTIME=\"00:00:00\" DURATION=\"1\" DURATIONUNITS=\"DAYS\"/></Blackout></Blackouts>");

    String out = TargetManagerTest.runAgent(stateDir);
    assertTrue(out.contains("Skipping loading dynamic properties for blacked out target: host;host1.example"), out);
    assertTrue(out.contains("Loading target: [host;host2.example$0] dynamic info"), out);
    assertFalse(out.contains("Loading target: [host;host1.example$0] dynamic info"), out);
    String saved = Files.readString(blackoutsXml);
    assertFalse(saved.contains("STARTAPPROXIMATION"), saved);
    assertTrue(saved.contains("STARTDATE=\"" + LocalDate.now() + "\""), saved);
  }
}
