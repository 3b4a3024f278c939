/*
 * Test base: a test's agent (ReceiveletAgent) whose REPOSITORY_URL is a management server stand-in
 * of the test's own, so that what it uploads is posted there; uploaded reads what the stand-in
 * stored.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import oms.ManagementServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

abstract class StandInAgentTestBase extends ReceiveletAgentTestBase
{
  ManagementServer oms;

  @BeforeEach
  void startStandIn() throws Exception
  {
    oms = ManagementServer.start(0, 0);
  }

  @AfterEach
  void stopStandIn()
  {
    oms.stop();
  }

  /** Starts the agent with the types, targets and collection files, uploading to the stand-in. */
  void startAgent(Map<String, String> types, String targets, Map<String, String> collections) throws Exception
  {
    agent = new ReceiveletAgent(dir, types, targets, collections);
    Files.writeString(agent.stateDir.resolve("sysman/config/emd.properties"),
        "REPOSITORY_URL=http://127.0.0.1:" + oms.getHttpPort() + "/empbs/upload\n", StandardOpenOption.APPEND);
    agent.start();
  }

  /** The upload the stand-in stored that holds the element with the text (ReceiveletAgent.upload). */
  String uploaded(String element, String text) throws Exception
  {
    return ReceiveletAgent.upload(oms.getUploadDir().toPath(), element, text);
  }
}
