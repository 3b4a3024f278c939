/*
 * String helpers of the compliance collection: replaceAll puts a replacement text in place of
 * every occurrence of one character.
 */
package oracle.sysman.gcagent.addon.gccompliance.ccc.util;

public class StringUtil
{
  public static String replaceAll(String text, char find, String replacement)
  {
    return text.replace(String.valueOf(find), replacement);
  }
}
