/*
 * One match pattern of a monitored log file, with its ignore pattern, and what a scan counted for
 * it: the occurrences in all files read and per file. The patterns are kept as given (for
 * reporting) and as the regular expressions a whole line is tested against: a given pattern may
 * match anywhere in the line.
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogPattern
{
  private final String orig_matchPattern;
  private final String orig_ignorePattern;
  private final String matchPattern;
  private final String ignorePattern;
  private Integer occurrences = 0;
  private final Map<String, Integer> rotatedFileMap = new LinkedHashMap<String, Integer>();

  public LogPattern(String matchPattern, String ignorePattern)
  {
    this.orig_matchPattern  = matchPattern;
    this.orig_ignorePattern = ignorePattern;
    this.matchPattern       = anywhereInLine(matchPattern);
    this.ignorePattern      = anywhereInLine(ignorePattern);
  }

  private static String anywhereInLine(String pattern)
  {
    return (pattern == null || pattern.isEmpty()) ? pattern : ".*(?:" + pattern + ").*";
  }

  public String getOrig_matchPattern()
  {
    return orig_matchPattern;
  }

  public String getOrig_ignorePattern()
  {
    return orig_ignorePattern;
  }

  public String getMatchPattern()
  {
    return matchPattern;
  }

  public String getIgnorePattern()
  {
    return ignorePattern;
  }

  public Integer getOccurrences()
  {
    return occurrences;
  }

  public void setOccurrences(Integer occurrences)
  {
    this.occurrences = occurrences;
  }

  public void incrementCountForFile(String filePath)
  {
    Integer count = rotatedFileMap.get(filePath);
    rotatedFileMap.put(filePath, (count == null) ? 1 : count + 1);
  }

  /**
   * The occurrences per file read, in the order the files were read.
   */
  public Map<String, Integer> getRotatedFileMap()
  {
    return rotatedFileMap;
  }
}
