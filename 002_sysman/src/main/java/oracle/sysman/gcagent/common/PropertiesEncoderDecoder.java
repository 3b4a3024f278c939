/*
 * Writes name/value pairs as one line of text and reads them back: "name=value" pairs joined by
 * ';', with '\', '=' and ';' in names and values escaped by a backslash.
 */
package oracle.sysman.gcagent.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertiesEncoderDecoder
{
  public static String encodePairs(Map<String, String> pairs)
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : pairs.entrySet())
    {
      if (sb.length() > 0)
        sb.append(';');
      escape(sb, entry.getKey());
      sb.append('=');
      escape(sb, entry.getValue());
    }
    return sb.toString();
  }

  private static void escape(StringBuilder sb, String text)
  {
    String value = StringUtils.nonNullString(text);
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\\' || c == '=' || c == ';')
        sb.append('\\');
      sb.append(c);
    }
  }

  /** The pairs of the line, in order; null for null text, and none for empty text. */
  public static Map<String, String> decodePairs(String encoded)
  {
    if (encoded == null)
      return null;
    Map<String, String> pairs = new LinkedHashMap<String, String>();
    StringBuilder name = new StringBuilder();
    StringBuilder value = null;
    for (int i = 0; i < encoded.length(); i++)
    {
      char c = encoded.charAt(i);
      StringBuilder current = (value == null) ? name : value;
      if (c == '\\' && i + 1 < encoded.length())
        current.append(encoded.charAt(++i));
      else if (c == '=' && value == null)
        value = new StringBuilder();
      else if (c == ';')
      {
        pairs.put(name.toString(), (value == null) ? "" : value.toString());
        name.setLength(0);
        value = null;
      }
      else
        current.append(c);
    }
    if (name.length() > 0 || value != null)
      pairs.put(name.toString(), (value == null) ? "" : value.toString());
    return pairs;
  }
}
