/*
 * The agent key a client presented does not match the agent's own key; the agent id, when known,
 * goes back to the client as error data.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.comm.TMCommException;

public class KeyMismatchException extends TMCommException
{
  private final String agentId;

  public KeyMismatchException()
  {
    this(null);
  }

  public KeyMismatchException(String agentId)
  {
    super("agent key mismatch");
    this.agentId = agentId;
  }

  public String getAgentId()
  {
    return agentId;
  }
}
