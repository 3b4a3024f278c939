/*
 * The nmo check with an nmo that exits 2 (not owned by root or not setuid): its first run raises
 * one critical secure-channel event, which reaches the management server stand-in; the next run
 * checks again, raises nothing new and the check stays scheduled.
 */
package oracle.sysman.gcagent.healthmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NmoHealthCheckFailingTest extends NmoHealthCheckTestBase
{
  @Test
  void criticalIsAlertedOnceAndTheCheckGoesOn() throws Exception
  {
    startAgent(2);
    assertTrue(waitFor(() -> secureChannelAlerts().equals("CRITICAL")));

    NmoHealthTaskFactory.getInstance().newTask().call();

    assertEquals(2, nmoRuns());
    assertTrue(NmoHealthTaskFactory.getInstance().isScheduledTask());
    Thread.sleep(500);
    assertEquals("CRITICAL", secureChannelAlerts());
  }
}
