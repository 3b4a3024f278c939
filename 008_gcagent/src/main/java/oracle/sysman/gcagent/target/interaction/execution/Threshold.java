/*
 * Tracks alert severity per target for metric thresholds and metric collection errors, and decides
 * when a warning, critical or clear alert is raised. Collection callers pass rows and errors to
 * threshold_violation, threshold_clear, threshold_clearAll and DataCollectionViolation or
 * DataCollectionClear. Each of these finds or creates a ThresholdItem in the shared static map
 * thresholdElements under a per-target lock, updates its occurrence counters and asks the item
 * whether an alert is due. Each change is stored as a numbered diff entry, and the diffs are
 * folded into one snapshot after MAX_DIFF writes; initThreshold rebuilds the map from snapshot
 * plus diffs. A separate table counts collection errors per metric, is saved to a properties file
 * and can force a noisy collection task into suspension.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import static oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity.SEVERITY_CLEAR;
import static oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity.SEVERITY_CRITICAL;
import static oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity.SEVERITY_PURGE;
import static oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity.SEVERITY_UNDEFINED;
import static oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity.SEVERITY_WARNING;
import static oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity.alertSeverity;
import static oracle.sysman.emSDK.agent.alert.AlertDescription.AlertType.METRIC_THRESHOLD_ALERT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.emSDK.agent.CollectionID;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertContext;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertType;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.LockManager;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.OfflineDependencies;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.mbl.AlertMbl;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;
import oracle.sysman.gcagent.metadata.chart.MetricLineChartBuilder;
import oracle.sysman.gcagent.metadata.chart.MetricPieChartBuilder;
import oracle.sysman.gcagent.metadata.event.BlackoutStateChangeEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionItem;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.collection.Condition;
import oracle.sysman.gcagent.metadata.impl.collection.MetricColl;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataCollectionId;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemEvents;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.impl.datacollection.MetadataCache;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetDataItemListener;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetTypeComponent;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.state.StateMgr.StateKey;
import oracle.sysman.gcagent.target.collecteditems.alert.Alert;
import oracle.sysman.gcagent.task.TaskAccount;
import oracle.sysman.gcagent.task.TaskManager;
import oracle.sysman.gcagent.task.TaskState;
import oracle.sysman.gcagent.task.TaskSuspension;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.policy.Policy;
import oracle.sysman.gcagent.tmmain.policy.PolicyManager;
import oracle.sysman.gcagent.upload.UploadException;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;
import oracle.sysman.gcagent.util.resource.file.FileOperations;

/**
 * Process-wide singleton, reached through getInstance. Nearly all state sits in static fields, so
 * every entry point works on the same maps. Methods that read or change a target's entries take
 * that target's lock first, through acquireTargetLock and releaseTargetLock.
 */
public class Threshold implements Offlineable
{
    /**
     * Layer name of the full snapshot entry. mergeState writes one entry per target here under the
     * attribute "alrt", and LoadCallback reads it back at startup.
     */
    private final static String ALERT_LAYER = "Sev";
    /**
     * Layer name of the incremental diff entries. recordState writes each change here with the
     * attribute set to the target's running counter, and LoadCallbackDiff replays them in counter
     * order.
     */
    private final static String ALERT_LAYER_DIFF = "SevDiff";
    
    /**
     * Delimiter around placeholders in alert message templates, as in "%value%". Two delimiters in
     * a row stand for a literal delimiter.
     */
    private static final char SUBSTITUTE_DEL_CHAR = '%';
    private static final String SUBSTITUTE_DEL_STR = Character.toString(SUBSTITUTE_DEL_CHAR);    
    /**
     * Number of diff entries a target may collect before recordState folds them into the snapshot
     * with mergeState and resets the counter to zero.
     */
    private static final Integer MAX_DIFF = 20;    
    /**
     * Marker used in place of a threshold value when none is defined. Message formatting replaces
     * it with a single space, so the marker text never shows up in an alert.
     */
    private static final String HARDCODED_NULL_THRESHOLD = "NotDefined";
    private static final String DATACOLLECTION_CLEAR = "Metric Collection Clear";
    private static final String DATACOLLECTION_CLEARID = "MetricCollectionClearID";

    /**
     * Holds the per-target locks, keyed by the target's string form, plus the write lock that
     * guards the startup restore.
     */
    private LockManager<String> lockMgr = new LockManager<String>();
    
    /**
     * Layer name of the marker entry that discardState writes for a target. On reload
     * DiscardCallback turns each marker back into an entry in discardGenerateInitClears.
     */
    private static final String TARGET_DISCARD = "DISCARD";
    private static final String THRESHOLD_VIOLATION = "Threshold Violation";
    private static final String METRIC_COLLECTION_ERROR = "Metric Collection Error";
    private static final String REFRESH_PUSH_ALERTS_AFTER_BLACKOUT = "Refresh push alerts after blackout";
    private static final String REFRESH_ALERTS = "Refresh alerts";
    private static final String SET_IGNORE_OCCS = "Set ignore OCCS for clear";
    private static final String DISCARD_STATE = "Discard State";
    private static final String CLEARALL_STATE = "Clearall State";

	private static final String USE_NUM_OCCURRENCES_FOR_MCE = "useNumOccurrencesForMCE";
	
    /**
     * Per-target sorted map from Key to ThresholdItem, and the main state of the class. An inner
     * map is created by the target listener, by state reload or, for the Response metric only, by
     * getThresholdElement. Entries are read and changed under the owning target's lock.
     */
    final private static ConcurrentHashMap<TargetID, TreeMap<Key, ThresholdItem>> thresholdElements = 
            new ConcurrentHashMap<TargetID, TreeMap<Key, ThresholdItem>>();
    /**
     * Targets whose state was discarded. threshold_clear sends an initial clear for a newly seen
     * key when its target is in this set.
     */
    private static Set<TargetID> discardGenerateInitClears = Collections.synchronizedSet(new HashSet<TargetID>()); // no write lock need for this

    /**
     * Lazily created singleton. It is volatile so the double-checked creation in getInstance
     * publishes a fully built object.
     */
    private volatile static Threshold instance = null;

    private static Logger logger = LoggingManager.getLogger(Threshold.class);
    
    /**
    * QA Logger for Threshold.
    */
	private static Logger qaLoggerThreshold = QALogging.getQALogger(Threshold.class.getSimpleName());

	/**
	 * QA Logger for Threshold use of the number of occurrences for MCE
	 */
	private static Logger qaLoggerThresholdUseNumOccurrences = QALogging.getQALogger(Threshold.class.getSimpleName() + ".useNumOccurrences");
    
    /**
     * Upper bound on stateless alerts per key within any 24-hour window. checkForFlood stops
     * sending once more than this many are on record, 100 by default.
     */
    private static ConfigProperty<Integer> floodLevel = 
    	Config.newIntProperty("ThresholdManager._Stateless_Alert_Frequency_Flood_Level", 100);
	/**
	 * Window, in seconds by its default of 604800, used by MetricCollectionErrorRate to drop old
	 * error times before it checks the suspension threshold.
	 */
	private static ConfigProperty<Long> suspensionThresholdPeriod = 
		Config.newLongProperty("_mceSuspensionThresholdPeriod", 7L * 24 * 60 * 60);  //7 days
	/**
	 * Number of recent collection errors that makes recordMCE force a task suspension. Zero turns
	 * tracking off, because no generationTimes list is then created.
	 */
	private static ConfigProperty<Integer> suspensionThreshold = 
		Config.newIntProperty("_mceSuspensionThreshold", 100);
	/**
	 * Base number of critical collection-error occurrences, used as mceLevel. After this many
	 * critical occurrences, a new exception message no longer raises another critical MCE.
	 */
	private static ConfigProperty<Integer>	metricErrorCollectionCriticalOccurrences = 
		Config.newIntProperty("_metricErrorCollectionCriticalOccurrences", 2);
	/**
	 * config flag to set the number of occurrences for MCE
	 */
	private static ConfigProperty<Integer> metricCollectionErrorMinimumOccurrences = 
			Config.newIntProperty("_metricCollectionErrorMinimumOccurrences", 1);
	
    
	/**
	 * When true, startup restore logs each target it reloads and merges.
	 */
	private static ConfigProperty<Boolean> logThresholdStartup =
    	Config.newBooleanProperty("_logThresholdStartup", true);

	/**
	 * Per-target count of diff entries written since the last merge. It supplies the attribute
	 * name of the next diff and goes back to zero after a merge.
	 */
	private static ConcurrentHashMap<TargetID, Integer> deltaCnt = new ConcurrentHashMap<TargetID, Integer>();
    /**
     * Set at startup when the reserved timestamp file is found. While true, threshold_clear sends
     * an initial clear for every newly created key.
     */
    private static boolean offlineClearState;
    
    /**
     * True when started through ol_initOfflineThreshold. Listener registration, the offline clear
     * check and the upstream clear-all calls are then skipped.
     */
    private static boolean offlineMode = false;
    /**
     * Shared writer that receives a record for every severity change, discard and clear-all, and
     * is saved on shutdown.
     */
    private final static SeverityLogWriter severityLogWriter = new SeverityLogWriter();
    
    private Threshold()
    {
    	
    }
    
    /**
     * Internal metric that groups every threshold-alert key by metric name across all targets. It
     * hands each group to KeyValidator and emits a row only for groups it reports as suspicious.
     */
    private class ThresholdKeyValidator extends MetricProjection{
        private final MetricColDefn     columns[] =
        {
             new MetricColDefn("TargetId", COLTYPES.TARGETID_TYPE.getInstance())
            ,new MetricColDefn("CollectionName", COLTYPES.STRING_TYPE.getInstance())
            ,new MetricColDefn("MetricName", COLTYPES.STRING_TYPE.getInstance())
            ,new MetricColDefn("Reason", COLTYPES.STRING_TYPE.getInstance(), true)
            ,new MetricColDefn("Suspicious_Keys", COLTYPES.STRING_TYPE.getInstance(), true)
        };
        
		@Override
		public String metricName() {
			return "ThresholdKeyValidator";
		}

		@Override
		public MetricColDefn[] metricColumnNames() {
			return columns;
		}

		@Override
		public void metricValues(FetchWriter fetch) {
			// Grouping is by metric name alone, so keys from different targets with the same
			// metric share one set.
			HashMap<String, HashSet<Key>> metricKeys = new HashMap<String, HashSet<Key>>();
			for(Entry<TargetID, TreeMap<Key, ThresholdItem>> thresholdEntries : thresholdElements.entrySet()){
        		TargetID targetID = thresholdEntries.getKey();
				acquireTargetLock(targetID);
				try{
               		TreeMap<Key, ThresholdItem> thresholdElement = thresholdEntries.getValue();
               		if(thresholdElement != null){
                   		for(Map.Entry<Key, ThresholdItem> thresholds : thresholdElement.entrySet()){
                			ThresholdItem thresholdItem = thresholds.getValue();
                			// Collection-error entries are left out; only threshold-alert keys are
                			// checked.
                			if(thresholdItem.getAlertType() == METRIC_THRESHOLD_ALERT){
                    			Key key = thresholds.getKey();
                    			HashSet<Key> keySet = metricKeys.get(key.getDataCollectionId());
                    			if(keySet == null){
                    				keySet = new HashSet<Key>();
                    				metricKeys.put(key.getDataCollectionId(), keySet);
                    			}
                    			keySet.add(key);
                        	}
                    	}
               		}
				} finally{
					releaseTargetLock(targetID);
				}
        	}
			
			// Validation runs after all target locks are released, so it works on the collected
			// key copies rather than the live maps.
			for(Map.Entry<String, HashSet<Key>> metricKeyEntries : metricKeys.entrySet()){
				String metricName = metricKeyEntries.getKey();
				HashSet<Key> keys = metricKeyEntries.getValue();
				if(!keys.isEmpty()){
					KeyValidator keyValidator = new KeyValidator(keys);
					if(keyValidator.isSuspicious()){
						Object[] values = new Object[columns.length];
						values[0] = keyValidator.getTargetID();
						values[1] = keyValidator.getCollectionName();
						values[2] = metricName;
						values[3] = keyValidator.getReasons();
						values[4] = keyValidator.getValues();
						fetch.row(values);
					}
				}
			}
			
		}

		@Override
		public String metricComment() {
			return "Examines all threshold keys to check for invalid key usage";
		}
    	
    }
    
    /**
     * Internal metric that reports how many threshold-alert keys each target holds. It also
     * supplies a pie chart of those counts and a histogram of how recently each key was last
     * updated.
     */
    private class ThresholdTargetRollup extends MetricProjection
    {
        /**
         * A histogram has 25 buckets: 0–11 for five-minute steps within the first hour, 12–23 for
         * hourly steps, and 24 for a day or more.
         */
        protected static final int MAX_BUCKETS = 25;

        /**
         * Keys in bucket 18 or higher are left out of the histogram when their collection task has
         * never run, so stale keys of idle collections do not pile up in the old buckets.
         */
        protected static final int OLD_BUCKET = 18;
        
        protected static final long ONE_HOUR = 3600;
        
        protected static final long ONE_DAY = 86400;
        
        private final MetricColDefn columns[] = new MetricColDefn[] {
             new MetricColDefn("TargetId", COLTYPES.TARGETID_TYPE.getInstance())
            ,new MetricColDefn("KeyCounts", COLTYPES.INTEGER_TYPE.getInstance())
        };
        
        @Override
        public String metricName() {
            return "ThresholdTargetRollup";
        }

        @Override
        public MetricColDefn[] metricColumnNames() {
            return columns;
        }
        
        /**
         * Every target present in thresholdElements gets an entry, starting at zero, so targets
         * without threshold alerts still show up with a count of 0.
         */
        private Map<TargetID, Integer> getCounts(){
        	HashMap<TargetID, Integer> counts = new HashMap<TargetID, Integer>();
        	for(Entry<TargetID, TreeMap<Key, ThresholdItem>> thresholds : thresholdElements.entrySet()){
        		TargetID targetId = thresholds.getKey();
        		acquireTargetLock(targetId);
        		try{

	        		TreeMap<Key, ThresholdItem> thresholdElement = thresholds.getValue();
	        		counts.put(targetId, 0);
	        		if(thresholdElement != null){
	            		for(ThresholdItem thresholdItem : thresholdElement.values()){
	            			if(thresholdItem.getAlertType() == METRIC_THRESHOLD_ALERT){
	            				counts.put(targetId, counts.get(targetId) + 1);
	            			}
	            		}
	        		}
        		}finally{
        			releaseTargetLock(targetId);
        		}
        	}

        	return counts;
        }
        
        @Override
        public List<MetricChartBuilder> getMetricCharts()
        {
        	ArrayList<MetricChartBuilder> chartsLibrary = new ArrayList<MetricChartBuilder>(1);
        	
        	// Built as an anonymous class so the per-target histograms are recomputed from live
        	// state each time the chart is drawn.
        	MetricLineChartBuilder<Integer> histogram = new MetricLineChartBuilder<Integer>(){

				@Override
				public Map<String, List<Integer>> getLineChartElements() {
					Map<String, TreeMap<Integer, Integer>> histogram = new HashMap<String, TreeMap<Integer, Integer>>();
	            	for(Entry<TargetID, TreeMap<Key, ThresholdItem>> thresholdEntries : thresholdElements.entrySet()){
	            		TargetID targetId = thresholdEntries.getKey();
	            		acquireTargetLock(targetId);

	            		try{
		            		TreeMap<Key, ThresholdItem> thresholdElement = thresholdEntries.getValue();
		            		
		            		TreeMap<Integer, Integer> targetHistogram = new TreeMap<Integer, Integer>();
		            		// All 25 buckets are filled with zero first, so every target's list
		            		// has the same length and order when the TreeMap values are copied
		            		// out.
		            		initializeHistogramBuckets(targetHistogram);
		            		histogram.put(targetId.toString(), targetHistogram);
		            		
		            		if(thresholdElement != null){
		                		for(Map.Entry<Key, ThresholdItem> thresholds : thresholdElement.entrySet()){
		                			Key key = thresholds.getKey();
		                			ThresholdItem thresholdItem = thresholds.getValue();
		                			
		                			if(thresholdItem.getAlertType() == METRIC_THRESHOLD_ALERT){
		                				int bucket = computeBucket(thresholdItem);
		                				// Only old buckets pay for the task-account lookup; a key
		                				// that was updated recently always counts.
		                				if(bucket >= OLD_BUCKET){
		                					CollectionItem.CollectionItemTaskName taskName = CollectionItem.CollectionItemTaskName.generateCollectionItemTaskName(targetId, key.getCollectionName());
		                					TaskAccount taskAccount = TaskManager.INSTANCE.accountOf(taskName);
		                					if(taskAccount.getExecutions() == 0){
		                						continue;
		                					}
		                				}
		                				
		                				Integer cnt = targetHistogram.get(bucket);
		                				targetHistogram.put(bucket, cnt + 1);
		                			}
		                		}
		            		}
	            		} finally{
	            			releaseTargetLock(targetId);
	            		}
	            	}
	            	

	            	Map<String, List<Integer>> elements = new HashMap<String, List<Integer>>();
	            	
	            	// TreeMap.values() returns counts in bucket order, so list position i is
	            	// bucket i and matches the group names from getGroupNames.
	            	for(Entry<String, TreeMap<Integer, Integer>> e : histogram.entrySet()){
	            		String key = e.getKey();
	            		Collection<Integer> values = e.getValue().values();
	            		List<Integer> bucketCounts = new ArrayList<Integer>(values);
	            		elements.put(key, bucketCounts);
	            	}
	            	
					
	            	
					return elements;
				}
				
				private void initializeHistogramBuckets(TreeMap<Integer, Integer> targetHistogram){
					for(int i = 0; i < MAX_BUCKETS; ++i){
						targetHistogram.put(i, 0);
					}
				}
				
				// Maps the age of the last update, in seconds, to a bucket. For example, 900 s
				// gives 900/300 = 3; 7200 s gives 7200/3600 + 11 = 13; 90000 s gives 24.
				private int computeBucket(ThresholdItem t){
					long ts = t.lastTimestamp;
					long now = System.currentTimeMillis();
					
					long delta = (now - ts) / 1000;
					
					// Within the first hour the bucket is the number of whole five-minute steps,
					// capped at 11.
					if(delta < ONE_HOUR){
						return (int) Math.min(delta / 300, 11);
					}
					
					// Within the first day the bucket is whole hours plus 11, capped at 23, so
					// every age from 12 hours up to one day lands in 23.
					if(delta < ONE_DAY){
						return (int) Math.min((delta / ONE_HOUR) + 11, 23);
					}
					
					return 24;
				}

				@Override
				public String getYaxisTitle() {
					return "Number of key creations/updates for targetInstance";
				}

				@Override
				public String getChartName() {
					return "Key Creation/Update Frequency";
				}

				@Override
				public String getChartDescription() {
					return "Rolled up histogram of key creations/updates";
				}

				@Override
				public String getChartTitle() {
					return "Histogram by target instance of key creation/update";
				}

				@Override
				public String getXaxisTitle() {
					return "Buckets";
				}

				// Gives 25 labels for the 25 buckets: twelve five-minute labels, twelve hourly
				// labels, then one open-ended label.
				@Override
				public List<String> getGroupNames(Map<String, List<Integer>> elements) {
					ArrayList<String> names = new ArrayList<String>(MAX_BUCKETS);
					for(int i = 0; i < 12; ++i){
						names.add(i * 5 + " min");
					}
					
					for(int i = 1; i <= 12; ++i){
						names.add(i + " hr");
					}
					
					names.add(">="  + " " + 24 + " " + "hr");
					return names;
				}};
			final MetricPieChartBuilder<Integer> byTarget = new MetricPieChartBuilder<Integer>() {

				@Override
				public String getChartName() {
					return "Threshold Key Count Rollup";
				}

				@Override
				public String getChartDescription() {
					return "Count of keys per target instance";
				}

				@Override
				public Map<String, Integer> getPieChartElements() {
					Map<String, Integer> elements = new HashMap<String, Integer>();
					
					for(Entry<TargetID, Integer> e: getCounts().entrySet()){
						elements.put(e.getKey().toString(), e.getValue());
					}
					return elements;
				}

				@Override
				public String getChartTitle() {
					return "Key count per target instance";
				}};
			
			chartsLibrary.add(byTarget);
			chartsLibrary.add(histogram);	
			
            return chartsLibrary;
        }
        
