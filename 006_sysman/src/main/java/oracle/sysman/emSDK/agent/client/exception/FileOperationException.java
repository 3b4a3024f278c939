/*
 * A file operation on an application area failed, e.g. the list file of a transfer could not be
 * written.
 */
package oracle.sysman.emSDK.agent.client.exception;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.client.TMExchangeException;

public class FileOperationException extends TMExchangeException
{
  private static final long serialVersionUID = 1L;

  public FileOperationException(Message message, Throwable cause)
  {
    super(message.getMessage(), cause);
  }
}
