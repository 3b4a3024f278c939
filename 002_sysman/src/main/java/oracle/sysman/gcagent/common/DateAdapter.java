/*
 * Converts between dates, calendars and their text forms.
 */
package oracle.sysman.gcagent.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateAdapter
{
  /** The format of dateToString when the caller gives none. */
  public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS z";

  public static String dateToString(Date date)
  {
    return dateToString(date, DEFAULT_FORMAT);
  }

  /** The date in the SimpleDateFormat pattern; null gives null. */
  public static String dateToString(Date date, String format)
  {
    return (date == null) ? null : new SimpleDateFormat(format).format(date);
  }

  public static Date StringTodate(String text, String format)
      throws ParseException
  {
    return new SimpleDateFormat(format).parse(text);
  }

  /** A calendar of the default time zone set to the date; null gives null. */
  public static Calendar dateToCalendar(Date date)
  {
    if (date == null)
      return null;
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal;
  }
}
