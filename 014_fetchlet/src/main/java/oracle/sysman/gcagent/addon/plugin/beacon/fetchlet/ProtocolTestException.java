/*
 * The failure of a protocol test. Its message is the test's message bundle text for a key, with
 * the given arguments; the result row the test had reached (status, timings, message) can be
 * attached so that the fetchlet still reports it.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ProtocolTestException extends Exception
{
  private static final long serialVersionUID = 1L;

  private Object[] result = null;

  public ProtocolTestException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ProtocolTestException(String key, String[] args, Throwable cause, ResourceBundle bundle)
  {
    super(bundleMessage(key, args, bundle), cause);
  }

  /**
   * The bundle text of the key with the arguments put in; the key itself when the bundle has no
   * such text.
   */
  static String bundleMessage(String key, Object[] args, ResourceBundle bundle)
  {
    String text;
    try {
      text = bundle.getString(key);
    } catch (MissingResourceException | NullPointerException e) {
      return key;
    }
    return (args == null) ? text : MessageFormat.format(text, args);
  }

  public void setResult(Object[] result)
  {
    this.result = result;
  }

  public Object[] getResult()
  {
    return result;
  }
}
