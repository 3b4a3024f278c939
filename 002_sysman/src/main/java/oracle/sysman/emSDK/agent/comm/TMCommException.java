/*
 * A failure in the agent's communication layer: a request or reply that could not be carried or
 * was refused. Subclasses say which failure it was; the HTTP terminus maps each one to a status.
 */
package oracle.sysman.emSDK.agent.comm;

import oracle.sysman.emSDK.agent.Message;

public class TMCommException extends Exception
{
  public TMCommException(String message)
  {
    super(message);
  }

  public TMCommException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public TMCommException(Message message)
  {
    super(message.getMessage());
  }

  public TMCommException(Message message, Throwable cause)
  {
    super(message.getMessage(), cause);
  }
}
