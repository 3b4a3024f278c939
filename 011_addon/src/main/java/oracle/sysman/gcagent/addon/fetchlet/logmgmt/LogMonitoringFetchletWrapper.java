/*
 * Runs as an agent fetchlet that scans log files for match and ignore patterns and returns one
 * metric row per pattern result. getMetric builds a condition string from the request's key
 * columns with getLogContextInfo, which resolves "$" placeholders through getRealPath and
 * getPropertyValue. It passes that string to LogAnalyticsInvoker and turns the returned
 * LogContextObj list into table rows through getCollectableResultsforMetrics and
 * createComponentMetricRow. The instance list inpList is the shared state between the two halves.
 * getLogContextInfo fills it with real-directory keys, and createComponentMetricRow reads it to
 * report placeholder paths instead of resolved ones, so it must run first. Blackout entry events
 * are handed to BlackoutJobHandler.
 */
package oracle.sysman.gcagent.addon.fetchlet.logmgmt;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.CacheableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.TargetLifecycle;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.agent.util.condition.ConditionContext;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics.EventDetails;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics.LogAnalyticsInvoker;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics.LogContextObj;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.analytics.LogPattern;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.jobhandlers.BlackoutJobHandler;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.jobhandlers.JobHandler;
import oracle.sysman.gcagent.addon.fetchlet.logmgmt.util.CommonUtils;

/**
 * Fetchlet and target lifecycle listener whose only state across calls is inpList; each getMetric
 * call refills it while parsing the request.
 */
public class LogMonitoringFetchletWrapper implements CacheableFetchlet, TargetLifecycle {
    private static final Logger m_logger = LoggerFactory.getLogger(LogMonitoringFetchletWrapper.class);
    /**
     * Holds one InputCache per condition element whose file path used a placeholder, keyed by
     * resolved directory and patterns and carrying the placeholder directory.
     */
    private List<InputCache> inpList = new ArrayList<InputCache>();

    /**
     * Nothing to prepare: every getMetric call builds its inputs from the request and context it
     * receives.
     */
    public void InitializeFetchlet() {
    }

    public void CloseFetchlet(CacheableFetchlet.REASONCODE reason) {
    }

