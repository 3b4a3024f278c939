/*
 * Settings of the SDK's utility logging. By default logger names get an automatic prefix; the
 * agent, which names its loggers by class, turns that off at start. A Logger of a class logs
 * through java.util.logging, messages by id from its bundle.
 */
package oracle.sysman.emSDK.util.logging;

public class Logger
{
  private static volatile boolean s_autoPrefix = true;

  private final java.util.logging.Logger m_logger;
  private final java.util.ResourceBundle m_bundle;

  private Logger(java.util.logging.Logger logger, java.util.ResourceBundle bundle)
  {
    m_logger = logger;
    m_bundle = bundle;
  }

  /**
   * The logger of a class, its messages (by id) from the bundle of that simple name in the msg
   * package below the class's package; without such a bundle the ids are logged as they are.
   */
  public static Logger getLogger(Class<?> clazz, String bundleName)
  {
    java.util.ResourceBundle bundle = null;
    try {
      bundle = java.util.ResourceBundle.getBundle(clazz.getPackage().getName() + ".msg." + bundleName);
    } catch (java.util.MissingResourceException e) {
      // ids are logged as they are
    }
    return new Logger(java.util.logging.Logger.getLogger(clazz.getName()), bundle);
  }

  public boolean isFinestEnabled()
  {
    return m_logger.isLoggable(java.util.logging.Level.FINEST);
  }

  public void finest(String message)
  {
    m_logger.finest(message);
  }

  private String text(String msgId, Object[] params)
  {
    String text = msgId;
    if (m_bundle != null && m_bundle.containsKey(msgId))
      text = msgId + ": " + m_bundle.getString(msgId);
    return (params == null || params.length == 0) ? text : java.text.MessageFormat.format(text, params);
  }

  public void severe(String msgId, Object[] params)
  {
    m_logger.severe(text(msgId, params));
  }

  public void severe(String msgId, Throwable cause)
  {
    m_logger.log(java.util.logging.Level.SEVERE, text(msgId, null), cause);
  }

  public static void disableAutoPrefixForLoggers()
  {
    s_autoPrefix = false;
  }

  public static boolean isAutoPrefixEnabled()
  {
    return s_autoPrefix;
  }
}
