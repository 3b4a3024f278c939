/*
 * Raised when a metric query cannot be sent or its reply is an error; holds the HTTP status when
 * the service answered with one.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

public class MessageDispatchException extends Exception
{
  private final int status;

  public MessageDispatchException(Throwable cause)
  {
    super(cause.getMessage(), cause);
    this.status = -1;
  }

  public MessageDispatchException(int status, String message)
  {
    super(message);
    this.status = status;
  }

  /** The HTTP status of the reply, -1 when none came. */
  public int getStatus()
  {
    return status;
  }
}
