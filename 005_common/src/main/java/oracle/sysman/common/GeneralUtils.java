/*
 * General helpers of code shared by the agent and its companion processes: argument checks and
 * lenient number parsing.
 */
package oracle.sysman.common;

public class GeneralUtils
{
  /** Throws IllegalArgumentException with the message when the argument is null. */
  public static void checkNullArg(Object arg, String message)
  {
    if (arg == null)
      throw new IllegalArgumentException(message);
  }

  /** The number in the (trimmed) text, or the default when the text is null or no number. */
  public static int parseInt(String text, int defaultValue)
  {
    if (text == null)
      return defaultValue;
    try
    {
      return Integer.parseInt(text.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }
}
