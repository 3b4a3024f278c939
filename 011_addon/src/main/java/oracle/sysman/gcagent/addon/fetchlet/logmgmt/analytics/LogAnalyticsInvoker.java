/*
 * Turns the fetchlet's argument map into per-file log contexts and hands them to the worker pool.
 * execute splits the -d value into entries, each holding a file pattern, a match pattern and an
 * ignore pattern. It expands each file pattern through getFinalFilePathList and merges entries
 * that resolve to the same path into one LogContextObj carrying several LogPatterns. Path
 * expansion accepts a file, a directory or a name with '*' wildcards. It then collapses rotated
 * siblings with getFileGroups and getFileNameKey, so only the newest file of each group is
 * monitored. The contexts are passed to LogExecutorService.startProcess, and its result is
 * returned.
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.workerthreads.LogExecutorService;

/*
 * Process file for pattern match
 */
public class LogAnalyticsInvoker 
{
  private static final Logger m_logger = LoggerFactory.getLogger(LogAnalyticsInvoker.class);

  /**
   * Keys of the argument map read by execute. -d, -m, -c and -t are required and -mb is optional;
   * delimiter separates the fields within one -d entry.
   */
  public static final String table_data     = "-d";
  public static final String coll_int       = "-c";
  public static final String target_id      = "-t";
  public static final String me_name        = "-m";
  public static final String maxRead_MB     = "-mb";
  public static final String delimiter      = ",";


  /**
   * Null, empty or blank input gives an empty list. Paths come back in the HashMap iteration order
   * of their groups. The exception is when fewer than two files are found: those are returned in
   * discovery order without grouping.
   */
  public static List<String> getFinalFilePathList(String filePathName) {
    List<String> finalFilePathList = new ArrayList<String>();

    if(filePathName != null && !filePathName.isEmpty()) {

      Set<String> finalFilePathSet = new LinkedHashSet<String>();
      String trimFilePath          = filePathName.trim();

      if(trimFilePath.isEmpty()) {
        return finalFilePathList;
      }

      // A path that does not exist is treated as a glob on its last name component, and it is
      // resolved only inside an existing parent directory.
      File trimFile = new File(trimFilePath);
      if (!trimFile.exists()) {
        File parentFile = trimFile.getParentFile();
        if (parentFile == null || !parentFile.isDirectory()) {
          return finalFilePathList;
        }
        String globPattern  = trimFile.getName();

        // Only '*' is translated; every other character keeps its regex meaning, so in 'app.log*'
        // the dot matches any character. The whole file name must match, and a name with other
        // regex metacharacters can make Pattern.compile throw PatternSyntaxException to the
        // caller.
        String regexPattern = globPattern.replace("*", ".*");
        final Pattern pattern = Pattern.compile(regexPattern);
        FilenameFilter filter = new FilenameFilter() {
          @Override
          public boolean accept(File directory, String fileName) {
            return pattern.matcher(fileName).matches();
          }
        };

        File[] childFiles = parentFile.listFiles(filter);
        if (null == childFiles || childFiles.length <= 0) { return finalFilePathList; }

        for (File childFile : childFiles) {
          // Subdirectories that match the pattern are skipped; only regular files are collected,
          // as absolute paths.
          if (childFile.isFile()) {
            String absoluteFilePath = childFile.getAbsolutePath();
            finalFilePathSet.add(absoluteFilePath);
          }
        }
      } 
      else {
        if (trimFile.isFile()) {
          // An existing file is kept in its trimmed form as given, not made absolute, so a
          // relative argument stays relative.
          finalFilePathSet.add(trimFilePath);
        } else if (trimFile.isDirectory()) {
          File[] dirFiles = trimFile.listFiles();

          if (null == dirFiles) {
            return finalFilePathList;
          }

          for (File dirFile : dirFiles) {
            String absoluteFilePath = null;
            if (dirFile.isFile()) {
              absoluteFilePath = dirFile.getAbsolutePath();
              finalFilePathSet.add(absoluteFilePath);                            
            }
          }
        }
      }

      List<String> filePaths = new ArrayList<String>();
      // The LinkedHashSet drops duplicate paths while keeping the order in which they were found.
      filePaths.addAll(finalFilePathSet);

      if (filePaths.size() < 2) {        
        return filePaths;                                        
      }

      // Files in one directory whose names reduce to the same letters-only key are treated as one
      // log and its rotations. For example, /logs/app.log, /logs/app.log.1 and /logs/app.log.2 all
      // get the key /logs/applog.
      HashMap<String, List<String>> fileGroups = getFileGroups(filePaths);
      for (Map.Entry<String, List<String>> fileGroup : fileGroups.entrySet()) 
      {
        List<String> fileNames = fileGroup.getValue();
        if (fileNames == null || fileNames.isEmpty()) {
          continue;
        }

        String originalFile    = "";
        long latestModified    = 0;
        // Keeps the file with the greatest lastModified. On a tie the first file listed wins,
        // because the comparison is strict.
        for (String fileName : fileNames) 
        {
          File file            = new File(fileName);
          long lastModified    = file.lastModified();
          if(lastModified > latestModified) 
          {
            originalFile     = fileName;
            latestModified   = lastModified;
          }
        }

        if(m_logger.isDebugEnabled()) {
          m_logger.debug("Final selected original files for processing : " + originalFile);
        }
        finalFilePathList.add(originalFile);
      }
    }
    return finalFilePathList;
  }

