/*
 * Raised when no port for the agent can be found or checked, or a configuration command cannot
 * be run.
 */
package oracle.sysman.agent.exception;

public class PortHandlerException extends Exception
{
  public PortHandlerException(String message)
  {
    super(message);
  }
}
