/*
 * Localized prompts and messages of the metric command-line tools, read from a resource bundle
 * by message id. Parameters fill {0}, {1}... of the text; an id the bundle lacks is shown as is.
 */
package oracle.sysman.gcagent.addon.cli.muws.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundle
{
  /** Bundle of the metric tools' messages. */
  public static final String DEFAULT_BUNDLE = "oracle.sysman.gcagent.addon.cli.muws.util.MetricClientMsg";

  private final ResourceBundle bundle;

  public MessageBundle(String bundleName)
  {
    this.bundle = ResourceBundle.getBundle(bundleName);
  }

  public String getLocalizedMessage(String msgID, String[] params)
  {
    String text;
    try {
      text = bundle.getString(msgID);
    } catch (MissingResourceException e) {
      text = msgID;
    }
    if (params == null || params.length == 0)
      return text;
    return MessageFormat.format(text.replace("'", "''"), (Object[]) params);
  }
}
