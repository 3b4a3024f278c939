/*
 * Date text for output file names.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
  /** The current local time as yyyyMMddHHmmss, for example 20240131235959. */
  public static String getYYYYMMDDhhmmss() {
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
  }
}
