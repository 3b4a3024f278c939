/*
 * A request names an execution that is still running.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.comm.TMCommException;

/**
 * Unlike IDCollisionException, isLogical is not overridden here, so this failure answers false.
 */
public class RequestInProgressException extends TMCommException
{
  private static final long serialVersionUID = 1L;

  /**
   * The name as the request gave it. It is also put into the message, where a null name shows as
   * "null".
   */
  private final String executionName;

  public RequestInProgressException(String executionName)
  {
    super("request in progress: " + executionName);
    this.executionName = executionName;
  }

  public String getExecutionName()
  {
    return executionName;
  }
}
