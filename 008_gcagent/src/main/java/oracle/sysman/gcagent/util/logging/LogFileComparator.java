/*
 * Orders a log file and its rollovers (<base>, <base>.1, <base>.2, ...) by rollover number: the
 * base file counts as 0. Ascending puts the base file first (newest first); descending puts the
 * highest rollover first, so the files come oldest first.
 */
package oracle.sysman.gcagent.util.logging;

import java.io.File;
import java.util.Comparator;

public class LogFileComparator implements Comparator<File>
{
  private final String baseLogFileName;
  private final boolean ascending;

  public LogFileComparator(String baseLogFileName, boolean ascending)
  {
    this.baseLogFileName = baseLogFileName;
    this.ascending = ascending;
  }

  public String getBaseLogFileName()
  {
    return baseLogFileName;
  }

  public int compare(File one, File two)
  {
    int order = Integer.compare(rollover(one), rollover(two));
    return ascending ? order : -order;
  }

  /** The rollover number of the file: 0 for the base file, n for <base>.n. */
  private int rollover(File file)
  {
    String name = file.getName();
    if (name.length() <= baseLogFileName.length() + 1 || !name.startsWith(baseLogFileName + "."))
      return 0;
    try
    {
      return Integer.parseInt(name.substring(baseLogFileName.length() + 1));
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }
}
