/*
 * A request that ran past its allowed time and was stopped; the HTTP terminus answers it with 453.
 */
package oracle.sysman.gcagent.comm.agent.http;

public class RunawayRequestError extends Error
{
  public RunawayRequestError(String message)
  {
    super(message);
  }
}
