/*
 * Test helper: an agent state directory laid out from the template that ships with the agent, its
 * EMD_URL on a free port of this machine and the given targets in sysman/emd/targets.xml (and
 * REPOSITORY_URL on a management server stand-in when its port is given); startUp
 * starts the agent's components on it, runAgent the agent (TMMain) in a child JVM. layOutRemoteHome
 * lays out an agent home from which the agent can monitor a host over SSH, layOutNmoHome one with
 * the stand-in nmo for local host credentials.
 */
package oracle.sysman.gcagent.metadata;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigManager;

public final class AgentStateDir
{
  private AgentStateDir()
  {
  }

  /** Lays out dir/agent and gives its path; targets are the Target elements of targets.xml. */
  public static Path layOut(Path dir, String targets) throws Exception
  {
    Path template = Paths.get(AgentStateDir.class.getResource("/agent_state_template").toURI());
    Path stateDir = dir.resolve("agent");
    try (Stream<Path> files = Files.walk(template))
    {
      for (Path from : (Iterable<Path>) files::iterator)
        Files.copy(from, stateDir.resolve(template.relativize(from).toString()));
    }
    Path props = stateDir.resolve("sysman/config/emd.properties");
    try (ServerSocket socket = new ServerSocket(0))
    {
      Files.writeString(props, Files.readString(props).replace("127.0.0.1:3872", "127.0.0.1:" + socket.getLocalPort()));
    }
    Files.writeString(stateDir.resolve("sysman/emd/targets.xml"),
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Targets>\n" + targets + "</Targets>\n");
    return stateDir;
  }

  /** Lays out dir/agent as layOut does, REPOSITORY_URL on the management server at omsPort of this machine. */
  public static Path layOut(Path dir, String targets, int omsPort) throws Exception
  {
    Path stateDir = layOut(Files.createDirectories(dir), targets);
    Path props = stateDir.resolve("sysman/config/emd.properties");
    Files.writeString(props, Files.readString(props) + "REPOSITORY_URL=http://127.0.0.1:" + omsPort + "/empbs/upload\n");
    return stateDir;
  }

  /**
   * Lays out dir/home, an agent home (emdRoot) with what a remote host's cache gets: the remote
   * cache scripts, bin/unzip, agentLib's descriptor and the scripts folder of the types' plug-in;
   * gives its path.
   */
  public static Path layOutRemoteHome(Path dir) throws Exception
  {
    Path home = dir.resolve("home");
    Path scripts = Files.createDirectories(home.resolve("sysman/admin/scripts"));
    for (String s : new String[] { "emd_remote_cache_listing.pl", "emd_remote_unzipper.pl",
                                   "emd_remote_fileremover.pl", "emd_remote_createsbin.sh" })
    {
      try (InputStream in = AgentStateDir.class.getResourceAsStream("/sysman/admin/scripts/" + s))
      {
        Files.copy(in, scripts.resolve(s));
      }
    }
    Files.createDirectories(home.resolve("bin"));
    Files.copy(Paths.get("/usr/bin/unzip"), home.resolve("bin/unzip"), StandardCopyOption.COPY_ATTRIBUTES);
    // the agent's own plug-in declares what goes to a remote host: its scripts, not the whole home
    Files.writeString(home.resolve("plugin.xml"),
        "<PlugIn><RemoteSpecification><PluginTransferDeclaration>"
        + "<ScriptsDir INCLUDE_ROOT=\"true\"/><ArchiveDir INCLUDE_ROOT=\"false\"/>"
        + "</PluginTransferDeclaration><RemoteExecutionSpec PERL_BIN=\"/usr/bin\"/></RemoteSpecification></PlugIn>\n");
    Files.createDirectories(home.resolve("plugins/" + MetadataManager.CORE_PLUGIN_ID + "/scripts"));
    return home;
  }

  /** Lays out dir/home, an agent home (emdRoot) with the stand-in nmo (stubs/sbin/nmo) in sbin; gives its path. */
  public static Path layOutNmoHome(Path dir) throws Exception
  {
    Path home = dir.resolve("home");
    Files.copy(Paths.get(System.getProperty("basedir", "."), "stubs/sbin/nmo"), Files.createDirectories(home.resolve("sbin")).resolve("nmo"), StandardCopyOption.COPY_ATTRIBUTES);
    return home;
  }

  /** Starts svc's components on stateDir, as TMComponentSvc's STARTUP_P1 does in TMMain. */
  public static void startUp(TMComponentSvc svc, Path stateDir) throws Exception
  {
    ConfigManager.getInstance().initialize(stateDir.toString());
    svc.registerComponents();
    svc.buildLifecycleStepList();
    svc.notifierDriver(TMComponentSvc.TMState.STARTUP_P1, TMComponentSvc.NotifierMode.NORMAL);
  }

  /**
   * Starts the agent (TMMain) on stateDir in a child JVM, waits (60 s at most) until it is up and
   * until holds, then stops it and gives its output.
   */
  public static String runAgent(Path stateDir, BooleanSupplier until) throws Exception
  {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DEMSTATE=" + stateDir,
        "-cp", System.getProperty("java.class.path"), "oracle.sysman.gcagent.tmmain.TMMain")
        .redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Thread reader = new Thread(() -> {
      try
      {
        p.getInputStream().transferTo(out);
      }
      catch (java.io.IOException e)
      {
        // the stream ends when the agent is stopped
      }
    });
    reader.start();
    try
    {
      long end = System.currentTimeMillis() + 60000L;
      while (p.isAlive() && !(out.toString(StandardCharsets.UTF_8).contains("Agent is up and running.") && until.getAsBoolean())
          && System.currentTimeMillis() < end)
        Thread.sleep(200L);
    }
    finally
    {
      p.destroy();
      p.waitFor();
      reader.join();
    }
    return out.toString(StandardCharsets.UTF_8);
  }
}
