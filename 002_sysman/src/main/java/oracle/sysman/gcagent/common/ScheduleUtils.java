/*
 * Turns the times of schedules into the text that logs and schedules show: a date and time of day
 * as "yyyy-MM-dd HH:mm:ss".
 */
package oracle.sysman.gcagent.common;

import java.util.Date;

public class ScheduleUtils
{
  public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static String getDateTimeComponent(Date date)
  {
    return DateAdapter.dateToString(date, DATE_TIME_FORMAT);
  }
}