  /**
   * Two names share a key exactly when their ASCII letters, in order, are identical; 'server1.log'
   * and 'server2.log' both give 'serverlog'. For access logs the literal letters yyyyMMdd are also
   * removed, so 'access_log.yyyyMMdd' and 'access_log' followed by digits both reduce to
   * 'accesslog'.
   */
  private static String getFileNameKey(String fileName) 
  {
    //Remove all non-letter characters so that digits are ignored when comparing file names
    String fileNameKey = fileName.replaceAll("[^a-zA-Z]", "");
    if(fileNameKey.contains("access") && fileNameKey.contains("yyyyMMdd")){
      fileNameKey = fileNameKey.replace("yyyyMMdd", "");
    }
    if(m_logger.isDebugEnabled()) {
      m_logger.debug("The distinct files are: " + fileNameKey + " ==> " + fileName);
    }

    return fileNameKey;
  }

  private static HashMap<String, List<String>> getFileGroups(List<String> fileDirs) 
  {
    HashMap<String, List<String>> fileGroups = new HashMap<String, List<String>>();
    if (fileDirs == null || fileDirs.isEmpty()) {
      return fileGroups;
    }

    for (String filePath : fileDirs) 
    {
      File file            = new File(filePath);
      String fileName      = file.getName();
      String parentPath    = file.getParent();
      String key1         =  getFileNameKey(fileName);
      // The parent directory is part of the key, so identically named logs in different
      // directories are never merged.
      String key           = (parentPath == null) ? key1: parentPath + File.separator + key1;

      if (fileGroups.containsKey(key)) 
      {
        List<String> filesInGroup = (List<String>) fileGroups.get(key);
        filesInGroup.add(filePath);
      } 
      else 
      {
        List<String> filesInGroup = new ArrayList<String>();
        filesInGroup.add(filePath);
        fileGroups.put(key, filesInGroup);
      }
    }
    return fileGroups;
  }

