/*
 * The agent's scheduled collection of a remotely monitored host's OS metric: two host targets with
 * ON_REMOTE_HOST=1 on the local sshd (.ci/services.d/sshd.sh: 127.0.0.1:2222, as localhost too),
 * whose on-host credential HostCredsPrivMon logs in as gcsshpw by password and as gcsshkey by key.
 * The agent pushes its remote cache there (agent home of AgentStateDir.layOutRemoteHome), then runs
 * each host's metric over SSH as the credential's user: the answer of id -un is queued for upload.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import oracle.sysman.gcagent.metadata.AgentStateDir;

import org.junit.jupiter.api.Test;

public class RemoteHostCollectionTest extends ReceiveletAgentTestBase
{
  private String host(String name, String user, String login)
  {
    return "<Target TYPE=\"host\" NAME=\"" + name + "\" ON_HOST=\"" + name + "\" IDENTIFIER=\"ON_REMOTE_HOST=1\">"
        + "<Property NAME=\"RemoteCacheRoot\" VALUE=\"" + dir.resolve(user) + "\"/><Property NAME=\"sshdPort\" VALUE=\"2222\"/>"
        + "<Credential NAME=\"HostCredsPrivMon\" CRED_TYPE=\"HostSSHCreds\"><Property NAME=\"USERNAME\" VALUE=\"" + user + "\"/>"
        + login + "<Property NAME=\"SSHD_HOST\" VALUE=\"" + name + "\"/><Property NAME=\"SSHD_PORT\" VALUE=\"2222\"/>"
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
        host("127.0.0.1", "gcsshpw", "<Property NAME=\"PASSWORD\" VALUE=\"gcsshpw-Secret1\"/>")
        + host("localhost", "gcsshkey", "<Property NAME=\"SSH_PVT_KEY\" VALUE=\"" + key + "\"/>"),
        Map.of("host_127.0.0.1", ReceiveletAgent.collection("host", "127.0.0.1", 30, "whoami"),
               "host_localhost", ReceiveletAgent.collection("host", "localhost", 30, "whoami")));
    Path home = AgentStateDir.layOutRemoteHome(dir);
    Files.writeString(agent.stateDir.resolve("sysman/config/emd.properties"), "emdRoot=" + home + "\n", StandardOpenOption.APPEND);
    agent.start();

    for (String[] login : new String[][] { { "127.0.0.1", "gcsshpw" }, { "localhost", "gcsshkey" } })
    {
      String rows = agent.upload("DC", "TN=\"" + login[0] + "\"");
      assertNotNull(rows, "no rows of " + login[0] + " queued");
      assertTrue(rows.contains("<CI NM=\"usr\">" + login[1] + "</CI>"), rows);
    }
  }
}
