/*
 * An operation that the agent runs on a remote host cannot be run there.
 */
package oracle.sysman.emSDK.agent.client.exception;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.client.TMExchangeException;

public class RemoteExecutionException extends TMExchangeException
{
  private static final long serialVersionUID = 1L;

  public RemoteExecutionException(Message message, Throwable cause)
  {
    super(message.getMessage(), cause);
  }
}
