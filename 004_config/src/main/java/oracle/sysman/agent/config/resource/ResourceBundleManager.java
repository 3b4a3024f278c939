/*
 * Looks up the agent configuration messages in the ConfigResourceBundleMsg family for the default
 * locale. A text with arguments is formatted with java.text.MessageFormat; a text without is
 * returned as it stands. A key the bundle lacks is returned itself.
 */
package oracle.sysman.agent.config.resource;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceBundleManager
{
  public static String getString(String key)
  {
    ResourceBundle bundle = ConfigResourceBundleMsg.getResBundle();
    try
    {
      return bundle == null ? key : bundle.getString(key);
    }
    catch (java.util.MissingResourceException e)
    {
      return key;
    }
  }

  public static String getString(String key, String[] args)
  {
    return MessageFormat.format(getString(key), (Object[]) args);
  }
}
