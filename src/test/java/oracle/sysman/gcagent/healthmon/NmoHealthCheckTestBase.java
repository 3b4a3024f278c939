/*
 * Test base: the agent's components started (AgentStateDir.startUp) with its own target, REPOSITORY_URL
 * on the management server stand-in, and an <emdRoot>/sbin/nmo that notes each run and exits with
 * the given code; the nmo check's first run is scheduled at once (_nmoHealthCheckInitialDelay=0).
 */
package oracle.sysman.gcagent.healthmon;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import oms.ManagementServer;
import oracle.sysman.gcagent.metadata.AgentStateDir;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

abstract class NmoHealthCheckTestBase
{
  @TempDir
  Path dir;

  ManagementServer oms;
  final TMComponentSvc svc = new TMComponentSvc();
  Path runs;

  void startAgent(int nmoExitCode) throws Exception
  {
    oms = ManagementServer.start(0, 0);
    runs = dir.resolve("nmo.runs");
    Path nmo = Files.createDirectories(dir.resolve("home/sbin")).resolve("nmo");
    Files.writeString(nmo, "#!/bin/sh\necho \"$@\" >> " + runs + "\nexit " + nmoExitCode + "\n");
    nmo.toFile().setExecutable(true);
    Path stateDir = AgentStateDir.layOut(dir, "  <Target TYPE=\"oracle_emd\" NAME=\"127.0.0.1:3872\"/>\n", oms.getHttpPort());
    Path props = stateDir.resolve("sysman/config/emd.properties");
    Files.writeString(props, Files.readString(props) + "emdRoot=" + dir.resolve("home") + "\n_nmoHealthCheckInitialDelay=0\n");
    AgentStateDir.startUp(svc, stateDir);
  }

  /** How often nmo ran. */
  int nmoRuns() throws Exception
  {
    return runs.toFile().isFile() ? Files.readAllLines(runs).size() : 0;
  }

  /** The severities of the secure-channel alerts that the stand-in stored. */
  String secureChannelAlerts()
  {
    StringBuilder severities = new StringBuilder();
    for (File upload : oms.getUploadDir().listFiles())
    {
      String xml;
      try
      {
        xml = new String(Files.readAllBytes(upload.toPath()), StandardCharsets.UTF_8);
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
      if (xml.contains(" MN=\"AGENT_SECURE_CHANNEL_STATUS\""))
        severities.append(xml.replaceAll("(?s).* SL=\"([A-Z]+)\".*", "$1")).append(' ');
    }
    return severities.toString().trim();
  }

  static boolean waitFor(BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
      Thread.sleep(100);
    return condition.getAsBoolean();
  }

  @AfterEach
  void stopAgent() throws Exception
  {
    svc.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
    if (oms != null)
      oms.stop();
  }
}
