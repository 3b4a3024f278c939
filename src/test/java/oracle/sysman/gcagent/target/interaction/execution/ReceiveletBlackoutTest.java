/*
 * The agent started with blackouts.xml holding a blackout of one of two trap-receiving devices: a
 * trap sent to each device becomes a metric row for the other device only, the blacked-out
 * device's row being dropped by the receivelet callback.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static oracle.sysman.gcagent.target.interaction.execution.ReceiveletAgent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ReceiveletBlackoutTest extends ReceiveletAgentTestBase
{
  private static String device(String name, int port)
  {
    return "<Target TYPE=\"snmp_device\" NAME=\"" + name + "\"><Property NAME=\"TrapPort\" VALUE=\"" + port + "\"/></Target>";
  }

  @Test
  void aBlackedOutDevicesTrapRowIsDropped() throws Exception
  {
    int port1 = freeUdpPort();
    int port2 = freeUdpPort();
    agent = new ReceiveletAgent(dir, Map.of("snmp_device", SNMP_DEVICE_TYPE), device("device1", port1) + device("device2", port2), Map.of());
    Files.writeString(agent.stateDir.resolve("sysman/emd/blackouts.xml"), "<Blackouts><Blackout NAME=\"maintenance\">"
        + "<Target NAME=\"device1\" TYPE=\"snmp_device\"/><ScheduleComponent STARTDATE=\"2000-01-01\"/></Blackout></Blackouts>");
    agent.start();

    snmptrap(port1, TRAP_OID);
    snmptrap(port2, TRAP_OID);
    assertNotNull(agent.upload("DC", "TN=\"device2\""), "no metric row of device2 queued");
    assertNull(agent.upload("DC", "TN=\"device1\""), "the blacked-out device1's row was queued");
  }
}
