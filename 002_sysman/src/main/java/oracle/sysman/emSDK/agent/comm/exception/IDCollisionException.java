/*
 * A request reuses an execution id that the agent already holds; carries that id.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.comm.TMCommException;

public class IDCollisionException extends TMCommException
{
  private final String executionId;

  public IDCollisionException(String executionId)
  {
    super("execution id collision: " + executionId);
    this.executionId = executionId;
  }

  public String getExecutionId()
  {
    return executionId;
  }
}
