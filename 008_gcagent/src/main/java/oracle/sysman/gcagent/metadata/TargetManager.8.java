/*
 * Keeps the agent's registry of monitored target instances and target type definitions, together
 * with the sessions, snapshots, retry tasks and locks that go with them. Startup runs as numbered
 * steps: step 1 does the regular initialisation, step 2 loads dynamic target metadata, and step
 * 100 starts a read-only offline mode. In offline mode, ol_process estimates a heap cost for every
 * defined type, expected-but-absent type and live target, then reports the total. It also
 * registers HeapAutoTune, which turns that estimate into the -Xmx and perm gen options stored in
 * agentJavaDefines. shutdown clears all of this state, and a later startup step rebuilds it.
 */
package oracle.sysman.gcagent.metadata;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.OSUtil;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.OfflineDependencies;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.event.TargetListener;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.TargetTypeImpl;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.AgentStatManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetTypeDataItems;
import oracle.sysman.gcagent.tmmain.autotune.AutoTuneMgr;
import oracle.sysman.gcagent.tmmain.dump.AgentDumpManager;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigAutoTune;
import oracle.sysman.gcagent.util.config.ConfigAutoTuneEnv;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.PrivateConfiguration;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
	private static Logger						 logger = LoggingManager.getLogger(TargetManager.class);

	/**
	 * Java options passed to the agent; auto-tuned by HeapAutoTune
	 */
    public static final ConfigProperty<String> agentJavaDefines           = Config.newStringProperty("agentJavaDefines", "");

    /**
     * Size of the lock request history; perfromStartup builds a bounded list of this size only
     * when the value is above zero.
     */
    public static final ConfigProperty<Integer> lockRequestsHistSize = Config.newIntProperty("_lockRequestsHistSize", 500);

    /**
     * Number of threads used by the oracle forwarder
     */
    public static final ConfigProperty<Long> ORACLE_FORWARDER_THREAD_CNT = Config.newLongProperty("_oracleForwarderThreadCnt", 20L);

	/**
	 * Target instances keyed by target ID
	 */
	private Map<TargetID, TargetInstanceImpl>	 targetMap = Collections.synchronizedMap(new LinkedHashMap<TargetID, TargetInstanceImpl>());

	/**
	 * Contains targetIDs for DP retries
	 */
	private Map<TargetID, RetryTargetDynProps>	 targetRetryMap = new HashMap<TargetID, RetryTargetDynProps>();

	/**
	 * Contains current target type definitions
	 */
	private Map<String, TargetTypeImpl>			 targetTypes = new HashMap<String, TargetTypeImpl>();
	
	/**
	 * Current target type metadata records
	 */
	private Map<String, TargetTypeMDRecord> targetTypeMDRecords = new HashMap<String, TargetTypeMDRecord>();

	/**
	 * Metadata loader
	 */
	private MetadataManager.Loader				 targetTypesLoader;

	/**
	 * Target instance metadata
	 */
	private JaxbTargetsWrapper								 targetInstances;

	/**
	 * Flag indicating whether the manager is already shutdown
	 */
	private boolean								 shutdown;
    
    /**
     * Current initialization mode
     */
    private InitializationMode					initMode = InitializationMode.UNINITIALIZED;
	
	/**
	 * Type representing the host target
	 */
	private TargetID							 hostTargetId;

	/**
	 * Agent target and hostname of agent
	 */
	private TargetInstance						 agentTarget;
	private String								 agentHostName;

	/**
	 * List of listeners to target state migrations
	 */
	private List<TargetListener>				 targetListeners = new LinkedList<TargetListener>();

	/**
	 * Sessions keyed by name, each holding a snapshot and a reference count; the LinkedHashMap
	 * keeps insertion order, so logSessions lists them in the order they were added.
	 */
	private Map<String, SessionRef>	sessions = new LinkedHashMap<String, SessionRef>();

	private HashSet<Snapshot>	snapshots = new HashSet<Snapshot>();
	/**
	 * shutdown replaces this with a fresh Snapshot rather than clearing it.
	 */
	private Snapshot			currentSnapshot = new Snapshot();

	/**
	 * Fair lock, so waiting threads acquire it in request order; shutdown swaps in a new instance,
	 * so any thread still holding the old one keeps holding that old object.
	 */
	private ReentrantLock						 targetsWriteLock = new ReentrantLock(true);
	private TargetAssociationHandler			 associationHandler = new TargetAssociationHandler();
	private boolean								 targetsInitialized;
	/**
	 * When set, startup step 2 throws it instead of loading dynamic target metadata.
	 */
	private Exception							 staticInitializationError;
	private TargetEventStat						 targetManagerEvents = new TargetEventStat();
	private TargetsCleanupHandler				 targetsCleanupHandler = new TargetsCleanupHandler();
	private DPRetryScheduler					 dpScheduler = new DPRetryScheduler();
    /**
     * Stays null until perfromStartup runs, and stays unchanged when _lockRequestsHistSize is zero
     * or negative.
     */
    private LinkedList<LockRequest> lockRequests;


	/**
	 * Reference-counted handle on a snapshot; addRef and removeRef are plain unsynchronized
	 * increments, so callers must serialise access, for example under the sessions monitor.
	 */
	private static class SessionRef
	{
		private int			 refCount;
		private Snapshot	 snapshot;
		private long		 timestamp;
		private String		 description;

		public SessionRef(Snapshot snapshot, String description)
		{
			setSnapshot(snapshot);
			// Set once at construction; setSnapshot does not refresh it, so logSessions reports
			// the session's creation time.
			this.timestamp = System.currentTimeMillis();
			this.description = description;
		}

		public void setDescription(String desc)
		{
			this.description = desc;
		}

		public void setSnapshot(Snapshot snapshot)
		{
			this.snapshot = snapshot;
		}

		@Override
		public String toString()
		{
			return "SessionRef (" + description + ") [timestamp=" + timestamp + ", refCount=" + refCount + ", snapshot=" + snapshot + "]";
		}

		public String getDescription()
		{
			return description;
		}

		public int getRefCount()
		{
			return refCount;
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		public Snapshot getSnapshot()
		{
			return snapshot;
		}

		public void addRef()
		{
			refCount++;
		}

		public void removeRef()
		{
			refCount--;
		}
	}

	/**
	 * init sets REGULAR (step 1), step 100 sets READONLY for offline use, and shutdown restores
	 * UNINITIALIZED.
	 */
	private enum InitializationMode
	{
		UNINITIALIZED,
		REGULAR,
		READONLY
	}

	/**
	 * Returns without starting anything until the target's dynamic properties are fully loaded. A
	 * Throwable from starting collections is recorded on the target and logged; only Errors are
	 * rethrown, so an ordinary exception from one target never reaches the caller.
	 */
	private void startTargetCollection(TargetInstanceImpl target)
	{
		if (!target.isDPFullyLoaded())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Not starting collection for target: " + target.desc() + " as its DP are not fully loaded");
			}
			return;
		}

		logger.info("Starting collection for target: [" + target + "]");
		try
		{
			target.startTargetCollections();
		}
		catch (Throwable e)
		{
			target.addError(e);
			logger.error("Error starting collection for target (" + target + ")", e);
			if (e instanceof Error) { throw (Error) e; }
		}
	}

	private void stopTargetCollection(TargetInstanceImpl target)
	{
		logger.info("Stopping collection for target : [" + target + "]");
		target.stopTargetCollections(false);
	}

    
	/**
	 * Takes the targetMap monitor and then the sessions monitor; any other code that needs both
	 * must take them in this same order to avoid deadlock. The targetTypeMDRecords monitor is
	 * nested inside those two.
	 */
	private void shutdown()
	{
		synchronized (targetMap)
		{
			synchronized (sessions)
			{
				shutdown = true;
				if (logger.isDebugEnabled())
				{
					logger.debug("TargetManager is shutting down");
				}

				targetMap.clear();
				targetTypes.clear();
				synchronized (targetTypeMDRecords) {
				    targetTypeMDRecords.clear();
				}
				targetTypesLoader = null;
				targetInstances = null;
				hostTargetId = null;
				agentHostName = null;
				agentTarget = null;
				// Logs the session table before it is cleared; after the clear there would be
				// nothing left to report.
				logSessions();
				sessions.clear();
				snapshots.clear();
				currentSnapshot = new Snapshot();
				targetsInitialized = false;
				associationHandler.clear();
				shutdownDynPropTaskExecuter();
				cancelAllRetries();
				// A new fair lock replaces the old one, so the next startup begins with a lock
				// nobody holds.
				targetsWriteLock = new ReentrantLock(true);
				initMode = InitializationMode.UNINITIALIZED;
				targetManagerEvents.clear();
				targetsCleanupHandler.clear();
				// The old scheduler is stopped before being replaced, so its work does not
				// continue alongside the fresh instance.
				dpScheduler.stop();
				dpScheduler = new DPRetryScheduler();
			}
		}
	}

	/**
	 * Builds the text even when debug is off, and swallows any Throwable so a bad session entry
	 * cannot abort shutdown.
	 */
	private void logSessions()
	{
		try
		{
			StringBuilder sb = new StringBuilder("Current sessions:" + StringUtils.NL);
			for (Map.Entry<String, SessionRef> entry : sessions.entrySet())
			{
				sb.append('[');
				sb.append(entry.getKey());
				sb.append("] ");
				SessionRef sessRef = entry.getValue();
				sb.append(GeneralUtils.getTimestamp(sessRef.getTimestamp()));
				sb.append(" - ");
				sb.append(sessRef.getSnapshot());
				sb.append(": ");
				sb.append(sessRef.getRefCount());
				sb.append(StringUtils.NL);
			}
			logger.debug(sb.toString());
		}
		catch (Throwable e)
		{
			// unexpected exception - just ignore it
		}
	}

	/**
	 * The finally block empties the map even if a cancel throws. Retries after the failing one are
	 * then dropped without being cancelled. With three retries, the debug lines read "1 of 3", "2
	 * of 3", "3 of 3" because i is pre-incremented.
	 */
	private void cancelAllRetries()
	{
		synchronized (targetRetryMap)
		{
			int size = targetRetryMap.size();
			int i = 0;
			try
			{
				for (RetryTargetDynProps retry : targetRetryMap.values())
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Cancel target retry for [" + retry.getTargetID() + "] (" + ++i + " of " + size + ")");
					}
					retry.cancel();
				}
			}
			finally
			{
				targetRetryMap.clear();
			}
		}
	}

    /**
     * Offline entry point; goes straight to step 100, which sets READONLY mode and runs the shared
     * startup without the regular-mode statistic and censor registration.
     */
    @OfflineDependencies(components = { ConfigManager.class, PrivateConfiguration.class, RegistryManager.class, MetadataManager.class })
    public void ol_init() throws Exception
    {
        runStartupStep(100);
    }
    
    @OfflineDependencies(components = { ConfigManager.class, PrivateConfiguration.class, RegistryManager.class, MetadataManager.class })
	public void ol_process()	throws MetaDataProcessingException
	{
		// Per-type-name cost accumulators; every later phase adds to or rewrites these entries,
		// and their sum becomes the heap estimate.
		Map<String, Long> computedCost = new HashMap<String, Long>();
		long totalCost = 0;
		AutoTuneMgr.AutoTuneControl atc = AutoTuneMgr.getInstance().getAutoTuneControl();
		long cQD = atc.getQdCost();
		long cED = atc.getEdCost();
		long cCD = atc.getCdCost();
		long typeCost = atc.getTMCost();
		long fetchletCacheDefault = atc.getFetchletCaching();
		long metricCacheDefault = atc.getMetricCache();
		long metricMutableCost = atc.getMutableCost();

        long targetInstanceCost = atc.getTICost();
		long additionalTargets = 0;

		PluginManager.PlugInAutoTuneValues coreType = PluginManager.getInstance().getPluginAutoTuneDefaults(
				"agentLib", "oracle_emd");  //get default plugin values


		Map<String, PluginManager.PluginFetchletCache> fetchletCacheSize = coreType.getFetchletCacheSize();

		// Type names that have at least one live instance; expected types with no instance are
		// added later, so the dynamic estimate covers them too.
		Set<String> knownTypes = new HashSet<String>();
		for (TargetID targetId:this.targetMap.keySet())
		{
			knownTypes.add(targetId.getTypeName());
		}

		// Seeds every defined type with its metric collection cost plus the fixed per-type cost;
		// later additions use get(type) plus a new cost and build on these seeds.
		for (Map.Entry<String, TargetTypeImpl> e:this.targetTypes.entrySet())
		{
			String typeName = e.getKey();
			TargetTypeImpl type = e.getValue();
			TargetTypeDataItems metrics = type.getTypeDataItems();
			long metricCost = metrics.computeCost(cCD, cQD,  cED);
			computedCost.put(typeName, new Long(metricCost + typeCost));
		}

		List<PluginEnvironment> plugins = PluginManager.getInstance().getPluginEnvironments();
		Map<String, Integer> expectedInstances = AutoTuneMgr.getInstance().getAutoTuneDirective().getTypeMap();
		// Perm gen growth is reported for every plugin paired with every live type, but only when
		// the auto-tune directive lists expected instances.
		if (!expectedInstances.isEmpty()) {
		    for (PluginEnvironment plugin:plugins)
		    {
		        for (String type:knownTypes)
		        {
		            PluginManager.PlugInAutoTuneValues pluginAutoTune = PluginManager.getInstance()
		                    .getPluginAutoTuneDefaults(plugin.getPluginId(), type);
		            if (pluginAutoTune != null){
		                AutoTuneMgr.getInstance().reportPermGenIncrease(plugin.getPluginId(), pluginAutoTune.getPermGenIncrease());
		            }
		        }
		    }
		}

		// For each expected type with no live instance, the cost of one hypothetical instance is
		// multiplied by the expected count. For example, a per-instance size of 5,000 and a count
		// of 3 adds 15,000. Types with no definition are skipped. The count is also added to
		// additionalTargets.
		for (Map.Entry<String, Integer> e:expectedInstances.entrySet())
		{
			String type = e.getKey();
			int count = e.getValue();
			if (!knownTypes.contains(type))
			{
			    TargetTypeImpl typeImpl = this.targetTypes.get(type);
			    if (typeImpl == null)
			    {
			        continue;
			    }

			    TargetTypeDataItems metrics = typeImpl.getTypeDataItems();
			    // pluginId is null here, so computeTypeSize uses only the core plugin's fetchlet
			    // cache sizes and the default metric cache.
			    long cost = computeTypeSize(metrics, type, null,  fetchletCacheDefault, metricCacheDefault, fetchletCacheSize, metricMutableCost, targetInstanceCost, atc.getThreadMemorySize())*count;
                computedCost.put(type, computedCost.get(type) + cost);
				CollectionManager.getInstance().estimateCollections(type, count);
				additionalTargets += count;
				knownTypes.add(type);
			}
		}

		CollectionManager.getInstance().estimateStaticCost(this.targetTypes.keySet(), computedCost);

		// Total counts the live targets plus the hypothetical ones added for expected types.
		AutoTuneMgr.getInstance().reportTotalTargets(this.targetMap.size() + additionalTargets);

		// Adds one instance's cost per live target using its own plugin's values; broken targets
		// add nothing because they are not collected.
		for (Map.Entry<TargetID, TargetInstanceImpl> e:this.targetMap.entrySet())
		{
			TargetID targetId = e.getKey();
			TargetInstanceImpl targetInstance = e.getValue();
            if (targetInstance.isBroken())
            {
                continue;  // Broken targets do not get collected
            }

			String type = targetId.getTypeName();
			String plugin = PluginManager.getInstance().getPluginIdForTarget(targetInstance);
			long cost = computeTypeSize(targetInstance.getType().getTypeDataItems(), type, plugin, fetchletCacheDefault, metricCacheDefault, fetchletCacheSize, metricMutableCost, targetInstanceCost, atc.getThreadMemorySize());
            computedCost.put(type, computedCost.get(type) + cost);
		}

 	    totalCost = 0L;
		for (Long l:computedCost.values())
		{
			totalCost += l.longValue();
		}

		// The dynamic estimate may change computedCost, so the total is summed again afterwards
		// and that second sum is the one reported.
		CollectionManager.getInstance().estimateDynamicCost(knownTypes, computedCost);
		totalCost = 0L;
		for (Long l:computedCost.values())
		{
			totalCost += l.longValue();
		}

		AutoTuneMgr.getInstance().reportHeapEstimate(totalCost);

		// Registers the heap calculator against agentJavaDefines; it turns the estimate reported
		// just above into JVM options.
		AutoTuneMgr.getInstance().addAutoTuneParam(agentJavaDefines, new HeapAutoTune());
		CollectionManager.getInstance().estimateCollections(this.targetMap.keySet());
	}

    /**
     * Per-instance size is fetchlet cache + metric cache + numMetrics × mutable cost + instance
     * cost + forwarder threads. For example, default fetchlet 100 plus two matching fetchlets of
     * 50 each gives 200; metric cache 300; 10 metrics × 20 gives 200; instance cost 400; total
     * 1,100. A plugin's metric cache replaces the default, and its fetchlet entries override core
     * entries with the same id.
     */
    private long computeTypeSize(TargetTypeDataItems metrics, String type, String pluginId, long fetchletCacheDefault, long metricCacheDefault, Map<String, PluginManager.PluginFetchletCache> fetchletCacheSize, long metricMutableCost, long targetInstanceCost, long threadMemorySize)
	{
		long numMetrics = metrics.numMetrics();
		Set<String> fetchletsUsed = metrics.getFetchletIds();
		PluginManager.PlugInAutoTuneValues pluginAutoTune = null;

		if (pluginId != null) {
			pluginAutoTune = PluginManager.getInstance().getPluginAutoTuneDefaults(pluginId, type);
			if (pluginAutoTune != null){
			    AutoTuneMgr.getInstance().reportPermGenIncrease(pluginId, pluginAutoTune.getPermGenIncrease());
			}
		}

		long fetchletUsage = fetchletCacheDefault;
		long metricCache = metricCacheDefault;
		// Works on a copy, so merging plugin entries never changes the caller's core fetchlet map,
		// which is shared across calls.
		Map<String, PluginManager.PluginFetchletCache> pluginFetchletSize = new HashMap<String, PluginManager.PluginFetchletCache>(fetchletCacheSize);
		if (pluginAutoTune != null) {
			metricCache = pluginAutoTune.getMetricCacheUsage();
			Map<String, PluginManager.PluginFetchletCache> pluginFetchletMap = pluginAutoTune.getFetchletCacheSize();
			if (pluginFetchletMap != null && !pluginFetchletMap.isEmpty()) {
				pluginFetchletSize.putAll(pluginFetchletMap);
			}
		}

		for (String fetchletId:fetchletsUsed)
		{
			PluginManager.PluginFetchletCache cache = pluginFetchletSize.get(fetchletId);
			if (cache != null)
			{
				Integer size = cache.getCacheValue();
				// A fetchlet adds to the cost only when its cache size is known and the cache
				// applies to this type; other used fetchlets add nothing.
				if (size != null && cache.isValidForType(type))
				{
					fetchletUsage += size;
				}
			}
		}

        // Add additional memory for threads used by oracle forwarder, only for
        // the oracle_hybridcloud_connection type.
        long oracleForwarderAgentCost = 0;
        if ("oracle_hybridcloud_connection".equals(type))
        {
            // With the default of 20 threads, this adds 20 × threadMemorySize.
            oracleForwarderAgentCost = (ORACLE_FORWARDER_THREAD_CNT.get() * threadMemorySize);
        }

        return fetchletUsage + metricCache + (numMetrics * metricMutableCost) + targetInstanceCost + oracleForwarderAgentCost;
	}
    
    /**
	 * Computes the auto-tuned maximum heap (and perm gen) options for agentJavaDefines
	 */
    static class HeapAutoTune implements ConfigAutoTune<Object> {
        private static final String MAX_HEAP_SPECIFICATION   = "-Xmx";
        private static final String MEGABYTE                     = "M";
        private static final String MAX_HEAP_SIZE_MB_FMT = MAX_HEAP_SPECIFICATION + "%sM";
        private static final String PERMGEN_SIZE_MB_FMT  = "-XX:MaxPermSize=%sM";
        private static final long permGenBase = 128L;
        private static final ConfigProperty<Integer> OOMEThresholdPctIncr = Config.newIntProperty("_OOMEThresholdPctIncr", 10);
        /**
         * Derives -Xmx from the estimate. Example: 301 MB, rounded up, with scaling 1.5 gives
         * ceil(451.5) = 452, raised to a 512 minimum. After an OOME restart with -Xmx600M it takes
         * 600 and adds 10%, giving 660. A perm gen increase of 64 off AIX/zLinux gives MaxPermSize
         * 192. A user limit caps the heap, and a directive heap overrides everything.
         */
        @Override
        public String autoTunedValue(Object currentValue, ConfigAutoTuneEnv env) {
            String value = null;
            AutoTuneMgr.AutoTuneControl atc = AutoTuneMgr.getInstance().getAutoTuneControl();
            long oneMb = 1024 * 1024;
            double dblMin = Math.ceil(env.estimatedHeapRequirement() / (double) oneMb);
            long sz = new Double(dblMin).longValue();
            double dblMax = Math.ceil(dblMin * atc.getScalingFactor());
            long maxSz = new Double(dblMax).longValue();
            if (maxSz == sz)
                maxSz++;  // to ensure size (X) != max size (Y)
            if (maxSz < atc.getMinHeapSizeMB())
            {
                maxSz = atc.getMinHeapSizeMB();
            }

            if (env.isRecentRestartDueToOOME()) {
                // Env says it thinks it was in an OOME last time
                // It's possible agent wrote an incorrect heap size to its config file.
                // The best guess for correct heap size is the current agentJavaDefines, if possible
                String agentJavaDefines = (String) currentValue;

                // Reads the number between the first "-Xmx" and the next "M", so "-Xmx600M" yields
                // 600. If there is no "M" the current value is ignored; if the text is not a
                // number, a warning is logged and the computed size is kept.
                int index = agentJavaDefines.indexOf(MAX_HEAP_SPECIFICATION);
                if (index != -1) {
                    index = index + MAX_HEAP_SPECIFICATION.length();
                    int megabyteIndex = agentJavaDefines.indexOf(MEGABYTE, index);
                    if (megabyteIndex != -1) {
                        String heapValue = agentJavaDefines.substring(index, megabyteIndex);
                        try {
                            long currentHeapValue = Long.parseLong(heapValue);
                            maxSz = Math.max(currentHeapValue, maxSz);
                        } catch (NumberFormatException e) {
                            logger.warn("agentJavaDefines appears incorrect");
                        }
                    }
                }
                float pct = OOMEThresholdPctIncr.get() / (float) 100;
                maxSz = (long) (maxSz * (1 + pct));
            }

            long permGenIncr = 0;
            String maxPermGenSz = null;
            if (AutoTuneMgr.getInstance().getAutoTuneDirective().getDesiredPermGenIncr() > 0) {
                permGenIncr = AutoTuneMgr.getInstance().getAutoTuneDirective().getDesiredPermGenIncr();
            }
            // The assignment inside the condition means the environment's perm gen increase is
            // consulted only when the directive supplied none.
            if (permGenIncr != 0 || (permGenIncr = env.getPermGenIncrease()) != 0) {
                // On AIX or zLinux the increase is added to the heap, and no MaxPermSize option is
                // emitted.
                if (OSUtil.isAIXOrzLinux()) {
                    maxSz = maxSz + permGenIncr;
                } else {
                    maxPermGenSz = String.format(PERMGEN_SIZE_MB_FMT, Long.toString(permGenIncr + permGenBase));
                }
            }

            if (env.isMaxHeapLimitSet()) {
                long maxATCHeapSizeMB = env.getMaxHeapLimitMB();
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("User provided max heap limit set to %d MB", maxATCHeapSizeMB));
                }
                if (maxSz > maxATCHeapSizeMB) {
                    logger.warn(String.format("Maximumn heap size computed by autotuning (%d) exceeds the limit.  Heap size will be set to %dm", maxSz, maxATCHeapSizeMB));
                    maxSz = maxATCHeapSizeMB;
                }
            }

            // Applied after the user limit, so a directive heap size wins even when it exceeds
            // that limit.
            if (AutoTuneMgr.getInstance().getAutoTuneDirective().getDesiredHeap() > 0) {
                maxSz = AutoTuneMgr.getInstance().getAutoTuneDirective().getDesiredHeap();
            }

            String maxHeapSizeOption = String.format(MAX_HEAP_SIZE_MB_FMT, Long.toString(maxSz));

            value = maxHeapSizeOption;
            if (maxPermGenSz != null) {
                value = value + " " + maxPermGenSz;
            }

            return value;
        }
    }

	
    /**
     * Masks property values in target metadata; init registers it for the TARGET censor type.
     */
    private static class TargetMetadataCensor extends MetadataCensor {
        @Override
        public String redact(String metadata) {
            return maskPropertiesValue(metadata);
        }
    }

   /**
    * Steps 1 and 2 run in order for regular startup, and step 100 is the offline path; any other
    * id throws IllegalArgumentException.
    */
   protected void runStartupStep(int stepId) throws Exception
   {
       switch (stepId)
       {
       case 1:
           init();
           break;

       case 2:
           if (staticInitializationError != null)
           {
               throw staticInitializationError;
           }
           loadDynamicTargetMetadata();
           break;

       case 100:
           // The mode is set before the shared startup runs, and SystemProperties is initialised
           // with false for the read-only path.
           initMode = InitializationMode.READONLY;
           SystemProperties.init(false);
           perfromStartup();
           break;

       default:
           throw new IllegalArgumentException("Unknown step: " + stepId);
       }
   }

   /**
    * Regular-mode startup; unlike the offline step, it also registers the event statistic and the
    * target metadata censor.
    */
   private void init()
   {
       if (logger.isDebugEnabled())
       {
           logger.debug("Initializing " + getClass().getSimpleName());
       }
       initMode = InitializationMode.REGULAR;
       SystemProperties.init();

       perfromStartup();
       AgentStatManager.getInstance().createStatistic(targetManagerEvents);
       MetadataCensor.registerCensorType(MetadataCensor.Type.TARGET, new TargetMetadataCensor());
   }

   /**
    * Shared by regular and offline startup, and by a restart after shutdown. Listeners are cleared
    * before initDependedListeners re-registers them, so repeated startups do not add duplicates.
    */
   private void perfromStartup()
   {
       // Re-initialize
       shutdown = false;
       targetListeners.clear();
       initDependedListeners();
       startDynPropTaskExecuter();
       initInternalMetrics();
       AgentDumpManager.getInstance().registerDump(TMComponentSvc.CompId.TARGET_MANAGER, new SystemDump());

       // lockRequests initialization
       int histSize = lockRequestsHistSize.get();
       if (histSize > 0) {
           lockRequests = new BoundedLinkedList<LockRequest>(histSize);
       }
   }
}
