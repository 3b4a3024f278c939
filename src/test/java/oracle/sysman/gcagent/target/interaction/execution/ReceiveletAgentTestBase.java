/*
 * Test base: a test's agent (ReceiveletAgent) laid out in the test's own temporary directory and
 * shut down after each test.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

abstract class ReceiveletAgentTestBase
{
  @TempDir
  Path dir;

  ReceiveletAgent agent;

  @AfterEach
  void stopAgent() throws Exception
  {
    if (agent != null)
      agent.shutdown();
  }
}
