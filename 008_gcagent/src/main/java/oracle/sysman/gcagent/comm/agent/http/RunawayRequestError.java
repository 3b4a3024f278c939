/*
 * Ends a request that ran past the time the agent allows a request.
 */
package oracle.sysman.gcagent.comm.agent.http;

public class RunawayRequestError extends Error
{
  private static final long serialVersionUID = 1L;

  public RunawayRequestError(String message)
  {
    super(message);
  }
}
