/*
 * Tracks when each target's Response metric runs, persists the time and tracking key of its last
 * uploaded result, and keeps per-target availability accounting. Each target has a History in
 * responseCollectionTimes. responseStartTimes holds the start times of runs still in progress, so
 * its head is the oldest outstanding run. responseMarker maps an upload id to its target until
 * set() writes "millis;trackingKey" into StateMgr. The expected call order per target is
 * runningResponseNow, then optionally zombieRunningResponse, then finishedRunningResponse, with
 * reportUploadId and set tying the upload back to the target. Listeners registered by
 * initResponseStatus drive AvailabilityAccount; two MetricProjection classes expose both kinds of
 * data as diagnostic tables.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertType;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.chart.MetricBarChartBuilder;
import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;
import oracle.sysman.gcagent.metadata.event.BlackoutStateChangeEvent;
import oracle.sysman.gcagent.metadata.event.BlackoutStateChangeKey;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent.TargetStatusChange;
import oracle.sysman.gcagent.metadata.impl.AltSkipCondition;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionItem;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionItem.CollectionItemTaskName;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.collection.Condition;
import oracle.sysman.gcagent.metadata.impl.collection.TargetCollection;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemEvents;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetDataItemListener;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetTypeComponent;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.state.StateMgr.StateKey;
import oracle.sysman.gcagent.target.interaction.execution.ItemBasedException.NoSuchItemException;
import oracle.sysman.gcagent.target.rowsource.Rowsource;
import oracle.sysman.gcagent.task.scheduler.ScheduledTask;
import oracle.sysman.gcagent.task.scheduler.TaskScheduler;
import oracle.sysman.gcagent.task.scheduler.TaskSchedulerComponent;
import oracle.sysman.gcagent.tmmain.TMMain;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.util.diag.DiagKeyManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * All state below is static, so one set of maps, queue, counter and locks is shared by every
 * target and every caller in the process.
 */
public class ResponseMetric {
    /**
     * Name of the metric and of its column that the status checks, collection requests and lookups
     * below all use; isResponseMetric and isResponseStatus compare against them ignoring case.
     */
    public static final String RESPONSE = "Response";
    public static final String STATUS = "Status";

    /**
     * Used with the fixed sub-key "response" to form the StateMgr key under which set() stores
     * "millis;trackingKey" for one target.
     */
    private static final String RESPONSE_MARKER = "RESPONSE_TS";
    /**
     * Joined into per-target lock keys as RESPONSE + DELIM + targetId.toString(); for a target
     * whose string form is X the key is "ResponseDELIMX".
     */
    private static final String DELIM = "DELIM";
    
    private static Logger logger = null;
    
    static {
        logger = LoggingManager.getLogger(ResponseMetric.class);
    } 
    
    //inner class to account for the start time and last execution time of the response metric collection
    static class History {
        /**
         * startTime is non-null only while a run is active; finishedRunningResponse clears it, and
         * runningResponseNow refuses to start when it is still set.
         */
        Date startTime;
        Date lastExecution;
        /**
         * Stays -1 until the first finishedRunningResponse after this History was created, which
         * fills it once from the agent startup time.
         */
        long numberOfSecondsSinceStartup = -1;
        /**
         * -1 means no upload id yet; reportUploadId releases the previous id from responseMarker
         * only when this is not -1.
         */
        int uploadId = -1;
        /**
         * True once zombieRunningResponse has already taken startTime out of responseStartTimes,
         * telling finishedRunningResponse not to remove it a second time.
         */
        boolean markedAsZombie;
        
        /**
         * Both fields point at the same Date instance, and runningResponseNow adds that instance
         * to responseStartTimes.
         */
        protected History(){
            startTime = lastExecution = new Date();
        }
        
        protected History(Date startTime_, Date lastExecution_){
            startTime = startTime_;
            lastExecution = lastExecution_;
        }
        
        protected boolean isMarkedAsZombie(){return markedAsZombie;}
        protected void setMarkedAsZombie(){markedAsZombie = true;}
        public Date getStartTime(){return startTime;}
        public Date getLastExecution(){return lastExecution;}
        public Long getSecondsSinceStartup(){return numberOfSecondsSinceStartup;}
        
        public void setLastExecution(Date lastExecution_){
            lastExecution = lastExecution_;
        }
        /**
         * Also resets the zombie flag, so a History that finished after being marked starts
         * unmarked if it is ever reused.
         */
        public void clearStartTime(){
            startTime = null;
            markedAsZombie = false;
        }
        
        public void setId(int id){
            uploadId = id;
        }
        
        public int getId(){
            return uploadId;
        }
    }

    //projection to data table showing last startup for each targetinstance
    static class ResponseMetricHistory extends MetricProjection {

