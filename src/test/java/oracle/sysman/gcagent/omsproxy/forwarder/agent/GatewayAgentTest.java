/*
 * A gateway agent and an agent behind it (needs .ci/services.d/sshd.sh): the gateway's components
 * start on a state directory whose targets.xml holds a forwarder target (its proxy's EMSTATE, the
 * SSH credential of gcsshpw on 127.0.0.1:2222); the gateway starts the proxy over SSH. A second
 * agent, TMMain in a child JVM, has its REPOSITORY_URL on the proxy's port: its heartbeat and its
 * upload go through the proxy and the gateway to the management server stand-in. The gateway's
 * shutdown stops the proxy. A second forwarder target's proxy replays an inject file: a PING
 * request that it terminates at once, then another on the same channel.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import oms.ManagementServer;
import oracle.sysman.clis.ChildJvm;
import oracle.sysman.gcagent.metadata.AgentStateDir;
import oracle.sysman.gcagent.omsproxy.forwarder.proxy.FPMain;
import oracle.sysman.gcagent.tmmain.TMMain;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatewayAgentTest
{
  @TempDir
  Path dir;

  /** The proxy's state directory, run as gcsshpw: its bin/forwarderProxy runs FPMain (with the extra arguments) on a copy of the test's class path (the checkout may lie where gcsshpw cannot read). */
  private Path proxyStateDir(String name, int proxyPort, String extraArgs) throws Exception
  {
    Path proxy = Files.createDirectories(dir.resolve(name + "/sysman/config")).getParent().getParent();
    Files.writeString(proxy.resolve("sysman/config/fproxy.properties"), "REPOSITORY_URL=http://127.0.0.1:" + proxyPort + "/empbs/upload\n");
    Path lib = Files.createDirectories(proxy.resolve("lib"));
    StringBuilder cp = new StringBuilder();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
    {
      Path from = Paths.get(entry).toAbsolutePath();
      Path to = lib.resolve(from.getFileName());
      try (Stream<Path> files = Files.walk(from))
      {
        for (Path p : (Iterable<Path>) files::iterator)
          Files.copy(p, to.resolve(from.relativize(p).toString()));
      }
      cp.append(cp.length() == 0 ? "" : ":").append(to);
    }
    Path script = Files.createDirectories(proxy.resolve("bin")).resolve("forwarderProxy");
    Files.writeString(script, "#!/bin/sh\nEMSTATE=" + proxy + " exec " + System.getProperty("java.home") + "/bin/java -cp " + cp
        + " " + FPMain.class.getName() + extraArgs + " \"$@\"\n");
    Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
    Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
    UserPrincipal gcsshpw = dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("gcsshpw");
    try (Stream<Path> files = Files.walk(proxy))
    {
      for (Path p : (Iterable<Path>) files::iterator)
        Files.setOwner(p, gcsshpw);
    }
    return proxy;
  }

  /** A forwarder target: its proxy's EMSTATE and the SSH credential of gcsshpw on 127.0.0.1:2222. */
  private static String gatewayTarget(String name, Path proxy)
  {
    return " <Target TYPE=\"oracle_hybridcloud_connection\" NAME=\"" + name + "\">\n"
        + "  <Property NAME=\"agentName\" VALUE=\"behind\"/>\n"
        + "  <Property NAME=\"EMSTATE\" VALUE=\"" + proxy + "\"/>\n"
        + "  <Credential NAME=\"SSHOracleCreds\" CRED_TYPE=\"HostSSHCreds\">\n"
        + "   <Property NAME=\"USERNAME\" VALUE=\"gcsshpw\"/>\n"
        + "   <Property NAME=\"PASSWORD\" VALUE=\"gcsshpw-Secret1\"/>\n"
        + "   <Property NAME=\"SSHD_HOST\" VALUE=\"127.0.0.1\"/>\n"
        + "   <Property NAME=\"SSHD_PORT\" VALUE=\"2222\"/>\n"
        + "  </Credential>\n"
        + " </Target>\n";
  }

  private static boolean waitFor(Callable<Boolean> condition) throws Exception
  {
    for (int i = 0; i < 600 && !condition.call(); i++)
      Thread.sleep(100);
    return condition.call();
  }

  /** The live threads of the gateway's channel 0 of PING for target gw2. */
  private static long pingChannelThreads()
  {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().startsWith("FACH:gw2:PING_C0") && !t.getName().contains("_term")).count();
  }

  private static String read(Path file) throws IOException
  {
    return Files.exists(file) ? Files.readString(file) : "";
  }

  @Test
  void anAgentBehindTheGatewaysProxyReachesTheManagementServer() throws Exception
  {
    ManagementServer oms = ManagementServer.start(0, 0);
    TMComponentSvc gateway = new TMComponentSvc();
    Process behind = null;
    int proxyPort;
    try (ServerSocket socket = new ServerSocket(0))
    {
      proxyPort = socket.getLocalPort();
    }
    Path proxy = proxyStateDir("proxy", proxyPort, "");
    Path proxyLog = proxy.resolve("sysman/log/gcagent.log");
    Path inject = Files.writeString(dir.resolve("inject.txt"), "TERM#1:PING:0:a=b\nPING:0:a=b\n");
    Path injected = dir.resolve("proxy2/injected.txt");
    Path proxy2 = proxyStateDir("proxy2", proxyPort + 1, " -inject " + inject + " -out " + injected);
    try
    {
      AgentStateDir.startUp(gateway, AgentStateDir.layOut(dir.resolve("gateway"), gatewayTarget("gw1", proxy) + gatewayTarget("gw2", proxy2),
          oms.getHttpPort()));
      assertTrue(waitFor(() -> read(proxyLog).contains("Gateway Proxy is up and running")), read(proxyLog));
      assertEquals("gcsshpw", Files.getOwner(proxyLog).getName());

      Path behindState = AgentStateDir.layOut(dir.resolve("behind"), " <Target TYPE=\"host\" NAME=\"behindproxy\"/>\n", proxyPort);
      String emdUrl = Files.readAllLines(behindState.resolve("sysman/config/emd.properties")).stream()
          .filter(l -> l.startsWith("EMD_URL=")).findFirst().get().substring("EMD_URL=".length());
      Path behindOut = dir.resolve("behind.out");
      behind = ChildJvm.start(Map.of("EMSTATE", behindState.toString()), behindOut.toFile(), TMMain.class);
      URL ping = new URL(emdUrl + "ping");
      assertTrue(waitFor(() -> {
        try
        {
          HttpURLConnection connection = (HttpURLConnection) ping.openConnection();
          connection.setRequestProperty("X-ORCL-EMPH", "true");
          return "SUCCESS".equals(connection.getHeaderField("X-ORCL-EMPHS"));
        }
        catch (IOException e)
        {
          return false;
        }
      }), read(behindOut));
      assertTrue(waitFor(() -> {
        for (File upload : oms.getUploadDir().listFiles())
          if (read(upload.toPath()).contains("NAME=\"behindproxy\""))
            return true;
        return false;
      }), read(behindOut));

      // gw2's first request was terminated, the second answered on the channel that replaced its
      // own; the channel thread of the first ends
      assertTrue(waitFor(() -> read(injected).split("submitted").length == 3), read(injected));
      assertTrue(read(injected).contains("response=terminated##TERM#"), read(injected));
      assertTrue(waitFor(() -> pingChannelThreads() == 1), Long.toString(pingChannelThreads()));
    }
    finally
    {
      if (behind != null)
      {
        behind.destroy();
        if (!behind.waitFor(30, TimeUnit.SECONDS))
          behind.destroyForcibly();
      }
      gateway.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
      oms.stop();
    }
    Path status = proxy.resolve("sysman/log/fproxy.status");
    assertTrue(waitFor(() -> read(status).startsWith("STOP|")), read(status));
  }
}
