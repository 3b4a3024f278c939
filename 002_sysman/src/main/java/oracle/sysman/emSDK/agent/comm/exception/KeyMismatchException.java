/*
 * A request over HTTPS did not carry the agent's key; the agent id, when known, tells the client
 * which agent answered.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.comm.TMCommException;

public class KeyMismatchException extends TMCommException
{
  private static final long serialVersionUID = 1L;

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

  @Override
  public boolean isLogical()
  {
    return true;
  }
}
