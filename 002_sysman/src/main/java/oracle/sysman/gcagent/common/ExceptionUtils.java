/*
 * Exception helpers: the messages of an exception and its causes in one line.
 */
package oracle.sysman.gcagent.common;

public class ExceptionUtils
{
    public static String stackedMessage(Throwable t)
    {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause())
        {
            if (sb.length() > 0)
                sb.append(": caused by: ");
            sb.append(c.toString());
        }
        return sb.toString();
    }
}
