/*
 * The agent's start with hosts monitored from the local sshd (127.0.0.1:2222, user gcsshpw, see
 * .ci/services.d/sshd.sh): TMComponentSvc runs the agent's components on a state directory laid out
 * from the shipped template, TargetManager's dynamic step hands each remote host to
 * RemotePluginManager, which pushes the agent's scripts (as agentLib's descriptor declares) and the
 * host's plug-in into the host's remote cache over SSH; a host with a wrong password is left broken
 * with the remote cache failure.
 */
package oracle.sysman.gcagent.metadata;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.auth.TMSSHPasswordAuthScheme;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.remote.RemoteCache;
import oracle.sysman.gcagent.util.remote.RemoteCacheManager;
import oracle.sysman.gcagent.util.remote.RemoteCacheUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemotePluginManagerTest
{
  @TempDir
  static Path dir;

  /** the remote cache roots on the host: folders in the test user's home */
  private static final Path remoteFolder = Paths.get("/home/gcsshpw/remoteplugin-" + ProcessHandle.current().pid());
  private static final Path badFolder = Paths.get(remoteFolder + "-bad");
  private static TMComponentSvc svc;
  private static int port;

  private static String host(String name, Path cacheRoot, String password)
  {
    return " <Target TYPE=\"host\" NAME=\"" + name + "\" ON_HOST=\"" + name + "\" IDENTIFIER=\"ON_REMOTE_HOST=1\">\n"
        + "  <Property NAME=\"RemoteCacheRoot\" VALUE=\"" + cacheRoot + "\"/>\n"
        + "  <Credential NAME=\"HostCredsPrivMon\" CRED_TYPE=\"HostSSHCreds\">\n"
        + "   <Property NAME=\"USERNAME\" VALUE=\"gcsshpw\"/>\n"
        + "   <Property NAME=\"PASSWORD\" VALUE=\"" + password + "\"/>\n"
        + "   <Property NAME=\"SSHD_HOST\" VALUE=\"127.0.0.1\"/>\n"
        + "   <Property NAME=\"SSHD_PORT\" VALUE=\"2222\"/>\n"
        + "  </Credential>\n"
        + " </Target>\n";
  }

  /** Lays out the agent home (remote cache scripts, unzip, agentLib's descriptor, a plug-in) and the state directory, and starts the agent. */
  @BeforeAll
  static void startAgent() throws Exception
  {
    Path home = AgentStateDir.layOutRemoteHome(dir);
    Files.writeString(home.resolve("plugins/" + MetadataManager.CORE_PLUGIN_ID + "/scripts/hello.pl"), "print \"hello\\n\";\n");

    Path stateDir = AgentStateDir.layOut(dir, host("remotehost", remoteFolder, "gcsshpw-Secret1") + host("badhost", badFolder, "not-the-password"));
    Path props = stateDir.resolve("sysman/config/emd.properties");
    Files.writeString(props, Files.readString(props) + "emdRoot=" + home + "\n");

    svc = new TMComponentSvc();
    AgentStateDir.startUp(svc, stateDir);
    port = new URL(ConfigManager.getInstance().getLocalEMDURL()).getPort();
  }

  @AfterAll
  static void stopAgent() throws Exception
  {
    if (svc != null)
      svc.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
    TMSSHHostInfo sshd = new TMSSHHostInfo("127.0.0.1");
    sshd.setPort(2222);
    RemoteCacheUtils.executeCommand(new TMSSHPasswordAuthScheme("gcsshpw", "gcsshpw-Secret1", sshd),
        Arrays.asList("rm", "-rf", remoteFolder.toString(), badFolder.toString()), null);
  }

  private static TargetInstance target(String name)
  {
    return TargetManager.getInstance().getTargetNoFiltering(TargetID.generateID("host", name));
  }

  /** Whether the host's cache holds the plug-in: the start's wait for the dynamic properties (5 s here) may end before the push. */
  private static boolean pushed(String onHost, String pluginId) throws Exception
  {
    RemoteCache cache = RemoteCacheManager.getInstance().getRemoteCache(onHost);
    return cache != null && cache.isInitialized(pluginId, PluginManager.getInstance().getPlugin(pluginId).getVersion());
  }

  @Test
  void startPushesTheAgentScriptsAndThePluginToTheRemoteHost() throws Exception
  {
    for (int i = 0; i < 1200 && !(pushed("remotehost", PluginManager.AGENT_PLUGIN_ID) && pushed("remotehost", MetadataManager.CORE_PLUGIN_ID)); i++)
      Thread.sleep(100);
    TargetInstance host = target("remotehost");
    assertTrue(host.isRemotelyMonitored());
    assertFalse(host.isBroken(), String.valueOf(host.getErrors()));
    // the cache of this agent (named by its host and port) on the host, written there by the ssh user
    Path cache = remoteFolder.resolve("127.0.0.1_" + port);
    Path hello = cache.resolve(MetadataManager.CORE_PLUGIN_ID + "/scripts/hello.pl");
    assertEquals("print \"hello\\n\";\n", Files.readString(hello));
    assertEquals("gcsshpw", Files.getOwner(hello).getName());
    assertTrue(Files.exists(cache.resolve("home/sysman/admin/scripts/emd_remote_unzipper.pl")));
    // what was pushed is kept in the agent's state, for the next start
    String pushedState = StateMgr.getInstance().stateGet(new StateMgr.StateKey(RemotePluginManager.REMOTE_PLUGIN,
        RemoteCacheUtils.generatePluginKeyForHost("remotehost", MetadataManager.CORE_PLUGIN_ID,
                                                   PluginManager.getInstance().getPlugin(MetadataManager.CORE_PLUGIN_ID).getVersion())));
    assertTrue(pushedState.contains(MetadataManager.CORE_PLUGIN_ID + "/scripts/hello.pl=FileStats["), pushedState);
    // what agentLib's descriptor leaves out of its home stays here
    assertFalse(Files.exists(cache.resolve("home/plugin.xml")));
    assertFalse(Files.exists(cache.resolve("home/plugins")));
  }

  @Test
  void aWrongPasswordLeavesTheHostBrokenWithTheRemoteCacheFailure() throws Exception
  {
    TargetInstance host = target("badhost");
    for (int i = 0; i < 600 && !host.isBroken(); i++)
      Thread.sleep(100);
    assertTrue(TargetBroken.isBroken(host.getBrokenCode(), TargetBroken.BROKEN_REMOTE_CACHE_FAILED));
    assertEquals("Failed to create root directory on host: badhost", host.getBrokenReasonAdditionalInfo());
    assertFalse(Files.exists(badFolder));
  }
}
