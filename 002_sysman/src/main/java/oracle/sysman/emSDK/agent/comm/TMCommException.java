/*
 * The base of the failures of an exchange between the agent and its clients, with the message
 * that tells what failed.
 */
package oracle.sysman.emSDK.agent.comm;

import oracle.sysman.emSDK.agent.Message;

public class TMCommException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TMCommException(Message message)
  {
    super(message.getMessage());
  }

  public TMCommException(Message message, Throwable cause)
  {
    super(message.getMessage(), cause);
  }

  protected TMCommException(String message)
  {
    super(message);
  }

  protected TMCommException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /** Whether the exchange broke its rules (a logical failure) rather than its connection. */
  public boolean isLogical()
  {
    return false;
  }
}
