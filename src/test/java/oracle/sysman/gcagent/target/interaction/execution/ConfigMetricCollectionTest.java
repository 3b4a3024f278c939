/*
 * A configuration metric (Metric CONFIG="TRUE") collected by the agent's schedule every second
 * through the OS command fetchlet, its rows uploaded on each run (UPLOAD="1") to the management
 * server stand-in: the first run's rows go up and ConfigStateMgr keeps them under
 * sysman/emd/state/configstate; the unchanged runs after it upload nothing, and once the script's
 * output changes the new rows go up and replace the kept state.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigMetricCollectionTest extends StandInAgentTestBase
{
  @Test
  void changedConfigurationIsDiffedKeptAndUploaded() throws Exception
  {
    Path conf = dir.resolve("conf");
    Files.writeString(conf, "listener|alpha\n");
    Files.writeString(dir.resolve("conf.sh"), "cat '" + conf + "'\n");
    String type = "<TargetMetadata META_VER=\"1.0\" TYPE=\"cfg_host\"><Metric NAME=\"settings\" TYPE=\"TABLE\" CONFIG=\"TRUE\">"
        + "<TableDescriptor><ColumnDescriptor NAME=\"name\" TYPE=\"STRING\" IS_KEY=\"TRUE\"/>"
        + "<ColumnDescriptor NAME=\"value\" TYPE=\"STRING\"/></TableDescriptor>"
        + "<QueryDescriptor FETCHLET_ID=\"OSFetchlet\">" + ReceiveletAgent.property("command", "/bin/sh")
        + ReceiveletAgent.property("script", "conf.sh") + ReceiveletAgent.property("scriptLoc", dir.toString())
        + ReceiveletAgent.property("delimiter", "|") + "</QueryDescriptor></Metric></TargetMetadata>";
    startAgent(Map.of("cfg_host", type), "<Target TYPE=\"cfg_host\" NAME=\"host1\"/>",
        Map.of("cfg_host_host1", ReceiveletAgent.collection("cfg_host", "host1", 1, "settings")));

    assertNotNull(uploaded("DC", "alpha"), "first run's rows not uploaded");
    File kept = agent.stateDir.resolve("sysman/emd/state/configstate/cfg_host/host1/settings.xml").toFile();
    for (int i = 0; i < 50 && !kept.isFile(); i++)
      Thread.sleep(100);
    assertTrue(Files.readString(kept.toPath()).contains("alpha"), "no kept state");
    Thread.sleep(2500);
    Files.writeString(conf, "listener|bravo\n");
    assertNotNull(uploaded("DC", "bravo"), "changed rows not uploaded");
    assertEquals(1, oms.getUploadDir().list((d, name) -> read(new File(d, name)).contains("alpha")).length,
        "unchanged runs uploaded again");
    for (int i = 0; i < 50 && !Files.readString(kept.toPath()).contains("bravo"); i++)
      Thread.sleep(100);
    assertTrue(Files.readString(kept.toPath()).contains("bravo"), "kept state not replaced");
  }

  private static String read(File file)
  {
    try
    {
      return Files.readString(file.toPath());
    }
    catch (Exception e)
    {
      return "";
    }
  }
}
