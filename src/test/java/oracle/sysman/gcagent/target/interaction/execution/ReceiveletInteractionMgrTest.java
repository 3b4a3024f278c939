/*
 * The agent starts the SNMP trap receivelet that a target type's metadata names for a metric, on
 * the UDP port of a target property: a trap sent with snmptrap becomes the metric's row and,
 * checked against the condition of the target's collection (one with an upload trigger), a
 * threshold alert, both queued for upload; after the agent's shutdown the trap port is closed.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static oracle.sysman.gcagent.target.interaction.execution.ReceiveletAgent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ReceiveletInteractionMgrTest extends ReceiveletAgentTestBase
{
  @Test
  void trapBecomesMetricRowAndThresholdAlertAndPortClosesAtShutdown() throws Exception
  {
    int port = freeUdpPort();
    String collection = "<TargetCollection TYPE=\"snmp_device\" NAME=\"device1\"><CollectionItem NAME=\"disks\">"
        + "<MetricColl NAME=\"diskUsage\" UPLOAD_IF_SEVERITY=\"WARNING\"><Condition COLUMN_NAME=\"used\" OPERATOR=\"GT\""
        + " WARNING=\"40\" CRITICAL=\"90\" MESSAGE=\"Disk %disk% is %value% used\"><UploadTrigger COLLECTION_NAME=\"disks\""
        + " METRIC_NAME=\"diskUsage\"/></Condition></MetricColl></CollectionItem></TargetCollection>";
    agent = new ReceiveletAgent(dir, Map.of("snmp_device", SNMP_DEVICE_TYPE),
        "<Target TYPE=\"snmp_device\" NAME=\"device1\"><Property NAME=\"TrapPort\" VALUE=\"" + port + "\"/></Target>",
        Map.of("snmp_device_device1", collection));
    agent.start();

    snmptrap(port, TRAP_OID);
    String row = agent.upload("DC", "MN=\"diskUsage\"");
    assertNotNull(row, "no metric row queued");
    assertTrue(row.contains("<DC CN=\"disks\"") && row.contains("TN=\"device1\" TT=\"snmp_device\"")
        && row.contains("<RH><CI NM=\"disk\">disk1</CI><CI NM=\"used\">42</CI></RH>"), row);
    String alert = agent.upload("AE", "MN=\"diskUsage\"");
    assertNotNull(alert, "no threshold alert queued");
    assertTrue(alert.contains("MC=\"used\" KV=\"disk1\" CV=\"42\" SL=\"WARNING\"")
        && alert.contains("M=\"Disk disk1 is 42 used\""), alert);

    agent.shutdown();
    agent = null;
    try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress()))
    {
      assertEquals(port, socket.getLocalPort());
    }
  }
}
