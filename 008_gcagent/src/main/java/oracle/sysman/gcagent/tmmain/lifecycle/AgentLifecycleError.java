/*
 * Raised when a request cannot be served because of where the agent is in its lifecycle (not open
 * yet, or stopping); the HTTP layer answers it with 410 Gone.
 */
package oracle.sysman.gcagent.tmmain.lifecycle;

public class AgentLifecycleError extends Error
{
  public AgentLifecycleError(String message)
  {
    super(message);
  }
}
