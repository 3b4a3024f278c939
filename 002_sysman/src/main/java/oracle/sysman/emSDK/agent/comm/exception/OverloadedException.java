/*
 * The agent refused a request because it already serves as many requests as it allows.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.comm.TMCommException;

public class OverloadedException extends TMCommException
{
  private static final long serialVersionUID = 1L;

  private final Integer currentRequests;

  public OverloadedException(Integer currentRequests)
  {
    super("agent is overloaded (" + currentRequests + " requests)");
    this.currentRequests = currentRequests;
  }

  public Integer getCurrentRequests()
  {
    return currentRequests;
  }
}
