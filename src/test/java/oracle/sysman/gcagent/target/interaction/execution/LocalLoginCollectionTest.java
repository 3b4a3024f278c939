/*
 * The agent's scheduled collection of a local target's OS metric (no ON_REMOTE_HOST) with a login:
 * the agent home has the stand-in nmo (AgentStateDir.layOutNmoHome), which checks the login
 * against this host's accounts (.ci/services.d/sshd.sh: gcsshpw, gcsshkey) and runs id -un as
 * that user. One type gives username/password in the metric's request, the other takes the
 * target's credential HostCreds (USERNAME/PASSWORD): each target's run is queued for upload as its
 * user, and a wrong password as a collection alert with the authentication message.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import oracle.sysman.gcagent.metadata.AgentStateDir;

import org.junit.jupiter.api.Test;

public class LocalLoginCollectionTest extends ReceiveletAgentTestBase
{
  private static String type(String name, String login)
  {
    return "<TargetMetadata META_VER=\"1.0\" TYPE=\"" + name + "\"><Metric NAME=\"whoami\" TYPE=\"TABLE\">"
        + "<TableDescriptor><ColumnDescriptor NAME=\"usr\" TYPE=\"STRING\" IS_KEY=\"TRUE\"/></TableDescriptor>"
        + "<QueryDescriptor FETCHLET_ID=\"OSFetchlet\">" + ReceiveletAgent.property("command", "/usr/bin/id")
        + ReceiveletAgent.property("args", "-un") + login + "</QueryDescriptor></Metric></TargetMetadata>";
  }

  private static String credTarget(String name, String user, String password)
  {
    return "<Target TYPE=\"local_cred\" NAME=\"" + name + "\"><Credential NAME=\"HostCreds\" CRED_TYPE=\"HostCreds\">"
        + "<Property NAME=\"USERNAME\" VALUE=\"" + user + "\"/><Property NAME=\"PASSWORD\" VALUE=\"" + password + "\"/>"
        + "</Credential></Target>";
  }

  @Test
  void localMetricRunsAsTheLoginsUser() throws Exception
  {
    agent = new ReceiveletAgent(dir,
        Map.of("local_os", type("local_os", ReceiveletAgent.property("username", "gcsshpw") + ReceiveletAgent.property("password", "gcsshpw-Secret1")),
               "local_cred", type("local_cred", "<CredentialRef NAME=\"HostCreds\"/>")),
        "<Target TYPE=\"local_os\" NAME=\"pw\"/>" + credTarget("cred", "gcsshkey", "gcsshkey-Secret1")
        + credTarget("wrong", "gcsshpw", "wrong-Secret1"),
        Map.of("local_os_pw", ReceiveletAgent.collection("local_os", "pw", 30, "whoami"),
               "local_cred_cred", ReceiveletAgent.collection("local_cred", "cred", 30, "whoami"),
               "local_cred_wrong", ReceiveletAgent.collection("local_cred", "wrong", 30, "whoami")));
    Files.writeString(agent.stateDir.resolve("sysman/config/emd.properties"), "emdRoot=" + AgentStateDir.layOutNmoHome(dir) + "\n",
        StandardOpenOption.APPEND);
    agent.start();

    for (String[] login : new String[][] { { "pw", "gcsshpw" }, { "cred", "gcsshkey" } })
    {
      String rows = agent.upload("DC", "TN=\"" + login[0] + "\"");
      assertNotNull(rows, "no rows of " + login[0] + " queued");
      assertTrue(rows.contains("<CI NM=\"usr\">" + login[1] + "</CI>"), rows);
    }
    String error = agent.upload("AE", "TN=\"wrong\"");
    assertNotNull(error, "no login error of wrong queued");
    assertTrue(error.contains("AT=\"METRIC_COLLECTION_ALERT\"") && error.contains("Invalid username and/or password"), error);
  }
}
