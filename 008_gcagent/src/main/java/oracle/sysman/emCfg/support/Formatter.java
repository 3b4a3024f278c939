/*
 * Conversions of the values the configuration framework stores. A secret is kept as a
 * comma-separated list of hex strings, each the bytes of one part of the text in UTF-8.
 */
package oracle.sysman.emCfg.support;

import java.nio.charset.StandardCharsets;

public class Formatter
{
  public static String[] hexArrayStringMD5ToNormalStringArray(String hexArray)
  {
    String[] parts = hexArray.split(",");
    String[] result = new String[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      String hex = parts[i].trim();
      if (hex.length() % 2 != 0)
        throw new IllegalArgumentException("Not a hex string: " + hex);
      byte[] bytes = new byte[hex.length() / 2];
      for (int b = 0; b < bytes.length; b++)
        bytes[b] = (byte) Integer.parseInt(hex.substring(2 * b, 2 * b + 2), 16);
      result[i] = new String(bytes, StandardCharsets.UTF_8);
    }
    return result;
  }
}
