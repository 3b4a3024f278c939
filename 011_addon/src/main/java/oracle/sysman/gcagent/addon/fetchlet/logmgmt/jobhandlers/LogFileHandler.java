/*
 * Scans one monitored log file and its rotated siblings for lines matching the context's patterns,
 * resuming where the previous collection stopped. executeJob stores the context and calls
 * parseFilePattern. That method loads the saved state (offset, line number, last line content and
 * timestamp) from a per-target state file keyed by the log path, decides where to start, and calls
 * matchFileForPattern for each file. matchFileForPattern counts whole-line matches into each
 * LogPattern. For the live log file during a metric collection, it also saves the new position
 * through updateState. The instance holds the context between these calls, so one handler serves
 * one job at a time.
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt.jobhandlers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics.LogContextObj;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics.LogPattern;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.util.CommonUtils;
import oracle.sysman.gcagent.common.FileUtils;

public class LogFileHandler implements JobHandler<LogContextObj>
{
  private static final Logger m_logger = LoggerFactory.getLogger(LogFileHandler.class);
  private LogContextObj ctxObj         = null;
  /**
   * Set at the start of each parse from the collection interval. A positive interval means a
   * periodic metric collection, and only such a collection writes state after reading.
   */
  private boolean isMetricCollection   = true;

  @Override
  public void executeJob(LogContextObj ctxObj) throws Exception 
  {
    this.ctxObj  = ctxObj;
    parseFilePattern();
  }

  private void parseFilePattern() 
  {
    isMetricCollection   = ctxObj.getCollectionInterval() > 0;
    RandomAccessFile rndFile = null; 
    Long offsetPosition      =  0L;
    Long lineNumber          = 0L;
    File[] files             = null;
    Long lTimeStamp          = 0L;
    boolean noAlert          = false;
    Properties props         = readState();

    if (null != props && !props.isEmpty()) 
    {
      if(m_logger.isDebugEnabled()) {
        m_logger.debug("Getting all state information for the log metric collection");
      }

      lTimeStamp      = new Long(props.getProperty("timestamp"));
      Long lOffset    = new Long(props.getProperty("offset", "0"));
      String lineContent   =       props.getProperty("content");
      Long lineNum    = new Long(props.getProperty("linenumber", "0"));
      // The saved offset applies only to files[0]. It is used only when the line found there still
      // matches the saved content; otherwise reading starts at offset 0.
      files           = CommonUtils.getSortedRotatedFiles(ctxObj.getLogFilePath(), lTimeStamp);

      if (files.length > 0) 
      {
        try 
        {
          if (checkIfLineMatches(files[0], lineContent, lOffset) ) 
          {
            offsetPosition  = lOffset;
            lineNumber      = lineNum;

            if(m_logger.isDebugEnabled()) {
              m_logger.debug("There is an offset match for the file");
            }
          }
        } 
        catch (Exception e) 
        {
          // A failed check is recorded in the context's errors, for example when missing saved
          // content makes contains throw. The offsets stay 0, so the file is read from its start.
          ctxObj.getErrorMsgs().add("The offset matching failed for file " + files[0].getAbsolutePath() + " ,continuing from the beginning of the file");
          m_logger.error("The offset matching failed for file " + files[0].getAbsolutePath() + " ,continuing from the beginning of the file", e);
        }
      }
    }
    else 
    {
      if(m_logger.isDebugEnabled()) {
        m_logger.debug("First log file metric collection for the target");
      }

      // With no saved state, a metric collection looks back one interval but sets noAlert, so this
      // first pass only reads lines to record a starting position and counts nothing. With a 60000
      // ms interval, files chosen for the last minute are read silently. A run whose interval is
      // not positive looks back one hour and counts matches.
      if (isMetricCollection) 
      {
        noAlert         = true;              
        lTimeStamp      = System.currentTimeMillis() - ctxObj.getCollectionInterval();
      } 
      else 
      {
        lTimeStamp      = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
      }

      files           = CommonUtils.getSortedRotatedFiles(ctxObj.getLogFilePath(), lTimeStamp);
    }

    if (files.length <= 0) 
    {
      ctxObj.setMsg("No matching file pattern found");

      // With existing state but no files, only the timestamp is refreshed, so the saved offset and
      // content survive for a later run.
      if (null != props && !props.isEmpty()) 
      {
        updateStateWithTimeStamp();

        if(m_logger.isDebugEnabled()) {
          m_logger.debug("No log files were picked up for this collection , so just updating the state and leaving");
        }
      }
    } 
    else 
    {
      for (File rotFile : files) 
      {
        if(m_logger.isDebugEnabled()) {
          m_logger.debug("Each rotated file : " + rotFile.getName());
        }

        try 
        {
          Long newOffset;
          // When the helper returns an offset other than the resume point, the file is flagged as
          // size-ignored and reading starts at the returned offset instead.
          newOffset = CommonUtils.getNewOffsetForFileAboveMaxSize(rotFile, ctxObj.getFileOffsetSizeInMB(), offsetPosition);

          if (!newOffset.equals(offsetPosition)) 
          {
            ctxObj.setIsSizeIgnored(true);
            offsetPosition = newOffset;

            if(m_logger.isDebugEnabled()) {
              m_logger.debug("This log file is huge " + rotFile.getAbsolutePath());
            }
          }
          matchFileForPattern(rotFile, offsetPosition, lineNumber, noAlert);
        } 
        catch (Exception e) 
        {
          // A failure in one file is recorded, and the loop continues with the next file.
          ctxObj.getErrorMsgs().add("Issue while pattern matching for file" + rotFile.getAbsolutePath() + "\n" + e.getMessage());
          m_logger.error("Issue while pattern matching for file" + rotFile.getAbsolutePath(), e);
        }

        // Reset after every file, so only the first file resumes part-way through and later files
        // are read from their start.
        lineNumber         = 0L;
        offsetPosition     = 0L;
      }
    }
  }

  private void matchFileForPattern(File rotFile, Long offsetPosition, Long lineNumber, boolean noAlert) throws Exception 
  {
    if(m_logger.isDebugEnabled()) {
      m_logger.debug("in matchFileForPattern() " + rotFile.getName()+"  "+ offsetPosition + " " +lineNumber);
    }

    List<LogPattern> allLogPatterns             = ctxObj.getPatternList();
    RandomAccessFile rndFile                 = new RandomAccessFile(rotFile, "r");
    String line                              = null;
    long prevPointer                         = 0;
    long currPointer                         = 0;
    String lastLine                          = null;
    rndFile.seek(offsetPosition);

    if(m_logger.isDebugEnabled()) {
      m_logger.debug("Seeking the offset position"); 
    }

    // The saved offset points into the line read last time, so the rest of that line is skipped to
    // avoid counting it twice. An offset from the size limit is moved to the next line boundary
    // the same way.
    if (offsetPosition > 0) 
    {
      rndFile.readLine();
    }

    // The reader shares the RandomAccessFile's descriptor, so it continues from the position
    // reached by the seek and skip. It decodes with the platform default charset, while offsets
    // are byte positions.
    FileReader fileReader = new FileReader(rndFile.getFD());
    BufferedReader buffReader = new BufferedReader(fileReader);
    try 
    {
      while ((line = buffReader.readLine()) != null) 
      {
        currPointer             = rndFile.getFilePointer();
        lastLine                = line;

        if (!noAlert) 
        {
          for (LogPattern logPattern : allLogPatterns) 
          {
            String matchPattern      = logPattern.getMatchPattern();
            String ignorePattern     = logPattern.getIgnorePattern();

            // matches requires the whole line to match. A line that also wholly matches a
            // non-empty ignore pattern is not counted.
            if (null == ignorePattern || ignorePattern.isEmpty()) 
            {
              if (line.matches(matchPattern)) 
              {
                logPattern.setOccurrences(logPattern.getOccurrences() + 1);
                logPattern.incrementCountForFile(rotFile.getAbsolutePath());                                    
              }
            } 
            else 
            {
              if (line.matches(matchPattern) && !line.matches(ignorePattern)) 
              {
                logPattern.setOccurrences(logPattern.getOccurrences() + 1);
                logPattern.incrementCountForFile(rotFile.getAbsolutePath());  
              }
            }
          }
        }

        lineNumber++;
      }
    } 
    finally 
    {
      FileUtils.silentClose(rndFile);
      FileUtils.silentClose(fileReader);
      FileUtils.silentClose(buffReader);
    }

    // The saved offset is the last recorded file pointer, moved back over one line terminator, minus
    // the byte length of the last line. The buffered reader reads ahead, so that pointer is where
    // reading stopped rather than the end of the line. For a file "ab\ncd\n" read to its end, 6
    // minus 1 minus 2 gives 3, the start of "cd"; on the next run checkIfLineMatches reads "cd" there.
    if (null != lastLine) 
    {
      long lineEnd = currPointer;
      RandomAccessFile endFile = new RandomAccessFile(rotFile, "r");
      try 
      {
        if (lineEnd > 0) 
        {
          endFile.seek(lineEnd - 1);
          if (endFile.read() == '\n') 
          {
            lineEnd--;
          }
        }
        if (lineEnd > 0) 
        {
          endFile.seek(lineEnd - 1);
          if (endFile.read() == '\r') 
          {
            lineEnd--;
          }
        }
      } 
      finally 
      {
        endFile.close();
      }
      prevPointer = lineEnd - lastLine.getBytes().length;
    }

    //update the state only if the file in consideration is the targeted log file and
    //the collection is a metric collection (positive collection interval)
    if(null != lastLine && rotFile.getAbsolutePath().equals(new File(ctxObj.getLogFilePath()).getAbsolutePath()) && isMetricCollection) 
    {
      // Rotated siblings are read but their position is never saved, because the state key is the
      // configured log path. Runs whose interval is not positive never write state here.
      updateState(prevPointer, lineNumber, lastLine);

      if(m_logger.isDebugEnabled()) {
        m_logger.debug("State is updated for the most recent log file in the list " + ctxObj.getLogFilePath());
      }
    }
  }

  /**
   * Any failure, including a missing state directory, is recorded in the context's errors and
   * turned into empty Properties. parseFilePattern treats that as a first collection.
   */
  private Properties readState() 
  {
    try 
    {
      String stateFilePath               = getStateFilePath();
      Properties props                   = CommonUtils.getStateProperties(stateFilePath, getStateKey());
      return props;
    } 
    catch (Exception ex) 
    {
      ctxObj.getErrorMsgs().add(ex.getMessage());

      if(m_logger.isDebugEnabled()) {
        m_logger.debug("readState(): no state properties for state key= " + getStateKey());
      }
      return new Properties();
    }
  }

  /**
   * Update State
   */
  private void updateState(Long offSetPointer, Long lineNumber, String lastLine) 
  {
    try 
    {
      String stateFilePath     = getStateFilePath();   
      // State is one string of key=value pairs joined by %%, such as
      // offset=4%%timestamp=T%%linenumber=2%%content=cd%%. The timestamp is the save time, which
      // the next run passes to getSortedRotatedFiles.
      String newState = new StringBuilder()
          .append("offset").append("=").append(offSetPointer).append("%%")
          .append("timestamp").append("=").append(System.currentTimeMillis()).append("%%")
          .append("linenumber").append("=").append(lineNumber).append("%%")
          .append("content").append("=").append(lastLine).append("%%")
          .toString();

      String key = getStateKey();

      if (m_logger.isDebugEnabled()) 
      {
        m_logger.debug("State File path : " + stateFilePath);
        m_logger.debug("State Key : " + key);
      }

      CommonUtils.updateStateProperties(stateFilePath, key, newState);
    } 
    catch (Exception ex) 
    {
      // Save failures are recorded and logged but not thrown, so the collection still completes.
      ctxObj.getErrorMsgs().add("Updating the state failed ," + ex.getMessage());
      m_logger.error("Updating the state failed", ex);
    }
  }

  /**
   * Rewrites the saved offset, line number and content with a fresh timestamp. A run that found no
   * files thus moves its time window forward without losing its position.
   */
  private void updateStateWithTimeStamp() 
  {
    Properties props      = readState();
    Long lOffset         = new Long(props.getProperty("offset", "0"));
    String lineContent    =       props.getProperty("content");
    Long lineNum         = new Long(props.getProperty("linenumber", "0"));

    updateState(lOffset, lineNum, lineContent);
  }

  /**
   * Reads the line at the saved byte position and accepts it when it is non-blank and contained in
   * the saved content. A position that lands part-way into the saved line therefore still counts.
   * A null content makes contains throw, and the caller reports that.
   */
  private boolean checkIfLineMatches(File file, String content, Long position) throws Exception 
  {
    RandomAccessFile rndFile = new RandomAccessFile(file, "r");

    try 
    {
      if (null == rndFile) 
      {
        return false;
      }

      rndFile.seek(position);
      String currLine  = rndFile.readLine();

      if (m_logger.isDebugEnabled()) {
        m_logger.debug("Log File Name : " + file.getAbsolutePath());
        m_logger.debug("Content to match : " + content);
        m_logger.debug("Current Line : " + currLine);
        m_logger.debug("Seek position : " + position);
      }

      if (null == currLine || currLine.trim().isEmpty() || !content.contains(currLine)) 
      {
        return false;
      }
    } 
    finally 
    {
      rndFile.close();
    }

    return true;
  }

  /**
   * All log files of one target share a single state file named after the target identifier.
   * Without a state directory a FetchletException is thrown.
   */
  private String getStateFilePath() throws FetchletException 
  {
    String stateLocation = CommonUtils.getStateFileDir();

    if (null != stateLocation && !stateLocation.isEmpty()) 
    {
      String stateFilePath = FileUtils.connect(stateLocation, "LogMonitoringFetchlet_" + ctxObj.getTargetIdentifier() + ".txt");
      if (m_logger.isDebugEnabled()) {
        m_logger.debug("getStateFilePath() : " + stateFilePath);
      }
      return stateFilePath;
    }
    throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, "No state file location available");
  }

  /**
   * The configured log path keys the entry, so rotated files share the state of their live file.
   */
  private String getStateKey() 
  {
    return ctxObj.getLogFilePath();
  }  
}
