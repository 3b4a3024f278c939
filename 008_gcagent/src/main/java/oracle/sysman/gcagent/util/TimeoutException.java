/*
 * Thrown by TimeoutHelper when its action did not end within the time allowed.
 */
package oracle.sysman.gcagent.util;

public class TimeoutException extends Exception
{
  public TimeoutException(String message)
  {
    super(message);
  }
}
