/*
 * The agent's start: TMMain's startup on a state directory laid out from the shipped template,
 * through the real TMComponentSvc (the configuration component loads emd.properties), the status
 * file it writes, then its shutdown; and a start on a state directory that is not there, in a
 * child JVM, which must end with the code's message and EXIT_DONT_RESTART.
 */
package oracle.sysman.gcagent.tmmain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.metadata.AgentStateDir;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.system.AgentExitCodes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TMMainTest
{
  @TempDir
  Path dir;

  @Test
  void startupRunsTheComponentsAndWritesTheStatus() throws Exception
  {
    // the agent's HTTP listener serves EMD_URL: a free port of this machine
    Path stateDir = AgentStateDir.layOut(dir, "");
    ConfigManager.getInstance().initialize(stateDir.toString());
    System.setProperty("EMSTATE", stateDir.toString());
    TMMain agent = TMMain.getInstance();
    try
    {
      agent.startup();
      assertEquals(AgentStatus.RUNNING, AgentStatus.getCurrentStatus());
      assertTrue(agent.fullStarted());
      assertEquals("UTC", ConfigManager.getInstance().getProperty("agentTZRegion"));

      agent.writeCurrentStatus();
      List<String> status = Files.readAllLines(stateDir.resolve("sysman/emd/ag_current_status.msg"));
      assertEquals("RUNNING", status.get(0));
      assertEquals(AgentStatus.RUNNING.getMessage(), status.get(1));
    }
    finally
    {
      agent.shutdown();
      System.clearProperty("EMSTATE");
    }
    assertEquals(AgentStatus.SHUTTING_DOWN, AgentStatus.getCurrentStatus());
    assertTrue(agent.isShutdownStarted());
  }

  @Test
  void missingStateDirEndsWithTheCodesMessageAndExitCode() throws Exception
  {
    File missing = dir.resolve("no_such_state_dir").toFile();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-DEMSTATE=" + missing, "-cp", System.getProperty("java.class.path"), TMMain.class.getName())
        .redirectErrorStream(true).start();
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
    assertEquals(AgentExitCodes.EXIT_DONT_RESTART.getExitCode(), p.exitValue(), out);
    assertTrue(out.contains("Agent is starting up"), out);
    assertTrue(out.contains("The agent state directory " + missing + " does not exist"), out);
    assertTrue(out.contains("Agent exiting with exit code 2"), out);
  }
}
