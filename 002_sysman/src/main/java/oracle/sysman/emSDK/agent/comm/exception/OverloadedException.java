/*
 * The agent has no free slot for the request; carries the number of requests in progress.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.comm.TMCommException;

public class OverloadedException extends TMCommException
{
  private final Integer currentRequests;

  public OverloadedException(int currentRequests)
  {
    super("agent is overloaded: " + currentRequests + " requests in progress");
    this.currentRequests = Integer.valueOf(currentRequests);
  }

  public Integer getCurrentRequests()
  {
    return currentRequests;
  }
}
