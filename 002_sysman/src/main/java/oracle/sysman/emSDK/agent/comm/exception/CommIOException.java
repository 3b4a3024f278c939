/*
 * A communication failure caused by an I/O error while reading or writing a request or reply.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.comm.TMCommException;

public class CommIOException extends TMCommException
{
  public CommIOException(Message message)
  {
    super(message);
  }

  public CommIOException(Message message, Throwable cause)
  {
    super(message, cause);
  }

  public CommIOException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
