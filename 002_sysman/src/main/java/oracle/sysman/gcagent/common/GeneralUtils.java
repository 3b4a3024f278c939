/*
 * General helpers of the agent: those of oracle.sysman.common.GeneralUtils (argument checks,
 * parseInt) and lenient long parsing, timestamps for display,
 * null-safe comparison (of values and of lists in any order), hash codes, unchecked rethrowing, sorted insertion and a few facts about
 * the running JVM.
 */
package oracle.sysman.gcagent.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.BiPredicate;

public class GeneralUtils extends oracle.sysman.common.GeneralUtils
{
  /** The format of getTimestamp when the caller gives none. */
  public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS z";

  public static long parseLong(String text, long defaultValue)
  {
    if (text == null)
      return defaultValue;
    try
    {
      return Long.parseLong(text.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  /** The current time as text. */
  public static String getTimestamp()
  {
    return getTimestamp(System.currentTimeMillis());
  }

  /** The time in milliseconds since the epoch as text. */
  public static String getTimestamp(long time)
  {
    return getTimestamp(TIMESTAMP_FORMAT, time);
  }

  /** As getTimestamp(time), but a time of 0 or less (not set) gives notSetText. */
  public static String getTimestamp(long time, String notSetText)
  {
    return (time <= 0L) ? notSetText : getTimestamp(time);
  }

  public static String getTimestamp(String format, long time)
  {
    return new SimpleDateFormat(format).format(new Date(time));
  }

  public static String getTimestamp(String format, Date time)
  {
    return new SimpleDateFormat(format).format(time);
  }

  /** True when both are null or they are equal. */
  public static boolean equalOrNull(Object one, Object two)
  {
    return (one == null) ? (two == null) : one.equals(two);
  }

  /**
   * True when the lists (null counts as empty) are of one size and each element of listA has an
   * equal one in listB by the test, in any order.
   */
  public static <T> boolean sameElements(List<T> listA, List<T> listB, BiPredicate<T, T> equal)
  {
    int sizeA = (listA == null) ? 0 : listA.size();
    int sizeB = (listB == null) ? 0 : listB.size();
    if (sizeA != sizeB)
      return false;
    for (int i = 0; i < sizeA; i++)
    {
      T a = listA.get(i);
      if (listB.stream().noneMatch(b -> equal.test(a, b)))
        return false;
    }
    return true;
  }

  /** Combines the values: seed, then for each value result = result * multiplier + value. */
  public static int hashCode(int seed, int multiplier, int[] values)
  {
    int result = seed;
    for (int value : values)
      result = result * multiplier + value;
    return result;
  }

  /** False for null, else the value. */
  public static boolean safeBooleanEval(Boolean value)
  {
    return (value != null) && value.booleanValue();
  }

  /**
   * Throws the cause itself when it is unchecked; a checked cause is wrapped in a
   * RuntimeException with the message.
   */
  public static void throwUncheckedException(String message, Throwable cause)
  {
    if (cause instanceof RuntimeException)
      throw (RuntimeException) cause;
    if (cause instanceof Error)
      throw (Error) cause;
    throw new RuntimeException(message, cause);
  }

  /** The throwable's stack trace as printStackTrace writes it. */
  public static String throwableStackTrace(Throwable t)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  /** Inserts the item before the first element the comparator orders after it. */
  public static <T> void addSorted(List<T> list, T item, Comparator<? super T> comparator)
  {
    int index = Collections.binarySearch(list, item, comparator);
    if (index < 0)
      index = -index - 1;
    else
    {
      // among equal elements the new one goes last
      while (index < list.size() && comparator.compare(list.get(index), item) == 0)
        index++;
    }
    list.add(index, item);
  }

  /** The heap in use, committed and at most, in MB. */
  public static String getMemoryUsageMsg()
  {
    Runtime rt = Runtime.getRuntime();
    long mb = 1024L * 1024L;
    return "heap used=" + ((rt.totalMemory() - rt.freeMemory()) / mb) + "MB, committed="
        + (rt.totalMemory() / mb) + "MB, max=" + (rt.maxMemory() / mb) + "MB";
  }

  /** Where the loader finds the class file, or null when it cannot say. */
  public static URL getClassURL(Class<?> theClass, ClassLoader loader)
  {
    return loader.getResource(theClass.getName().replace('.', '/') + ".class");
  }
}
