/*
 * Thread helpers.
 */
package oracle.sysman.gcagent.common;

public class ThreadUtils
{
  /**
   * Sleeps the given milliseconds; an interrupt ends the sleep with InterruptedException.
   */
  public static void sleep(long millis) throws InterruptedException
  {
    Thread.sleep(millis);
  }
}