        @Override 
        public void metricValues(FetchWriter fetch)
        {
        	Object[] columnValues = new Object[2];
        	// The same array is reused for every row, which assumes fetch.row takes the values
        	// before the next loop pass overwrites them.
        	for(Entry<TargetID, Integer> e : getCounts().entrySet()){
        		columnValues[0] = e.getKey();
        		columnValues[1] = e.getValue();
        		fetch.row(columnValues);
        	}
        }
        
        @Override
        public String metricComment()
        {
            return "Total number of keys per targetId";
        }
    }

	/**
	 * Internal metric that dumps every key and item in thresholdElements, one row per entry with
	 * its counters, flags and timestamps, sorted by violation level and then by target and metric.
	 */
	private class ThresholdMetric extends MetricProjection {
		private final MetricColDefn columns[] = {
				new MetricColDefn("TargetId", COLTYPES.TARGETID_TYPE.getInstance()) 
				, new MetricColDefn("MetricName", COLTYPES.STRING_TYPE.getInstance()) 
				, new MetricColDefn("ColumnName", COLTYPES.STRING_TYPE.getInstance()) 
				, new MetricColDefn("keyValue", COLTYPES.STRING_TYPE.getInstance()) 
				, new MetricColDefn("prefixKey", COLTYPES.BOOLEAN_TYPE.getInstance()) 
				,new MetricColDefn("CollectionName", COLTYPES.STRING_TYPE.getInstance()) 
				, new MetricColDefn("Occurrences_Warning", COLTYPES.INTEGER_TYPE.getInstance()) 
				, new MetricColDefn("Occurrences_Critical", COLTYPES.INTEGER_TYPE.getInstance())
				, new MetricColDefn("Level", COLTYPES.INTEGER_TYPE.getInstance())
				, new MetricColDefn("SeverityLevel", COLTYPES.STRING_TYPE.getInstance())
				, new MetricColDefn("SentWarning", COLTYPES.BOOLEAN_TYPE.getInstance())
				, new MetricColDefn("SentCritical", COLTYPES.BOOLEAN_TYPE.getInstance())
				, new MetricColDefn("LastTimestamp", COLTYPES.DATE_TYPE.getInstance())
				, new MetricColDefn("IOFC", COLTYPES.BOOLEAN_TYPE.getInstance())
				, new MetricColDefn("pushedAlert", COLTYPES.BOOLEAN_TYPE.getInstance())
				, new MetricColDefn("AlertType", COLTYPES.STRING_TYPE.getInstance())
				, new MetricColDefn("ExceptionHash", COLTYPES.INTEGER_TYPE.getInstance())
				, new MetricColDefn("LastDiscardTimestamp", COLTYPES.DATE_TYPE.getInstance())
		};

		@Override
		public MetricColDefn[] metricColumnNames() {
    		return columns;
		}

		@Override
		public String metricName() {
    		return "ThresholdState";
		}
		
    	@Override
    	public String metricComment()
    	{
    		return "Threshold Manager state";
    	}

    	@Override
    	public List<MetricColDefn> metricSortColumns()
    	{
    	    List<MetricColDefn> sortColumns = new ArrayList<MetricColDefn>(3);

            // Sort columns: 8 is Level, 0 is TargetID, and 1 is MetricName
           sortColumns.add(columns[8]);
   	       sortColumns.add(columns[0]);
   	       sortColumns.add(columns[1]);
            
    	    return sortColumns;
    	}
    	
        @Override
        public int sortOrder()
        {
            return -1;
        }

		@Override
		public void metricValues(FetchWriter fetch) {
        	// One array of 18 values is refilled for each entry. Its positions must match the
        	// columns array above.
        	Object[] columnValues = new Object[18];
        	for(Entry<TargetID, TreeMap<Key, ThresholdItem>> thresholds : thresholdElements.entrySet()){								
				TargetID targetID = thresholds.getKey();
				if(targetID != null){
					acquireTargetLock(targetID);
	        		try {
	    				TreeMap<Key, ThresholdItem> thresholdElement = thresholds.getValue();
	    				if(thresholdElement != null){
	    					for(Map.Entry<Key, ThresholdItem> e : thresholdElement.entrySet()) {
	    						Key k = e.getKey();
	    						ThresholdItem t = e.getValue();
	
	    						columnValues[0] = k.getTargetID();
	    						columnValues[1] = k.DataCollectionId;
	    						columnValues[2] = k.getColumnName();
	    						columnValues[3] = k.getKeyValue();
	    						columnValues[4] = k.prefix;
	    						columnValues[5] = k.getCollectionName();
	    						columnValues[6] = t.getOccurrencesWarning();
	    						columnValues[7] = t.getOccurrencesCritical();
	    						columnValues[8] = t.severityLevel.getViolationLevel();
	    						columnValues[9] = t.getSeverityLevel().toString();
	    						columnValues[10] = t.sentWarning;
	    						columnValues[11] = t.sentCritical;
	    						columnValues[12] = new Date(t.lastTimestamp);
	    						columnValues[13] = t.ignoreOccurrenceForClear;
	    						columnValues[14] = t.pushedBasedAlert;
	    						columnValues[15] = t.alertType;
	    						columnValues[16] = t.exceptionHash;
	    						// A zero discard time means the entry was never discarded, so that
	    						// column is reported as null instead of the epoch.
	    						if (t.lastDiscardTimestamp != 0){
	    							columnValues[17] = new Date(t.lastDiscardTimestamp);
	    						} else{
	    							columnValues[17] = null;
	    						}
	                			fetch.row(columnValues);
	    					}
	    				}
					} finally{
						releaseTargetLock(targetID);
					}
				}
        	}
		}

        @Override
        public String metricColorColumn(int idx, CollectionValue v)
        {
            CollectionStringValue s;
            if (   idx == 10
                    && v != null
                    && !v.isnull())
            {
                s = (CollectionStringValue) v;
            } else
            {
                return null;
            }

            
            AlertSeverity sev = alertSeverity(s.toString());
         

            return sev.color();

        }
		
	}

    /**
     * Identity of one threshold entry: target, metric (the DataCollectionId field), column,
     * collection and key value. A prefix key leaves out the key value, so in compareTo it equals
     * every key that agrees on the other fields; threshold_clearAll uses that to find all rows of
     * one metric column.
     */
    public static class Key implements Comparable<Key> {
        private TargetID targetId;
        private String DataCollectionId;
        private String ColumnName;
        private String keyValue;
        private boolean prefix;
        private String collectionName;
        
        public String getCollectionName() {
			return collectionName;
		}


		public String getTargetType()
        {
            return targetId.getTypeName();
        }

        public String getTargetName()
        {
            return targetId.getName();
        }

		public String getDataCollectionId() {
			return DataCollectionId;
		}

		public String getColumnName() {
			return ColumnName;
		}

		public String getKeyValue() {
			return keyValue;
		}

        

		/**
		 * Builds a prefix key that matches any key value. The field is set after the delegating
		 * constructor because that constructor always clears it.
		 */
		public Key(TargetID targetId, String DataCollectionId, String ColumnName, String collectionName) {
            this(targetId,DataCollectionId,ColumnName,null, collectionName);
            prefix = true;
        }

        /**
         * The strings are passed through MetadataCache.store. A null column name is stored as an
         * empty string so that compareTo never has a null column to compare.
         */
        public Key(TargetID targetId, String DataCollectionId, String ColumnName, String keyValue, String collectionName)
        {
            super();
            this.targetId = targetId;
            this.DataCollectionId = MetadataCache.store(DataCollectionId);
            this.ColumnName = MetadataCache.store((ColumnName != null) ? ColumnName : "");
            this.keyValue = keyValue;
            this.prefix = false;
            this.collectionName = MetadataCache.store(collectionName);
        }
        
        protected TargetID getTargetID()
        {
            return targetId;
        }

		/**
		 * Orders by target type, target name, metric, column, collection, then key value. The
		 * TreeMap in thresholdElements relies on this order, and equals delegates to it.
		 */
		@Override
		public int compareTo(Key o)
        {
            int cmp;
            
            cmp = getTargetType().compareTo(o.getTargetType());
            if (cmp != 0)
            {
                return cmp;
            }

            
            cmp = getTargetName().compareTo(o.getTargetName());
            if (cmp != 0)
            {
                return cmp;
            }

            cmp = DataCollectionId.compareTo(o.DataCollectionId);
            if (cmp != 0)
            {
                return cmp;
            }
            
            cmp = ColumnName.compareTo(o.ColumnName);
            if (cmp != 0)
            {
                return cmp;
            }
            
            cmp = collectionName.compareTo(o.collectionName);
            if(cmp != 0){
            	return cmp;
            }

            // When either side is a prefix key, the key value is ignored and the result is 0. For
            // example, prefix (host,h1,Load,CPU,C1) compares equal to (host,h1,Load,CPU,C1,"cpu0")
            // and to (...,"cpu1") alike.
            if (!prefix && !o.prefix)
            {
            
                if (keyValue != null)
                {
                    return keyValue.compareTo(o.keyValue);
                }
            }

           return 0;
        }
        
        /**
         * Rebuilds a key from the six-line text made by toString. The order of the lines matters,
         * and each value is taken from after the first '='. The key is never a prefix key, and the
         * target is rebuilt from its type and name.
         */
        public Key(String stringKey)
        {
            String[] split = stringKey.split("\n");
            
            String targetType = split[0].substring(split[0].indexOf("=") + 1);
            String targetName = split[1].substring(split[1].indexOf("=") + 1);
            targetId = TargetID.generateID(targetType, targetName);
            
            DataCollectionId = MetadataCache.store(split[2].substring(split[2].indexOf("=") + 1));
            ColumnName = MetadataCache.store(split[3].substring(split[3].indexOf("=") + 1));
            String keyv = split[4].substring(split[4].indexOf("=") + 1);
            if(keyv != null){
            	keyValue = new String(keyv);
            } else{
            	keyValue = null;
            }
            collectionName = MetadataCache.store(split[5].substring(split[5].indexOf("=") + 1));
            
        }
        
        /**
         * Gives the persisted form of the key: six "NAME=value" lines in a fixed order that
         * Key(String) parses by position. Changing the order or adding lines breaks reload of
         * existing state.
         */
        public String toString()
        {
            StringBuilder buffer = new StringBuilder(128);
            
            buffer.append("TT=" + getTargetType() + "\n");
            buffer.append("TN=" + getTargetName() + "\n");
            buffer.append("MN=" + DataCollectionId + "\n");
            buffer.append("CN=" + ColumnName + "\n");
            buffer.append("KV=" + keyValue + "\n");
            buffer.append("CI=" + collectionName + "\n");

            
            return buffer.toString();
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result
                            + ((ColumnName == null) ? 0 : ColumnName.hashCode());
            result = prime
                            * result
                            + ((DataCollectionId == null) ? 0
                                            : DataCollectionId.hashCode());
            result = prime
                            * result
                            + ((collectionName == null) ? 0 : collectionName
                                            .hashCode());
            result = prime * result
                            + ((keyValue == null) ? 0 : keyValue.hashCode());
            result = prime * result + (prefix ? 1231 : 1237);
            result = prime * result
                            + ((targetId == null) ? 0 : targetId.hashCode());
            return result;
        }

        /**
         * Two keys are equal when compareTo returns 0, so a prefix key is equal to any full key
         * that matches on every field except the key value.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Key other = (Key) obj;
           if (this.compareTo(other) == 0)
           {
        	   return true;
           } else
           {
        	   
        	   return false;
           }
        }
    }
    
    /**
     * Hash key for the flood check of stateless alerts. It identifies a target, metric, column and
     * collection without a key value. The hash is computed once in the constructor, so all four
     * fields must be non-null and must not change.
     */
    static class StatelessAlertKey{
    	private TargetID targetId;
    	private String dataCollectionName;
    	private String columnName;
    	private String collectionName;
    	private int hashCode;
    	
		protected StatelessAlertKey(TargetID targetId,
				String dataCollectionName, String columnName,
				String collectionName) {
			this.targetId = targetId;
			this.dataCollectionName = dataCollectionName;
			this.columnName = columnName;
			this.collectionName = collectionName;
			this.hashCode = computeHashCode();
		}
		
