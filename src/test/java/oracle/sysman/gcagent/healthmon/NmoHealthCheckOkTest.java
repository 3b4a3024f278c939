/*
 * The nmo check with an nmo that exits 0: its first run raises one clear secure-channel event,
 * which reaches the management server stand-in, and the next run checks no more and stops.
 */
package oracle.sysman.gcagent.healthmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NmoHealthCheckOkTest extends NmoHealthCheckTestBase
{
  @Test
  void okIsAlertedOnceAndTheCheckStops() throws Exception
  {
    startAgent(0);
    assertTrue(waitFor(() -> secureChannelAlerts().equals("CLEAR")));

    NmoHealthTaskFactory.getInstance().newTask().call();

    assertEquals(1, nmoRuns());
    assertFalse(NmoHealthTaskFactory.getInstance().isScheduledTask());
    assertEquals("CLEAR", secureChannelAlerts());
  }
}