  /**
   * Returns null when the map or any required argument is missing. A non-numeric -c value throws
   * NumberFormatException to the caller.
   */
  public static List<LogContextObj> execute(Map argsMap) throws Exception 
  {
    if (null == argsMap) {
      m_logger.error("Log file and pattern arguments map is null");
      return null;
    }

    Map<String, Object> argNameValuesMap = argsMap; 

    if (argNameValuesMap.get(table_data) == null || argNameValuesMap.get(me_name) == null ||
        argNameValuesMap.get(coll_int) == null || argNameValuesMap.get(target_id) == null) 
    {
      m_logger.error("Required arguments are null "+ argNameValuesMap.get(table_data) + argNameValuesMap.get(me_name) + argNameValuesMap.get(coll_int) + argNameValuesMap.get(target_id));
      return null;
    }

    HashMap<String, LogContextObj> logCtxListMap = new HashMap<String, LogContextObj>(); 
    List<LogContextObj> logCtxList               = new ArrayList<LogContextObj>();
    String        logFileAndPatternList          = (String)argNameValuesMap.get(table_data);
    // -c is read as seconds and stored in milliseconds, e.g. "60" becomes 60000. The handler
    // treats a positive value as a periodic metric collection.
    Long           collectionInterval            = Long.valueOf((String)argNameValuesMap.get(coll_int)) * 1000;
    String         meName                        = (String)argNameValuesMap.get(me_name);
    String         targetIdentifier              = (String)argNameValuesMap.get(target_id);
    String         skipMB                        = (String)argNameValuesMap.get(maxRead_MB);
    Integer        iSkipMB                       = null;

    if (null != skipMB && !skipMB.isEmpty()) 
    {
      // Only a positive integer without leading zeros is accepted, so "0", "010" or "-5" leave the
      // read limit unset.
      if(skipMB.matches("[1-9][0-9]*")) 
      {
        iSkipMB =  Integer.valueOf(skipMB);  
      }
    }


    // Single quotes are removed everywhere, including inside the match and ignore patterns.
    logFileAndPatternList = logFileAndPatternList.replace("\'", "");

    // Entries are split on ';' and fields on ','. Fields after the third are ignored.
    // StringTokenizer drops empty tokens, so in 'file,,ignore' the ignore text lands in the match
    // field, and a comma inside a regex splits that regex.
    StringTokenizer tokens = new StringTokenizer(logFileAndPatternList, ";");                                                                      

    while (tokens.hasMoreTokens()) 
    {
      String logFilePattern = "";
      String matchPattern   = "";
      String ignorePattern  = "";

      StringTokenizer tokens1 = new StringTokenizer(tokens.nextToken(), delimiter);
      int counter             = 0;

      while(tokens1.hasMoreTokens()) 
      { 
        String token          = tokens1.nextToken().trim();
        switch (counter) 
        {
          case 0:
            logFilePattern = token.trim();
            break;
          case 1:
            matchPattern = token.trim();
            break;
          case 2:
            ignorePattern = token.trim();
            break;
          default:
            break;
        }

        counter++;   
      }

      List<String> logFilePaths = getFinalFilePathList(logFilePattern);

      if(m_logger.isDebugEnabled()) {
        m_logger.debug("Finalized the log files involved for analysis " + logFilePaths.size());
      }

      for (String logFilePath : logFilePaths) 
      {
        // A fresh LogPattern is built for every resolved path, so each file keeps its own
        // occurrence counts.
        LogPattern logPattern = new LogPattern(matchPattern, ignorePattern);

        // A path already claimed by an earlier entry only gains the extra pattern. Its interval,
        // target, metric name, read limit and executor stay as set by the first entry.
        if (logCtxListMap.containsKey(logFilePath)) {
          List<LogPattern> logPatterns = logCtxListMap.get(logFilePath).getPatternList();
          logPatterns.add(logPattern);
          continue;
        }

        LogContextObj ctxObj         = new LogContextObj();
        ctxObj.setLogFilePath(logFilePath);

        List<LogPattern> logPatterns = new ArrayList<LogPattern>();
        logPatterns.add(logPattern);
        ctxObj.setPatternList(logPatterns);
        ctxObj.setCollectionInterval(collectionInterval);
        ctxObj.setTargetIdentifier(targetIdentifier);
        ctxObj.setMetricName(meName);
        if (null != iSkipMB) {
          ctxObj.setFileOffsetSizeInMB(iSkipMB);
        }
        logCtxListMap.put(logFilePath, ctxObj);
        // The executor comes from the reserved "executor" key rather than a command option, and it
        // may be null.
        Executor executor = (Executor)argNameValuesMap.get("executor");
        ctxObj.setExecutor(executor);
      }
    }

    List<LogContextObj> objList = new ArrayList<LogContextObj>(logCtxListMap.values());
    // All contexts are started together. The returned list is whatever startProcess gives back,
    // which need not be objList itself.
    logCtxList = LogExecutorService.startProcess(objList);

    if(m_logger.isDebugEnabled()) {
      m_logger.debug("invoked the log file monitoring process");
    }

    return logCtxList;        
  }
}
