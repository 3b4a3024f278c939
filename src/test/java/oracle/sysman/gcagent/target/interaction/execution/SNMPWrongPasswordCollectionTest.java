/*
 * The agent's scheduled collection of the SNMP v3 metric of SNMPCredentialCollectionTest for a
 * target whose credential monCreds has a wrong auth password: snmpd does not answer, and the
 * fetchlet's error (the metric does not skip timeouts) is queued for upload as the metric's
 * collection error.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class SNMPWrongPasswordCollectionTest extends ReceiveletAgentTestBase
{
  @Test
  void wrongAuthPasswordQueuesTheFetchletsError() throws Exception
  {
    agent = new ReceiveletAgent(dir, Map.of("snmp_v3", SNMPCredentialCollectionTest.TYPE),
        SNMPCredentialCollectionTest.target("dev2", "wrong-auth1"),
        Map.of("snmp_v3_dev2", ReceiveletAgent.collection("snmp_v3", "dev2", 30, "ifTable")));
    agent.start();

    String error = agent.upload("AE", "MN=\"ifTable\"");
    assertNotNull(error, "no collection error queued");
    assertTrue(error.contains("TN=\"dev2\"")
        && error.contains("AT=\"METRIC_COLLECTION_ALERT\"") && error.contains("FetchletException: processRequest failure"), error);
  }
}
