/*
 * The agent's own events reach the management server stand-in as alerts of the agent's target:
 * the agent (TMMain in a child JVM) alerts that it is available; started again, it alerts that it
 * was unavailable at its last heartbeat, then available; a target whose type has no metadata gives
 * the target-broken event; a type whose metadata does not build gives the invalid-type event.
 */
package oracle.sysman.gcagent.tmmain.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import oms.ManagementServer;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.metadata.AgentStateDir;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentEventsTest
{
  /**
   * The agent's own target, written into targets.xml by every test; alerts() matches uploads by
   * this exact type and name, so the two must stay the same.
   */
  private static final String AGENT = "<Target TYPE=\"oracle_emd\" NAME=\"agent1.example:3872\"/>\n";

  @TempDir
  Path dir;

  private ManagementServer oms;

  @BeforeEach
  void startOms() throws Exception
  {
    // Port arguments of 0 leave the ports to the server, so the test reads the real HTTP port back
    // with getHttpPort when it lays out the state directory.
    oms = ManagementServer.start(0, 0);
  }

  @AfterEach
  void stopOms()
  {
    oms.stop();
  }

  /** The alerts of the agent's target whose metric starts with metric that the stand-in stored, in their order. */
  private List<String> alerts(String metric)
  {
    List<String> alerts = new ArrayList<String>();
    // Scans upload1.xml, upload2.xml and so on, stopping at the first number with no file, so the
    // result keeps upload order and any file after a gap is never seen.
    for (int n = 1; new File(oms.getUploadDir(), "upload" + n + ".xml").isFile(); n++)
    {
      try
      {
        String upload = Files.readString(new File(oms.getUploadDir(), "upload" + n + ".xml").toPath(), StandardCharsets.UTF_8);
        // The metric is matched as a prefix of MN, so "AGENT_" takes both AGENT_AVAILABLE and
        // AGENT_UNAVAILABLE; an upload counts once however many matching alerts it holds.
        if (upload.contains("<AE TT=\"oracle_emd\" TN=\"agent1.example:3872\" MN=\"" + metric))
          alerts.add(upload);
      }
      catch (IOException e)
      {
        // A failed read stops the caller instead of being skipped, so a count is never short by an
        // unreadable file.
        throw new UncheckedIOException(e);
      }
    }
    return alerts;
  }

  @Test
  void availabilityIsAlertedAndARestartAlertsTheLastDownTimeFirst() throws Exception
  {
    Path stateDir = AgentStateDir.layOut(dir, AGENT, oms.getHttpPort());
    File stamp = stateDir.resolve("sysman/emd/agntstmp.txt").toFile();
    // The first run ends once one availability alert is stored and the heartbeat stamp exists; the
    // second run reads that stamp as its last heartbeat.
    String out = AgentStateDir.runAgent(stateDir, () -> alerts("AGENT_AVAILABLE").size() == 1 && stamp.isFile());
    assertEquals(1, alerts("AGENT_AVAILABLE").size(), out);
    assertEquals(0, alerts("AGENT_UNAVAILABLE").size(), out);
    Properties lastBeat = new Properties();
    try (Reader in = Files.newBufferedReader(stamp.toPath()))
    {
      lastBeat.load(in);
    }
    // The stamp is a properties file whose Timestamp is epoch milliseconds; DateAdapter turns it
    // into the TS text the unavailable alert must carry.
    String downTime = DateAdapter.dateToString(new Date(Long.parseLong(lastBeat.getProperty("Timestamp"))));

    // Same state directory, so the restart finds the old stamp; waiting for the second
    // availability alert leaves time for the unavailable alert to be stored as well.
    out = AgentStateDir.runAgent(stateDir, () -> alerts("AGENT_AVAILABLE").size() == 2);
    List<String> unavailable = alerts("AGENT_UNAVAILABLE");
    assertEquals(1, unavailable.size(), out);
    assertTrue(unavailable.get(0).contains(" SL=\"CRITICAL\"") && unavailable.get(0).contains(" TS=\"" + downTime + "\""), unavailable.get(0));
    String available = alerts("AGENT_AVAILABLE").get(1);
    assertTrue(available.contains(" SL=\"CLEAR\""), available);
    List<String> both = alerts("AGENT_");
    // Both lists come from the same upload-ordered scan, so a lower index means the unavailable
    // alert was uploaded before the clearing availability alert.
    assertTrue(both.indexOf(unavailable.get(0)) < both.indexOf(available), out);
  }

  @Test
  void aTargetWhoseTypeHasNoMetadataIsAlertedBroken() throws Exception
  {
    // No metadata file exists for no_such_type, so the broken alert's key value is the type and
    // the name joined by a semicolon.
    Path stateDir = AgentStateDir.layOut(dir, AGENT + "<Target TYPE=\"no_such_type\" NAME=\"odd1\"/>\n", oms.getHttpPort());
    String out = AgentStateDir.runAgent(stateDir, () -> !alerts("AGENT_TARGET_BROKEN").isEmpty());
    List<String> broken = alerts("AGENT_TARGET_BROKEN");
    assertEquals(1, broken.size(), out);
    assertTrue(broken.get(0).contains(" KV=\"no_such_type;odd1\"") && broken.get(0).contains(" SL=\"CRITICAL\""), broken.get(0));
  }

  @Test
  void aTypeWhoseMetadataDoesNotBuildIsAlertedInvalid() throws Exception
  {
    Path stateDir = AgentStateDir.layOut(dir, AGENT, oms.getHttpPort());
    // The file is well-formed XML, but COMPUTE_EXPR "reads +" has no right operand, so only the
    // building of the type fails.
    Files.writeString(stateDir.resolve("sysman/admin/metadata/bad_type.xml"), "<TargetMetadata META_VER=\"1.0\" TYPE=\"bad_type\">"
        + "<Metric NAME=\"m\" TYPE=\"TABLE\"><TableDescriptor><ColumnDescriptor NAME=\"c\" TYPE=\"NUMBER\" COMPUTE_EXPR=\"reads +\"/>"
        + "</TableDescriptor></Metric></TargetMetadata>");
    String out = AgentStateDir.runAgent(stateDir, () -> !alerts("AGENT_INVALID_TARGET_TYPE").isEmpty());
    List<String> invalid = alerts("AGENT_INVALID_TARGET_TYPE");
    assertEquals(1, invalid.size(), out);
    assertTrue(invalid.get(0).contains(" KV=\"bad_type\"") && invalid.get(0).contains(" SL=\"CRITICAL\""), invalid.get(0));
  }
}
