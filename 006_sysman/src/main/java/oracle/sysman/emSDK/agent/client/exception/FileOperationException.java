/*
 * A file operation failed, e.g. the list file of an application area's transfer could not be
 * written, or the file whose checksum a peer agent asked for could not be read.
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
