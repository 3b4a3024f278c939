/*
 * One log file to scan in a collection and what the scan found: the file, its patterns, the
 * collection interval (milliseconds; positive for a periodic metric collection), the target and
 * metric it is scanned for, the most it may read at once (MB), the executor to run on, and the
 * scan's message, errors and whether part of the file was skipped for its size.
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class LogContextObj
{
  private String           logFilePath;
  private List<LogPattern> patternList;
  private Long             collectionInterval = 0L;
  private String           targetIdentifier;
  private String           metricName;
  private Integer          fileOffsetSizeInMB;
  private Executor         executor;
  private String           msg;
  private final List<String> errorMsgs = new ArrayList<String>();
  private boolean          isSizeIgnored;

  public String getLogFilePath()
  {
    return logFilePath;
  }

  public void setLogFilePath(String logFilePath)
  {
    this.logFilePath = logFilePath;
  }

  public List<LogPattern> getPatternList()
  {
    return patternList;
  }

  public void setPatternList(List<LogPattern> patternList)
  {
    this.patternList = patternList;
  }

  public Long getCollectionInterval()
  {
    return collectionInterval;
  }

  public void setCollectionInterval(Long collectionInterval)
  {
    this.collectionInterval = collectionInterval;
  }

  public String getTargetIdentifier()
  {
    return targetIdentifier;
  }

  public void setTargetIdentifier(String targetIdentifier)
  {
    this.targetIdentifier = targetIdentifier;
  }

  public String getMetricName()
  {
    return metricName;
  }

  public void setMetricName(String metricName)
  {
    this.metricName = metricName;
  }

  public Integer getFileOffsetSizeInMB()
  {
    return fileOffsetSizeInMB;
  }

  public void setFileOffsetSizeInMB(Integer fileOffsetSizeInMB)
  {
    this.fileOffsetSizeInMB = fileOffsetSizeInMB;
  }

  public Executor getExecutor()
  {
    return executor;
  }

  public void setExecutor(Executor executor)
  {
    this.executor = executor;
  }

  public String getMsg()
  {
    return msg;
  }

  public void setMsg(String msg)
  {
    this.msg = msg;
  }

  public List<String> getErrorMsgs()
  {
    return errorMsgs;
  }

  public boolean getIsSizeIgnored()
  {
    return isSizeIgnored;
  }

  public void setIsSizeIgnored(boolean isSizeIgnored)
  {
    this.isSizeIgnored = isSizeIgnored;
  }
}
