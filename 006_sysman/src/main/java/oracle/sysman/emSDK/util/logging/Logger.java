/*
 * Settings of the SDK's utility logging. By default logger names get an automatic prefix; the
 * agent, which names its loggers by class, turns that off at start.
 */
package oracle.sysman.emSDK.util.logging;

public class Logger
{
  private static volatile boolean s_autoPrefix = true;

  public static void disableAutoPrefixForLoggers()
  {
    s_autoPrefix = false;
  }

  public static boolean isAutoPrefixEnabled()
  {
    return s_autoPrefix;
  }
}
