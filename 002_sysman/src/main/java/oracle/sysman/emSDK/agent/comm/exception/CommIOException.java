/*
 * An exchange failed reading or writing its connection.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.comm.TMCommException;

/**
 * isLogical is not overridden, so it answers false: the connection failed, not the exchange's
 * rules.
 */
public class CommIOException extends TMCommException
{
  private static final long serialVersionUID = 1L;

  /**
   * This takes raw message text and is public, while the base class keeps its String constructors
   * protected.
   */
  public CommIOException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public CommIOException(Message message)
  {
    super(message);
  }

  public CommIOException(Message message, Throwable cause)
  {
    super(message, cause);
  }
}
