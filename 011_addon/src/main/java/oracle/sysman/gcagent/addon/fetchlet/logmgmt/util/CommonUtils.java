/*
 * Helpers of the log monitoring fetchlet: where its state files live, the identifier a target's
 * state file is named by, the files that make up a log and its rotations, the read limit for big
 * files, and the saved scan state. A state file holds one entry per log path whose value is the
 * scan state as name=value pairs ended by "%%" (offset, timestamp, linenumber, content).
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

public class CommonUtils
{
  private static volatile String s_stateFileDir;

  public static void setStateFileDir(String stateFileDir)
  {
    s_stateFileDir = stateFileDir;
  }

  public static String getStateFileDir()
  {
    return s_stateFileDir;
  }

  /**
   * The target's type and name joined by "_", with every character that may not stand in a file
   * name replaced by "_".
   */
  public static String getTargetIdentifier(String targetName, String targetType) throws Exception
  {
    if (targetName == null || targetType == null)
    {
      throw new Exception("Target name and type are needed to identify the target, got "
                          + targetType + ":" + targetName);
    }
    return (targetType + "_" + targetName).replaceAll("[^A-Za-z0-9._-]", "_");
  }

  /**
   * The log file and its rotations (the files beside it whose names start with its name) that
   * were modified at or after the given time, oldest first; the log file itself comes last among
   * files of the same time.
   */
  public static File[] getSortedRotatedFiles(String logFilePath, Long sinceTimestamp)
  {
    final File logFile = new File(logFilePath).getAbsoluteFile();
    File dir = logFile.getParentFile();
    final long since = (sinceTimestamp == null) ? 0 : sinceTimestamp;
    File[] files = (dir == null) ? null : dir.listFiles(
        f -> f.isFile() && f.getName().startsWith(logFile.getName()) && f.lastModified() >= since);
    if (files == null)
    {
      return new File[0];
    }
    Arrays.sort(files, Comparator.comparingLong(File::lastModified)
                                 .thenComparing(f -> f.equals(logFile) ? 1 : 0));
    return files;
  }

  /**
   * Where to start reading a file so that at most maxSizeInMB megabytes are read: the given
   * offset when no limit is set or the rest of the file is within it, else that many megabytes
   * before the end.
   */
  public static Long getNewOffsetForFileAboveMaxSize(File file, Integer maxSizeInMB, Long offset)
  {
    if (maxSizeInMB == null)
    {
      return offset;
    }
    long max = maxSizeInMB * 1024L * 1024L;
    long length = file.length();
    return (length - offset > max) ? Long.valueOf(length - max) : offset;
  }

  /**
   * The saved state of one log; empty when there is none yet.
   */
  public static Properties getStateProperties(String stateFilePath, String key) throws IOException
  {
    Properties state = new Properties();
    String value = load(stateFilePath).getProperty(key);
    if (value != null)
    {
      for (String pair : value.split("%%"))
      {
        int eq = pair.indexOf('=');
        if (eq > 0)
        {
          state.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
        }
      }
    }
    return state;
  }

  public static synchronized void updateStateProperties(String stateFilePath, String key,
                                                        String value) throws IOException
  {
    Properties all = load(stateFilePath);
    all.setProperty(key, value);
    try (OutputStream out = new FileOutputStream(stateFilePath))
    {
      all.store(out, "log monitoring state");
    }
  }

  private static synchronized Properties load(String stateFilePath) throws IOException
  {
    Properties all = new Properties();
    if (new File(stateFilePath).isFile())
    {
      try (InputStream in = new FileInputStream(stateFilePath))
      {
        all.load(in);
      }
    }
    return all;
  }
}