        /**
         * Column order must match the indexes metricValues fills (TargetId at 0 through
         * ScheduledNext at 8) and the Severity index 3 tested in metricColorColumn.
         */
        private final MetricColDefn[] columns = {
                                                 new MetricColDefn("TargetId",
                                                                   ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
                                                 new MetricColDefn("StartTime",
                                                                   ColTypes.COLTYPES.DATE_TYPE.getInstance()),
                                                 new MetricColDefn("LastExecution",
                                                                   ColTypes.COLTYPES.DATE_TYPE.getInstance()),
                                                 new MetricColDefn("Severity",
                                                                   ColTypes.COLTYPES.STRING_TYPE.getInstance()),
                                                 new MetricColDefn("FirstTimeRunSinceStartup",
                                                                   ColTypes.COLTYPES.LONG_TYPE.getInstance()),
                                                 new MetricColDefn("Timestamp",
                                                                   ColTypes.COLTYPES.STRING_TYPE.getInstance()),
                                                 new MetricColDefn("TrackingKey",
                                                                   ColTypes.COLTYPES.STRING_TYPE.getInstance()),
                                                 new MetricColDefn("markedZombie",
                                                                   ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()),
                                                 new MetricColDefn("ScheduledNext",
                                                                   ColTypes.COLTYPES.DATE_TYPE.getInstance())};
        

        @Override
        public MetricColDefn[] metricColumnNames() {
            return columns;
        }

        @Override
        public String metricName() {
            return "ResponseMetricHistory";
        }

        @Override
        public String metricComment() {
            return "Response metric status by target instance";
        }
        
        /**
         * Returns the first Status-column severity state of the Response metric that is not a
         * collection-error alert, or null when there is none.
         */
        private SeverityState getLevel(TargetID targetId)
            throws NoSuchTargetException {
            List<SeverityState> sevState =
                SeverityState.getInstance().getAlertStates(targetId, "Response",
                                                           "Response", true);
            for (SeverityState s : sevState) {
                if (s.getAlertType() == AlertType.METRIC_COLLECTION_ALERT)
                    continue;
                if (s.getColumnName().compareTo("Status") == 0)
                    return s;
            }
            return null;
        }

        public void metricValues(FetchWriter fetch) {
            // Holds the map's monitor, the same one
            // getOutstandingSeveritiesAndOldestCollectionTime takes, while building one row per
            // tracked target.
            synchronized (responseCollectionTimes) {
                for (Entry<TargetID, History> e : responseCollectionTimes.entrySet()) {
                    Object[] values = new Object[9];
                    values[0] = e.getKey();
                    values[1] = e.getValue().getStartTime();
                    values[2] = e.getValue().getLastExecution();
                    AlertSeverity lvl;
                    SeverityState sev = null;
                    // A missing target or absent Status alert gives SEVERITY_UNDEFINED, so one bad
                    // target does not stop the whole table.
                    try {
                        sev = getLevel(e.getKey());
                        if (sev != null)
                            lvl = sev.getSeverityLevel();
                        else
                            lvl = AlertSeverity.SEVERITY_UNDEFINED;
                    } catch (NoSuchTargetException e1) {
                        lvl = AlertSeverity.SEVERITY_UNDEFINED;
                    }
                    values[3] = lvl;
                    values[4] = e.getValue().getSecondsSinceStartup();
                    // Persisted state wins; with none, the text depends on whether the current
                    // upload id is still registered in responseMarker, i.e. reported by
                    // reportUploadId but not yet written by set.
                    String attrVal = getResponseHistory(e.getKey());
                    if (attrVal != null) {
                        values[5] = getResponseDate(attrVal);
                        values[6] = getTrackingKey(attrVal);
                    } else if (isComputed(e.getValue().getId()))
                        values[5] = "Response metric not yet uploaded";
                    else
                        values[5] = "Response metric has yet to be evaluated since agent startup";
                    values[7] = e.getValue().isMarkedAsZombie();

                    // A missing global scheduler throws and aborts the fetch for all remaining
                    // rows, not just this one.
                    TaskScheduler globalScheduler = TaskSchedulerComponent.getInstance().getGlobalTaskScheduler();
                    if(globalScheduler == null) {
                        throw new IllegalStateException("SchedulerStatusReporter: Could not acquire global task scheduler for the agent");
                    }
                    Collection<ScheduledTask> scheduledTasks = globalScheduler.getScheduledTasks();
                    
                    // Looks for the scheduled task whose name is built the same way as the
                    // target's Response collection item task; the first match wins and no match
                    // leaves ScheduledNext null.
                    final String taskName = CollectionItemTaskName.generateCollectionItemTaskName(e.getKey(), "Response").toString();
                    Date nextTime = null;
                    for(ScheduledTask scheduledTask: scheduledTasks) {
                        if(scheduledTask.getName().equals(taskName)) {
                            nextTime = scheduledTask.getNextScheduledTime();
                            break;
                        }
                    }
                    values[8] = nextTime;

                    fetch.row(values);
                }
            }
        }

        /**
         * Only the Severity column is colored: its string is mapped back to an AlertSeverity and
         * that severity's color is returned; every other column gets null.
         */
        public String metricColorColumn(int idx, CollectionValue v) {
            if (idx == 3 && v != null && !v.isnull()) {
                CollectionStringValue s = (CollectionStringValue) v;
                AlertSeverity a =
                    AlertSeverity.alertSeverity(s.toString());
                return a.color();
            }
            return null;
        }
    }

    /**
     * True exactly when the target instance declares a metric named Response.
     */
    public static boolean isResponseMetricValid(TargetInstance targetInstance) {
        DataItemId dataItemId = new DataItemId(RESPONSE);
        TargetInstanceItem item = targetInstance.getMetric(dataItemId);
        if (item == null)
            return false;
        return true;
    }
    
    /**
     * Returns false if any collection-error alert on the metric is critical. Otherwise the first
     * non-collection alert on the named column decides: critical or warning gives false, clear or
     * undefined gives true. Other levels fall through the switch and the loop moves on, and with
     * no matching alert the result is true.
     */
    private static boolean checkStatus(TargetInstance targetInstance, String metricName, String columnName)
        throws NoSuchTargetException {
        List<SeverityState> sevState =
            SeverityState.getInstance().getAlertStates(targetInstance.getID(), null,
                      metricName, true);
        // First pass: a critical collection error alone marks the metric as down, whatever its
        // column alerts say.
        for (SeverityState s : sevState) {
            if (s.getAlertType() == AlertType.METRIC_COLLECTION_ALERT &&
                s.getSeverityLevel() == AlertSeverity.SEVERITY_CRITICAL)
                return false;
        }
        // now on warnings
        for (SeverityState s : sevState) {
            if (s.getAlertType() == AlertType.METRIC_COLLECTION_ALERT)
                continue;
            if (!(s.getColumnName().compareTo(columnName) == 0))
                continue;
            switch (s.getSeverityLevel()) {
            case SEVERITY_CRITICAL:
            case SEVERITY_WARNING:
                return false;
            case SEVERITY_CLEAR:
            case SEVERITY_UNDEFINED:
                return true;
            }
        }
        return true;
    }
  
