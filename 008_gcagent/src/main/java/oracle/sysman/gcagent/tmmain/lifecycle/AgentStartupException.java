/*
 * Raised by a component step that makes the agent's start fail.
 */
package oracle.sysman.gcagent.tmmain.lifecycle;

public class AgentStartupException extends Exception
{
  private static final long serialVersionUID = 1L;

  public AgentStartupException(String message)
  {
    super(message);
  }
}