    /**
     * Collects the metric in three steps: it requires a non-empty state directory, resolves the
     * target identifier, then runs the analytics and converts its output into rows. Failures of
     * the identifier lookup become USEAGE_EXCEPTION and failures of the analytics run become
     * INTERNAL_EXCEPTION, each with the cause's message only.
     */
    public CollectionResult getMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc, CollectionFactory factory, FetchletContext context, TargetID targetID, Map<String, Credential> credentialMap) throws FetchletException {
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("entering getMetric() in LogMonitoringFetchletWrapper");
        }
        CollectionResult result = null;
        String stateDir = context.getFetchletStateDir("LogMonitoringFetchlet");
        if (null == stateDir || stateDir.isEmpty()) {
            throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, "Agent State Directory is null,unable to progress");
        }
        // The state directory is handed to CommonUtils before any analytics run, so it is set
        // ahead of LogAnalyticsInvoker.execute.
        CommonUtils.setStateFileDir(stateDir);
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("fetchlet state directory : " + stateDir);
        }
        String targetIdentifier = null;
        try {
            targetIdentifier = CommonUtils.getTargetIdentifier(targetID.getName(), targetID.getTypeName());
        }
        catch (Exception e) {
            throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, e.getMessage());
        }
        // Argument map for the analytics run: "-d" is the condition string, "-m" the module name,
        // "-t" the target identifier, "-c" the collection interval from "_collInterval" (null if
        // absent), and "executor" the context's executor.
        Map<String, Object> argsMap = new HashMap<String, Object>();
        // getLogContextInfo must run here, before the rows are built, because it also fills
        // inpList, which createComponentMetricRow reads.
        List<InputCache> callInputs;
        synchronized (this.inpList) {
            this.inpList.clear();
            argsMap.put("-d", this.getLogContextInfo(request));
            callInputs = new ArrayList<InputCache>(this.inpList);
        }
        argsMap.put("-m", "LogMonitoringFetchlet");
        argsMap.put("-t", targetIdentifier);
        argsMap.put("-c", request.getProperty("_collInterval"));
        argsMap.put("executor", context.getExecutor());
        List<LogContextObj> logCtxList = null;
        try {
            logCtxList = LogAnalyticsInvoker.execute(argsMap);
        }
        catch (Exception ex) {
            throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, ex.getMessage());
        }
        synchronized (this.inpList) {
            this.inpList.clear();
            this.inpList.addAll(callInputs);
            result = this.getCollectableResultsforMetrics(logCtxList, columnDesc, factory);
        }
        return result;
    }

    /**
     * Serialises every condition element as "path,match,ignore", joins elements with ";" and ends
     * the whole string with ";". For example, keys log_file_name=/var/log/app%.log,
     * log_file_match_pattern=ERROR and log_file_ignore_pattern=DEBUG give
     * "/var/log/app*.log,ERROR,DEBUG;". A second element without an ignore pattern would add
     * ";/b/y.log,WARN," before the final ";". The pieces are appended in the order the key columns
     * arrive.
     */
    private String getLogContextInfo(Properties request) throws FetchletException {
        ConditionContext conCtx = new ConditionContext(request);
        List<ConditionContext.ConditionContextElement> ctxElems = conCtx.getConditionContextElements();
        StringBuilder builder = new StringBuilder();
        for (ConditionContext.ConditionContextElement ctxElem : ctxElems) {
            List<ConditionContext.KeyColumn> keyColms = ctxElem.getKeyColumns();
            String origDirPath = "";
            String realDirPath = "";
            String mPattern = "";
            String iPattern = "";
            // Each key column is matched by name; unrecognised keys add nothing to the string.
            for (ConditionContext.KeyColumn keyCol : keyColms) {
                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("Hey the keys are : " + keyCol.getKey() + "==>" + keyCol.getKeyValue());
                }
                if (keyCol.getKey().equals("log_file_name")) {
                    String filepath = keyCol.getKeyValue();
                    // A "$" marks a placeholder path, so its directory part is kept unresolved in
                    // origDirPath before substitution, e.g. "$LOG_HOME/trace" from
                    // "$LOG_HOME/trace/a.log".
                    if (filepath.contains("$")) {
                        int lastIndex = filepath.lastIndexOf("/");
                        String prefix = filepath.substring(0, lastIndex);
                        origDirPath = prefix;
                        if (m_logger.isDebugEnabled()) {
                            m_logger.debug("origDirpath : " + origDirPath);
                        }
                        filepath = this.getRealPath(filepath, request);
                    }
                    // The suffix keeps its leading "/", so prefix plus suffix rebuilds the full
                    // path; "%" in the file name alone becomes "*", e.g. "/x/app%.log" becomes
                    // "/x/app*.log".
                    int lastIndex = filepath.lastIndexOf("/");
                    String prefix = filepath.substring(0, lastIndex);
                    String suffix = filepath.substring(lastIndex);
                    if (suffix.contains("%")) {
                        String replPath = suffix.replaceAll("%", "*");
                        filepath = prefix + replPath;
                    }
                    // The resolved directory must exist, otherwise the whole collection fails with
                    // USEAGE_EXCEPTION before any analytics run.
                    this.ifDirExists(prefix);
                    realDirPath = prefix;
                    // ";" separates elements, so it is written only ahead of a path that follows
                    // earlier content.
                    if (builder.length() > 0) {
                        builder.append(";");
                    }
                    builder.append(filepath);
                    builder.append(",");
                    continue;
                }
                if (keyCol.getKey().equals("log_file_match_pattern")) {
                    mPattern = keyCol.getKeyValue();
                    builder.append(mPattern);
                    builder.append(",");
                    if (!m_logger.isDebugEnabled()) continue;
                    m_logger.debug("The match pattern : " + mPattern);
                    continue;
                }
                if (!keyCol.getKey().equals("log_file_ignore_pattern")) continue;
                iPattern = keyCol.getKeyValue();
                // An empty or missing ignore pattern appends nothing, leaving the segment ending
                // in the comma written after the match pattern.
                if (iPattern != null && !iPattern.isEmpty()) {
                    builder.append(iPattern);
                }
                if (!m_logger.isDebugEnabled()) continue;
                m_logger.debug("The ignore pattern : " + iPattern);
            }
            // Only elements whose path contained a placeholder are cached; rows for the others
            // report the resolved path unchanged.
            if (null == origDirPath || origDirPath.isEmpty()) continue;
            // remember the placeholder directory so results can be reported against it
            InputCache inpCache = new InputCache(realDirPath, iPattern, mPattern);
            inpCache.setOrigDirValue(origDirPath);
            this.inpList.add(inpCache);
        }
        builder.append(";");
        return builder.toString();
    }

    /**
     * Strips every "$" from the placeholder and looks the remainder up as a request property, so
     * "$LOG_HOME" reads property "LOG_HOME"; null means no such property.
     */
    private String getPropertyValue(String key, Properties request) {
        key = key.replace("$", "");
        if (request.containsKey(key)) {
            return request.getProperty(key);
        }
        return null;
    }

    /**
     * Splits the path on the platform separator and replaces each segment starting with "$" by its
     * property value. Segments with no matching property stay as written. For
     * "$LOG_HOME/trace/a.log" with LOG_HOME=/u01/logs the result is "/u01/logs/trace/a.log".
     */
    private String getRealPath(String filePath, Properties request) {
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("File path with placeholder : " + filePath);
        }
        String sep = File.separator;
        String[] fileParts = filePath.split(Pattern.quote(sep));
        for (String placeHolder : fileParts) {
            String actualValue;
            if (!placeHolder.startsWith("$")) continue;
            if (m_logger.isDebugEnabled()) {
                m_logger.debug("Place Holder Value" + placeHolder);
            }
            if (null == (actualValue = this.getPropertyValue(placeHolder, request))) continue;
            filePath = filePath.replace(placeHolder, actualValue);
        }
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Real file path after replacing all placeholder values: " + filePath);
        }
        return filePath;
    }

    /**
     * A null list from the analytics run is treated as a parse failure; an empty list yields an
     * empty table. Every LogPattern of every LogContextObj becomes one row, added to the result
     * before its columns are set.
     */
    private CollectionResult getCollectableResultsforMetrics(List<LogContextObj> logCtxList, ArrayList<Fetchlet.ColumnDesc> columnDesc, CollectionFactory factory) throws FetchletException {
        if (null == logCtxList) {
            throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, "Log File parsing failed");
        }
        CollectionResult result = null;
        CollectionRow row = null;
        result = factory.newTableCollectionResult();
        for (LogContextObj logCtxObj : logCtxList) {
            if (m_logger.isDebugEnabled()) {
                m_logger.debug("getCollectableResultsforMetrics() : " + logCtxObj.getMsg());
            }
            List<LogPattern> logPatterns = logCtxObj.getPatternList();
            for (LogPattern logPattern : logPatterns) {
                row = factory.newCollectionRow();
                result.addCollectionRow(row);
                this.createComponentMetricRow(logCtxObj.getLogFilePath(), logPattern, row, columnDesc, logCtxObj.getIsSizeIgnored(), logCtxObj.getFileOffsetSizeInMB());
            }
        }
        return result;
    }

    /**
     * Fails when the path is missing or names a regular file rather than a directory.
     */
    private void ifDirExists(String dirPath) throws FetchletException {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION, "The log file path provided does not exist");
        }
    }

    /**
     * Fills the eight columns in fixed positions: 0 path, 1 match pattern, 2 ignore pattern, 3
     * timestamp, 4 occurrence count, 5 message, and 6 and 7 further timestamps. columnDesc must
     * therefore describe at least eight columns in that order.
     */
    private void createComponentMetricRow(String filePath, LogPattern logPattern, CollectionRow row, ArrayList<Fetchlet.ColumnDesc> columnDesc, boolean isSizeIgnored, Integer offsetSize) {
        Object val = null;
        String ignorePattern = logPattern.getOrig_ignorePattern();
        String searchPattern = logPattern.getOrig_matchPattern();
        String occurences = logPattern.getOccurrences().toString();
        File file = new File(filePath);
        String dirPath = file.getParentFile().getAbsolutePath();
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Parent Dir : " + dirPath);
        }
        String fileName = file.getName();
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("FileName : " + fileName);
        }
        // Lookup key built from the file's absolute parent directory and the pattern's original
        // strings. It matches a cached entry only when all three equal what getLogContextInfo
        // stored.
        InputCache inpCache = new InputCache(dirPath, logPattern.getOrig_ignorePattern(), logPattern.getOrig_matchPattern());
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Ignore and match pattern which is returned after parsing : " + logPattern.getOrig_ignorePattern() + "," + logPattern.getOrig_matchPattern());
        }
        // On a hit, the reported path becomes the placeholder directory plus the file name, e.g.
        // "$LOG_HOME/trace/a.log" rather than "/u01/logs/trace/a.log".
        if (this.inpList.contains(inpCache)) {
            int index = this.inpList.indexOf(inpCache);
            InputCache inpSavedCache = this.inpList.get(index);
            filePath = inpSavedCache.getOrigDirValue() + File.separator + fileName;
            if (m_logger.isDebugEnabled()) {
                m_logger.debug("The reversed file path : " + filePath);
            }
        }
        String LIMIT_EXCEEDED = "File exceeded maximum incremental size of " + offsetSize + "MB.";
        String msg = "Found " + logPattern.getOccurrences() + " occurences of the pattern [" + logPattern.getOrig_matchPattern() + "] with ignore pattern [" + logPattern.getOrig_ignorePattern() + "].";
        if (isSizeIgnored) {
            msg = msg + LIMIT_EXCEEDED;
        }
        for (Map.Entry<String, Integer> rotatedFileMap : logPattern.getRotatedFileMap().entrySet()) {
            msg = msg + "Scanned " + rotatedFileMap.getKey() + " with occurrence count " + rotatedFileMap.getValue() + ".";
        }
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("The resulting message : " + msg);
        }
        val = filePath;
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("filePath : " + val);
        }
        row.setCollectionColumn(LogMonitoringFetchletWrapper.getCollectionValueForCol(val, 0, columnDesc), 0);
        val = searchPattern;
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("searchPattern : " + val);
        }
        row.setCollectionColumn(LogMonitoringFetchletWrapper.getCollectionValueForCol(val, 1, columnDesc), 1);
        val = ignorePattern;
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("ignore Pattern : " + val);
        }
        row.setCollectionColumn(LogMonitoringFetchletWrapper.getCollectionValueForCol(val, 2, columnDesc), 2);
        // Each timestamp column formats the clock separately, so columns 3, 6 and 7 can differ if
        // a second boundary passes between them.
        val = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("date :" + val);
        }
        row.setCollectionColumn(LogMonitoringFetchletWrapper.getCollectionValueForCol(val, 3, columnDesc), 3);
        val = occurences;
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("occurrences : " + val);
        }
        row.setCollectionColumn(LogMonitoringFetchletWrapper.getCollectionValueForCol(val, 4, columnDesc), 4);
        val = msg;
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("msg : " + val);
        }
        row.setCollectionColumn(LogMonitoringFetchletWrapper.getCollectionValueForCol(val, 5, columnDesc), 5);
        val = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("date : " + val);
        }
        row.setCollectionColumn(LogMonitoringFetchletWrapper.getCollectionValueForCol(val, 6, columnDesc), 6);
        val = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("date : " + val);
        }
        row.setCollectionColumn(LogMonitoringFetchletWrapper.getCollectionValueForCol(val, 7, columnDesc), 7);
    }

    /**
     * Reads the column descriptor before the null check, so pos must be a valid index even for
     * null values; a null value leaves the column null. NUMERIC columns parse the value's text as
     * an exact BigDecimal, so a text such as "3" becomes 3; all other types store the text as a
     * string.
     */
    private static CollectionValue getCollectionValueForCol(Object val, int pos, ArrayList<Fetchlet.ColumnDesc> columnDesc) {
        CollectionValue returnValue = null;
        Fetchlet.ColumnDesc thisColDesc = columnDesc.get(pos);
        if (val == null) {
            return null;
        }
        if (thisColDesc.getColumnType() == Fetchlet.ColumnType.NUMERIC) {
            returnValue = new CollectionNumericValue(new BigDecimal(val.toString(), MathContext.UNLIMITED));
        } else {
            returnValue = new CollectionStringValue(val.toString());
        }
        return returnValue;
    }

    public void newTargetEvent(TargetID targetId) {
    }

    public void removeTargetEvent(TargetID targetId) {
    }

    public void modifyTargetEvent(TargetID targetId) {
    }

    /**
     * Acts only on blackout entry; exits are ignored. The job's exceptions are logged, not
     * rethrown, so the callback always returns normally.
     */
    public void blackoutStateChangeEvent(TargetID targetId, boolean blackoutEntry, Date blackoutTS) {
        if (blackoutEntry) {
            EventDetails eventDetails = new EventDetails();
            eventDetails.setTargetName(targetId.getName());
            eventDetails.setTargetType(targetId.getTypeName());
            eventDetails.setBlackoutEntry(blackoutEntry);
            JobHandler<EventDetails> blackoutJobHandler = new BlackoutJobHandler();
            try {
                blackoutJobHandler.executeJob(eventDetails);
            }
            catch (Exception ex) {
                m_logger.error("Attempt to delete state file failed " + ex);
            }
        }
    }

    /**
     * Cache key pairing a resolved directory and pattern pair with the placeholder directory it
     * came from.
     */
    private class InputCache {
        /**
         * Set only after construction and excluded from equals and hashCode, so lookups find an
         * entry without knowing it.
         */
        String origDirValue;
        String realDirPath;
        String ignorePattern;
        String matchPattern;

        InputCache(String realDirPath, String ignorePattern, String matchPattern) {
            this.realDirPath = realDirPath;
            this.ignorePattern = ignorePattern;
            this.matchPattern = matchPattern;
        }

        public void setOrigDirValue(String origDirValue) {
            this.origDirValue = origDirValue;
            if (m_logger.isDebugEnabled()) {
                m_logger.debug("Input Cache vals : " + origDirValue + "," + this.realDirPath + "'," + this.ignorePattern + "," + this.matchPattern);
            }
        }

        public String getOrigDirValue() {
            return this.origDirValue;
        }

        public String getRealDirPath() {
            return this.realDirPath;
        }

        public String getIgnorePattern() {
            return this.ignorePattern;
        }

        public String getMatchPattern() {
            return this.matchPattern;
        }

        /**
         * Equal when match pattern, ignore pattern and resolved directory all match as strings;
         * origDirValue is not compared.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof InputCache)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            InputCache inpCache = (InputCache)obj;
            if (inpCache.getMatchPattern().equals(this.getMatchPattern()) && inpCache.getIgnorePattern().equals(this.getIgnorePattern()) && inpCache.getRealDirPath().equals(this.getRealDirPath())) {
                return true;
            }
            return false;
        }

        /**
         * Sums the hashes of the same three fields that equals compares, so equal keys get equal
         * hashes.
         */
        @Override
        public int hashCode() {
            int num = 91;
            int result = num + this.getMatchPattern().hashCode();
            result += this.getIgnorePattern().hashCode();
            result += this.getRealDirPath().hashCode();
            return result;
        }
    }
}