		/**
		 * Uses the usual 31-multiplier combination of the four field hashes; a null field makes
		 * this throw.
		 */
		private int computeHashCode(){
			final int prime = 31;
			int result = 1;
			result = prime * result + collectionName.hashCode();
			result = prime * result + columnName.hashCode();
			result = prime * result + dataCollectionName.hashCode();
			result = prime * result + targetId.hashCode();
			return result;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof StatelessAlertKey))
				return false;
			StatelessAlertKey other = (StatelessAlertKey) obj;
			if (collectionName == null) {
				if (other.collectionName != null)
					return false;
			} else if (!collectionName.equals(other.collectionName))
				return false;
			if (columnName == null) {
				if (other.columnName != null)
					return false;
			} else if (!columnName.equals(other.columnName))
				return false;
			if (dataCollectionName == null) {
				if (other.dataCollectionName != null)
					return false;
			} else if (!dataCollectionName.equals(other.dataCollectionName))
				return false;
			if (targetId == null) {
				if (other.targetId != null)
					return false;
			} else if (!targetId.equals(other.targetId))
				return false;
			return true;
		}
    }
    
    /**
     * Times at which stateless alerts were sent, per StatelessAlertKey, in ascending order because
     * checkForFlood only appends. Read and trimmed by checkForFlood.
     */
    private static HashMap<StatelessAlertKey, LinkedList<Long>> statelessAlertgenerationTimes = new HashMap<Threshold.StatelessAlertKey, LinkedList<Long>>();

    /**
     * Subdirectory of the state storage location that holds the collection-error properties file
     * named by MCEENTRIES.
     */
    static final String PERSISTDIR = "mcePersist";
    static final String MCEENTRIES = "mceEntries";
    /**
     * Collection-error counters per target, collection and metric. Created by
     * initializeMCETracking; before that it is null, and the static MCE helpers return early.
     */
    static ConcurrentHashMap<MetricCollectionErrorKey, MetricCollectionErrorRate> mceTracking;
    
    /**
     * Returns true when a stateless alert should be held back because more than floodLevel alerts
     * for this key were sent in the last 24 hours. A send that is allowed is recorded, so the
     * check also counts.
     */
    private boolean checkForFlood(TargetID targetId, String dataCollectionName, String columnName, String collectionName) {
    	
    	acquireTargetLock(targetId);
    	
    	try{
    		StatelessAlertKey key = new StatelessAlertKey(targetId, dataCollectionName, columnName, collectionName);
    		LinkedList<Long> generationTimes;
    		synchronized(statelessAlertgenerationTimes){
    			generationTimes = statelessAlertgenerationTimes.get(key);
    			if(generationTimes == null){
    				generationTimes = new LinkedList<Long>();
    				statelessAlertgenerationTimes.put(key, generationTimes);
    			}
    		}
    		Long now = System.currentTimeMillis();
    		// A 24-hour window in milliseconds, 86,400,000, which fits in an int.
    		int period = 24 * 60 * 60 * 1000;
    		//Flood Check
    		Iterator<Long> it = generationTimes.iterator();
    		
    		// The list is in ascending time order, so trimming stops at the first entry still
    		// inside the window. Example: with now at 100,000,000 ms, times at 10,000,000 and
    		// 20,000,000 fall before 13,600,000 and are removed only when they lead the list.
    		while ( it.hasNext() && (now - period) > it.next().longValue()){
    			it.remove();
    		}
    		
    		// The size is checked before the current time is added, so a flooded key does not grow
    		// its list any further.
    		if(generationTimes.size() > floodLevel.get()){
    			return true;
    		}
    		
    		generationTimes.add(now);
    		
    		return false;
    	}finally{
    		releaseTargetLock(targetId);
    	}
    	
    }
    
    
    /**
     * Alert state of one key: consecutive or running occurrence counts for warning and critical,
     * the current severity, whether each level was already sent, and timestamps. Pushed alerts
     * also keep a serialized copy of the alert. toString and the string constructor must keep the
     * same line order.
     */
    class ThresholdItem  {
        private int occurrencesWarning;
        private int occurrencesCritical;
        private AlertSeverity severityLevel;
        private boolean sentWarning;
        private boolean sentCritical;
        private long lastTimestamp;
        private long lastDiscardTimestamp;
        /**
         * When set, the next clear zeroes both counts and resets the sent flags instead of
         * decrementing. updateOccurence resets the flag after every update that does not return
         * early.
         */
        private boolean ignoreOccurrenceForClear;
        private boolean pushedBasedAlert;
        private AlertType alertType;
        /**
         * Alert text serialized by AlertMbl, kept only for pushed alerts so refreshAlertState can
         * rebuild and resend it.
         */
        private String serializedAlert;
        /**
         * Hash of the last collection-error message. DataCollectionViolation compares it with the
         * hash of the new message to decide whether the message changed.
         */
        private int exceptionHash;

        /**
         * Decides whether a critical collection error is sent. With an unchanged message, critical
         * is sent only once. With a changed message it is resent until occCritical passes
         * mceLevel. In minimum-occurrence mode, nothing is sent until occCritical reaches
         * numOccurrences. Example: numOccurrences 3 holds back occurrences 1 and 2 and sends the
         * third.
         */
        private boolean evalTimeToSend(int occCritical, int mceLevel, boolean differentMsg, boolean useNumOccurrencesForMCE, int numOccurrences){   
        	if(differentMsg){
        		// Different message. Lets examine.
        		if(logger.isDebugEnabled()){
        			logger.debug("Critical Severity Message is Different.");
        		}        		
        		// Default mode: a changed message is resent unless critical was already sent and
        		// the count has gone past mceLevel. With mceLevel 2 and the count capped at 3, the
        		// third changed message is held back.
        		if(!useNumOccurrencesForMCE){
        			if(mceLevel > 0 && sentCritical && occCritical > mceLevel ){
        				// Send only upto mceLevel times.
        				return false;
        			}        			
        		}else{
        			//metricCollectionErrorMinimumOccurrences is set.
        			//Use num occurrences to determine if we should send critical severity.
        			if(occCritical <= (numOccurrences -1) ){
        				qaLoggerThresholdUseNumOccurrences.debug("tvmay604_debug: Waiting for " + numOccurrences + 
        						" occurrences before sending critical severity.");
        				
           				if(logger.isDebugEnabled()){
            				logger.debug("Waiting for " + numOccurrences + 
            						" occurrences before sending critical severity." );
            			} 
        				return false;
        			}
    				// The first critical occurrence after the wait is always sent, whatever
    				// mceLevel is.
    				if( !sentCritical ){
    					// have not sent yet. lets send.
    					qaLoggerThresholdUseNumOccurrences.debug("tvmay604_debug: Sending " 
    					+ " critical severity after "	+ numOccurrences + " occurrences.");
           				if(logger.isDebugEnabled()){
            				logger.debug("Sending critical severity after " + numOccurrences + " occurrences." );
            			}    
    					sentCritical = true;
        				return true;
    				}        				
        			if(mceLevel > 0 && occCritical > mceLevel ){
        				// Send only upto mceLevel times.
        				qaLoggerThresholdUseNumOccurrences.debug("tvmay604_debug: Not sending severity as occurrences critical of " 
        						+ occCritical + " > metricErrorCollectionCriticalOccurrences of " + mceLevel);
               			if(logger.isDebugEnabled()){
                			logger.debug("Not sending severity as occurrences critical of " 
                         + occCritical + " > metricErrorCollectionCriticalOccurrences of " + mceLevel);
                		}    
        				return false;
        			} 
        		}
        	}else{
        		// Not Different Message.
        		// Lets check if we have sent critical.
        		if(sentCritical){
        			return false;
        		}
        	}
        	       	
           	// Reached by a first critical, by a changed message within the limit, or by an
           	// unchanged message not yet sent; each marks critical as sent.
           	sentCritical = true;
    		return true;
        }
        
        /**
         * Updates the counters for one evaluation. A clear either resets them or, for
         * non-consecutive threshold alerts, lowers each by one. A warning or critical raises them,
         * capped at numOccurrences. The severity level changes only when the counters allow it.
         * The collection timestamp is always stored first.
         */
        protected void updateOccurence(AlertSeverity severity, int numOccurrences, Date collectionTS ,  boolean nonConsecutiveOccurrences )
        {
            lastTimestamp = collectionTS.getTime();

            // In clear handling, a never-evaluated item is reset outright. A non-consecutive
            // threshold alert that is not flagged to ignore occurrences loses one of each count.
            // Every other case resets both counts and both sent flags.
            if (severity == SEVERITY_CLEAR)
            {
                // Clear occurrences cleared?
                if (severityLevel == SEVERITY_UNDEFINED)
                {
                    occurrencesCritical = 0;
                    occurrencesWarning = 0;
                    sentCritical = false;
                    sentWarning = false;
                    
                } else if(!ignoreOccurrenceForClear && alertType == METRIC_THRESHOLD_ALERT && nonConsecutiveOccurrences)
                {
                    if ( occurrencesCritical != 0 )
                    {
                        occurrencesCritical--;
                    }
                    
                    if ( occurrencesWarning != 0 )
                    {
                        occurrencesWarning--;
                    }
                }
                else
                {
                    occurrencesCritical = 0;
                    occurrencesWarning = 0;
                    sentCritical = false;
                    sentWarning = false;
                    
                }
                
                if ( (occurrencesCritical == 0) &&
                     (occurrencesWarning == 0) )
                {
                    // Both sets of occurrences need to get to zero to be a full clear
                    // when we are using number of occurrences in a row to clear.

                    severityLevel = severity;
                }
            } else
            {
                // Did the level change?
                if ( severityLevel == SEVERITY_UNDEFINED )
                {
                    // First violation: warning starts at 1 for both severities and critical at 1
                    // only for a critical. The method returns here, so the ignore flag is left
                    // unchanged.
                    severityLevel = severity;
                    occurrencesWarning = 1;
                    if ( severity == SEVERITY_CRITICAL )
                    {
                        occurrencesCritical = 1;
                    }
                    sentCritical = false;
                    sentWarning = false;
                    return;
                } else if((severityLevel == SEVERITY_CRITICAL) && (severity == SEVERITY_WARNING))
                {
                    // A critical item that now sees a warning drops back to warning only once the
                    // critical count reaches zero. Consecutive counting zeroes it at once;
                    // non-consecutive counting lowers it by one per warning.
                    if ( occurrencesCritical > 0 )
                    {
                        if ( !nonConsecutiveOccurrences )
                        {
                            // Number of occurrences in a row? Then reset.
                            occurrencesCritical = 0;
                        } else
                        {
                            occurrencesCritical--;
                        }
                        
                        if ( occurrencesCritical == 0 )
                        {
                            severityLevel = severity;
                            sentCritical = false;
                            sentWarning = false;
                        }
                    }
                }

                // A critical also raises the warning count, so a critical condition that is met
                // also counts toward warning. Both are capped at numOccurrences; for example, the
                // cap of 3 keeps a count of 3 at 3.
                if ( severity == SEVERITY_WARNING )
                {
                    occurrencesWarning = Math.min(occurrencesWarning+1, numOccurrences);

                } else if ( severity == SEVERITY_CRITICAL )
                {
                    occurrencesCritical = Math.min(occurrencesCritical+1, numOccurrences);
                    occurrencesWarning = Math.min(occurrencesWarning+1, numOccurrences);

                }
            }
            
            // Any evaluation past the first violation uses up a pending ignore request, so it
            // affects only the next clear.
            ignoreOccurrenceForClear = false;
        }
        
        /**
         * Decides whether a threshold alert is due and sets severityLevel to the level to send.
         * Warning is due once its count reaches the condition's occurrences and nothing was sent;
         * critical is due once its count reaches that number and critical was not sent. For
         * example, with occurrences 3, the third warning in a row sends.
         */
        protected boolean timeToSend(Condition cond, AlertSeverity severity,  
        		TargetID targetId, String dataCollectionName, String columnName, String collectionName)
        {
            boolean shouldSendWarning = false;
            boolean shouldSendCritical = false;
            int occCnt = (cond != null) ? cond.getOccurrences() : 1;
            
            // Stateless alerts ignore counters and sent flags entirely; they are sent every time
            // unless the flood check holds them back.
            if(cond != null && cond.getStateless_Alert()){
            	severityLevel = severity;
            	return !checkForFlood(targetId, dataCollectionName, columnName, collectionName);
            }

             if ( !sentWarning && !sentCritical && (occCnt <= occurrencesWarning) )
             {
                 severityLevel = SEVERITY_WARNING;
                 shouldSendWarning = true;
             }
             
             // Checked after warning so that when both are due, critical wins the severity level.
             if ( !sentCritical && (occCnt <= occurrencesCritical) )
             {
                 severityLevel = SEVERITY_CRITICAL;
                 shouldSendCritical = true;
             }
             
             if ( !shouldSendCritical &&
                  !shouldSendWarning )
             {
                 return false;
             }
             
             return true;
        }
        
        /**
         * Records that the current severity level was sent. A clear resets both flags, so a later
         * violation can be sent again.
         */
        protected void setSent()
        {
            if ( severityLevel == SEVERITY_WARNING )
            {
                sentWarning = true;
            } else if ( severityLevel == SEVERITY_CRITICAL )
            {
                sentCritical = true;

            } else if ( severityLevel == SEVERITY_CLEAR )
            {
                sentWarning = false;
                sentCritical = false;

            }
        }
        
        public AlertSeverity getSeverityLevel(){
			return severityLevel;
        }
        
        public int getOccurrencesWarning(){
			return occurrencesWarning;
        }

        public int getOccurrencesCritical(){
			return occurrencesCritical;
        }

        public boolean isSentWarning(){
			return sentWarning;
        }

        public boolean isSentCritical(){
			return sentCritical;
        }
        
        public boolean isPushedBasedStateful(){
        	return pushedBasedAlert;
        }
        
        
        public AlertType getAlertType(){
        	return alertType;
        }
        
        public long getLastTimestamp(){
        	return lastTimestamp;
        }
        
        public long getLastDiscardTimestamp(){
        	return lastDiscardTimestamp;
        }
        
        /**
         * Rebuilds the stored pushed alert. Returns null when none is stored or it cannot be
         * parsed.
         */
        public AlertDescription getAlertDescription(){
        	if(serializedAlert == null){
        		return null;
        	}
        	AlertDescription alert = AlertMbl.unserialize(serializedAlert);
        	if ( (alert == null) &&
                    (logger.isDebugEnabled() == true) )
        	{
        		logger.debug("can't unserialize alert: " + serializedAlert);
        	}
        	return alert;
        }

		protected ThresholdItem()
        {
            super();
            occurrencesCritical = 0;
            occurrencesWarning = 0;
            severityLevel = SEVERITY_UNDEFINED;
            sentWarning = false;
            sentCritical = false;
            lastTimestamp = 0;
            lastDiscardTimestamp = 0;
            ignoreOccurrenceForClear = false;
            pushedBasedAlert = false;
            alertType = METRIC_THRESHOLD_ALERT;
            exceptionHash = 0;
        }
        
        /**
         * Parses the line format written by toString by position, taking each value from after the
         * first '='. The SA line is read only when PA is true, and a missing last DT line gives a
         * discard time of 0.
         */
        protected ThresholdItem(String serializedItem)
        {
            String[] split = serializedItem.split("\n");
            int i = 0;
            occurrencesWarning = Integer.parseInt(split[i].substring(split[i].indexOf("=") + 1));
            i++;
            occurrencesCritical = Integer.parseInt(split[i].substring(split[i].indexOf("=") + 1));
            i++;
            String severity = split[i].substring(split[i].indexOf("=") + 1);
            i++;
            severityLevel = alertSeverity(severity);
            sentWarning = Boolean.parseBoolean(split[i].substring(split[i].indexOf("=") + 1));
            i++;
            sentCritical = Boolean.parseBoolean(split[i].substring(split[i].indexOf("=") + 1));
            i++;
            lastTimestamp = Long.parseLong(split[i].substring(split[i].indexOf("=") + 1));
            i++;
            // the stored ignore-occurrences flag is skipped
            ignoreOccurrenceForClear = false;
            i++;
            pushedBasedAlert = Boolean.parseBoolean(split[i].substring(split[i].indexOf("=") + 1));
            i++;
            alertType = AlertType.getType(split[i].substring(split[i].indexOf("=") + 1));
            i++;
            exceptionHash = Integer.parseInt(split[i].substring(split[i].indexOf("=") + 1));
            i++;
            
            // The position of the discard-time line depends on this flag, which is why PA must
            // come before SA in toString.
            if(pushedBasedAlert){
            	serializedAlert = split[i].substring(split[i].indexOf("=") + 1);
            	i++;
            }
            if(i < split.length){
            	lastDiscardTimestamp = Long.parseLong(split[i].substring(split[i].indexOf("=") + 1));
            }else{
            	lastDiscardTimestamp = 0;
            }
        }

        /**
         * Writes the persisted form of the item, one "NAME=value" line per field. SA appears only
         * for pushed alerts and DT is always last; the string constructor relies on both rules.
         */
        public String toString()
        {
            StringBuilder buffer = null;
            if(pushedBasedAlert && serializedAlert != null && serializedAlert.length() != 0){
            	buffer = new StringBuilder(512);
            }else{
            	buffer = new StringBuilder(128);
            }
            buffer.append("OW=" + occurrencesWarning + "\n");
            buffer.append("OC=" + occurrencesCritical + "\n");
            buffer.append("SL=" + severityLevel.toString() + "\n");
            buffer.append("SW=" + Boolean.toString(sentWarning) + "\n");
            buffer.append("SC=" + Boolean.toString(sentCritical) + "\n");
            buffer.append("TS=" + lastTimestamp + "\n");
            buffer.append("IO=" + ignoreOccurrenceForClear + "\n");
            buffer.append("PA=" + pushedBasedAlert + "\n");
            buffer.append("AT=" + alertType.toString() + "\n");
            buffer.append("H=" + Integer.toString(exceptionHash)+ "\n");
            if(pushedBasedAlert){
            	buffer.append("SA=" + serializedAlert + "\n");
            }
            buffer.append("DT=" + lastDiscardTimestamp + "\n");
            
            return buffer.toString();
        }

        public void setAlertType(AlertType alertType){
        	this.alertType = alertType;
        }
        
        /**
         * Decides whether a collection error is sent. Nothing is sent while the Response metric is
         * critical. A warning is sent once. A critical follows evalTimeToSend. Any other severity
         * resets the critical count and sends nothing.
         */
        public boolean timeToSend(TargetID targetId, String collectionName, String metricName, 
        		int mceLevel, int numOccurrences , AlertSeverity severity, Boolean responseCritical, 
        		boolean differentMsg, boolean useNumOccurrencesForMCE) {
        	// A null value means the response status was not checked; only an explicit true holds
        	// the alert back.
        	if(responseCritical != null && responseCritical){
        		return false;
        	}
        	if(severity == SEVERITY_WARNING && !sentWarning){
				sentWarning = true;
				return true;
			}
			if (severity == SEVERITY_CRITICAL) {
				
				return evalTimeToSend(occurrencesCritical, mceLevel, differentMsg, 
						useNumOccurrencesForMCE, numOccurrences);
			}
			
        	// A clear or other non-violation severity here restarts critical counting, so a later
        	// critical starts a new count toward the limits in evalTimeToSend.
        	occurrencesCritical = 0;
			return false;
		}

		public void setPushedBasedAlert() {
			this.pushedBasedAlert = true;
		}
		
		/**
		 * Serializes the alert now, so the item keeps its own text rather than a reference to the
		 * alert object.
		 */
		public void setAlertDescription(
				AlertDescription ad) {
			AlertMbl mbl = new AlertMbl(ad);
			StringWriter writer = new StringWriter();
			mbl.serializeMessage(writer, false);
			serializedAlert = writer.toString();
		}
		
		public void setLastDiscardTimestamp(long discardTime){
			lastDiscardTimestamp = discardTime;
		}
    }
    
    /**
     * Called for each persisted discard marker during restore; it adds the target to
     * discardGenerateInitClears so initial clears are still sent after a restart.
     */
    static class DiscardCallback extends StateMgr.StateCallback{

		@Override
		public void stateElement(StateKey key, String attrValue) {
			discardGenerateInitClears.add(key.getTargetId());
		}
    	
    }
    
    /**
     * Loads one target's snapshot entry written by mergeState into thresholdElements. Records are
     * split at lines starting with "E", and the last record ends at "EOL".
     */
    class LoadCallback extends StateMgr.StateCallback {
        /**
         * The key is parsed from the first six lines. The item text starts at the "OW=" marker, so
         * both parsers read the same buffer.
         */
        private void processBuffer(String buffer){
        	Key key = new Key(buffer);
            int OccIdx = buffer.indexOf("OW=");
           
            ThresholdItem item = new ThresholdItem(buffer.substring(OccIdx));
            TreeMap<Key, ThresholdItem> e =  thresholdElements.get(key.getTargetID());
            if(e == null){
            	e = new TreeMap<Key, ThresholdItem>();
            	thresholdElements.put(key.getTargetID(), e);
            }
            e.put(key,item);            
        	
        }
        /**
         * Records look like "E0", six key lines, the item lines, "E1", and so on up to "EOL". An
         * "E" line closes the record before it, except the first one, which only turns processing
         * on.
         */
        @Override
        public void stateElement(StateKey stateKey, String attrValue)
        {
        	StringReader reader = new StringReader(attrValue);
        	BufferedReader br = new BufferedReader(reader);
        	boolean process = false;
            StringBuilder k = new StringBuilder();
            String line;
            int count = 0;
            
    		if (logThresholdStartup.get()){
    			logger.info("ThresholdState restore starting reload of " + stateKey.getTargetId());
    		}
    		try{
            
	            while((line = br.readLine()) != null){
	            	// "EOL" is checked before the general "E" case because it also starts with
	            	// "E". It flushes the last record without starting a new one.
	            	if(line.startsWith("EOL")){
	            		if(process){
	            			processBuffer(k.toString());
	            			count++;
	            		}
	            		continue;
	            	}else if(line.startsWith("E")){
	            		if(process){
	            			processBuffer(k.toString());
	            			count++;
		            		k = new StringBuilder();
	            		}else{
	            			process = true;
	            		}
	            	}else{
	            		k.append(line);
	            		k.append("\n");
	            	}
	            }
    		} catch(IOException e)
            {
                logger.warn("Threshold Manager Load I/O error", e);
                return;
            }
    		finally{
        		if (logThresholdStartup.get()){
    			logger.info("ThresholdState restore of " + stateKey.getTargetId() + " processed " + count + " entries");
    		}
    		}
        }
    }
    
    /**
     * Collects the state keys of one target during a state scan, so deleteState can remove them
     * after the scan instead of during it.
     */
    static class LoadCallbackDelete extends StateMgr.StateCallback {
    	private TargetID targetid;
    	public LoadCallbackDelete(TargetID targetId){
    		targetid = targetId;
    	}
    	List<StateMgr.StateKey> keys = new ArrayList<StateMgr.StateKey>();
        @Override
        public void stateElement(StateKey key, String attrValue)
        {
        	TargetID targetid = key.getTargetId();
        	if(this.targetid.compareTo(targetid) == 0){
	        	keys.add(key);
        	}
        }
        /**
         * Run after all stateSet scans are done, so entries are not deleted while they are being
         * enumerated.
         */
        public void deleteState(){
	        for(StateMgr.StateKey k : keys){
	        		StateMgr.getInstance().deleteStateEntry(k);
	        }        
        }
    }
    
    /**
     * Collects diff entries from the diff layer, optionally for one target. applyDiffs replays
     * them over the loaded snapshot, and deleteDiffs removes them from storage.
     */
    class LoadCallbackDiff extends StateMgr.StateCallback {
        /**
         * One diff entry: the parsed key and item, the numeric diff id from the attribute name,
         * and the storage key. Entries with an empty value become delete-only records.
         */
        class diffRecord implements Comparable<diffRecord>{
        	StateMgr.StateKey stateKey;
        	TargetID targetId;
        	int diffId;
        	Key key;
            ThresholdItem item;
            boolean justDelete;
            
            protected diffRecord(StateMgr.StateKey stateKey, TargetID targetId, int diffId,Key key, ThresholdItem item){
            	this.stateKey = stateKey;
            	this.targetId = targetId;
            	this.diffId = diffId;
            	this.key = key;
            	this.item = item;
            	justDelete = false;
            	targetList.put(targetId, true);
            }
            protected diffRecord(StateMgr.StateKey stateKey){
            	this.stateKey = stateKey;
            	justDelete = true;
            }
            public boolean isJustDelete(){
            	return justDelete;
            }
            
			/**
			 * Delete-only records always compare as greater, so sorting moves them after regular
			 * diffs. applyDiffs then skips them.
			 */
			@Override
			public int compareTo(diffRecord o) {
				
				if(this.justDelete || o.justDelete){
					// Anything that is a actually a delete should be processed later. In this case we don't care where.
					return 1;
				}
				
				int cmp = targetId.compareTo(o.targetId);
				if(cmp != 0){
					return cmp;
				}
				// Within a target, a higher diff id sorts later. A later write therefore replaces
				// an earlier one for the same key when applied in order; for example, diff 7
				// overwrites diff 3.
				return  diffId > o.diffId ? 1 : -1;
			}
        }
        
        private TargetID filter = null;
        List<diffRecord> diffs = new ArrayList<diffRecord>();
        private HashMap<TargetID, Boolean> targetList = new HashMap<TargetID, Boolean>();
        
        LoadCallbackDiff(TargetID filter){
        	this.filter = filter;
        }
        
        protected Set<TargetID> getTargetID(){
        	return targetList.keySet();
        }
        
        /**
         * The attribute name is parsed as the diff id before anything else, so every entry in the
         * diff layer needs a numeric attribute.
         */
        @Override
        public void stateElement(StateKey stateKey, String attrValue)
        {
            String attrName = stateKey.getAttrName();
            int diffId = Integer.parseInt(attrName);
            
        	// An empty value still needs its storage key removed, so it is kept as a delete-only
        	// record; it is added before the target filter is checked.
        	if((attrValue == null) || (attrValue.length() == 0)){
            	
	            diffs.add(new diffRecord(stateKey));
        		return;
        	}
        	
            Key k = new Key(attrValue);
            TargetID targetId = stateKey.getTargetId();
            if(filter != null && filter.compareTo(targetId) != 0){
            	return;
            }
            // The item text may start at either an "Occurrences=" or an "OW=" marker; the first
            // one found is used.
            int OccIdx = attrValue.indexOf("Occurrences=");
            if(OccIdx == -1){
            	OccIdx = attrValue.indexOf("OW=");
            }
           
            ThresholdItem item = new ThresholdItem(attrValue.substring(OccIdx));
            diffs.add(new diffRecord(stateKey, targetId, diffId, k, item));
        }
    	/**
    	 * Replays the diffs in sorted order into thresholdElements, creating a target's map if
    	 * needed. Replay runs without target locks; restoreThresholdState calls it under the write
    	 * lock.
    	 */
    	protected void applyDiffs(){
    		Collections.sort(diffs);
    		/*
    		 * The diffs are applied in sorted order; delete-only records carry
    		 * no item and are skipped.
    		 */
    		for(diffRecord d :diffs){
    			if(d.isJustDelete()){
    				continue;
    			}
    			TreeMap<Key, Threshold.ThresholdItem> thresholdElement =  thresholdElements.get(d.targetId);
    			
    			if(thresholdElement == null){
    				thresholdElement = new TreeMap<Threshold.Key, Threshold.ThresholdItem>();
    				thresholdElements.put(d.targetId, thresholdElement);
    			}
    			
    			// Purged entries are not put back into the map.
    			if(d.item.severityLevel == AlertSeverity.SEVERITY_PURGE){
    				continue;
    			}
    			
	            thresholdElement.put(d.key, d.item);
    		}
    	}
    	
    	/**
    	 * Deletes the storage entry of every collected diff, delete-only records included.
    	 */
    	protected void deleteDiffs(){
	        for(diffRecord d : diffs){
        		StateMgr.getInstance().deleteStateEntry(d.stateKey);
	        }
    	}
        
    }
    
    /**
     * Rebuilds thresholdElements at startup. If the stored state is corrupt, a clear-all is sent
     * upstream instead, unless running offline. Otherwise the order is: load snapshots, replay
     * diffs, merge each target that had diffs, then reload discard markers. Any exception on the
     * way sends a clear-all and wipes the local state.
     */
    private void restoreThresholdState()
    {
    	if(StateMgr.getInstance().isLoadStateCorrupt()){
    		if(!offlineMode){
				if(logger.isDebugEnabled() == true){
					logger.debug("Threshold: Processing Alert clearAll when state corrupted");
				}
				try {
					Alert.clearAll();
				} catch (UploadException e1) {
					logger.error("failure to send all clear", e1);
				}
    		}
    		
    	}else{
    		try
    		{
    	    	// Snapshots are loaded first so that the diffs replayed next override the older
    	    	// snapshot values for the same key.
    	    	StateMgr.getInstance().stateSet(null, ALERT_LAYER, new LoadCallback());
            
    	    	LoadCallbackDiff diff = new LoadCallbackDiff(null);
    	    	StateMgr.getInstance().stateSet(null, ALERT_LAYER_DIFF, diff);

    	    	diff.applyDiffs();
    	    	
    	    	Set<TargetID> targets = diff.getTargetID();
    	    	
    	    	for(TargetID t : targets){
            	if(logThresholdStartup.get()){
                        logger.info("ThresholdState restore now merging target instance " + t);
            	}
            	mergeState(t);
            	if(logThresholdStartup.get()){
            	     	logger.info("ThresholdState restore completed merge of target instance " + t);
            	}
    	    	}
    	    	
    	    	// Discard markers are read last; they only fill discardGenerateInitClears and do
    	    	// not touch the map.
    	    	StateMgr.getInstance().stateSet(null, TARGET_DISCARD, new DiscardCallback());
    		}catch(Exception e){
				logger.warn("Threshold Manager restore failed due to exception ", e);
				try {
					Alert.clearAll();
				} catch (UploadException e1) {
					logger.error("failure to send all clear", e1);
				} finally{
					clearAllState(null);
				}
    		}
    	}
    }
    
    /**
     * Overload for full keys; delegates with prefixKey false.
     */
    protected ThresholdItem recordOccurrence(TargetID targetId, DataCollectionId id,
            String ColumnName, String keyValue, AlertSeverity severity, String collectionName, int numOccurrences, boolean nonConsecutiveOccurrences, boolean statelessAlert, Date collectionTS)
    {
    	return recordOccurrence(targetId, id, ColumnName, keyValue, severity, collectionName, numOccurrences, nonConsecutiveOccurrences, statelessAlert, collectionTS,  false);
    }
    
    /**
     * Returns the target's map. A missing map is created only for the Response metric; for any
     * other metric an IllegalStateException is thrown, so the target listener or restore must have
     * created the map first.
     */
    protected TreeMap<Key, ThresholdItem> getThresholdElement(DataCollectionId id){
    	TreeMap<Key, ThresholdItem> thresholdElement = thresholdElements.get(id.getTargetID());
    	if(thresholdElement == null){
    		if (id.getDataItemName().compareTo("Response") != 0){
    			throw new IllegalStateException("trying to create the treemap, but not response for " + id.toString() + " with targetId of " + id.getTargetID().toString());
    		}
    		thresholdElement = new TreeMap<Threshold.Key, Threshold.ThresholdItem>();
    		thresholdElements.put(id.getTargetID(), thresholdElement);
    	}
    	return thresholdElement;
    }
    
    /**
     * Updates or creates the item for one key and returns it. A stateless alert gets a new item
     * that is never stored, so its counters start from zero on every call.
     */
    protected ThresholdItem recordOccurrence(TargetID targetId, DataCollectionId id,
            String ColumnName, String keyValue, AlertSeverity severity, String collectionName, int numOccurrences, boolean nonConsecutiveOccurrences, boolean statelessAlert, Date collectionTS, boolean prefixKey )
    {
        if ( statelessAlert )
        {
           ThresholdItem thresholdItem = new ThresholdItem();
           thresholdItem.updateOccurence(severity, numOccurrences, collectionTS, nonConsecutiveOccurrences);
           return thresholdItem;
        }
    	
    	Key key;
        // Collection-error callers pass prefixKey true with a null column, which gives one entry
        // per metric with column "" whatever the key value.
        if(!prefixKey){
        	key = new Key(targetId, id.getDataItemName(), ColumnName, keyValue, collectionName);
        }else{
        	key = new Key(targetId, id.getDataItemName(), ColumnName, collectionName);
        }
        
        TreeMap<Key, ThresholdItem> thresholdElement = getThresholdElement(id);

        // Besides the target lock, the map itself is locked here; getThresholdEntries takes the
        // same map lock when it reads.
        synchronized(thresholdElement){
            ThresholdItem thresholdItem;
             if ( (thresholdItem = thresholdElement.get(key)) == null )
             {
                 thresholdItem = new ThresholdItem();
                 thresholdItem.updateOccurence(severity, numOccurrences, collectionTS, nonConsecutiveOccurrences);
                 thresholdElement.put(key, thresholdItem);
             } else
             {
                 thresholdItem.updateOccurence(severity, numOccurrences, collectionTS, nonConsecutiveOccurrences);
             }
             return thresholdItem;
        }
    }

    /**
     * Turns an item into a collection-error entry: it stores the hash of the message, sets the
     * given severity and sets the ignore flag so that the next clear fully resets it.
     */
    protected void adjustThresholdItemMsg(ThresholdItem thresholdItem,
            String exceptionMsg, AlertSeverity severity)
    {
        //Ensure this doesn't get cleared by normal collections
        thresholdItem.ignoreOccurrenceForClear = true;
        thresholdItem.exceptionHash = exceptionMsg.hashCode();
        thresholdItem.severityLevel = severity;
        thresholdItem.setAlertType(AlertType.METRIC_COLLECTION_ALERT);
        
    }
    
    /**
     * Joins the key column values of a row with commas, skipping the timestamp column when the
     * item needs multiple results. A null value adds an empty part. Example: key columns 0 and 2
     * with values "a" and "b" give "a,b"; a null key list gives "".
     */
    public String getKeyValue(TargetInstanceItem item, CollectionRow row,  ArrayList<Integer> keyIdx)
    {
        if (keyIdx == null)
        {
            return "";
        }

        boolean tsCol = item.isMultipleResultsNeeded();
        StringBuilder buf = new StringBuilder();
        boolean commaNeeded = false;
        for (int i = 0; i < keyIdx.size(); i++)
        {
            // A timestamp column among the keys is dropped only when multiple results are
            // collected, so one key spans all result rows.
            if ( tsCol &&
                 (item.getTableDesc().getTsColIdx() == keyIdx.get(i) ))
            {
                continue;
            }
            StringWriter writer = new StringWriter();
            CollectionValue v = row.getCollectionValueIdx(keyIdx.get(i));
            if ( v != null )
            {
                v.printCollectionValue(writer);
            } else
            {
                writer.append("");
            }
            
            if ( commaNeeded )
            {
                buf.append(",");
            }
            buf.append(writer.toString());
            commaNeeded = true;
        }

        return buf.toString();
    }

    /**
     * True only for the status column of the Response metric. threshold_clear always sends initial
     * clears for it.
     */
    private boolean isResponse(TargetInstanceItem item, Condition condition) {
		if (ResponseMetric.isResponseMetric(item.getCollectionItemId().getDataItemName())
		        && (ResponseMetric.isResponseStatus(condition.getColumnName())))
		{
			return true;
		}
		return false;
	}

    /**
     * Evaluates one row that violates a condition. Under the target lock it records the
     * occurrence, asks the item if an alert is due, and if so formats the message, builds the
     * alert, marks it sent and passes it to the response handler. Returns true only when an alert
     * was produced.
     */
    public boolean threshold_violation(TargetInstance targetInstance,
            TargetInstanceItem item, CollectionRow row, int colIdx, ArrayList<Integer> keyIdx,
            Condition condition, AlertSeverity severity, String collectionName, ResponseHandler responseHandler, Date colTS)
    {
    	boolean change = false;
        String k = getKeyValue(item, row, keyIdx);
        TargetID targetID = targetInstance.getID();
        acquireTargetLock(targetID);
        try{
        	ThresholdItem thresholdItem = recordOccurrence(targetInstance.getID(), item.getCollectionItemId(),
        		condition.getColumnName(), k, severity, collectionName,
        		condition.getOccurrences() ,condition.getNonConsecutiveOccurrences(), condition.getStateless_Alert(), colTS);
        	
        	// timeToSend may raise the item's severity from warning to critical, so the alert
        	// takes the level from the item, not the severity passed in.
        	if(thresholdItem.timeToSend(condition, severity,targetInstance.getID(), item.getCollectionItemId().getDataItemName(), condition.getColumnName(), collectionName))
        	{
        		AlertSeverity sev = thresholdItem.getSeverityLevel();
        		CollectionValue value = row.getCollectionValueIdx(colIdx);
        		List<AlertContext> context = buildAlertContext(condition, row, item);
        		String message = condition.getMessage();
        		msgFormat fmt = new msgFormat(message, condition.getMessageNLSId() , k, condition, sev, keyIdx != null);
        		message = fmt.format_message(targetInstance, item, row, value, condition.getOccurrences(), item.getTableDesc().getColumnDescriptor(), k, condition.getOperator(), colIdx);
        		String colval =getColValue(row, colIdx);
        		AlertDescription alert = new AlertDescription(targetInstance.getID(), 
        				item.getCollectionItemId().getDataItemId().getDataItemId(),
        				condition.getColumnName(), 
        				k, 
        				colval,
        				sev, message, 
        				fmt.getID(), fmt.getMsgParam(), 
        				context, 
        				AlertDescription.AlertType.METRIC_THRESHOLD_ALERT, collectionName, colTS);
        		thresholdItem.setSent();
        		if(responseHandler != null) {
        			responseHandler.bufferAlert(alert);
        		}
        		change = true;
        	}
        	// Stateless items are never stored in the map, so nothing is written for them.
        	if(!condition.getStateless_Alert())
        	{
        		recordState(targetInstance.getID(), item.getCollectionItemId().getDataItemId().getDataItemId(), 
        				condition.getColumnName(), k, thresholdItem, collectionName, THRESHOLD_VIOLATION);
        	}
        }finally{
			releaseTargetLock(targetID);
		}
        return change;
    }

    /**
     * Handles a clear pushed by a receivelet. An existing item that is not clear is moved to clear
     * and marked sent. An unknown key gets a new clear item marked as pushed. The stored alert
     * copy is always updated and persisted. Returns true when a clear should go upstream.
     */
    public boolean threshold_clear(String receiveletId, TargetID targetId, String metricName, 
    		String column_name, AlertDescription alert, String collectionName, Condition condition)
    {
        boolean sendRequired = false;
		String k = alert.getKeyValue();
		Key key = new Key(targetId, metricName, column_name, k, collectionName);

		DataCollectionId id = new DataCollectionId(targetId, new DataItemId(
				metricName));
		TreeMap<Threshold.Key, Threshold.ThresholdItem> thresholdElement = null;
		acquireTargetLock(targetId);
		try {

			thresholdElement = getThresholdElement(id);

			if (thresholdElement != null) {
				ThresholdItem thresholdItem = thresholdElement.get(key);
				if (thresholdItem != null) {
					if (logger.isTraceEnabled()) {
						logger.trace("Existing item (" + metricName
								+ ") - check if send needed: "
								+ thresholdItem.getSeverityLevel().toString());
					}
					// we care if severity is not clear and now we are receiving
					// clear, if we are notified twice there is no need to send
					// clear twice
					if (thresholdItem.getSeverityLevel() != SEVERITY_CLEAR
							&& (thresholdItem = recordOccurrence(targetId, id,
									column_name, k, SEVERITY_CLEAR,
									collectionName, 1,
									(condition != null) ? condition
											.getNonConsecutiveOccurrences()
											: false,
									(condition != null) ? condition
											.getStateless_Alert() : false,
									alert.getAlertTS())) != null) {
						sendRequired = true;
						if (logger.isTraceEnabled()) {
							logger.trace("Existing item - sending");
						}
					}
				} else {
					if (logger.isTraceEnabled()) {
						logger.trace("Creating new threshold state for metric "
								+ metricName);
					}
					// A clear for a key never seen before is still sent, with numOccurrences 1, so
					// a clear that arrives first is passed on.
					thresholdItem = new ThresholdItem();
					thresholdItem.updateOccurence(SEVERITY_CLEAR, 1,
							alert.getAlertTS(),
							(condition != null) ? condition
									.getNonConsecutiveOccurrences() : false);
					thresholdItem.setPushedBasedAlert();
					thresholdElement.put(key, thresholdItem);
					sendRequired = true;
				}
				// Updated even when no send is needed, so the stored copy always matches the
				// newest pushed alert for refreshAlertState.
				thresholdItem.setAlertDescription(alert);
				if (sendRequired) {
					thresholdItem.setSent();
				}
				recordState(targetId, metricName, column_name, k, thresholdItem, collectionName, THRESHOLD_VIOLATION);
			}
			if (!sendRequired) {
				return false;
			}else{
				return true;
			}
		} finally {
			releaseTargetLock(targetId);
		}
		
	}

    /**
     * Handles a violation pushed by a receivelet. The alert's own severity is recorded with
     * numOccurrences 1, the item is marked as pushed and keeps the alert text, and timeToSend
     * decides whether it is new. Returns true when the alert should go upstream.
     */
    public boolean threshold_violation(String receiveletId, TargetID targetId, String metricName,
        String column_name, AlertDescription alert, String collectionName, Condition condition) {
    	boolean change = false;
    	
        String k = alert.getKeyValue();
		DataCollectionId id = new DataCollectionId(targetId, new DataItemId(
				metricName));
		TreeMap<Threshold.Key, Threshold.ThresholdItem> thresholdElement = null;
		acquireTargetLock(targetId);
		try {

			thresholdElement = getThresholdElement(id);

			if (thresholdElement != null) {

				ThresholdItem thresholdItem = null;

				// numOccurrences 1 caps both counts at 1, so with a condition needing one
				// occurrence the first pushed violation is already due.
				thresholdItem = recordOccurrence(targetId, id, column_name, k, alert.getSeverity(),
					collectionName, 1 , (condition != null) ? condition.getNonConsecutiveOccurrences() : false, 
						(condition != null) ? condition.getStateless_Alert() : false, alert.getAlertTS());
				
				thresholdItem.setPushedBasedAlert();
				thresholdItem.setAlertDescription(alert);
				
				if (thresholdItem.timeToSend(condition, alert.getSeverity(), targetId, metricName, column_name, collectionName)) {
					thresholdItem.setSent();
					change = true;
				}
				recordState(targetId, metricName, column_name, k, thresholdItem, collectionName, THRESHOLD_VIOLATION);
			}
		} finally {
			releaseTargetLock(targetId);
		}
		return change;
	}

    /**
     * Persists one item as a new diff entry under the target's next counter value, unless the
     * policy disables threshold state, and logs the change to the severity log. After MAX_DIFF
     * diffs the target is merged into its snapshot and the counter restarts. For example, the 20th
     * diff triggers the merge, and the next diff is named "1".
     */
    private void recordState(TargetID targetID, String dataItemId, String columnName,
            String keyValue, ThresholdItem thresholdItem, String collectionName, String reason)
    {
        if (PolicyManager.getInstance().getPolicy().isActivityEnabled(Policy.ACTIVITY.DISABLE_THRESHOLD_STATE) == false)
        {
            // Task interrupts are suspended while state is written and resumed in the finally
            // block, so the diff, the merge and the counter are written together.
            TaskState.suspendInterrupts();

            try
            {
				if (logger.isTraceEnabled() == true)
                {
                    logger.trace("Threshold: recording threshold for target(metric) : " + targetID.toString() + ":"
                                    + dataItemId + ":" + thresholdItem.toString());
                }
                
                Integer cnt;
                if ( (cnt = deltaCnt.get(targetID)) == null )
                {
                    deltaCnt.put(targetID, cnt = 1);
                } else
                {
                    deltaCnt.put(targetID, (cnt = cnt + 1));
                }
                
                Key key = new Key(targetID, dataItemId, columnName, keyValue, collectionName);
                // The diff's attribute name is the counter value, which LoadCallbackDiff parses as
                // the replay order.
                StateMgr.StateKey k = new StateMgr.StateKey(targetID, ALERT_LAYER_DIFF, Integer.toString(cnt));
                String keyvalue = key.toString() + thresholdItem.toString();

                StateMgr.getInstance().upsertStateEntry(k, keyvalue, false);
                
            	if(cnt >= MAX_DIFF)
            	{
                    mergeState(targetID);
                    deltaCnt.put(targetID, 0);
            	}
            	
                // The severity log is written even when the map change needed no alert, so every
                // persisted change is logged.
                severityLogWriter.enqueueSeverityRecord(targetID, dataItemId, keyValue,
                        thresholdItem.getLastTimestamp(), thresholdItem.getAlertType(),
                        thresholdItem.getSeverityLevel(), reason);
            } finally
            {
                TaskState.resumeInterrupts();
            }
        }
    }

    /**
     * Default merge: the snapshot is written before the diffs are removed.
     */
    private void mergeState(TargetID targetID){
    	mergeState(targetID, false);
    }
    
    /**
     * Writes all of a target's entries as one snapshot entry and removes its diffs. With
     * removeDiffsFirst the diffs go before the snapshot is written, otherwise after. recordState
     * calls this with the target lock already held, and it takes the same lock again.
     */
    private void mergeState(TargetID targetID, boolean removeDiffsFirst)
    {
	    TreeMap<Threshold.Key, Threshold.ThresholdItem> thresholdElement = null;
	    acquireTargetLock(targetID);
	    try {
	    	thresholdElement = thresholdElements.get(targetID);

	    	if (thresholdElement != null) {
		    	Set<Key> keys = thresholdElement.keySet();
		    	// The buffer is presized at about 384 characters per key; this only sets the
		    	// starting capacity.
		    	int bufSz = keys.size() * 384;
				StringBuilder buffer = new StringBuilder(bufSz);
				int idx = 0;
				for(Key k : keys){
					// Only keys whose target matches are written, so the snapshot holds this
					// target's entries alone.
					if(targetID.getTypeName().compareTo(k.getTargetType()) == 0 && 
						targetID.getName().compareTo(k.getTargetName()) == 0){
						buffer.append("E" + idx++ + "\n" + k.toString() + thresholdElement.get(k).toString());
					}
				}
				// The end marker lets LoadCallback flush the last record.
				buffer.append("EOL\n");
		        if(removeDiffsFirst){
		        	removeDiffs(targetID);
		    	}
		        StateMgr.StateKey stateKey = new StateMgr.StateKey(targetID,
		                ALERT_LAYER, "alrt");
		        StateMgr.getInstance().upsertStateEntry(stateKey, buffer.toString());
		        if(!removeDiffsFirst){
		        	removeDiffs(targetID);
		    	}
		        StateMgr.getInstance().statePurge(stateKey);
	    	}	       
	    } finally{
			releaseTargetLock(targetID);
		}
    }
    
    /**
     * Scans this target's diff entries and deletes each one, delete-only records included.
     */
    private void removeDiffs( TargetID targetID){
	  	 LoadCallbackDiff diff = new LoadCallbackDiff(targetID);
	   	 StateMgr.getInstance().stateSet(targetID, ALERT_LAYER_DIFF, diff);
	   	 diff.deleteDiffs();
    }

    /**
     * Expands "%name%" placeholders in alert message templates and builds the matching parameter
     * string, with values encoded and joined by "&". Row column names are replaced first; then
     * built-in names such as value, target, threshold and keyValue are matched without regard to
     * case. The scan positions startInd and endInd are kept as fields for the instance match
     * helper.
     */
    public static class msgFormat
    {
        /**
         * Each placeholder constant includes the closing delimiter because match compares the text
         * from after the opening '%' up to and including the closing one, as in "value%".
         */
        private static final String TARGET = "target" + SUBSTITUTE_DEL_STR;
        private static final String METRIC_ID = "metric_id" + SUBSTITUTE_DEL_STR;
        private static final String COLUMN_NAME = "columnName" + SUBSTITUTE_DEL_STR;
        private static final String WARNING_THRESHOLD = "warning_threshold" + SUBSTITUTE_DEL_STR;
        private static final String CRITICAL_THRESHOLD = "critical_threshold" + SUBSTITUTE_DEL_STR;
        private static final String THRESHOLD = "threshold" + SUBSTITUTE_DEL_STR;
        private static final String SEVERITY = "severity" + SUBSTITUTE_DEL_STR;
        private static final String OPERATOR = "operator" + SUBSTITUTE_DEL_STR;
        private static final String NUM_OCCUR = "num_of_occur" + SUBSTITUTE_DEL_STR;
        private static final String VALUE = "value" + SUBSTITUTE_DEL_STR;
        private static final String KEYVALUE = "keyValue" + SUBSTITUTE_DEL_STR;
        /**
         * Prefix put on default messages for clears only; templates supplied by a condition are
         * used unchanged.
         */
        private final String CLEARED = "CLEARED - ";
        private final String defaultMsgNoKey = "The value of %columnName% is %value%";
        protected static final String defaultMsgNoKeyID = "EMAGENT_DEFAULT_MESSAGE";
        private final String defaultMsg = "The value of %columnName% for %keyValue% is %value%";
        protected static final String defaultMsgID = "EMAGENT_DEFAULT_MESSAGE_WITH_KEY";

        private String message;
        private String ID;
        private Condition condition;
        private AlertSeverity severity;
        private StringBuilder msgParam = new StringBuilder();
        int startInd, endInd;
                
        /**
         * Checks a template and logs, to the QA logger, every placeholder that is neither a column
         * name nor a built-in name. The template is not changed. "%%" pairs are skipped as literal
         * percent signs.
         */
        public static void msgValid(String message, ArrayList<ColumnDescriptor> columns)
        {
            StringBuffer buf = new StringBuffer(message);
            int startInd, endInd;
            String name;
            
            if ((startInd = message.indexOf(SUBSTITUTE_DEL_CHAR, 0)) < 0)
            {
                return;
            }

            do
            {

                // An unmatched opening delimiter ends the check; the remaining text is not a
                // placeholder.
                if ((endInd = buf.indexOf(SUBSTITUTE_DEL_STR, startInd + 1)) <= startInd)
                {
                    return;
                }
                
                // Adjacent delimiters, such as "%%", are a literal percent sign, so the scan moves
                // past the second one.
                if ((endInd - startInd) < 2)
                {
                    // To allow for substitution of %
                    endInd++;
                    continue;

                }
                name = buf.substring(startInd + 1, endInd);
                // A column name as placeholder is valid, and column names take precedence over
                // built-in names with the same spelling.
                int idx = colIdx(columns, name);
                if (idx != -1)
                {
                    endInd++;
                    continue;
                }

                if (   !match(buf, VALUE, startInd, endInd)
                    && !match(buf, TARGET, startInd, endInd)
                    && !match(buf, METRIC_ID, startInd, endInd)
                    && !match(buf, WARNING_THRESHOLD, startInd, endInd)
                    && !match(buf, CRITICAL_THRESHOLD, startInd, endInd)
                    && !match(buf, NUM_OCCUR, startInd, endInd)
                    && !match(buf, SEVERITY, startInd, endInd)
                    && !match(buf, THRESHOLD, startInd, endInd)
                    && !match(buf, OPERATOR, startInd, endInd)
                    && !match(buf, COLUMN_NAME, startInd, endInd)
                    && !match(buf, KEYVALUE, startInd, endInd ))
                {
                    qaLoggerThreshold.debug(name + " is an invalid placeholder in condition message " + message);
                }
                endInd++;

            } while ((startInd = buf.indexOf(SUBSTITUTE_DEL_STR, endInd)) > 0);
        }
	
        /**
         * With no template, the default with key is used only when a key value exists and the item
         * is keyed; otherwise the default without key is used. The matching default message ID is
         * set in each case. A supplied template keeps the given NLS ID, which may be null.
         */
        protected msgFormat(String _message, String NLSID, String keyValue, Condition _condition, AlertSeverity _severity, boolean hasKey)
        {
            this.condition = _condition;
            this.severity = _severity;
            if (_message == null)
            {
                if(keyValue != null && hasKey){
                    message = defaultMsg;
                    ID = defaultMsgID;
                }else{
                    message = defaultMsgNoKey;
                    ID = defaultMsgNoKeyID;
                }
                if(severity == SEVERITY_CLEAR)
                {
                     message = CLEARED + message;
               	}
            } else
            {
                message = _message;
                ID = NLSID;
            }
        }

        protected String getID()
        {
            return StringUtils.nonNullString(this.ID);
        }

        /**
         * Parameters are reported only when a message ID is known, so they are never sent without
         * the message they belong to.
         */
        protected String getMsgParam()
        {
            if (ID == null)
            {
                return "";
            }
            String param = msgParam.toString();
            if ( (param == null) || (param.length() == 0) )
            {
                return "";
            } else
            {
                return param;
            }
        }

        private static int colIdx(ArrayList<ColumnDescriptor> columns, String name){
            int idx;
            
            /*
             * Find the column name
             */
            for (idx = 0; idx < columns.size(); idx++)
            {
                ColumnDescriptor c = columns.get(idx);
                if (c.getColumn_Name().compareTo(name) == 0)
                {
                    return idx;
                }
            }
            
            return -1;
        }
        
        /**
         * Returns the row's value for a column name. It returns null when the row is null or the
         * name is not a column, so the caller goes on to try built-in names. A column whose value
         * is missing gives "".
         */
        private String colValue(ArrayList<ColumnDescriptor> columns, String name,
                CollectionRow row)
        {
            int idx;
            
            if (row == null)
            {
                return null;
            }
            idx = colIdx(columns, name);
            
            if (idx != -1)
            {
                if ( row.getCollectionValueIdx(idx) == null )
                {
                    return "";
                }
                return StringUtils.nonNullString(row.getCollectionValueIdx(idx).toString());
            }
            
            return null;
        }
        
        /**
         * Compares the name between the two delimiters, including the closing one, with a
         * constant, ignoring case. For "%Value%" at 0–6 it compares "Value%" with "value%" and
         * returns true.
         */
        private static boolean match(StringBuffer buf, String value, int startInd, int endInd)
        {
            String name = buf.substring(startInd + 1, endInd + 1);
            
            if(name.compareToIgnoreCase(value) == 0)
            {
                return true;
            }
            return false;
        }

        /**
         * On a match, replaces the whole placeholder, delimiters included, with sub (a single
         * space when sub is null). endInd is moved to just past the replacement, so the next
         * search starts after the substituted text and never rescans it.
         */
        private boolean match(StringBuffer buf, String value, String sub)
        {
            String name = buf.substring(startInd + 1, endInd + 1);
            
            if(name.compareToIgnoreCase(value) == 0)
            {
                if(sub == null)
                {
                   sub = " ";
                }
                buf.replace(startInd, endInd + 1, sub);
                endInd = startInd + sub.length();
                
                return true;
            }
            return false;
        }
        /**
         * Fills in the template for a given severity. The threshold shown is the warning value for
         * warnings, and for clears when a warning exists; otherwise it is the critical value. Each
         * built-in placeholder is tried in a fixed order, and the first match wins.
         */
        protected String format_message(TargetInstance targetInstance, TargetInstanceItem item, CollectionRow row,
                CollectionValue value, int numOccurrences, ArrayList<ColumnDescriptor> columns, String keyValue,
                ExecutionDescriptor.OperatorType operator, int colIdx)
        {
            StringBuffer buf = new StringBuffer(message);
            String threshold = condition.getCritical();
            String colvalue;
            
            // Example: a clear on a condition with warning "80" and critical "95" shows 80; a
            // clear with no warning shows 95.
            if ((severity == SEVERITY_CLEAR && condition.getWarning() != null) ||
                    severity == SEVERITY_WARNING)
            {
                threshold = condition.getWarning();
            }

            if ((threshold == null) ||
                    (threshold.compareTo(HARDCODED_NULL_THRESHOLD) == 0))
            {
                threshold = " ";
            }

            
            String columnValue;

            if (value == null)
            {
                columnValue = " ";
            } else
            {
                columnValue = value.toString();
            }
            
            // The search for the first placeholder uses the template, which matches buf since
            // nothing has been replaced yet.
            if ((startInd = message.indexOf(SUBSTITUTE_DEL_CHAR, 0)) < 0)
            {
                return buf.toString();
            }

            do
            {

                if ((endInd = buf.indexOf(SUBSTITUTE_DEL_STR, startInd + 1)) <= startInd)
                {
                    return buf.toString();
                }
                // "%%" is collapsed to one '%' with no parameter. endInd is left in place, so the
                // next search starts just after the kept percent sign.
                if ((endInd - startInd) < 2)
                {
                    // To allow for substitution of %
                    colvalue = SUBSTITUTE_DEL_STR;
                    
                    buf.replace(startInd, endInd + 1, colvalue);
                    continue;
                }
                String name = buf.substring(startInd + 1, endInd);
                // Row columns are tried before built-in names, so a column named "value" wins over
                // the built-in value.
                colvalue = colValue(columns, name, row);
                if ( colvalue == null)
                {
                    if(match(buf, VALUE, columnValue))
                    {
                        msgParam.append(encode(columnValue) + "&");
                    
                    }else if(match(buf, TARGET, targetInstance.getID().getName()))
                    {
                        msgParam.append(encode(targetInstance.getID().getName()) + "&");
                    
                    }else if(match(buf, METRIC_ID, item.getCollectionItemId().getDataItemId().getDataItemId()))
                    {
                        // Labels are sent as "label;nlsid&"; without a label, the raw metric id is
                        // followed by an empty NLS part.
                        if (item.getMetricLabel() != null)
                        {
                            msgParam.append(encode(item.getMetricLabel()) + ";" + encode(item.getMetricLabelNLSID()) + "&");
                        } else 
                        {
                            msgParam.append(encode(item.getCollectionItemId().getDataItemId().getDataItemId()) + ";&");
                        }
                        
                    }else if(match(buf, WARNING_THRESHOLD, subWarning(condition.getWarning())))
                    {
                        if (condition.getWarning() != null &&
                            condition.getWarning().compareTo(HARDCODED_NULL_THRESHOLD) != 0)
                        {
                            msgParam.append(encode(condition.getWarning()) + "&");
                        } else
                        {
                            msgParam.append(" &");
                        }
                    }else if(match(buf, CRITICAL_THRESHOLD, subCritical(condition.getCritical())))
                    {
                        if (condition.getCritical() != null &&
                            condition.getCritical().compareTo(HARDCODED_NULL_THRESHOLD) != 0)
                        {
                            msgParam.append(encode(condition.getCritical()) + "&");
                        } else
                        {
                            msgParam.append(" &");
                        }
                    }else if(match(buf, NUM_OCCUR, Integer.toString(numOccurrences)))
                    {
                        msgParam.append(encode(Integer.toString(numOccurrences)) + "&");
                    }else if(match(buf, SEVERITY, severity.toString()))
                    {
                        msgParam.append(encode(severity.toString()) + "&");
                    }else if(match(buf, THRESHOLD, threshold))
                    {
                        msgParam.append(encode(threshold) + "&");
                        
                    }else if(match(buf, OPERATOR, (severity == SEVERITY_CLEAR) ? "NOT " + operator.toString() : operator.toString()))
                    {
                        // the operator adds no message parameter
                    }else if(match(buf, COLUMN_NAME, condition.getColumnName()))
                    {
                        // The column label comes from the descriptor at colIdx, so colIdx must
                        // point at the condition's column for the label to match.
                        ColumnDescriptor cd = item.getTableDesc().getColumnDescriptor().get(colIdx);
                        if(cd.getColumnLabel() != null)
                        {
                            msgParam.append(encode(cd.getColumnLabel()) + ";" + encode(cd.getColumnLabelNLSID()) + "&");
                        }else{
                            msgParam.append(encode(condition.getColumnName()) + ";&");
                        }                    
                    }else if(match(buf, KEYVALUE, keyValue))
                    {
                        msgParam.append(encode(keyValue) + "&");
                    }else
                    {
                        logger.warn(name + " is an invalid placeholder in condition message " + message); 
                    }
                } else
                {
                    // Column values are replaced by hand here; endInd is moved past the inserted
                    // text, the same way the instance match does it.
                    msgParam.append(encode(colvalue) + "&");
                    buf.replace(startInd, endInd + 1, colvalue);
                    
                    endInd = startInd + colvalue.length();
                }

            } while ((startInd = buf.indexOf(SUBSTITUTE_DEL_STR, endInd)) > 0);

            return buf.toString();
        }

        private String encode(String msg)
        {
            return StringUtils.encodeMsgParams(msg);
        }
        
        private String subCritical(String critical)
        {
            return sub(critical);
            
        }

        private String subWarning(String warning)
        {
            return sub(warning);
            
        }

        /**
         * Leaves null as null so match puts in a space. The not-defined marker becomes a space as
         * well, and other values pass through unchanged.
         */
        private String sub(String value)
        {
            if (value == null)
            {
                return value;
            }
            if (value.compareTo(HARDCODED_NULL_THRESHOLD) == 0)
            {
                return " ";
            }
            return value;
        }
    }
    
    /**
     * Counts entries at warning or critical across all targets, taking each target's lock in turn,
     * so the total is not a single consistent snapshot.
     */
    public int thresholdCount() {
        int cnt = 0;
		for(Entry<TargetID, TreeMap<Key, ThresholdItem>> thresholdElement : thresholdElements.entrySet()){
			TargetID targetID = thresholdElement.getKey();
			acquireTargetLock(targetID);
			try{
				Collection<ThresholdItem> values = thresholdElement.getValue().values();
				for (ThresholdItem i : values) {
					if (i.severityLevel == AlertSeverity.SEVERITY_CRITICAL
							|| i.severityLevel == AlertSeverity.SEVERITY_WARNING) {
						cnt++;
					}
				}
			}finally{
				releaseTargetLock(targetID);
			}
		}
		return cnt;
	}
    

    /**
     * Returns the position of the named column in the item's descriptors, or -1 when the name is
     * absent.
     */
    protected static int getColIdx(TargetInstanceItem item, String column)
    {
        int idx;
        ArrayList<ColumnDescriptor> Columns = item.getTableDesc().getColumnDescriptor();
        /*
         * Find the column name
         */
        for (idx = 0; idx < Columns.size(); idx++)
        {
            ColumnDescriptor c = Columns.get(idx);
            if (c.getColumn_Name().compareTo(column) == 0)
            {
                return idx;
            }
        }
        
        return -1;
    }

    /**
     * Builds alert context from the condition's list of column names separated by ";". Each column
     * found gives its row value and type. Unknown columns are logged and skipped, and a null row
     * gives null values. Returns null when the condition defines no context.
     */
    private List<AlertContext> buildAlertContext(Condition condition, 
            CollectionRow row, TargetInstanceItem item)
    {
        if(condition.getAlertContext() != null)
        {
            List<AlertContext> context = new ArrayList<AlertContext>();
            StringTokenizer tokenizer = new StringTokenizer(condition.getAlertContext(), ";", false);
            while(tokenizer.hasMoreTokens()) 
            {
                String column = tokenizer.nextToken().trim();
                int colIdx = getColIdx(item, column);
                if (colIdx == -1)
                {

                    qaLoggerThreshold.warn("collector: the column name " + column + " in this alert context does not exist");                  
                    continue;
                }
                
                String value;
                if (colIdx != -1 && row != null)
                {
                    CollectionValue v = row.getCollectionValueIdx(colIdx);
                    if ( v != null )
                    {
                        value = row.getCollectionValueIdx(colIdx).toString();
                    } else
                    {
                        value = null;
                    }
                } else
                {
                    value = null;
                }
                
                String columnType;

                if (colIdx != -1)
                    columnType = item.getTableDesc().getColumnDescriptor().get(colIdx).getType().toString();
                else
                    columnType = null;

                context.add(new AlertContext(column, value, columnType));
            }
            return context;
        }
        
        return null;
    }
    
    /**
     * Clears every stored key of a metric column that did not appear in the latest collection.
     * Entries that become clear are sent as cleared alerts and then removed from the map. Returns
     * the highest severity still active among the remaining keys, or SEVERITY_UNDEFINED when none
     * remain.
     */
    public AlertSeverity threshold_clearAll(TargetInstance targetInstance, TargetInstanceItem item, Condition condition, 
    		ResponseHandler responseHandler, String collectionName, HashSet<String> keys, Date colTS, int colIdx)
    {
    	// Stateless conditions keep no per-key state, so there is nothing to clear.
    	if(condition.getStateless_Alert()){
    		return SEVERITY_CLEAR;
    	}

    	boolean isKeyed = item.getTableDesc().getKey() != null;
    	
    	/*
    	 * Need to clear all occurrences found for this metric
    	 */
    	AlertSeverity highestSev = SEVERITY_UNDEFINED;
    	// A prefix key, so compareTo matches every key value of this metric, column and
    	// collection.
    	Key k = new Key(targetInstance.getID(), item.getCollectionItemId().getDataItemId().getDataItemId(), condition.getColumnName(), collectionName);
    	TreeMap<Threshold.Key, Threshold.ThresholdItem> thresholdElement = null;
    	ArrayList<Key> purged = new ArrayList<Key>();
        TargetID targetID = targetInstance.getID();
        acquireTargetLock(targetID);
        try{
        	thresholdElement = getThresholdElement(item.getCollectionItemId());

        	if(thresholdElement != null){
        		Set<Map.Entry<Key, ThresholdItem>> entries = thresholdElement.entrySet();
        		for (Map.Entry<Key, ThresholdItem> e : entries) {
        			// keys holds the key values seen in this collection; entries still present
        			// were handled by the row logic and are left alone. A null set clears every
        			// matching key.
        			if (e.getKey().compareTo(k) == 0 && ((keys == null) || !keys.contains((e.getKey().keyValue)))) {
        				/*
        				 * Found a match and it wasn't to a key that was updated
        				 */
        				ThresholdItem thresholdItem = e.getValue();
        				AlertSeverity origSev = thresholdItem.getSeverityLevel();
        				
        				
        				// A condition without thresholds forces a full reset, so its entries clear
        				// at once instead of counting down.
        				if (condition.isNotDefined()) {
        					thresholdItem.ignoreOccurrenceForClear = true;
        				}
        				thresholdItem.updateOccurence(SEVERITY_CLEAR, condition.getOccurrences(), 
        						colTS, condition.getNonConsecutiveOccurrences());
        				
        				// Only an entry that moves to clear during this call sends a message. A
        				// non-consecutive entry that is still counting down stays active and adds
        				// to highestSev.
        				if(origSev != SEVERITY_CLEAR && thresholdItem.getSeverityLevel() == SEVERITY_CLEAR){
        					String message = isKeyed ? "CLEARED - Alert for %columnName% for %keyValue% is cleared" 
        						: "CLEARED - Alert for %columnName% is cleared";
        					String NLSID = isKeyed ? "EMAGENT_DEFAULT_NO_ROW_CLEAR_MESSAGE_WITH_KEY" 
        						: "EMAGENT_DEFAULT_NO_ROW_CLEAR_MESSAGE";
        					msgFormat fmt = new msgFormat(message, NLSID , e.getKey().keyValue,
        							condition, SEVERITY_CLEAR, isKeyed);
        					message = fmt.format_message(targetInstance, item, null, null, condition.getOccurrences(), item.getTableDesc().getColumnDescriptor()
        							, e.getKey().keyValue, condition.getOperator(), colIdx);
        					AlertDescription alert = new AlertDescription(targetInstance.getID(), 
        							item.getCollectionItemId().getDataItemId().getDataItemId(),
        							condition.getColumnName(), e.getKey().keyValue, null,
        							SEVERITY_CLEAR, message, fmt.getID(), 
        							fmt.getMsgParam(), null, 
        							AlertDescription.AlertType.METRIC_THRESHOLD_ALERT, collectionName, colTS);
        					thresholdItem.setSent();
        					// Marked as purged before being persisted, so a replay of this diff
        					// does not put the entry back into the map.
        					thresholdItem.severityLevel = SEVERITY_PURGE;
        					purged.add(e.getKey());

        					if (responseHandler != null) {
        						responseHandler.bufferAlert(alert);
        					}
        				}else{
        					AlertSeverity sev = thresholdItem.getSeverityLevel();
        					if(sev.getViolationLevel() > highestSev.getViolationLevel()){
        						highestSev = sev;
        					}        					
        				}

						recordState(targetInstance.getID(), item.getCollectionItemId().getDataItemId().getDataItemId(), 
								condition.getColumnName(), e.getKey().keyValue, thresholdItem, collectionName, THRESHOLD_VIOLATION);

        			}
        		}

                // Removal is deferred until iteration ends, because removing from the TreeMap
                // inside the for-each loop would break the iteration.
                for ( Key purge : purged )
                {
                    thresholdElement.remove(purge);
                }
        	}
            
            return highestSev;
        }finally{
        	releaseTargetLock(targetID);
        }
    }


    /**
     * Handles a row that does not violate a condition. An active item is moved toward clear, and a
     * clear is sent once it arrives. A key not seen before gets a clear item and an initial clear
     * only under the conditions listed below. Returns true when a clear was due, even if a
     * non-consecutive item has not fully cleared yet.
     */
    public boolean threshold_clear(TargetInstance targetInstance, TargetInstanceItem item, CollectionRow row, int colIdx, ArrayList<Integer> keyIdx, 
        Condition condition, ResponseHandler responseHandler, boolean generate_init_clear, String collectionName, Date colTS)
    {
        boolean notDefined = false;
        boolean sendRequired = false;
        
        if ( condition.getStateless_Alert() )
        {
        	return false;
        }
        
        String k = getKeyValue(item, row, keyIdx);
        Key key = new Key(targetInstance.getID(), item.getCollectionItemId().getDataItemId().getDataItemId(),
                condition.getColumnName(), k, collectionName);
        
        // The Response status always sends its initial clear, so target availability is reported
        // at once.
        if ( isResponse(item, condition) ) {
			generate_init_clear = true;
		}
        if (condition.isNotDefined())
        {
            notDefined = true;
        }

	    TreeMap<Threshold.Key, Threshold.ThresholdItem> thresholdElement = null;
	    TargetID targetID = targetInstance.getID();
	    acquireTargetLock(targetID);
        try{
        	thresholdElement = getThresholdElement(item.getCollectionItemId());

    		if(thresholdElement != null){

        		boolean initialCreation = false;
        		// For example, a critical item with non-consecutive counts 2 and 1 sets
        		// sendRequired here but stays critical until the counts reach zero. No alert is
        		// built until then, because of the severity check below.
        		ThresholdItem thresholdItem = thresholdElement.get(key);
        		if(thresholdItem != null)
        		{
        			if (notDefined)
        			{
        				thresholdItem.ignoreOccurrenceForClear = true;
        			}
        			// we care if severity is not clear and now we are receiving clear, if we are notified twice there is no need to send clear twice
        			if (thresholdItem.getSeverityLevel() != SEVERITY_CLEAR &&
        					((thresholdItem = recordOccurrence(targetInstance.getID(), item.getCollectionItemId(),
        							condition.getColumnName(), k, SEVERITY_CLEAR, collectionName, condition.getOccurrences(), condition.getNonConsecutiveOccurrences(), false, colTS)) != null))
        			{
        				sendRequired = true;
        			}else if(thresholdItem.getSeverityLevel() == SEVERITY_CLEAR){
        				thresholdItem.updateOccurence(SEVERITY_CLEAR, condition.getOccurrences(), 
        						colTS, condition.getNonConsecutiveOccurrences());
        			}
        		} else if (!notDefined)
        		{
        			// A condition without thresholds creates no new entry for an unseen key.
        			thresholdItem = new ThresholdItem();
        			thresholdItem.updateOccurence(SEVERITY_CLEAR, condition.getOccurrences(), colTS, condition.getNonConsecutiveOccurrences());
        			thresholdElement.put(key, thresholdItem);
        			initialCreation = true;
        			/*
        			 * Only generate a clear on refreshing the keyset (or evaluating a response), if
        			 * a) we are running in generate_init_clear mode 
        			 * b) the agent has been started after a machine reboot 
        			 * c) the agent is reloading the statefile from disk because of the discardState call
        			 */
        			if(generate_init_clear || Threshold.offlineClearState || discardGenerateInitClears.contains(targetInstance.getID())){
        				sendRequired = true;
        			}
        		}

        		// NOTE: the existing comment below this line covers the clear message text; this
        		// check sends only when the item really reached clear.
        		if (sendRequired && thresholdItem.getSeverityLevel() == SEVERITY_CLEAR)
        		{
        			// NOTE: condition.getClearMessage() can return null in case of error case
        			CollectionValue value = row.getCollectionValueIdx(colIdx);
        			List<AlertContext> context = buildAlertContext(condition, row, item);
        			String message = condition.getClearMessage();
        			msgFormat fmt = new msgFormat(message, condition.getClearMessageNLSId() , k, condition, SEVERITY_CLEAR, keyIdx != null);
        			message = fmt.format_message(targetInstance, item, row, value, condition.getOccurrences(), item.getTableDesc().getColumnDescriptor(), k, condition.getOperator(), colIdx);
        			String colval =getColValue(row, colIdx);
        			AlertDescription alert = new AlertDescription(targetInstance.getID(), 
        					item.getCollectionItemId().getDataItemId().getDataItemId(),
        					condition.getColumnName(), k, colval, SEVERITY_CLEAR, 
        					message, fmt.getID(), fmt.getMsgParam(), context, AlertDescription.AlertType.METRIC_THRESHOLD_ALERT, collectionName, colTS);
        			thresholdItem.setSent();
        			if (responseHandler != null) {
        				responseHandler.bufferAlert(alert);
        			}

        		}
        		// A new entry is persisted even without a send, so it survives a restart.
        		if(sendRequired || initialCreation){
        			recordState(targetInstance.getID(), item.getCollectionItemId().getDataItemId().getDataItemId(), 
        					condition.getColumnName(), k, thresholdItem, collectionName, THRESHOLD_VIOLATION);
        		}
        	}
    		if(!sendRequired){
    			return false;
        	}else{
        		return true;
        	}
    	}finally{
    		releaseTargetLock(targetID);      	
    	}
    }
    
    private String getColValue(CollectionRow row, int colIdx){
    	CollectionValue val = row.getCollectionValueIdx(colIdx);
    	if(val != null){
    		return val.toString();
    	}
    	return null;    	
    }


    /**
     * Records that a metric collected without error and clears any collection-error entry. It
     * skips internal and hidden metrics. An unknown metric gets a new clear entry and a clear
     * alert; an active error entry is reset to clear. The clear alert goes to the head of the
     * response handler's queue, and the metric's error count is dropped.
     */
    public void DataCollectionClear(TargetID targetId, TargetInstanceItem item, String collectionName, ResponseHandler responseHandler, Date ts)
    {
        DataCollectionId id = item.getCollectionItemId();

        if (InternalMetrics.isMetricInternal(targetId, id.getDataItemId()) == true)
        {
            return;
        }

        if ( (item.getUsage_Type() == TargetInstanceItem.ITEM_USAGE_TYPE.HIDDEN) ||
             (item.getUsage_Type() == TargetInstanceItem.ITEM_USAGE_TYPE.HIDDEN_COLLECT))
        {
            return;
        }

        TreeMap<Threshold.Key, Threshold.ThresholdItem> thresholdElement = null;
        // A prefix key with a null column, which is stored as "", so it finds the single
        // collection-error entry that DataCollectionViolation creates for this metric.
        Key key = new Key(targetId, id.getDataItemId().getDataItemId(), null, collectionName);
        boolean  needToSend = false;

        // Success is reported to the failure manager for every metric except Response.
        if (!ResponseMetric.isResponseMetric(id.getDataItemName()))
		{
			TargetFailureManager.getInstance().recordMetricCollectionSuccess(targetId, id);
		}
    	
        acquireTargetLock(targetId);
        try{
        	thresholdElement = getThresholdElement(id);    		
        	if(thresholdElement != null){
        		ThresholdItem thresholdItem = thresholdElement.get(key);
        		// With no prior entry a clear is still sent, so upstream gets an explicit
        		// collection-clear state for the metric.
        		if (thresholdItem == null)
        		{
        			thresholdItem = recordOccurrence(targetId, id, null, null, SEVERITY_CLEAR,
        					collectionName, 1 , false , false, ts, true);
        			thresholdItem.setAlertType(AlertType.METRIC_COLLECTION_ALERT);
        			needToSend = true;
        		} 
        		if(thresholdItem.severityLevel != SEVERITY_CLEAR || needToSend){
        			if ( !needToSend )
        			{
        				// The reset uses the current time, not the collection timestamp passed in.
        				thresholdItem.updateOccurence(SEVERITY_CLEAR, 1 , new Date(), false);
        				needToSend = true;
        			}
        			thresholdItem.exceptionHash = 0; // Reset
        			if(responseHandler != null){
        				AlertDescription alert = new AlertDescription(targetId, id.getDataItemId().getDataItemId(), 
        						null, SEVERITY_CLEAR, DATACOLLECTION_CLEAR,	
        						DATACOLLECTION_CLEARID, AlertDescription.AlertType.METRIC_COLLECTION_ALERT, collectionName, responseHandler.getTS());
        				// Put at the head so the collection clear goes out before any threshold
        				// alerts that the same collection has already buffered.
        				responseHandler.addAlertAtHead(alert);
        			}
        			recordState(targetId, id.getDataItemId().getDataItemId(), null, null, thresholdItem, collectionName, METRIC_COLLECTION_ERROR);
        			/*Clear MCE state:*/
        			if ( needToSend )
        			{
        				clearMCE(targetId, collectionName, id.getDataItemId().getDataItemId());
        			}
        		}
        	}
        }finally{
        	releaseTargetLock(targetId);
        }
    }
    
    /**
     * Turns a null message into "" so its hash can be compared with exceptionHash.
     */
    private static String wash(String message){
    	if(message == null){
    		return "";
    	}    	
    	return message;
    }
  
    /**
     * Overload for fetchlet errors that respects occurrence counting.
     */
    public void DataCollectionViolation(TargetID targetId, TargetInstanceItem item, AlertSeverity severity, String columnName
    		, String collectionName, FetchletException e, ResponseHandler responseHandler, Date ts)
    {
    	DataCollectionViolation(targetId, item, severity, columnName, collectionName, e, responseHandler, false, ts); 
    }
    
    /**
     * Widens the fetchlet exception to Throwable and delegates to the main overload.
     */
    public void DataCollectionViolation(TargetID targetId, TargetInstanceItem item, AlertSeverity severity, String columnName
    		, String collectionName, FetchletException e, ResponseHandler responseHandler, boolean ignoreOccs, Date ts)
    {
    	DataCollectionViolation(targetId, item, severity, columnName, collectionName, (Throwable) e, responseHandler, ignoreOccs, ts);     	
    }
    
    /**
     * Returns true when the target's Response entry is critical, which DataCollectionViolation
     * treats as the target being down. Collections that also run while the target is down always
     * get false.
     */
    private Boolean getResponseStatus(TargetID targetId, String collectionName){
		boolean responseInCritical = false;
		if (!CollectionManager.getInstance()
				.getActiveTargetColletion(targetId)
				.getIfCollectWhenDown(collectionName)) {
			DataCollectionId responseId = new DataCollectionId(targetId,
					new DataItemId("Response"));
			TreeMap<Threshold.Key, Threshold.ThresholdItem> responseElement = getThresholdElement(responseId);

			// Looks up the Response metric with an empty column and collection name "Response",
			// the shape of key that the collection-error path creates.
			Key key = new Key(targetId, "Response", null, "Response");
			
			ThresholdItem thresholdItem = responseElement.get(key);
			if (thresholdItem != null) {
				synchronized (thresholdItem) {
					if (thresholdItem.getSeverityLevel() == SEVERITY_CRITICAL) {
						responseInCritical = true;
					}
				}
			}
		}
		return responseInCritical;
    }
    
    /**
     * Raises a collection error for a metric. Under the target lock it reads the Response state,
     * counts a critical occurrence in the metric's error entry and asks timeToSend whether to
     * raise it. When sent, it stores the message hash, persists the entry, buffers the alert and
     * updates the error counters. A critical error on Response also resets every threshold entry
     * of that metric.
     */
    public void DataCollectionViolation(TargetID targetId, TargetInstanceItem item, AlertSeverity severity, String columnName
    		, String collectionName, Throwable t, ResponseHandler responseHandler, boolean ignoreOccs, Date ts)
    {
    	Boolean responseStatus = null;
    	boolean criticalMCESentForResponse = false;
    	
        DataCollectionId id = item.getCollectionItemId();

        if (InternalMetrics.isMetricInternal(targetId, id.getDataItemId()) == true)
        {
            return;
        }

        if ( (item.getUsage_Type() == TargetInstanceItem.ITEM_USAGE_TYPE.HIDDEN) ||
             (item.getUsage_Type() == TargetInstanceItem.ITEM_USAGE_TYPE.HIDDEN_COLLECT))
        {
            return;
        }
        
    	TreeMap<Threshold.Key, Threshold.ThresholdItem> thresholdElement = null;
        acquireTargetLock(targetId);
		try {
			// Only non-Response metrics check target status; Response errors are always judged on
			// their own.
			if (!ResponseMetric.isResponseMetric(id.getDataItemName())) // This is an MCE
	    	{
	    		responseStatus = getResponseStatus(targetId, collectionName);
			if (responseStatus != null && responseStatus == false) {
					TargetFailureManager.getInstance().recordMetricCollectionError(targetId, id);
				}
			}
	
	       	thresholdElement = getThresholdElement(id);
				if (thresholdElement != null) {

					// Starts from the base critical-occurrence limit, raised below when a
					// minimum-occurrence count is configured.
					int mceLevel = this.metricErrorCollectionCriticalOccurrences.get();
					boolean differentMsg = false;
					/**
					 * Attempt to get numOccurrences to send first MCE
					 */
					boolean useNumOccurrencesForMCE = false;
					int minNumOccurrences = 1;
					String metricName = id.getDataItemName();
					minNumOccurrences = this.metricCollectionErrorMinimumOccurrences.get();
					// Example: minimum 3 and base 2 give mceLevel 5, so critical is held back for
					// occurrences 1 and 2, sent on occurrence 3 and resent for changed messages
					// until the count passes 5.
					if(minNumOccurrences > 1){
						if(logger.isDebugEnabled()){
            				logger.debug("_metricCollectionErrorMinimumOccurrences is set to " + minNumOccurrences + " will report MCE after " + minNumOccurrences + "occurrences.");
            			}
						//raise mceLevel by minNumOccurrences.
						mceLevel = mceLevel + minNumOccurrences;
						
						//set useNumOccurrencesForMCE to true
						useNumOccurrencesForMCE = true;
					}

					// mceLevel + 1 is the cap for the counters, so the critical count can go one
					// past the limit and evalTimeToSend can see that it was exceeded.
					ThresholdItem thresholdItem = recordOccurrence(targetId, id,
							null, null, severity, collectionName, (mceLevel + 1), false,
							false, ts, true);

					// A null message always counts as changed. Otherwise the hash of the new
					// message is compared with the one stored when the last error was sent.
					if (t.getMessage() == null
							|| !(thresholdItem.exceptionHash == wash(
									t.getMessage()).hashCode()))
						differentMsg = true;

					boolean timeToSend = thresholdItem.timeToSend(targetId,
							collectionName, metricName, mceLevel, minNumOccurrences,
							severity, responseStatus, differentMsg,  useNumOccurrencesForMCE);

					// ignoreOccs sends regardless of counting; adjustThresholdItemMsg still runs,
					// so the new message hash is stored in both cases.
					if (timeToSend || ignoreOccs) {
						adjustThresholdItemMsg(thresholdItem, wash(t.getMessage()),
								severity);
						if (severity == SEVERITY_CRITICAL
								&& ResponseMetric.isResponseMetric(id.getDataItemName())) {
							criticalMCESentForResponse = true;
						}
						TaskState.suspendInterrupts();
						try {

							recordState(targetId, id.getDataItemId().getDataItemId(),
									null, null, thresholdItem, collectionName,
									METRIC_COLLECTION_ERROR);

							if (responseHandler != null) {
								AlertDescription alert = new AlertDescription(targetId, id
										.getDataItemId().getDataItemId(), columnName, severity,
										t.toString(), null, AlertType.METRIC_COLLECTION_ALERT, collectionName, responseHandler.getTS());
								responseHandler.bufferAlert(alert);
							}
							// After a critical error on Response, the metric's threshold entries
							// are reset to undefined, so their first evaluation after the error
							// starts fresh.
							if (criticalMCESentForResponse) {
								for (Entry<Key, ThresholdItem> entry : thresholdElement
										.entrySet()) {
									Key k = entry.getKey();
									ThresholdItem threshold = entry.getValue();
									if (threshold.getAlertType() == AlertType.METRIC_THRESHOLD_ALERT
											&& match(k, threshold, id)) {
										threshold.severityLevel = SEVERITY_UNDEFINED;
										recordState(k.getTargetID(), k
												.getDataCollectionId(), k
												.getColumnName(), k.getKeyValue(),
												threshold, k.getCollectionName(),
												METRIC_COLLECTION_ERROR);
									}
								}
							}
						} finally {
							TaskState.resumeInterrupts();
							// Runs in the finally block, so the error is counted whenever an alert
							// was due, even if persisting or buffering threw.
							recordMCE(targetId, collectionName, id.getDataItemId()
									.getDataItemId(), t.getMessage());
						}
					}
				}
		} finally {
			releaseTargetLock(targetId);
		}      
    }
    
    /**
     * Collects every entry across all targets, taking each target's lock and then the map's own
     * lock, as recordOccurrence does. The returned entries are the live ones and are
     * not copied.
     */
    private List<Map.Entry<Key, ThresholdItem>> getThresholdEntries(){
    	List<Map.Entry<Key, ThresholdItem>> entries = new ArrayList<Map.Entry<Key,ThresholdItem>>();

        for(Map.Entry<TargetID, TreeMap<Key, ThresholdItem>> thresholdElement : thresholdElements.entrySet()) 
        {
            acquireTargetLock(thresholdElement.getKey());
            try{
            synchronized(thresholdElement.getValue()){
                for(Map.Entry<Key, ThresholdItem> e : thresholdElement.getValue().entrySet()) 
                {
        			entries.add(e);
        		}
            }
            }finally{
            	releaseTargetLock(thresholdElement.getKey());
            }
    	}
        
        return entries;
    }
    
    /**
     * Builds a SeverityState from one entry, or returns null when the entry, its key or its item
     * is null.
     */
    private static SeverityState convertToSeverityState(Map.Entry<Key, ThresholdItem> e){
    	SeverityState sevState = null;
        if (e != null && e.getKey() != null && e.getValue() != null) {
            sevState = new SeverityState(e.getKey().getTargetType(), e.getKey()
                            .getTargetName(), e.getKey().getDataCollectionId(), e
                            .getKey().getColumnName(), e.getKey().getKeyValue(),
                            e.getKey().getCollectionName(), e.getValue()
                                            .getSeverityLevel(), e.getValue()
                                            .getLastTimestamp(), e.getValue().alertType);
    	}
        return sevState;
    }
       
    /**
     * Snapshot of every entry on all targets; null entries are skipped.
     */
    protected List<SeverityState> getAlertStates(){
        
        List<SeverityState> alertStates = new ArrayList<SeverityState>();
        
        for(Map.Entry<Key, ThresholdItem> e : getThresholdEntries())
        {        
        	if (e != null){
	        	alertStates.add(convertToSeverityState(e));
	        }
        }
        
        return alertStates; 
    }
    
    /**
     * Lists the entries of one target, optionally filtered by collection and metric.
     * Collection-error entries are included only when seeMetricCollectionAlerts is set. An unknown
     * target gives an empty list.
     */
    protected List<SeverityState> getAlertStates(TargetID targetId, String collectionName, String metricName, boolean seeMetricCollectionAlerts){
        
        List<SeverityState> alertStates = new ArrayList<SeverityState>();

	       TreeMap<Threshold.Key, Threshold.ThresholdItem> elements = null;
        acquireTargetLock(targetId);
		try{
			elements  = thresholdElements.get(targetId);
			if(elements == null)
			{
				return alertStates;
			}
        
			for(Map.Entry<Key, ThresholdItem> e : elements.entrySet()) 
			{
            // A null filter argument matches everything; only given filters rule an entry out.
            if(
                    (collectionName != null && (e.getKey().getCollectionName().compareTo(collectionName) != 0)) ||
                    (metricName != null && (e.getKey().getDataCollectionId().compareTo(metricName) != 0)) ||
                    (e.getValue().getAlertType() == AlertType.METRIC_COLLECTION_ALERT && !seeMetricCollectionAlerts)
            ){
            	continue;
            }
            alertStates.add(new SeverityState(e.getKey().getTargetType(), e.getKey().getTargetName(), e.getKey().getDataCollectionId(),e.getKey().getColumnName(), 
            		e.getKey().getKeyValue(), e.getKey().getCollectionName(), e.getValue().getSeverityLevel(), e.getValue().getLastTimestamp(), 
            		e.getValue().alertType, e.getValue().getLastDiscardTimestamp()));
       
        }
        }finally{
        	releaseTargetLock(targetId);
        }
        return alertStates; 
    }
    
    /**
     * Brings pushed threshold alerts of the given metrics up to date after a blackout. Each entry
     * last updated before the blackout ended, whose stored alert severity differs from its current
     * severity, takes the alert's severity again. Its timestamp moves to one second after the
     * blackout ended, and the entry is persisted and returned for resending.
     */
    protected List<AlertDescription> refreshAlertState(TargetID targetId,
    		Set<String> metrics, Date blackoutEnd) {
    	List<AlertDescription> alertList = new ArrayList<AlertDescription>();

    	acquireTargetLock(targetId);
		try {
			TreeMap<Threshold.Key, Threshold.ThresholdItem> elements = thresholdElements
					.get(targetId);
			for (Map.Entry<Key, ThresholdItem> e : elements.entrySet()) {
				Key k = e.getKey();
				if (metrics.contains(k.getDataCollectionId())) {
					ThresholdItem thresholdItem = e.getValue();
					long blktEndTimeMillis = blackoutEnd.getTime();
					//if timestamp of push based alert is after blackout , we should not update.
					if (thresholdItem.getAlertType() == METRIC_THRESHOLD_ALERT && thresholdItem.isPushedBasedStateful() 
							&& (thresholdItem.lastTimestamp < blktEndTimeMillis)) {
						AlertDescription alert = thresholdItem.getAlertDescription();
						// Entries whose severity already matches the stored alert need no refresh
						// and are not returned.
						if (alert != null
								&& thresholdItem.severityLevel != alert
										.getSeverity()) {
							thresholdItem.severityLevel = alert.getSeverity();
							/*
							 * should set last timestamp as end blackout date
							 * time.
							 */
							// set time to 1 seconds after blackout end time.
							Timestamp blktEndTs = new Timestamp(
									blktEndTimeMillis);
							// Adding 1000 ms keeps the sub-second part, and the saved nanos are
							// put back. Example: a blackout ending at 10:00:00.250 gives
							// 10:00:01.250.
							int nanos = blktEndTs.getNanos();// save off current nanos
							long oneSecPlus = blktEndTs.getTime()+1000; // 1 sec plus
							// replace nanos with same
							Timestamp newBlktEndTs = new Timestamp(oneSecPlus);
							newBlktEndTs.setNanos(nanos);
							long newBlktEndTimeMillis = newBlktEndTs.getTime();
							thresholdItem.lastTimestamp = newBlktEndTimeMillis; 
							alert.setAlertTS(new Date(newBlktEndTimeMillis));
							alertList.add(alert);
							thresholdItem.setAlertDescription(alert);

							// persist the alert.
							recordState(targetId,
									k.getDataCollectionId(),
									k.getColumnName(), k.getKeyValue(),
									thresholdItem, k.getCollectionName(),
									REFRESH_PUSH_ALERTS_AFTER_BLACKOUT);
						}
					}
				}
			}
			return alertList;
		} finally {
			releaseTargetLock(targetId);
		}
    }


    /**
     * Reports the current Response status of every target as a threshold alert with the entry's
     * severity and last update time; no message text is included.
     */
    public List<AlertDescription> getAllResponseStatus(){
    	List<AlertDescription> alertList = new ArrayList<AlertDescription>();
    	
    	for(Map.Entry<TargetID,TreeMap<Key, ThresholdItem>> targetThresholdItems : thresholdElements.entrySet()){
       TargetID targetID = null;
       TreeMap<Threshold.Key, Threshold.ThresholdItem> elements = null;

       targetID = targetThresholdItems.getKey();
       acquireTargetLock(targetID);
       try {

    		elements  = targetThresholdItems.getValue();
    		if(elements != null){
    		for(Map.Entry<Key, ThresholdItem> e : elements.entrySet()) 
    		{
    			Key key = e.getKey();
    			if(ResponseMetric.isResponseMetric(key.getDataCollectionId()) && ResponseMetric.isResponseStatus(key.getColumnName())){
    				ThresholdItem thresholdItem = e.getValue();
    				AlertDescription alert = new AlertDescription(key.getTargetID(), key.getDataCollectionId(), 
    						key.getColumnName(), key.getKeyValue(), null, thresholdItem.getSeverityLevel(), null, null,
    						null, null, AlertType.METRIC_THRESHOLD_ALERT, key.getCollectionName(), new Date(thresholdItem.getLastTimestamp()) );
    				alertList.add(alert);
    			}
    		}
    		}
       }finally{
    	   releaseTargetLock(targetID);
       }
    	}
    	
    	return alertList;
    }
    
    /**
     * Resets the given entries of one target to undefined so their next evaluation starts over.
     * Each change is persisted, and the target is merged at the end. Only threshold-alert entries
     * are touched.
     */
    protected void resetAlertState(TargetID targetId, List<SeverityState> alertStates){

    	acquireTargetLock(targetId);
		try{
			for(SeverityState s : alertStates){
				
				Key k = new Key(TargetID.generateID(s.getTargetType(), s.getTargetName()), 
				s.getDataCollectionId(), s.getColumnName(), s.getKeyValue(), s.getCollectionName());

				TreeMap<Threshold.Key, Threshold.ThresholdItem> thresholdElement = 
				thresholdElements.get(k.getTargetID());
				
				if(thresholdElement == null){
					continue;
				}

				Set<Map.Entry<Key, ThresholdItem>> keys = thresholdElement.entrySet();

				for (Map.Entry<Key, ThresholdItem> e : keys) {
					Key key = e.getKey();
					// A full scan with compareTo is used instead of a map lookup. SeverityState
					// keys are never prefix keys, so each finds at most its exact match.
					if (k.compareTo(key) == 0) {
						
						ThresholdItem thresholdItem = e.getValue();
						
						if (thresholdItem != null 
								&& thresholdItem.getAlertType() == AlertType.METRIC_THRESHOLD_ALERT) {
							thresholdItem.severityLevel = SEVERITY_UNDEFINED;
							recordState(targetId, k.getDataCollectionId(), k.getColumnName(), k.getKeyValue(), thresholdItem, s.getCollectionName(), REFRESH_ALERTS);
						}
					}
				}
			}
			// Merged once after all resets instead of per entry, which folds the diffs just
			// written into one snapshot.
			mergeState(targetId);
		} finally{
			releaseTargetLock(targetId);
		}
    }
    
    /**
     * Marks the given threshold-alert entries so their next clear resets them fully instead of
     * counting down, and persists each one.
     */
    protected void setIgnoreOccurrences(TargetID targetId, List<SeverityState> alertStates){
    	acquireTargetLock(targetId);
		try{
			for(SeverityState s : alertStates){
	       
				Key k = new Key(TargetID.generateID(s.getTargetType(), s.getTargetName()), 
				s.getDataCollectionId(), s.getColumnName(), s.getKeyValue(), s.getCollectionName());
				
				TreeMap<Threshold.Key, Threshold.ThresholdItem> thresholdElement = 
				thresholdElements.get(k.getTargetID());
				
				if(thresholdElement == null){
					continue;
				}
				
				Set<Map.Entry<Key, ThresholdItem>> keys = thresholdElement.entrySet();
		        
		        for(Map.Entry<Key, ThresholdItem> e : keys) 
		    	{
		    		Key key = e.getKey();
		    		if(k.compareTo(key) == 0){
		    			ThresholdItem thresholdItem = e.getValue();
						if (thresholdItem.getAlertType() == AlertType.METRIC_THRESHOLD_ALERT) {
		    				thresholdItem.ignoreOccurrenceForClear = true;
		    				recordState(targetId, k.getDataCollectionId(), k.getColumnName(), k.getKeyValue(), thresholdItem, s.getCollectionName(), SET_IGNORE_OCCS);
		    			}
		    		}
		    	}
		    }
		} finally{
			releaseTargetLock(targetId);
		}
    }
    
    /**
     * Discards all active state of a target by resetting entries to undefined. Collection-error
     * entries are included only when mce is set, and requests older than an entry's last discard
     * are ignored. The target is then merged with diffs removed first and marked so new keys send
     * initial clears. A discard marker is persisted so that mark survives a restart.
     */
    protected void discardState(TargetID targetId, Date requestTime, boolean mce){
		  
    	if(logger.isTraceEnabled()){
    		logger.trace("Threshold: discardState for targetId" +  targetId.toString());
    	}
    	
    	long discardTime;

    	// A null request time becomes -1, which discards regardless of earlier discards.
    	if(requestTime != null){
    		discardTime = requestTime.getTime();
    	}else{
    		discardTime = -1;
    	}

        acquireTargetLock(targetId);
        try{	
			TreeMap<Threshold.Key, Threshold.ThresholdItem> elements = thresholdElements.get(targetId);

			if(elements == null){
				return;
			}
			
			for (Entry<Key, ThresholdItem> entry : elements.entrySet()) {
				Key k = entry.getKey();
				ThresholdItem threshold = entry.getValue();
				
				// Example: an entry last discarded at 5000 ms is skipped by a request at 4000 and
				// reset by one at 6000.
				if (((targetId != null && k.getTargetID().equals(targetId)) || (targetId == null))
						&& threshold.severityLevel != SEVERITY_UNDEFINED
						&& (discardTime == -1 || threshold.getLastDiscardTimestamp() == 0 || (discardTime >= threshold.getLastDiscardTimestamp()))
						&& ( threshold != null && (mce || threshold.getAlertType() == AlertType.METRIC_THRESHOLD_ALERT ))) {
					threshold.severityLevel = SEVERITY_UNDEFINED;
					threshold.setLastDiscardTimestamp(discardTime);
					severityLogWriter.enqueueSeverityRecord(targetId, k.getDataCollectionId(), k.getKeyValue(),
		                    threshold.getLastTimestamp(), threshold.getAlertType(),
		                    threshold.getSeverityLevel(), DISCARD_STATE);
				}
			}
			// Diffs are removed before the snapshot is written, so a stale diff cannot replay the
			// old severities on reload.
			mergeState(targetId, true);
			
			// Set flag that allows target to generate Clears on reload of key set:
			discardGenerateInitClears.add(targetId);

			// The marker is stored under TARGET_DISCARD with an empty attribute name, so
			// DiscardCallback can find it at restore time.
			StateKey k = new StateKey(targetId, TARGET_DISCARD, "");
			StateMgr.getInstance().upsertStateEntry(k, DateAdapter.dateToString(new Date()));

        }finally{
		  releaseTargetLock(targetId);
        }
    }
    
    public void discardState(Set<CollectionID> collectionIds, Date requestTime){
    	discardState(collectionIds, requestTime, false);
    }
    
    /**
     * Discards state for a set of collections that must all belong to one target; otherwise an
     * IllegalStateException is thrown. Entries are matched by collection name and reset under the
     * same age rules as the target-wide discard. Each one is persisted as a diff, with no merge
     * and no initial-clear mark.
     */
    public void discardState(Set<CollectionID> collectionIds, Date requestTime, boolean mce){
    	if(logger.isTraceEnabled()){
    		logger.trace("Threshold - discardState for collections");
    	}
    	
      	long discardTime;

    	if(requestTime != null){
    		discardTime = requestTime.getTime();
    	}else{
    		discardTime = -1;
    	}
    	
    	// An empty set has no target to lock, so the method returns before the target check.
    	if( collectionIds.isEmpty()){
    		return;
    	}
    	
    	TargetID targetId = null;
    	// Every id is turned into a TargetID and compared with the first one; a mismatch is thrown
    	// before any lock is taken.
    	for(Iterator<CollectionID> it = collectionIds.iterator(); it.hasNext();){
    		CollectionID c = it.next();
    		TargetID t = TargetID.generateID(c.getTargetType(), c.getTargetName());
    		if(targetId == null){
    			targetId = t;
    		}else{    			
    			if(t.compareTo(targetId) != 0){
    				throw new IllegalStateException("Input collectionIds don't refer to same targetInstance");
    			}
    		}
    	}
    	
        acquireTargetLock(targetId);
        try{	

			TreeMap<Threshold.Key, Threshold.ThresholdItem> elements = thresholdElements.get(targetId);
			if(elements == null){
				return;
			}
				
			for (Entry<Key, ThresholdItem> entry : elements.entrySet()) {
				Key k = entry.getKey();
				ThresholdItem threshold = entry.getValue();
				if(match(k, threshold, collectionIds)
						&& threshold.severityLevel != SEVERITY_UNDEFINED 
						&& (discardTime == -1 || threshold.getLastDiscardTimestamp() == 0 || (discardTime >= threshold.getLastDiscardTimestamp()))
						&& ( threshold != null && (mce || threshold.getAlertType() == AlertType.METRIC_THRESHOLD_ALERT ))) {
					threshold.severityLevel = SEVERITY_UNDEFINED;
					threshold.setLastDiscardTimestamp(discardTime);
					recordState(k.getTargetID(), k.getDataCollectionId(), k.getColumnName(), k.getKeyValue(), threshold, k.getCollectionName(), DISCARD_STATE);	
				}
			}
			
        }finally{
		  releaseTargetLock(targetId);
        }
	}

    
	/**
	 * True when any collection id has the entry's target name, target type and collection name.
	 * The item argument is not used.
	 */
	private static boolean match(Key k, ThresholdItem threshold, Set<CollectionID> collectionIds){
		for(CollectionID id : collectionIds){
			if(id.getTargetName().compareTo(k.getTargetName()) == 0 &&
					id.getTargetType().compareTo(k.getTargetType()) == 0 &&
					id.getCollectionName().compareTo(k.getCollectionName()) == 0){
			return true;
		}
    	}
		return false;
    }
    
    /**
     * True when the entry belongs to the given metric, compared by item name. The item argument is
     * not used.
     */
    private static boolean match(Key k, ThresholdItem threshold, DataCollectionId dataCollectionId){
		if (dataCollectionId.getDataItemName().equals(k.getDataCollectionId())){
			return true;
		}
		return false;    	
    }

	/**
	 * Double-checked lazy creation. The volatile field makes the second null check inside the
	 * class lock enough to create exactly one instance.
	 */
	public static Threshold getInstance()
    {
        
		if (instance == null)
        {
			synchronized(Threshold.class) 
            {

				if(instance == null)
                {
					instance = new Threshold();
				}
			}
		}
		return instance;
    }
    
    /**
     * Detects a fresh machine start from the reserved timestamp file. If the file exists,
     * offlineClearState is set and a clear-all is sent upstream. The file is deleted in either
     * case, so only the first start after it appears sees it.
     */
    private static void computeOfflineClearState()
    {
        String agentStateDir = SystemProperties.getStateDir();
        String dirName = FileUtils.connect(new String[]{agentStateDir, "sysman", "emd", "state", "statemgmt", "__reserved"});
        String tsFileName = FileUtils.connect(dirName, "timestamp");
        File tsFile = new File(tsFileName);

        if (tsFile.exists() == true)
        {
            offlineClearState = true;
            try {
				Alert.clearAll();
			} catch (UploadException e) {
				 logger.error("failure to send all clear", e);
			}
        } else
        {
            offlineClearState = false;
        }
        tsFile.delete();
    }
    
    /**
     * Starts the component. Online, it registers the target listener and checks the offline clear
     * state. In every mode it then starts error tracking, registers the internal metrics and
     * restores persisted threshold state under the write lock. The restore runs last, so the
     * metrics are registered before state is loaded.
     */
    public void initThreshold(){
    	if(!offlineMode){
	        // Target events keep thresholdElements in step with the targets: new and changed
	        // targets get an empty map, deleted data items lose their entries, deleted targets
	        // lose all state, and cleaned targets lose their error counters.
	        TargetTypeComponent.getInstance().addDataItemListener(new TargetDataItemListener() {
	
	            @Override
	            public void cleanTarget(DataItemEvents event)
	            {
	                persistMCECleanTarget(event.getEvent().getTarget().getID());
	            }
	
	            @Override
	            public void deletedTarget(DataItemEvents event)
	            {
	                removeTarget(event.getEvent().getTarget());
	            }
	
	            @Override
	            public void modifiedTarget(DataItemEvents event)
	            {
	                TargetID targetID = event.getEvent().getTarget().getID();
					acquireTargetLock(targetID);
					try {
						if (!thresholdElements.containsKey(event.getEvent()
								.getTarget().getID())) {
							thresholdElements.putIfAbsent(targetID,
									new TreeMap<Key, ThresholdItem>());
						}
	                
	                // Only deletions are handled. Every entry whose metric equals the deleted
	                // item's old name is removed through the iterator, so the map is not changed
	                // while it is being walked.
	                for (DataItemEvents.DataItemEvent e : event.getDataItems())
	                {
	                    if (e.getMode() == DataItemEvents.EventMode.DELETION)
	                    {
	                        Set<Map.Entry<Key, ThresholdItem>> set = thresholdElements.get(targetID).entrySet();
	                        Iterator<Map.Entry<Key, ThresholdItem>> it = set.iterator();
	                        while(it.hasNext()){
	                            Map.Entry<Key, ThresholdItem> element = it.next();
	                            Key k = element.getKey();
	                            TargetID tid = k.getTargetID();
	                            if (tid.compareTo(targetID) == 0)
	                            {
	                                if (k.DataCollectionId.compareTo(e.getDataItem_old().getCollectionItemId()
	                                        .getDataItemName()) == 0)
	                                {
	                                    it.remove();
	                                }
	                            }
	                        }
	
	                    }
	                }
					} finally {
						releaseTargetLock(targetID);
					}
	            }
	
	            @Override
	            public void newTarget(DataItemEvents event)
	            {
	                TargetID targetID = event.getEvent().getTarget().getID();
					acquireTargetLock(targetID);
					try {
						if (logger.isDebugEnabled() == true) {
							logger.debug("Checking if exists target " + targetID);
						}
	                if (!thresholdElements.containsKey(targetID))
	                {
	                    if (logger.isDebugEnabled() == true)
	                    {
	                        logger.debug("Creating map entry " + targetID);
	                    }
						thresholdElements.putIfAbsent(targetID,
								new TreeMap<Key, ThresholdItem>());
	
	                }
					} finally {
						releaseTargetLock(targetID);
					}
				}
	
				@Override
				public void targetStatusChange(TargetStatusEvent event) {
				}
				
				@Override
				public void blackoutStatusChange(BlackoutStateChangeEvent event) {
				}
	
				
	        });
	    
	        // Run after the listener is registered and before restore, so threshold_clear sees the
	        // flag from the first collection on.
	        computeOfflineClearState();
    	}
        
        initializeMCETracking();
        
    	InternalMetrics.getInstance().createInternalMetric(new ThresholdMetric());
        InternalMetrics.getInstance().createInternalMetric(new ThresholdTargetRollup());
        InternalMetrics.getInstance().createInternalMetric(new ThresholdKeyValidator());

		// The write lock is held for the whole restore, during which maps are filled without
		// target locks.
		acquireThresholdWriteLock();
		try {
			restoreThresholdState();
		} finally {
			releaseThresholdWriteLock();
		}
    	
    }
   
    
    /**
     * Collection-error counts for one metric: errors since the agent started, errors in total
     * (kept across restarts), the last message, and a bounded list of recent error times that
     * decides suspension.
     */
    protected static class MetricCollectionErrorRate {
		private int sinceLastBounce; // Occurrences since last bounce
		private int totalErrors; // Occurrences in total
		private String lastExceptionMsg;
		/**
		 * Capped at suspensionThreshold entries. Null when that threshold is zero, which turns
		 * suspension off.
		 */
		private BoundedLinkedList<Long> generationTimes;
		
		protected MetricCollectionErrorRate(String lastException){
			this(0,0,lastException);
		} 
		
		protected MetricCollectionErrorRate(int sinceLastBounce, int total, String lastException) {
			this.sinceLastBounce = sinceLastBounce;
			totalErrors = total;
			lastExceptionMsg = lastException;
			if(suspensionThreshold.get() != 0){
				generationTimes = new BoundedLinkedList<Long>(suspensionThreshold.get());
			}
		}

		protected int getSinceLastBounce() {
			return sinceLastBounce;
		}
		
		protected int getTotalErrors() {
			return totalErrors;
		}

		/**
		 * Counts one error and stores its message. Error times older than the window are dropped
		 * from the head of the list before the current time is added.
		 */
		protected void addSessionError(String lastException) {
			sinceLastBounce++;
			totalErrors++;
			lastExceptionMsg = lastException; //Whenever a new error occurs we write out the exception.
			if(generationTimes != null){
				synchronized(generationTimes){
					Long now = (System.currentTimeMillis() / 1000);
					Iterator<Long> it = generationTimes.iterator();
		    		while ( it.hasNext() && (now - suspensionThresholdPeriod.get()) > it.next().longValue()){
		    			it.remove();
		    		}
					generationTimes.add(now);					
				}
			}
		}

		protected String getTotalErrorRate() {
			return Integer.toString(totalErrors);
		}
		
		/**
		 * True once the recent-error list holds at least suspensionThreshold entries, for example
		 * 100 errors still inside the window with the default setting.
		 */
		protected boolean shouldSuspension(){
			if(generationTimes == null){
				return false;
			}
			synchronized(generationTimes){

				if(generationTimes.size() >= suspensionThreshold.get()){
					return true;
				}
			}
			
			return false;
		}

		public String getLastExceptionMsg() {
			return lastExceptionMsg;
		}
    }
    
    /**
     * Identity of a collection-error counter: target, collection and metric. It is joined into
     * "target:collection:metric", which serves as both the equality key and the persisted key
     * prefix; the hash is cached from that string.
     */
    protected static class MetricCollectionErrorKey {
		private TargetID targetId;
		private String collectionName;
		private String metricName;
		private int hashCode;
		private String key;

    	protected MetricCollectionErrorKey(TargetID targetId,
				String collectionName, String metricName) {
			super();
			this.targetId = targetId;
			this.collectionName = collectionName;
			this.metricName = metricName;
			this.key = targetId.toString() + ":" + collectionName + ":" + metricName;
			this.hashCode = this.getKey().hashCode();
		}
    	
    	private static void recordMCE(MetricCollectionErrorKey mceKey, MetricCollectionErrorRate rate){
			mceTracking.putIfAbsent(mceKey, rate);
    	}
		
    	/**
    	 * Adds the counter if missing, then counts one error on whichever counter is in the map,
    	 * so two callers racing on the same key share one counter.
    	 */
    	private static MetricCollectionErrorRate recordMCE(MetricCollectionErrorKey mceKey, String lastException){
			mceTracking.putIfAbsent(mceKey, new MetricCollectionErrorRate(lastException));
			MetricCollectionErrorRate rate = mceTracking.get(mceKey);
			rate.addSessionError(lastException);
			return rate;
		}
    	
    	protected TargetID getTargetId() {
			return targetId;
		}

		protected String getCollectionName() {
			return collectionName;
		}

		protected String getMetricName() {
			return metricName;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof MetricCollectionErrorKey))
				return false;
			MetricCollectionErrorKey other = (MetricCollectionErrorKey) obj;
			return key.equals(other.key);
		}

		protected String getKey() {
			return key;
		}

		
    	protected static MetricCollectionErrorRate getRate(String lastExceptionMsg, String value) {
    		try{
    			int total = Integer.parseInt(value);
    			return new MetricCollectionErrorRate(0, total, lastExceptionMsg);
    			
    		}catch(NumberFormatException nfe){
    			return null;
    		}
			
		}

		/**
		 * Restores one persisted counter. The stored key is split on ':', with part 0 the target,
		 * 1 the collection and 2 the metric. Any later parts are joined back with ':' to form the
		 * last message, so messages containing colons survive. Malformed keys and non-numeric
		 * totals are skipped.
		 */
		protected static void recordMCE(String key, String value) {
			
			String splitBuf[] = key.split(":");
			if(splitBuf.length < 3){
				return;
			}
			
			TargetID targetId = TargetID.generateID(splitBuf[0]);
			if(targetId == null){
				return;
			}
			String lastMsg = "";
			// Example: "T:C:M:err: timeout" splits into five parts; parts 3 and 4 are joined back
			// into "err: timeout".
			if(splitBuf.length >= 4){
				StringBuilder builder = new StringBuilder();
				for(int i=3; i < splitBuf.length; i++){
					builder.append(splitBuf[i]);
					if(i != splitBuf.length - 1){
						builder.append(":");
					}
				}
				lastMsg = builder.toString();
			}
			MetricCollectionErrorKey mceKey = new MetricCollectionErrorKey(targetId, splitBuf[1], splitBuf[2]);
			
			// Only the total is restored; errors since startup restart at zero.
			MetricCollectionErrorRate rate = getRate(lastMsg, value);
			if(rate == null){
				return;
			}
			recordMCE(mceKey, rate);

		}

		public static void clearMCE(MetricCollectionErrorKey mceKey) {
			mceTracking.remove(mceKey);
		}

		/**
		 * The persisted key adds the last message after the identity, which is how the message is
		 * stored without a separate field.
		 */
		protected String getPersistantKey(String lastExceptionMsg) {
			return this.getKey() + ":" + lastExceptionMsg;
		}

		protected static String getMetricCollectionError(
			MetricCollectionErrorKey mceKey) {
			MetricCollectionErrorRate metricCollectionErrorRate = mceTracking.get(mceKey);
			if(metricCollectionErrorRate != null){
				return metricCollectionErrorRate.getLastExceptionMsg();
			}
			return null;
		}
    }
	
    /**
     * Internal metric that lists each collection-error counter with its last message and its share
     * of all errors, sorted by total errors, largest first. It also offers a pie chart of totals
     * per counter key.
     */
    private class MetricCollectionErrorCounts extends MetricProjection
    {
        private final MetricColDefn     columns[] =
        {
             new MetricColDefn("TargetId", COLTYPES.TARGETID_TYPE.getInstance())
            ,new MetricColDefn("CollectionName", COLTYPES.STRING_TYPE.getInstance())
            ,new MetricColDefn("MetricName", COLTYPES.STRING_TYPE.getInstance())
            ,new MetricColDefn("LastException", COLTYPES.STRING_TYPE.getInstance())
            ,new MetricColDefn("ErrorsSinceStartup", COLTYPES.INTEGER_TYPE.getInstance())
            ,new MetricColDefn("TotalErrors", COLTYPES.INTEGER_TYPE.getInstance())
            ,new MetricColDefn("Pct_Total", COLTYPES.STRING_TYPE.getInstance())
        };
        
        @Override
        public String metricName()
        {
            return "MetricCollectionErrorCounts";
        }

        @Override
        public MetricColDefn[] metricColumnNames()
        {
            return columns;
        }
        
        @Override
        public String metricComment()
        {
            return "The total number of metric collection errors raised by the agent for each metric";
        }

        @Override
        public List<MetricColDefn> metricSortColumns()
        {
            // Sort Columns: 5 => TotalErrors
            return Collections.singletonList(columns[5]);
        }       
        
        @Override
        public int sortOrder()
        {
            return -1;
        } 
        
        @Override 
        public void metricValues(FetchWriter fetch)
        {

            // The total is a float so the division below gives a fraction instead of integer zero.
            float total = 0;
            for(MetricCollectionErrorRate rate : mceTracking.values())
            {
            	if(rate != null){
            		total += rate.getTotalErrors();
            	}
            }
             
        	for(Entry<MetricCollectionErrorKey, MetricCollectionErrorRate> entry : mceTracking.entrySet()){
        		Object[] values = new Object[columns.length];
        		MetricCollectionErrorKey key = entry.getKey();
            	MetricCollectionErrorRate rate = entry.getValue();
            	 
            	 if(key != null && rate != null){
		            	values[0] = key.getTargetId();
		            	values[1] = key.getCollectionName();
		            	values[2] = key.getMetricName();
		            	values[3] = rate.getLastExceptionMsg();
		            	values[4] = rate.getSinceLastBounce();
		            	values[5] = rate.getTotalErrors();
		            	float pct;
		            	if (total == 0)
		            	{
		            	    pct = 0;
		            	} else
		            	{
		            	    // Example: 3 errors out of a total of 12 give 25.0, formatted as
		            	    // "25.000".
		            	    pct = (rate.getTotalErrors() / total) * 100;
		            	}
		            	values[6] = String.format("%3.3f", pct);
		            	fetch.row(values);
            	 }
        	}
            
        }
        
        @Override
        public List<MetricChartBuilder> getMetricCharts(){

        	ArrayList<MetricChartBuilder> chartsLibrary = new ArrayList<MetricChartBuilder>(1);

        	MetricPieChartBuilder<Integer> errorChart = new MetricPieChartBuilder<Integer>(){

				public String getChartName() {
					return "Metric Collection Error Chart";
				}

				public String getChartDescription() {
					return "A pie chart showing the top metrics generating errors";
				}

				public Map<String, Integer> getPieChartElements() {
					Map<String, Integer> chartElements = new HashMap<String, Integer>();
					for(Entry<MetricCollectionErrorKey, MetricCollectionErrorRate> e: mceTracking.entrySet()){
						chartElements.put(e.getKey().getKey(), e.getValue().getTotalErrors());
					}
					return chartElements;
				}
				public String getChartTitle() {
					return "Metric Collection Errors";
				}};
				
        	chartsLibrary.add(errorChart);	
        	
            return chartsLibrary;
        }
    }
    
    /**
     * Creates the counter map, registers its internal metric and reloads saved counters; the map
     * must exist before reloadMCEState or it returns early.
     */
    private void initializeMCETracking(){
    	mceTracking = new ConcurrentHashMap<MetricCollectionErrorKey, MetricCollectionErrorRate>();
    	InternalMetrics.getInstance().createInternalMetric(new MetricCollectionErrorCounts());
    	reloadMCEState();
    }
    
    /**
     * Returns the directory for saved error counters, creating it if needed.
     */
    private String getPersistLocation(){
		String persistRootDir = SystemProperties.getStateStorageLocation(PERSISTDIR);
		FileOperations.createDir(persistRootDir, logger);	
		return persistRootDir;
    }
    
    /**
     * Loads saved counters from the properties file. A missing file means no saved counters; other
     * read errors are logged and stop the reload.
     */
    private void reloadMCEState(){
    	if(mceTracking == null){
    		return;
    	}

    	String persistRootDir = getPersistLocation();
    	
    	Properties p = new Properties();

    	String mceEntries  = FileUtils.connect(persistRootDir, MCEENTRIES);
		FileReader reader = null;
		try {
			reader = new FileReader(mceEntries);
			p.load(reader);
		} catch (FileNotFoundException e) {
			//No Entries
			return;
		} catch (IOException e) {
			logger.warn("Failed to reload the mce entries",e);
			return;
		} finally {
			FileUtils.silentClose(reader);
		}
		
		Iterator<Entry<Object, Object>> it = p.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Object, Object> entry = it.next();
			MetricCollectionErrorKey.recordMCE((String) entry.getKey(), (String) entry.getValue());
		}
			
		
		
    }
    
    /**
     * Writes every counter as a property whose key is "target:collection:metric:lastMessage" and
     * whose value is the total. Task interrupts are suspended during the write.
     */
    public void persistMCEState(){
    	if(mceTracking == null){
    		return;
    	}
    	
    	String persistRootDir = getPersistLocation();
    	
    	Properties p = new Properties();
    	
    	for(Entry<MetricCollectionErrorKey, MetricCollectionErrorRate> entry : mceTracking.entrySet()){
        	MetricCollectionErrorKey key = entry.getKey();
        	MetricCollectionErrorRate rate = entry.getValue();
    		p.setProperty(key.getPersistantKey(rate.getLastExceptionMsg()), rate.getTotalErrorRate());
    	}
    	
    	String mceEntries  =  FileUtils.connect(persistRootDir, MCEENTRIES);
    	TaskState.suspendInterrupts();
		FileWriter writer = null;
		try {
			writer = new FileWriter(mceEntries);
			p.store(writer,"MCE_entries");
		} catch (IOException e) {
			logger.warn("Failed to persist mce entries", e);
			return;
		} finally{
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ce) {
					logger.warn("Failed to persist mce entries", ce);
				}
			}
			TaskState.resumeInterrupts();
		}
    }
    
    /**
     * Counts one collection error. Real-time metric requests are not counted. When the
     * recent-error count reaches the threshold, the metric's collection task is forced into
     * suspension if it is not already suspended. Response errors are counted but never trigger
     * suspension.
     */
    protected static void recordMCE(TargetID targetId, String collectionName, String metricName, String exception){
    	if(mceTracking == null){
    		return;
    	}
    	if(collectionName.equals("Real-Time Metric Request")){
    		return;
    	}
    	
    	MetricCollectionErrorKey mceKey = new MetricCollectionErrorKey(targetId, collectionName, metricName);
    	MetricCollectionErrorRate rate = MetricCollectionErrorKey.recordMCE(mceKey, exception);
    	
		if("Response".equals(metricName)){
			return;
		}
    	
    	// getSuspensionRecord is called with false; when no record comes back nothing is
    	// suspended, and an already suspended task is left as it is.
    	if(rate.shouldSuspension()){
            MetricColl.MetricCollTaskName taskName =
                    MetricColl.MetricCollTaskName.generateMetricCollTaskName(targetId,
                                    collectionName, metricName);
	    	TaskSuspension suspension = TaskManager.INSTANCE.getSuspensionRecord(taskName, false);
        	if(suspension != null && !suspension.isSuspended()){
        		suspension.forceSuspension(taskName, "metric collection error rate exceeds limit of " + suspensionThreshold.get());
        	}
    	}
    }
    
    /**
     * Drops the counter of one metric after a successful collection; real-time requests were never
     * counted, so nothing is removed for them.
     */
    protected static void clearMCE(TargetID targetId, String collectionName, String metricName){
    	if(mceTracking == null){
    		return;
    	}
    	if(collectionName.equals("Real-Time Metric Request")){
    		return;
    	}
    	
    	MetricCollectionErrorKey mceKey = new MetricCollectionErrorKey(targetId, collectionName, metricName);
    	MetricCollectionErrorKey.clearMCE(mceKey);
    }
    
    /**
     * Returns the last error message for a metric, or null when tracking has not started or no
     * error is recorded.
     */
    public static String getMetricCollectionError(TargetID targetId, String collectionName, String metricName){
    	if(mceTracking == null){
    		return null;
    	}
    	MetricCollectionErrorKey mceKey = new MetricCollectionErrorKey(targetId, collectionName, metricName);
    	return MetricCollectionErrorKey.getMetricCollectionError(mceKey);
    }
    
    /**
     * Removes all error counters of one target under its lock, walking the concurrent map with its
     * iterator.
     */
    private void persistMCECleanTarget(TargetID targetId){
    	acquireTargetLock(targetId);
    	try{
    		for(Iterator<Entry<MetricCollectionErrorKey, MetricCollectionErrorRate>> it = mceTracking.entrySet().iterator(); it.hasNext();){
    			Entry<MetricCollectionErrorKey, MetricCollectionErrorRate> entry = it.next();
    			if(entry.getKey().getTargetId().equals(targetId)){
    				it.remove();
    			}
    		}
    	} finally{
    		releaseTargetLock(targetId);
    	}
    }

    /**
     * Offline entry point: sets offlineMode before initThreshold, so listener registration and
     * upstream clear-all calls are skipped.
     */
    @OfflineDependencies(components = StateMgr.class)
    public void ol_initOfflineThreshold()
    {
        offlineMode = true;
        initThreshold();
    }
    
    /**
     * Deletes every persisted entry of a target from the snapshot and diff layers, then its
     * discard marker. Both scans feed one callback, whose collected keys are deleted after the
     * scans end.
     */
    private void removeTargetState(TargetID targetId) {
    	LoadCallbackDelete cb = new LoadCallbackDelete(targetId);
        StateMgr.getInstance().stateSet(targetId, ALERT_LAYER, cb);
        StateMgr.getInstance().stateSet(targetId, ALERT_LAYER_DIFF, cb);
        cb.deleteState();
        StateMgr.StateKey key = new StateMgr.StateKey(targetId, TARGET_DISCARD, "");
        StateMgr.getInstance().deleteStateEntry(key);
	}
	
	 /**
	  * Empties a deleted target's map and removes its persisted state. The empty inner map stays
	  * in thresholdElements.
	  */
	 protected void removeTarget(TargetInstance target)
    {
		TargetID targetId = target.getID();
		TreeMap<Threshold.Key, Threshold.ThresholdItem> thresholdElement = null;
        acquireTargetLock(targetId);
        try{
			thresholdElement = thresholdElements.get(targetId);

        	if(thresholdElement == null){
        		return;
        	}
        	Set<Key> keys = thresholdElement.keySet();
            Iterator<Key> it = keys.iterator();
            while(it.hasNext()){
            	Key k = it.next();			
				it.remove();
            }
            removeTargetState(targetId);
        }finally{
			releaseTargetLock(targetId);
        }
        
    }
	 
	/**
	 * Passes through the severity log writer's health for component status checks.
	 */
	public TMComponent.HEALTHSTATUS getSeverityLoggerHealth(){
		return severityLogWriter.getHealthStatus();
	}
	 
	public void clearAllState(){
    	clearAllState(null);
    }

	/**
	 * With a target, this is a full discard including collection errors, timed now. Without one,
	 * it sends a clear-all upstream (skipped offline), empties every target's map while logging
	 * each removed entry, then deletes the persisted state of every target that had entries.
	 */
	public void clearAllState(TargetID targetId){
		if(targetId != null){
			discardState(targetId, new Date(), true);
			return;
		}
		
		Set<TargetID> tids = new HashSet<TargetID>();
    	
    	// Failures of the upstream clear-all are only logged, so local state is cleared even when
    	// the upload fails.
    	if(!offlineMode){
	    	try {
				Alert.clearAll();
			} catch(Exception e) {
				logger.error("failure to send all clear", e);
			} 
    	}
    	for(Entry<TargetID, TreeMap<Key, ThresholdItem>> thresholdElement : thresholdElements.entrySet()){        		
    		TargetID curTargetId = thresholdElement.getKey();
    		acquireTargetLock(curTargetId);
    		try{
        		if(thresholdElement== null){
            		continue;
            	}
        		if(targetId == null || curTargetId.equals(targetId)){
	        		Set<Map.Entry<Key, ThresholdItem>> keys = thresholdElement.getValue().entrySet();
	                Iterator<Map.Entry<Key, ThresholdItem>> it = keys.iterator();
	                while(it.hasNext()){
	                    Map.Entry<Key, ThresholdItem> entry = it.next();
	                    Key k = entry.getKey();
	                    ThresholdItem thresholdItem = entry.getValue();
	                    it.remove();
	                    tids.add(k.getTargetID());
		                severityLogWriter.enqueueSeverityRecord(k.getTargetID(), k.getDataCollectionId(), k.getKeyValue(),
		                        thresholdItem.getLastTimestamp(), thresholdItem.getAlertType(),
		                        thresholdItem.getSeverityLevel(), CLEARALL_STATE);
	                }
        		}
			}finally{
    			releaseTargetLock(curTargetId);
    		}    		
    	}
    	
    	// Persisted state is removed in a second pass, each under its own target lock, after all
    	// maps are empty.
    	for(TargetID t: tids){
        	acquireTargetLock(t);
        	try{
        		removeTargetState(t);        		
        	}finally{
        		releaseTargetLock(t);
        	}    		
    	}    	
    }
    
    /**
     * Saves the error counters and the severity log at shutdown; threshold state needs no step
     * here because it was persisted as it changed.
     */
    public void shutdown(){
		persistMCEState();
		severityLogWriter.persistState();
    }
    
    public void writeToSeverityLog(TargetID targetId, String metricName, String key,
            long eventTime, AlertType alertType, AlertSeverity level, String reason){
        severityLogWriter.enqueueSeverityRecord(targetId, metricName, key, eventTime, alertType, level, reason);
    }

    /**
     * Write lock held by initThreshold around restoreThresholdState.
     */
    private void acquireThresholdWriteLock(){
		lockMgr.acquireWriteLock();
	}
	
    private void releaseThresholdWriteLock(){
		lockMgr.releaseWriteLock();
	}

    
    /**
     * Locks one target by its string form. A null target is rejected with IllegalArgumentException
     * instead of locking a shared null key.
     */
    private void acquireTargetLock(TargetID targetId){
		if(targetId != null){
			lockMgr.lock(targetId.toString());
		}else{
			throw new IllegalArgumentException("targetId is null in getTargetLock.");
		}
	}
	
    private void releaseTargetLock(TargetID targetId){
		if(targetId != null){
			lockMgr.unlock(targetId.toString());
		}else{
			throw new IllegalArgumentException("targetId is null in releaseTargetLock.");
		}
	}
}