    /**
     * Passing true skips the alternate skip condition, so only the Response Status alerts decide.
     */
    public static boolean getResponseStatus(TargetInstance targetInstance)
            throws NoSuchItemException, FetchletException,
                   NoSuchTargetException {
      return getResponseStatus(targetInstance, true);
    }

    /**
     * Forces a fresh Response collection without uploading it and returns true when the first
     * row's Status does not meet the target's default critical condition for Status. An empty
     * result, no default conditions or no Status condition all return false.
     */
    public static boolean runResponseMetric(TargetInstance targetInstance, int timeout)
            throws NoSuchItemException, FetchletException,
                   NoSuchTargetException {
      // the agent target itself is always reported as up
      if (targetInstance.getID().getTypeName().equals("oracle_emd")) {
        return true;
      }
      Properties p = new Properties();
      // Collection properties: force a run, keep the result local, and bound it by the caller's
      // timeout, passed as a decimal string.
      p.setProperty("COLLECTION_METHOD", RTMCollection.METHOD.FORCE_COLLECTION.toString());
      p.setProperty("UPLOAD", "FALSE");
      p.put("METRIC_TIMEOUT", Integer.toString(timeout));
      // A null or empty result is treated as down rather than raised as an error.
      CollectionResult rows = RTMCollection.getRTMRequest(targetInstance, RESPONSE, p, null, (Object) null);
      if (rows == null || rows.CollectionResultRowCnt() == 0)
        return false;
      DataItemId response = new DataItemId(RESPONSE);
      TargetInstanceItem item = targetInstance.getMetric(response);
      // The Status position is taken from the metric's declared table layout, and the rows
      // returned are read with that same index.
      int idx = Rowsource.findColumnIdx(item.getTableDesc().getColumnDescriptor(), STATUS);
      if (idx == -1) {
        throw new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION,
                                    "Response metric missing Status column");
      }
      Iterator<CollectionRow> it = rows.getCollectionRow();
      // Only the first row is evaluated; any further rows are ignored.
      if (it.hasNext()) {
        CollectionValue status = it.next().getCollectionValueIdx(idx);
        if (status == null) {
          throw new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION,
                                      "Response metric illegal status value");
        }
        List<Condition> conditions = CollectionManager.getInstance().getDefaultConditions(targetInstance.getID(), ResponseMetric.RESPONSE, ResponseMetric.RESPONSE);
        if (conditions == null || conditions.isEmpty()) {
          return false;
        }
        for (Condition condition : conditions) {
          // The critical threshold is trimmed and compared in the column's type: " 5 " becomes the
          // BigDecimal 5 for a numeric column and the string "5" otherwise. If FastCompute reports
          // the threshold met, the target is reported down.
          if (condition.getColumnName().equals(ResponseMetric.STATUS)) {
            ColumnDescriptor column = (ColumnDescriptor)item.getTableDesc().getColumnDescriptor().get(idx);
            if (column.getColumn_Type() == Fetchlet.ColumnType.NUMERIC) {
            return !FastCompute.compute(status, condition.getOperator(),
                                new CollectionNumericValue(new BigDecimal(condition.getCritical().trim(), MathContext.UNLIMITED)), true);
            } else {
              return !FastCompute.compute(status, condition.getOperator(),
                                  new CollectionStringValue(condition.getCritical().trim()), false);
            }
          }
        }
      }
      return false;
    }
    /**
     * Throws NoSuchItemException when the target has no Response metric. A bad Response status is
     * returned at once; only when it is good and collectWhenAltSkip is false does the alternate
     * skip condition get the final say.
     */
    public static boolean getResponseStatus(TargetInstance targetInstance, boolean collectWhenAltSkip)
            throws FetchletException, NoSuchItemException,
                   NoSuchTargetException {
        DataItemId response = new DataItemId(RESPONSE);
        TargetInstanceItem item = targetInstance.getMetric(response);
        if (item == null) {
            throw new NoSuchItemException(targetInstance.getID(), "no declared response metric");
        }
        boolean responseStatus = checkStatus(targetInstance, RESPONSE, STATUS);
        if (!responseStatus) {
          return responseStatus;
        }
        
        if (!collectWhenAltSkip) {
          // alt skip metrics is up, check the status and return it
          responseStatus = getAltSkipConditionStatus(targetInstance);
        }
        return responseStatus;
    }

    /**
     * Checks the alert state of the metric and column named by the target type's alternate skip
     * condition, first switching to the associated target when one is named; with no condition the
     * result is true.
     */
    public static boolean getAltSkipConditionStatus(TargetInstance target)
        throws NoSuchTargetException, FetchletException {
        AltSkipCondition altSkipCondition = target.getType().getAltSkipCondition();
        if (altSkipCondition != null) {
            String metricName = altSkipCondition.getMetricName();
            String columnName = altSkipCondition.getColumnName();

            if (altSkipCondition.getAssocTarget() != null) {
                target = TIMUtils.getRefTarget(target, altSkipCondition.getAssocTarget());
            }

            return checkStatus(target, metricName, columnName);
        }
        return true;
    }

    /**
     * Best-effort synchronous Response collection bounded to 30 seconds. The first collected
     * FetchletException is rethrown only so it lands in the same catch; every failure is traced
     * and never propagated.
     */
    public static void computeResponseMetric(TargetInstance targetInstance, Exception e) {
        try {
            ArrayList<FetchletException> fExceptions = new ArrayList<FetchletException>();
            CollectionManager.getInstance().runCollection(targetInstance.getID(), ResponseMetric.RESPONSE, 30, TimeUnit.SECONDS, fExceptions);
            if (!fExceptions.isEmpty()) {
                throw fExceptions.get(0);
            }
        } catch (final Exception runCollectionException) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to run the response metric on best effort", runCollectionException);
            }
        }        
    }

    /**
     * Case-insensitive, so "response" or "RESPONSE" also match; a null id trips the assertion when
     * assertions are enabled.
     */
    public static boolean isResponseMetric(String itemId) {
        assert itemId != null;
        return itemId.compareToIgnoreCase(ResponseMetric.RESPONSE) == 0;
    }

    /**
     * Case-insensitive match against the Status column name.
     */
    protected static boolean isResponseStatus(String columnName) {
        return columnName.compareToIgnoreCase(ResponseMetric.STATUS) == 0;
    }
    
    /**
     * One History per target, replaced by each runningResponseNow; per-target updates are
     * serialized by lockMgr rather than by this map.
     */
    private static ConcurrentHashMap<TargetID, History> responseCollectionTimes = new ConcurrentHashMap<TargetID, History>();
    /**
     * Start times of active, non-zombie runs. PriorityQueue is not thread-safe, so every access
     * synchronizes on the queue, and peek gives the oldest. Equal dates may appear more than once;
     * remove takes out one equal element.
     */
    private static PriorityQueue<Date> responseStartTimes = new PriorityQueue<Date>();
    // Response metric mark
    private static ConcurrentHashMap<Integer, TargetID> responseMarker = new ConcurrentHashMap<Integer, TargetID>();

    /**
     * putIfAbsent keeps the first target registered for an id, so re-marking an id with another
     * target has no effect.
     */
    public static void mark(int assignedId, TargetID targetId){
        responseMarker.putIfAbsent(assignedId, targetId);
    }
    
    public static void release(int assignedId) {
        responseMarker.remove(assignedId);
    }

    /**
     * Persists the run time and tracking key for the target registered under the id, e.g. a Date
     * of 1000 ms with key "k" is stored as "1000;k". Unknown ids are ignored. A failed write is
     * only debug-logged, and the id is released either way, so isComputed turns false.
     */
    public static void set(int assignedId, Date d, String trackingKey) {
        TargetID t = responseMarker.get(assignedId);
        if (t != null) {
            StateKey k =
                new StateKey(t, RESPONSE_MARKER, "response");
            String val = d.getTime() + ";" + trackingKey;
            try {
                StateMgr.getInstance().upsertStateEntry(k, val);
            }catch(Exception e){
                if(logger.isDebugEnabled()){
                    logger.debug("Response Marker state maintenance failed due to exception: ",e);
                }
            }
            release(assignedId);
        }
    }
   
    /**
     * Drops the first responseMarker entry pointing at this target, then deletes the persisted
     * marker state. Removing through the map while iterating is permitted for ConcurrentHashMap.
     */
    public static void deleteTarget(TargetID targetId) {
        //clear state.
        for(Iterator<Entry<Integer, TargetID>> it = responseMarker.entrySet().iterator(); it.hasNext();) {
            Entry<Integer, TargetID> e = it.next();
            if(e == null){
                continue;
            }
            int assignedId = e.getKey();
            TargetID value = e.getValue();
            if(value.compareTo(targetId) == 0){
                responseMarker.remove(assignedId);
                break;
            }
        }
        StateKey k =
            new StateKey(targetId, RESPONSE_MARKER, "response");
        StateMgr.getInstance().deleteStateEntry(k);
    }
    
    /**
     * True while an upload id has been reported but set() has not yet consumed it.
     */
    private static boolean isComputed(int assignedId) {
        return responseMarker.containsKey(assignedId);
    }
    
    /**
     * Reads the "millis;trackingKey" string written by set(); metricValues treats null as nothing
     * persisted.
     */
    private static String getResponseHistory(TargetID targetId){
        StateKey k =
            new StateKey(targetId, RESPONSE_MARKER, "response");
        return StateMgr.getInstance().stateGet(k);
    }
    
    /**
     * The part before the first ';' is epoch milliseconds; "1000;k" gives new Date(1000).
     */
    private static Date getResponseDate(String attrVal){
        String[] s = attrVal.split(";");
        Long l = Long.parseLong(s[0]);
        return new Date(l);
    }
    
    /**
     * Returns the second ';'-separated field of the persisted value.
     */
    private static String getTrackingKey(String attrVal) {
        String[] s = attrVal.split(";");
        return s[1];
    }
    
    /**
     * Diagnostic formatting with milliseconds; a new formatter is built each call because
     * SimpleDateFormat is not thread-safe.
     */
    private static String fullDate(Date d) {
      if (d == null) {
        return "***NULL***";
      }
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
      return formatter.format(d);
    }
    
    /**
     * Logged at warn right before an IllegalStateException when a start time cannot be removed.
     * Iteration order of a PriorityQueue is not sorted, so the minimum is reported separately
     * through peek.
     */
    private static void dumpResponseStartTimes() {
      synchronized (responseStartTimes) {
        if (responseStartTimes.isEmpty()) {
          logger.warn("responseStartTimes is empty - setting minDate == null");
          return;
        }
        Iterator<Date> it = responseStartTimes.iterator();
        while (it.hasNext()) {
          Date d = it.next();
          logger.warn("PriorityQueue date = " + fullDate(d));
        }
        logger.warn("ResponseStartTimes minDate = " + fullDate(responseStartTimes.peek()));
      }
    }
    
    /**
     * Logs every History start time with its zombie flag and the smallest of them, for comparison
     * with the queue's head. Zombie entries still have a start time here although they are no
     * longer queued.
     */
    private static void dumpResponseCollectionTimes() {
      Date minDate = null;
      for (Entry<TargetID, History> e : responseCollectionTimes.entrySet()) {
        Date d = null;
        if (e != null) {
          d = e.getValue().getStartTime();
          logger.warn("ResponseCollectionTimes date = " + fullDate(d) + " : zombie state = " + e.getValue().isMarkedAsZombie());
        }
        if (d != null) {
         if (minDate == null) {
           minDate = d;
         } else 
           if (d.before(minDate)) {
             minDate = d;
           }
        }
      }
      logger.warn("ResponseCollectionTimes minDate = " + fullDate(minDate));
    }
    
    /**
     * Results come back through single-element arrays. The flag is true when the upload manager
     * holds unsent severities or the agent's availability has not been sent. The date is the
     * oldest active run start, or the current time when none is active. Lock order is the map's
     * monitor, then the queue's.
     */
    public static void getOutstandingSeveritiesAndOldestCollectionTime(Boolean[] outstandingSeveritiesHolder, Date[] oldestCollectionTimeHolder) {
        synchronized (responseCollectionTimes) {
            boolean status = false;
            Date minDate = null;
            
            boolean agentAvailabilitySent = TMMain.getInstance().isAvailabilitySent();
            
            status =  UploadManager.getInstance().anyUnsentSeverities();

              synchronized (responseStartTimes) {
                  minDate = responseStartTimes.peek();
            status |= (agentAvailabilitySent == false);

              }
              outstandingSeveritiesHolder[0] = Boolean.valueOf(status);
            // An empty queue yields "now", so callers see no run that has been outstanding for any
            // length of time.
            final Date oldestCollectionTimeValue = minDate == null ? new Date() : minDate;
              oldestCollectionTimeHolder[0] = oldestCollectionTimeValue;
            }
}
    
    /**
     * One ReentrantLock per key, created on first use and kept in the map from then on; re-entrant
     * for the thread that holds it.
     */
    private static class LockManager<K> {
        private ConcurrentMap<K,ReentrantLock> lockMap = new ConcurrentHashMap<K, ReentrantLock>();
        
        private void lock(K key) {
            ReentrantLock prevLock = lockMap.get(key);
            if (prevLock != null) {
              prevLock.lock();
              return;
            } 
            ReentrantLock curLock = new ReentrantLock();
            curLock.lock();
            // The new lock is already held before it is published. If another thread published
            // first, ours is unlocked and the winner's lock is taken instead, so all callers end
            // up on the same lock.
            prevLock = lockMap.putIfAbsent(key, curLock);
  
            if (prevLock != null ) {
                // someone else put a lock first. Unlock our curLock and use theirs
              curLock.unlock();
              prevLock.lock();
            }
        }
        
        /**
         * Throws when no lock was ever created for the key; ReentrantLock.unlock itself throws
         * IllegalMonitorStateException if the current thread does not hold it.
         */
        private void unlock(K key) {
            ReentrantLock lock = lockMap.get(key);
              if (lock == null) {
                throw new IllegalMonitorStateException("ResponseMetric: There was no lock for this key!"+key.toString());
              }
            lock.unlock();
        }
    }
    /**
     * Keyed by RESPONSE + DELIM + target string, so all History changes for one target are
     * serialized.
     */
    private static LockManager<String> lockMgr = new LockManager<String>();
    
    /**
     * Returns the last execution time recorded in the target's History, or null when the target
     * has never started a run.
     */
    public static Date getLastResponseRuntime(TargetID targetId) {
        String lockKey = RESPONSE+DELIM+targetId.toString();

        lockMgr.lock(lockKey);
        try {
            History currentHistory = responseCollectionTimes.get(targetId);
            
            if (currentHistory == null){
                return null;
            }
            
            return currentHistory.getLastExecution();
        } finally {
            lockMgr.unlock(lockKey);
        }
    }
    
    /**
     * Precondition: no run is active for the target, otherwise IllegalStateException. A new
     * History replaces any finished one, so its upload id and seconds-since-startup start again at
     * -1. The start time is queued and returned.
     */
    public static Date runningResponseNow(TargetID targetId) {
        final String lockKey = RESPONSE+DELIM+targetId.toString();

        lockMgr.lock(lockKey);
        History h = null;
        try {
            History currentHistory = responseCollectionTimes.get(targetId);
            
            if ( currentHistory != null && currentHistory.getStartTime() != null) {
              throw new IllegalStateException("runningResponseNow called with active start time");
            }                         
            
            h = new History();
            
            responseCollectionTimes.put(targetId, h);
            
            synchronized (responseStartTimes) {
                responseStartTimes.add(h.getStartTime());
            }
            
            return h.getStartTime();
        } finally {
            lockMgr.unlock(lockKey);
        }
    }

    /**
     * Requires that runningResponseNow was called for the target. Removes the start time from the
     * queue unless a zombie mark already did; a missing entry dumps both structures and throws.
     */
    public static void  finishedRunningResponse(TargetID targetId) {
        final String lockKey = RESPONSE+DELIM+targetId.toString();

      lockMgr.lock(lockKey);
        try {
            final History h = responseCollectionTimes.get(targetId);
            if ( h.getStartTime() == null) {
              throw  new IllegalStateException("finishedRunningResponse but null starttime");
            }
            synchronized (responseStartTimes) {
                //a zombie entry has already had its start time removed from the queue
                if (h.isMarkedAsZombie() != true) {
                  // Removal uses Date.equals, i.e. equal milliseconds, so when two runs started in
                  // the same millisecond either copy is removed and the count stays right.
                  if (!responseStartTimes.remove(h.getStartTime())) {
                    dumpResponseStartTimes();
                    dumpResponseCollectionTimes();
                    throw  new IllegalStateException("finishedRunningResponse failed to remove "+fullDate(h.getStartTime()));
                  }
                }
            }
            h.clearStartTime();

            // Computed once per History, e.g. agent startup at 10,000 ms and now at 75,500 ms
            // gives (75,500 − 10,000) / 1000 = 65 seconds.
            if (h.numberOfSecondsSinceStartup == -1) {
                final Date startupTime = TMMain.getInstance().getStartupTime();
                if (startupTime != null) {
                    h.numberOfSecondsSinceStartup = (System.currentTimeMillis() - startupTime.getTime()) / 1000;
                }
            }
        } finally {
            lockMgr.unlock(lockKey);
        }
    }
    
    /**
     * Takes a long-running run's start time out of the queue so it no longer holds back the oldest
     * outstanding time, but leaves startTime in History so a later finishedRunningResponse still
     * succeeds. Calling it again, or after the run finished, does nothing.
     */
    public static void zombieRunningResponse(TargetID targetId) {
        final String lockKey = RESPONSE+DELIM+targetId.toString();

      lockMgr.lock(lockKey);
        try {
            final History h = responseCollectionTimes.get(targetId);
            if (h.getStartTime() == null) {
              return;
            }
            if (h.isMarkedAsZombie()) {
              return;
            }
            
            h.setMarkedAsZombie();
            
            synchronized (responseStartTimes) {
                if (!responseStartTimes.remove(h.getStartTime())) {
                  dumpResponseStartTimes();
                  dumpResponseCollectionTimes();
                  throw  new IllegalStateException("finishedRunningResponse failed to remove "+fullDate(h.getStartTime()));
                }
            }
            
        } finally {
            lockMgr.unlock(lockKey);
        }
    }

    /**
     * Requires a History for the target. Swaps the previous upload id out of responseMarker,
     * registers the new one for this target and records it in History so metricValues can report
     * whether it is still pending.
     */
    public static void reportUploadId(int id, TargetID targetId) {
        final String lockKey = RESPONSE+DELIM+targetId.toString();

        lockMgr.lock(lockKey);
        try {
            final History h = responseCollectionTimes.get(targetId);
                        
            final int oldId = h.getId();
            if (oldId != -1) release(oldId);
            
            //associate returned id with targetid
            mark(id, targetId);
            
            //set it in history
            h.setId(id);
        } finally {
            lockMgr.unlock(lockKey);
        }
    }
    
    /**
     * Splits elapsed milliseconds for one target into up, down, blacked out and pending, by flags
     * with that priority: blackout beats down, down beats pending, and otherwise the target is up.
     * compute must run before every flag change so the interval is charged to the state it was
     * spent in.
     */
    private static class AvailabilityAccount {

        private long lastTransitionTime;
        private boolean blackedOut;
        private boolean down;
        private boolean pending;
        
        private long timeUp;
        private long timeDown;
        private long timeBlackedOut;
        private long timePending;
        
        /**
         * ts is when accounting begins; a new account starts Up with all totals zero.
         */
        protected AvailabilityAccount(long ts) {

            lastTransitionTime = ts;
            down = false;
            blackedOut = false;
            pending = false;

        }
        
        private void incrementTimeUp(long uptimeIncrement) {
            timeUp += uptimeIncrement;
        }
        

        private void incrementTimeDown(long downtimeIncrement) {
            timeDown += downtimeIncrement;
        }


        private void incrementTimeBlackedOut(long blackOutIncrement) {
            timeBlackedOut += blackOutIncrement;
        }


        private void incrementTimePending(long pendingIncrement) {
            timePending += pendingIncrement;
        }
        
        private long getTotal() {
            return timeUp + timeDown + timeBlackedOut + timePending;
        }
        
        /**
         * Share of all tracked time, e.g. 3000 ms up out of 4000 ms total gives 75.0. With a zero
         * total the double division gives NaN.
         */
        private double asPctOfTotal(long value) {
            return value * 100.0 / getTotal();
        }
        
        protected double getTimePctUp() {
            return asPctOfTotal(timeUp);
        }

        protected double getTimePctDown() {
            return asPctOfTotal(timeDown);
        }
        
        protected double getTimePctBlackedOut() {
            return asPctOfTotal(timeBlackedOut);
        }
        
        protected double getTimePctPending() {
            return asPctOfTotal(timePending);
        }

        
        /**
         * Entering a blackout counts the target as no longer up. On leaving, the agent, hosts and
         * targets whose active collection has no Response item become up right away; others go
         * pending until the next status report.
         */
        protected void blackoutNotificationProcessing(TargetID targetId, BlackoutStateChangeEvent.Type type) {
            compute();
            switch (type) {
            case ENTERING_BLACKOUT:
                blackedOut = true;
                targetsUp.decrementAndGet();
                
                break;

            case LEAVING_BLACKOUT:
                blackedOut = false;
                boolean transitToUp = false;
                if (targetId.getTypeName().equals("oracle_emd")
                    || targetId.getTypeName().equals("host"))
                    // Agent is up when it is out of blackout
                    transitToUp = true;
                else {
                    TargetCollection targetCollection =
                        CollectionManager.getInstance().getActiveTargetColletion(targetId);
                    CollectionItem collectionItem = targetCollection.getCollectionItem("Response");
                    if (collectionItem == null)
                        transitToUp = true;
                }

                if (!transitToUp)
                    pending = true;
                else{
                    pending = false;
                    down = false;
                targetsUp.incrementAndGet();
                }
                break;
            }
        }

        /**
         * While blacked out, time is still charged but status changes are ignored. Down only
         * lowers targetsUp when the target was not pending, since leaving a blackout into pending
         * did not raise it. Any handled change ends the pending state.
         */
        protected void statusChangeNotificationProcessing(TargetStatusChange statusChange){
            compute();
            if(blackedOut){
                return;
            }
            // Status changes other than response up and down only clear pending.
            switch(statusChange) {
               
                case TARGET_RESPONSE_UP:
                    down = false;
                    targetsUp.incrementAndGet();
                    break;
                case TARGET_RESPONSE_DOWN:
                    down = true;
                    if(pending == false){
                    targetsUp.decrementAndGet();
                    }
                    break;
                default:
                    break;
            };
            pending = false;
        }
        
        //this method is used to update a target's current status for accounting purpose, based on the current status and the time difference between current time and last transtion
        protected void compute() {
            // E.g. down with the last transition at 1000 ms and now 4000 ms adds 3000 ms to
            // timeDown and moves the transition mark to 4000.
            long now = System.currentTimeMillis();
            if (blackedOut == true) {
                incrementTimeBlackedOut(now - lastTransitionTime);
            }
            else if (down == true) {
                incrementTimeDown(now - lastTransitionTime);
            }
            else if(pending == true) {
                incrementTimePending(now - lastTransitionTime);
            }
            else {
                incrementTimeUp(now - lastTransitionTime);
            }
            lastTransitionTime = now;
        }
        
        /**
         * Same priority as compute: Blacked Out, then Down, then Pending, then Up.
         */
        protected String getStatus() {
            if (blackedOut)
                return "Blacked Out";
            if (down)
                return "Down";
            if(pending) {
                return "Pending";
            }
            return "Up";
        }

        protected boolean isPending() {
            return pending;
        }
    }

    /**
     * Plain HashMap, guarded by synchronizing on the map itself in every access here.
     */
    private static HashMap<TargetID, AvailabilityAccount> availabilityAccounts = new HashMap<TargetID, AvailabilityAccount>();

    /**
     * Running count of targets considered up, raised and lowered by the listeners and transitions
     * above; reported by getActiveTargetCnt.
     */
    private static AtomicInteger targetsUp = new AtomicInteger(0);
    
    
    //metric providing availability % by target instance
    public static class AvailabilityMetric extends MetricProjection {
        /**
         * Column labels for the stacked bar chart built by getMetricCharts.
         */
        protected static final String UP_PCT = "Up %";
        protected static final String BLACKEDOUT_PCT = "Blacked Out %";
        protected static final String DOWN_PCT = "Down %";
        protected static final String PENDING_PCT = "Pending %";
        /**
         * Order must match the six indexes filled in metricValues.
         */
        private final MetricColDefn[] columns =
                                    { new MetricColDefn("TargetId",
                                                        ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
                                      new MetricColDefn("Status",
                                                        ColTypes.COLTYPES.STRING_TYPE.getInstance()),
                                      new MetricColDefn("Pct_Up",
                                                        ColTypes.COLTYPES.FLOAT_TYPE.getInstance()),
                                      new MetricColDefn("Pct_Down",
                                                        ColTypes.COLTYPES.FLOAT_TYPE.getInstance()),
                                      new MetricColDefn("Pct_BlackedOut",
                                                        ColTypes.COLTYPES.FLOAT_TYPE.getInstance()),
                                      new MetricColDefn("Pct_Pending",
                                                        ColTypes.COLTYPES.FLOAT_TYPE.getInstance()) };


        public String metricName() {
            return "AvailabilityMetric";
        }

        public MetricColDefn[] metricColumnNames() {
            return columns;
        }

        /**
         * compute is called before reading, so percentages include time up to this fetch; this
         * updates each account's totals as a side effect.
         */
        public void metricValues(FetchWriter fetch) {
            synchronized (availabilityAccounts) {
                Iterator<Entry<TargetID, AvailabilityAccount>> it =
                    availabilityAccounts.entrySet().iterator();
                while (it.hasNext()) {
                    Object[] values = new Object[6];
                    Entry<TargetID, AvailabilityAccount> e = it.next();
                    values[0] = e.getKey();
                    AvailabilityAccount availabilityAccount = e.getValue();
                    availabilityAccount.compute();
                    values[1] = availabilityAccount.getStatus();
                    values[2] = availabilityAccount.getTimePctUp();
                    values[3] = availabilityAccount.getTimePctDown();
                    values[4] = availabilityAccount.getTimePctBlackedOut();
                    values[5] = availabilityAccount.getTimePctPending();
                    fetch.row(values);
                }
            }
        }

        public String metricComment() {
            return "Availability % by target instance";
        }

        /**
         * targetGroupElement is shared by the two chart callbacks: getBarChartElements refills it
         * in the same iteration that fills the values, so getGroupNames returns target names in
         * the same order only after elements have been built.
         */
        public List<MetricChartBuilder> getMetricCharts() {
              final ArrayList<TargetID> targetGroupElement = new ArrayList<TargetID>();
            MetricBarChartBuilder<Double> availabilityTimes =
                new MetricBarChartBuilder<Double>() {
                
                // Insertion order in the LinkedHashMap fixes the bar segment order: up, down,
                // blacked out, pending.
                public LinkedHashMap<String, List<Double>> getBarChartElements() {
                    LinkedHashMap<String, List<Double>> elements = new LinkedHashMap<String, List<Double>>();
                    List<Double> upPct;
                    elements.put(UP_PCT, upPct = new ArrayList<Double>());
                    List<Double> downPct;
                    elements.put(DOWN_PCT, downPct = new ArrayList<Double>());
                    List<Double> blackedOutPct;
                    elements.put(BLACKEDOUT_PCT, blackedOutPct =
                                             new ArrayList<Double>());
                    List<Double> pendingPct;
                    elements.put(PENDING_PCT, pendingPct =
                                           new ArrayList<Double>());
                    targetGroupElement.clear();
                    synchronized (availabilityAccounts) {
                        Iterator<Entry<TargetID, AvailabilityAccount>> it =
                            availabilityAccounts.entrySet().iterator();
                        while (it.hasNext()) {

                                Entry<TargetID, AvailabilityAccount> e = it.next();
                                targetGroupElement.add(e.getKey());
                                AvailabilityAccount availabilityAccount = e.getValue();
                                availabilityAccount.compute();
                                upPct.add(availabilityAccount.getTimePctUp());
                                downPct.add(availabilityAccount.getTimePctDown());
                                blackedOutPct.add(availabilityAccount.getTimePctBlackedOut());
                            pendingPct.add(availabilityAccount.getTimePctPending());
                            
                        }
                    }
                    return elements;
                }

                public boolean isStacked() {
                        return true;
                }
                
                public boolean isHorizontal() {
                        return true;
                }
                
                public String getXaxisTitle() {
                    return "Targets";
                }

                public String getYaxisTitle() {
                    return "Availability %";
                }

                public String getChartTitle() {
                    return "Availability percentage for each target";
                }
                
                public String getChartName() {
                    return "Availability of all managed targets";
                }

                public String getChartDescription() {
                    return "Availability percentage for each target broken down into up/down/blackout/pending";
                }
                
                // Ignores its argument and returns the targets captured by the latest
                // getBarChartElements call.
                public List<String> getGroupNames(Map<String, List<Double>> elements) {
                    ArrayList<String> groupNames = new ArrayList<String>();
                    for (TargetID targetId : targetGroupElement) {
                        groupNames.add(targetId.toString());
                    }
                    return groupNames;
                }
                
            };
            return
                Collections.singletonList((MetricChartBuilder)availabilityTimes);
        }
        
    }


    //clean up availability accounting & keep global state of targets
    public static void initResponseStatus() {

        // Each call registers another listener, so accounting and targetsUp stay correct only if
        // this runs once.
        TargetTypeComponent.getInstance().addDataItemListener(new TargetDataItemListener() {


                // Drops the target's accounting; targetsUp is left unchanged here.
                @Override
                public void cleanTarget(DataItemEvents event) {
                    TargetID targetId = event.getEvent().getTarget().getID();
                    synchronized (availabilityAccounts) {
                        availabilityAccounts.remove(targetId);    
                    }

                }


                // Only the up count changes; the account is removed by cleanTarget.
                @Override
                public void deletedTarget(DataItemEvents event) {
                    targetsUp.decrementAndGet();  
                }


                @Override
                public void modifiedTarget(DataItemEvents event) {
                }


                // New targets start Up from now and are counted as up.
                @Override
                public void newTarget(DataItemEvents event) {
                    TargetID targetId = event.getEvent().getTarget().getID();
                    synchronized (availabilityAccounts) {
                        availabilityAccounts.put(targetId, new AvailabilityAccount(System.currentTimeMillis()));
                    }
                    targetsUp.incrementAndGet();
                }


                // Creates an account on demand for targets seen here before newTarget.
                @Override
                public void targetStatusChange(TargetStatusEvent statusChange) {
                        TargetID targetId = statusChange.getTarget().getID();

                    synchronized (availabilityAccounts) {
                        AvailabilityAccount availabilityAccount = availabilityAccounts.get(targetId);
                        if (availabilityAccount == null ){
                            availabilityAccount = new AvailabilityAccount(System.currentTimeMillis());
                            availabilityAccounts.put(targetId, availabilityAccount);
                        }
                        assert availabilityAccount != null;
                        availabilityAccount.statusChangeNotificationProcessing(statusChange.getStatusChange());
                    }
                    
                }


                // Creates an account on demand, then, when diagnostic tracking is on, records
                // against the event's tracking key that this target's availability is being
                // updated.
                @Override
                public void blackoutStatusChange(BlackoutStateChangeEvent event) {
                    TargetID targetId = event.getTargetId();
                    synchronized (availabilityAccounts) {
                        AvailabilityAccount availabilityAccount = availabilityAccounts.get(targetId);
                        if (availabilityAccount == null) {
                            availabilityAccounts.put(targetId, availabilityAccount = new AvailabilityAccount(System.currentTimeMillis() ));
                        }
                            
                        assert availabilityAccount != null;

                        if (DiagKeyManager.getInstance().isTrackingEnabled()) {
                            final BlackoutStateChangeKey blackoutKey = event.getTrackingKey();
                            //log record into diag key that availability for this target will be updated
                            DiagKeyManager kdm = DiagKeyManager.getInstance();
                            kdm.createKeyedDiagRecord(blackoutKey, blackoutKey.availabilityAccountUpdating());
                        }
                        availabilityAccount.blackoutNotificationProcessing(targetId,event.getType()); 
                    }
                    
                }
            });        
        InternalMetrics.getInstance().createInternalMetric(new ResponseMetricHistory());
        InternalMetrics.getInstance().createInternalMetric(new AvailabilityMetric());
    }

    /**
     * Current up count as a Double.
     */
    public static Double getActiveTargetCnt() {
        return Double.valueOf(targetsUp.get());
    }

    /**
     * Unknown targets are reported as not pending.
     */
    public static boolean isPending(TargetID targetId) {
  synchronized (availabilityAccounts) {
          AvailabilityAccount availabilityAccount =
              availabilityAccounts.get(targetId);
          if (availabilityAccount == null)
              return false;
          return availabilityAccount.isPending();
      }
        }

  /**
   * Requires an existing account; the assertion checks this only when assertions are enabled.
   */
  public static void reportStatus(TargetID targetId, TargetStatusChange status) {
            synchronized (availabilityAccounts) {
                AvailabilityAccount availabilityAccount = availabilityAccounts.get(targetId);
                assert availabilityAccount != null;
                availabilityAccount.statusChangeNotificationProcessing(status);
            }
        }
}
