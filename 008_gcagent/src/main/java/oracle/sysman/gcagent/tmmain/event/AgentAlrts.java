/*
 * Raises the agent's availability events against the agent's own target.
 */
package oracle.sysman.gcagent.tmmain.event;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Logs an availability event and hands it straight to AgentEvents.sendEvent with the caller's
 * agent target id, skipping the TargetManager lookup that addEvent does.
 */
public class AgentAlrts
{
  private static final Logger logger = LoggingManager.getLogger(AgentAlrts.class);

  public static void sendEvent(AgentEvents.EventPayloadStatus event, TargetID agentTargetId)
  {
    logger.info("Availability event for " + agentTargetId + ": " + event);
    // A null id leaves the event held until the next send.
    AgentEvents.getInstance().sendEvent(event, agentTargetId);
  }
}
