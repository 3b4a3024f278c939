/*
 * Text forms of fetchlet settings.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;
import java.util.Set;

public class StringParserUtil
{
  /**
   * The properties, less the names to skip, in the text form Properties.load reads back, without
   * the date comment.
   */
  public static String getPropertiesAsString(Properties properties, Set<String> skip) throws IOException
  {
    Properties kept = new Properties();
    for (String name : properties.stringPropertyNames())
      if (!skip.contains(name))
        kept.setProperty(name, properties.getProperty(name));
    StringWriter writer = new StringWriter();
    kept.store(writer, null);
    String text = writer.toString();
    return text.startsWith("#") ? text.substring(text.indexOf('\n') + 1) : text;
  }
}
