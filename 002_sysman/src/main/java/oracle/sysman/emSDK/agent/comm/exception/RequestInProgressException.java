/*
 * A request with the same execution is already running; carries that execution's name.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.comm.TMCommException;

public class RequestInProgressException extends TMCommException
{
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
