/*
 * The agent's scheduled collection of a SQL metric on two targets of one database and user (the
 * local PostgreSQL, .ci/services.d/postgresql.sh): the type's QueryDescriptor names the SQL
 * fetchlet and, by CredentialRef, the target's credential DBCreds (targets.xml), whose password is
 * right for one target and wrong for the other. Each keeps its own connection pool: the one gives
 * rows, the other the logon error, run after run.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class SqlCredentialCollectionTest extends ReceiveletAgentTestBase
{
  private static String target(String name, String password)
  {
    return "<Target TYPE=\"pg_db\" NAME=\"" + name + "\"><Credential NAME=\"DBCreds\" CRED_TYPE=\"DBCreds\">"
        + "<Property NAME=\"UserName\" VALUE=\"gcagent\"/><Property NAME=\"Password\" VALUE=\"" + password + "\"/>"
        + "</Credential></Target>";
  }

  @Test
  void eachTargetsCredentialKeepsItsOwnPool() throws Exception
  {
    String type = "<TargetMetadata META_VER=\"1.0\" TYPE=\"pg_db\"><Metric NAME=\"whoami\" TYPE=\"TABLE\">"
        + "<TableDescriptor><ColumnDescriptor NAME=\"usr\" TYPE=\"STRING\" IS_KEY=\"TRUE\"/></TableDescriptor>"
        + "<QueryDescriptor FETCHLET_ID=\"SQL\">" + ReceiveletAgent.property("MachineName", "127.0.0.1")
        + ReceiveletAgent.property("Port", "5432") + ReceiveletAgent.property("SID", "gcagenttest")
        + ReceiveletAgent.property("STATEMENT", "select current_user as usr")
        + "<CredentialRef NAME=\"DBCreds\"/></QueryDescriptor></Metric></TargetMetadata>";
    agent = new ReceiveletAgent(dir, Map.of("pg_db", type), target("db1", "gcagent-Secret1") + target("db2", "wrong-Secret1"),
        Map.of("pg_db_db1", ReceiveletAgent.collection("pg_db", "db1", 1, "whoami"),
               "pg_db_db2", ReceiveletAgent.collection("pg_db", "db2", 1, "whoami")));
    agent.start();

    String rows = agent.upload("DC", "TN=\"db1\"");
    assertNotNull(rows, "no rows of db1 queued");
    assertTrue(rows.contains("<CI NM=\"usr\">gcagent</CI>"), rows);
    String error = agent.upload("AE", "TN=\"db2\"");
    assertNotNull(error, "no logon error of db2 queued");
    assertTrue(error.contains("AT=\"METRIC_COLLECTION_ALERT\"") && error.contains("FetchletException: Failed to connect"), error);
    // the next runs of db2 still fail: none of them has the rows of db1's pool
    assertNull(agent.upload("DC", "TN=\"db2\""));
  }
}
