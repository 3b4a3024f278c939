/*
 * The agent's scheduled collection of a remotely monitored host's OS metric: two host targets set
 * up as the README says, ON_REMOTE_HOST=1, whose on-host credential HostCredsPrivMon names the
 * local sshd (.ci/services.d/sshd.sh) as SSHD_HOST 127.0.0.1, SSHD_PORT 2222 (no sshdPort property;
 * the hosts' own names reach no sshd) and logs in as gcsshpw by password and as gcsshkey by key.
 * The agent pushes its remote cache there (agent home of AgentStateDir.layOutRemoteHome), then runs
 * each host's metric over SSH as the credential's user: every run's answer of id -un is queued for
 * upload.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.metadata.AgentStateDir;

import org.junit.jupiter.api.Test;

public class RemoteHostCollectionTest extends ReceiveletAgentTestBase
{
  private String host(String name, String user, String login)
  {
    return "<Target TYPE=\"host\" NAME=\"" + name + "\" ON_HOST=\"" + name + "\" IDENTIFIER=\"ON_REMOTE_HOST=1\">"
        + "<Property NAME=\"RemoteCacheRoot\" VALUE=\"" + dir.resolve(user) + "\"/>"
        + "<Credential NAME=\"HostCredsPrivMon\" CRED_TYPE=\"HostSSHCreds\"><Property NAME=\"USERNAME\" VALUE=\"" + user + "\"/>"
        + login + "<Property NAME=\"SSHD_HOST\" VALUE=\"127.0.0.1\"/><Property NAME=\"SSHD_PORT\" VALUE=\"2222\"/>"
        + "</Credential></Target>";
  }

  @Test
  void hostMetricRunsOverSshAsTheCredentialsUser() throws Exception
  {
    // the remote caches go below dir, where the ssh users may write
    Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
    String key = Files.readString(Paths.get("/var/lib/agent-test-sshd/id_rsa")).replace("\n", "&#10;");
    String type = "<TargetMetadata META_VER=\"1.0\" TYPE=\"host\"><Metric NAME=\"whoami\" TYPE=\"TABLE\">"
        + "<TableDescriptor><ColumnDescriptor NAME=\"usr\" TYPE=\"STRING\" IS_KEY=\"TRUE\"/></TableDescriptor>"
        + "<QueryDescriptor FETCHLET_ID=\"OSFetchlet\">" + ReceiveletAgent.property("command", "/usr/bin/id")
        + ReceiveletAgent.property("args", "-un") + "</QueryDescriptor></Metric></TargetMetadata>";
    agent = new ReceiveletAgent(dir, Map.of("host", type),
        host("pwhost.invalid", "gcsshpw", "<Property NAME=\"PASSWORD\" VALUE=\"gcsshpw-Secret1\"/>")
        + host("keyhost.invalid", "gcsshkey", "<Property NAME=\"SSH_PVT_KEY\" VALUE=\"" + key + "\"/>"),
        Map.of("host_pwhost.invalid", ReceiveletAgent.collection("host", "pwhost.invalid", 2, "whoami"),
               "host_keyhost.invalid", ReceiveletAgent.collection("host", "keyhost.invalid", 2, "whoami")));
    Path home = AgentStateDir.layOutRemoteHome(dir);
    Files.writeString(agent.stateDir.resolve("sysman/config/emd.properties"), "emdRoot=" + home + "\n", StandardOpenOption.APPEND);
    agent.start();

    for (String[] login : new String[][] { { "pwhost.invalid", "gcsshpw" }, { "keyhost.invalid", "gcsshkey" } })
    {
      List<String> runs = agent.uploads("DC", "TN=\"" + login[0] + "\"", 2);
      assertTrue(runs.size() >= 2, "runs of " + login[0] + " queued: " + runs);
      for (String rows : runs)
        assertTrue(rows.contains("<CI NM=\"usr\">" + login[1] + "</CI>"), rows);
    }
  }
}
