/*
 * A component cannot start, so the agent cannot either.
 */
package oracle.sysman.gcagent.tmmain.lifecycle;

public class AgentStartupException extends RuntimeException
{
  public AgentStartupException(String message)
  {
    super(message);
  }
}
