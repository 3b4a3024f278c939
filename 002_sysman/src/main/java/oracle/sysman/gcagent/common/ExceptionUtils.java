/*
 * Turns an exception and its chain of causes into one line of text.
 */
package oracle.sysman.gcagent.common;

public class ExceptionUtils
{
  /**
   * "Type: message" of the throwable and of each cause, joined with " <- ", for example
   * "java.io.IOException: write failed <- java.net.SocketException: Broken pipe".
   */
  public static String stackedMessage(Throwable t)
  {
    StringBuilder sb = new StringBuilder();
    for (Throwable cur = t; cur != null; cur = (cur.getCause() == cur) ? null : cur.getCause())
    {
      if (sb.length() > 0)
        sb.append(" <- ");
      sb.append(cur.getClass().getName());
      if (cur.getMessage() != null)
        sb.append(": ").append(cur.getMessage());
    }
    return sb.toString();
  }

  /** The stacked message, with the place the first throwable was raised, for a log line. */
  public static String stackedMessageForLog(Throwable t)
  {
    String msg = stackedMessage(t);
    StackTraceElement[] trace = (t == null) ? null : t.getStackTrace();
    if (trace != null && trace.length > 0)
      msg += " (at " + trace[0] + ")";
    return msg;
  }
}
