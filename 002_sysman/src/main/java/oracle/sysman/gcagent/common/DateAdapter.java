/*
 * Turns dates into the agent's text form (yyyy-MM-dd HH:mm:ss, local time, unless a pattern is
 * given) and back.
 */
package oracle.sysman.gcagent.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateAdapter
{
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String dateToString(Date date)
    {
        return dateToString(date, DEFAULT_FORMAT);
    }

    public static String dateToString(Date date, String pattern)
    {
        return (date == null) ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date StringTodate(String text, String pattern) throws ParseException
    {
        return new SimpleDateFormat(pattern).parse(text);
    }
}
