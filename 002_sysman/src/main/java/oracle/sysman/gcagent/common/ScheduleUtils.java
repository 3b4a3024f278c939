/*
 * Turns the times of schedules into the text that logs and schedules show: a date and time of day
 * as "yyyy-MM-dd HH:mm:ss", and splits a time into its day (truncated to midnight) and its time of
 * day as "HH:mm:ss", both in the default time zone.
 */
package oracle.sysman.gcagent.common;

import java.text.ParseException;
import java.util.Date;

public class ScheduleUtils
{
  public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  public static final String DATE_FORMAT = "yyyy-MM-dd";
  public static final String TIME_FORMAT = "HH:mm:ss";

  public static String getDateTimeComponent(Date date)
  {
    return DateAdapter.dateToString(date, DATE_TIME_FORMAT);
  }

  /** The date at midnight of its day. */
  public static Date truncateDate(Date date)
      throws ParseException
  {
    return DateAdapter.StringTodate(DateAdapter.dateToString(date, DATE_FORMAT), DATE_FORMAT);
  }

  /** The time of day of the date. */
  public static String getTimeComponent(Date date)
  {
    return DateAdapter.dateToString(date, TIME_FORMAT);
  }
}
