/*
 * Raised when a blackout definition cannot be read: no name, a target without name or type, or a
 * schedule value that does not parse.
 */
package oracle.sysman.gcagent.metadata.impl;

public class InvalidBlackoutException extends Exception
{
  private static final long serialVersionUID = 1L;

  public InvalidBlackoutException(String message)
  {
    super(message);
  }

  public InvalidBlackoutException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
