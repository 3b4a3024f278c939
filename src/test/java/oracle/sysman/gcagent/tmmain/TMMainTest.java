/*
 * The agent's start: TMMain's startup on a state directory laid out from the shipped template,
 * through the real TMComponentSvc (the configuration component loads emd.properties), the status
 * file it writes, then its shutdown; and a start on a state directory that is not there, in a
 * child JVM, which must end with the code's message and EXIT_DONT_RESTART.
 *
 * TMMain comes into the build together with metadata.TargetManager (each imports the other), so
 * until then it is reached by name and the tests are skipped.
 */
package oracle.sysman.gcagent.tmmain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.system.AgentExitCodes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TMMainTest
{
  private static final String TMMAIN = "oracle.sysman.gcagent.tmmain.TMMain";

  @TempDir
  Path dir;

  private static Class<?> tmMain()
  {
    try
    {
      return Class.forName(TMMAIN);
    }
    catch (ClassNotFoundException e)
    {
      assumeTrue(false, "TMMain is not in the build yet (it comes in with metadata.TargetManager)");
      return null;
    }
  }

  private static Object call(Class<?> cls, Object target, String method) throws Exception
  {
    Method m = cls.getDeclaredMethod(method);
    m.setAccessible(true);
    return m.invoke(target);
  }

  @Test
  void startupRunsTheComponentsAndWritesTheStatus() throws Exception
  {
    Class<?> cls = tmMain();
    Path template = Paths.get(getClass().getResource("/agent_state_template").toURI());
    Path stateDir = dir.resolve("agent");
    try (Stream<Path> files = Files.walk(template))
    {
      for (Path from : (Iterable<Path>) files::iterator)
        Files.copy(from, stateDir.resolve(template.relativize(from).toString()));
    }
    // the agent's HTTP listener serves EMD_URL: a free port of this machine
    Path props = stateDir.resolve("sysman/config/emd.properties");
    try (ServerSocket socket = new ServerSocket(0))
    {
      Files.writeString(props, Files.readString(props).replace("127.0.0.1:3872", "127.0.0.1:" + socket.getLocalPort()));
    }
    ConfigManager.getInstance().initialize(stateDir.toString());
    System.setProperty("EMSTATE", stateDir.toString());
    Object agent = call(cls, null, "getInstance");
    try
    {
      call(cls, agent, "startup");
      assertEquals(AgentStatus.RUNNING, AgentStatus.getCurrentStatus());
      assertEquals(Boolean.TRUE, call(cls, agent, "fullStarted"));
      assertEquals("UTC", ConfigManager.getInstance().getProperty("agentTZRegion"));

      call(cls, agent, "writeCurrentStatus");
      List<String> status = Files.readAllLines(stateDir.resolve("sysman/emd/ag_current_status.msg"));
      assertEquals("RUNNING", status.get(0));
      assertEquals(AgentStatus.RUNNING.getMessage(), status.get(1));
    }
    finally
    {
      call(cls, agent, "shutdown");
      System.clearProperty("EMSTATE");
    }
    assertEquals(AgentStatus.SHUTTING_DOWN, AgentStatus.getCurrentStatus());
    assertEquals(Boolean.TRUE, call(cls, agent, "isShutdownStarted"));
  }

  @Test
  void missingStateDirEndsWithTheCodesMessageAndExitCode() throws Exception
  {
    tmMain();
    File missing = dir.resolve("no_such_state_dir").toFile();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-DEMSTATE=" + missing, "-cp", System.getProperty("java.class.path"), TMMAIN)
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
