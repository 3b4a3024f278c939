/*
 * The agent's scheduled collection of an SNMP v3 metric: the type's QueryDescriptor names the SNMP
 * fetchlet and, by CredentialRef, the target's credential monCreds (targets.xml), which holds the
 * v3 user of the local snmpd (.ci/services.d/snmpd.sh: udp 127.0.0.1:11161, gcagentv3 authPriv).
 * With the right passwords the target's interface rows are queued for upload (a wrong auth
 * password: SNMPWrongPasswordCollectionTest, in a JVM of its own, as the fetchlet's v3 users are
 * shared by the whole agent).
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class SNMPCredentialCollectionTest extends ReceiveletAgentTestBase
{
  static String target(String name, String authPwd)
  {
    return "<Target TYPE=\"snmp_v3\" NAME=\"" + name + "\"><Credential NAME=\"monCreds\" CRED_TYPE=\"SNMPV3Creds\">"
        + "<Property NAME=\"authUser\" VALUE=\"gcagentv3\"/><Property NAME=\"authPwd\" VALUE=\"" + authPwd + "\"/>"
        + "<Property NAME=\"authProtocol\" VALUE=\"SHA\"/><Property NAME=\"privPwd\" VALUE=\"gcagentpriv1\"/>"
        + "<Property NAME=\"privProtocol\" VALUE=\"AES\"/></Credential></Target>";
  }

  /** A type whose ifTable metric the SNMP fetchlet collects with the target's credential monCreds. */
  static final String TYPE = "<TargetMetadata META_VER=\"1.0\" TYPE=\"snmp_v3\"><Metric NAME=\"ifTable\" TYPE=\"TABLE\">"
      + "<TableDescriptor><ColumnDescriptor NAME=\"ifIndex\" TYPE=\"NUMBER\" IS_KEY=\"TRUE\"/>"
      + "<ColumnDescriptor NAME=\"ifDescr\" TYPE=\"STRING\"/></TableDescriptor>"
      + "<QueryDescriptor FETCHLET_ID=\"SNMP\">" + ReceiveletAgent.property("hostname", "127.0.0.1")
      + ReceiveletAgent.property("PORT", "11161") + ReceiveletAgent.property("TABLE", "true")
      + ReceiveletAgent.property("TIMEOUT", "1") + ReceiveletAgent.property("IGNORE_TIMEOUT_ERR_BOOL", "false")
      + ReceiveletAgent.property("OIDS", "1.3.6.1.2.1.2.2.1.1 1.3.6.1.2.1.2.2.1.2")
      + "<CredentialRef NAME=\"monCreds\"/></QueryDescriptor></Metric></TargetMetadata>";

  @Test
  void v3MetricUploadsTheRowsWithTheTargetsCredential() throws Exception
  {
    agent = new ReceiveletAgent(dir, Map.of("snmp_v3", TYPE), target("dev1", "gcagentauth1"),
        Map.of("snmp_v3_dev1", ReceiveletAgent.collection("snmp_v3", "dev1", 30, "ifTable")));
    agent.start();

    String rows = agent.upload("DC", "MN=\"ifTable\"");
    assertNotNull(rows, "no interface rows queued");
    assertTrue(rows.contains("TN=\"dev1\"") && rows.contains("<CI NM=\"ifDescr\">lo</CI>"), rows);
  }
}
