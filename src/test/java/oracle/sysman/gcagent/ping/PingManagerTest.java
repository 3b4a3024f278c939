/*
 * The heartbeat: the agent pings the management server stand-in and reads its answer (the ping
 * interval, the server's version); once the server blocks the agent, the ping fails with the
 * reason the server gave; a REPOSITORY_URL that is no URL fails the ping (the heartbeat goes on).
 */
package oracle.sysman.gcagent.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.sysman.gcagent.util.config.ConfigManager;

import oms.ManagementServerTestBase;


import org.junit.jupiter.api.Test;

/**
 * Checks the agent's heartbeat against the test server from ManagementServerTestBase, shared
 * through the oms field and stateDir. The first test starts the heartbeat, waits for a successful
 * attempt, then pings directly and reads the interval and version from the answer. The second
 * blocks the agent at the server and checks that the ping is counted as failed while its response
 * is still returned. The third rewrites emd.properties with a malformed REPOSITORY_URL and reloads
 * ConfigManager, after which ping returns null with an error naming that setting.
 */
class PingManagerTest extends ManagementServerTestBase
{
  @Test
  void heartbeatPingsTheServerAndReadsItsAnswer() throws Exception
  {
    PingManager.getInstance().start();
    // Polls at most 100 times with 100 ms sleeps, so the heartbeat gets about ten seconds to
    // report a successful attempt before the assertion below fails.
    for (int i = 0; i < 100 && PingManager.getInstance().getLatestAttemptStatus() != PingManager.AttemptState.SUCCESS; i++)
      Thread.sleep(100);
    assertEquals(PingManager.AttemptState.SUCCESS, PingManager.getInstance().getLatestAttemptStatus());
    assertNull(PingManager.getInstance().getLastErrorMessage());

    // A direct ping after the heartbeat has succeeded; on a normal answer the status message is
    // null.
    PingResponse response = PingManager.getInstance().ping();
    assertEquals(60, response.getPingInterval());
    assertEquals("13.2.0.0.0", response.getServerVersion());
    assertNull(response.getPingStatusMessage());
  }

  @Test
  void blockedAgentsPingFailsWithTheServersReason() throws Exception
  {
    // The error message checked below is this reason after a fixed prefix, so changing the reason
    // means changing both lines.
    oms.block("the agent was restored from a backup");

    PingResponse response = PingManager.getInstance().ping();

    // Although ping returned a response, the attempt counts as FAILED, and the response still
    // carries the ping interval.
    assertEquals(PingManager.AttemptState.FAILED, PingManager.getInstance().getLatestAttemptStatus());
    assertEquals("The agent is blocked by the OMS. the agent was restored from a backup",
                 PingManager.getInstance().getLastErrorMessage());
    assertTrue(response.isAgentBlocked());
    assertEquals(60, response.getPingInterval());
  }

  @Test
  void aRepositoryUrlThatIsNoUrlFailsThePing() throws Exception
  {
    // Replaces emd.properties with this one line; initialize and loadDefault must follow so that
    // ConfigManager rereads the file before the ping.
    Files.write(stateDir.resolve("sysman/config/emd.properties"), "REPOSITORY_URL=no-url\n".getBytes(StandardCharsets.UTF_8));
    ConfigManager.getInstance().initialize(stateDir.toString());
    ConfigManager.getInstance().loadDefault();

    // A malformed URL makes ping return null rather than throw, and the error message quotes the
    // offending setting.
    assertNull(PingManager.getInstance().ping());
    assertEquals(PingManager.AttemptState.FAILED, PingManager.getInstance().getLatestAttemptStatus());
    assertTrue(PingManager.getInstance().getLastErrorMessage().contains("REPOSITORY_URL=no-url"),
               PingManager.getInstance().getLastErrorMessage());
  }
}
