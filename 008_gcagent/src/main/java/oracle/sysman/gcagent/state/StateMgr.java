/*
 * Persists small string values for the agent on disk, one file per key under
 * statemgmt/type/name/layer/attr, and keeps a sorted in-memory cache of them. The singleton comes
 * from getInstance and is initialized at startup step INIT: directory checks first, then every key
 * and, by default, every value is loaded into the cache, optionally on worker threads. At step
 * PURGESTATE it drops state for targets the agent no longer knows. Callers then read, write,
 * delete and enumerate entries; per-key locks from LockManager serialize file access while the
 * state map's monitor guards the cache. I/O errors feed IOFailure, which may disable collections
 * and abort the agent, and a load failure moves all state aside and stops further writes.
 */
package oracle.sysman.gcagent.state;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.stream.XMLStreamException;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.offline.OfflineDependencies;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.RemotePluginManager;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.event.TargetListener;
import oracle.sysman.gcagent.metadata.event.TargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.task.TaskState;
import oracle.sysman.gcagent.tmmain.TMMain;
import oracle.sysman.gcagent.tmmain.dump.AgentDumpManager;
import oracle.sysman.gcagent.tmmain.dump.StateDumpable;
import oracle.sysman.gcagent.tmmain.event.AgentEvents;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.exception.SubSystemDisabledException;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.resource.file.AtomicFile;
import oracle.sysman.gcagent.util.resource.file.FileOperations;
import oracle.sysman.gcagent.util.xml.XMLDump;

/**
 * Singleton component that is also Offlineable, so the ol_ methods can run it while the agent is
 * down; in that mode no events are raised and corrupt state is not purged.
 */
public class StateMgr extends TMComponent implements Offlineable {
	
	/**
	 * Worker thread count for startup loading: 0 loads keys and values serially, 1 loads only the
	 * values on a pool, and any value above 1 also lists the keys in parallel, one task per target
	 * directory.
	 */
	private static final ConfigProperty<Integer> NO_STATE_MGR_THREADS = Config.newIntProperty("_noStateMgrThreads", 0);
	/**
	 * Step ids passed to tmNotifier during STARTUP_P1: INIT loads state, and PURGESTATE drops
	 * state of unknown targets and then starts listening for cleaned targets.
	 */
	public static final int PURGESTATE = 1;
	public static final int INIT = 0;
	private static final String CORRUPTDIR = "corruptDir";
	public static final String RESERVED = "__reserved";
	private static final String STATECORR = "corr.save";
	/**
	 * If this file exists when the manager first initializes, the whole statemgmt directory is
	 * deleted and rebuilt empty.
	 */
	private static final String TOC = "statetoc";

	// STATECORR, CORRUPTDIR and RESERVED are always checked using skip(x)

	public static abstract class StateCallback {
		
		/**
		 * Called once per matching entry by stateSet while the cache monitor is held; value is
		 * null when the entry was never loaded or was purged from the cache.
		 */
		public abstract void stateElement(StateKey sk, String value);
	}
	
	/**
	 * Checked exception that carries the offending key as its message.
	 */
	static class CorruptedStateEntry extends Exception {

		public CorruptedStateEntry(String key) {
			super(key);
		}
	}

	/**
	 * Internal metric with one row per cached entry, read under the state monitor so the listing
	 * reflects a single moment of the cache.
	 */
	class StateMetric extends MetricProjection {
		
		private final MetricColDefn[] columnNames = {
				new MetricColDefn("TargetId", ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
				new MetricColDefn("Layer", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("AttrName", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("PurgedValue", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()),
				new MetricColDefn("Value", ColTypes.COLTYPES.STRING_TYPE.getInstance()) };

		@Override
		public MetricColDefn[] metricColumnNames() {
			return columnNames;
		}

		@Override
		public String metricComment() {
			return "Lists all of the persistent state in the agent. PurgedValue says the value is not cached";
		}

		@Override
		public String metricName() {
			return "State";
		}

		@Override
		public void metricValues(FetchWriter fetch) {
			synchronized (state) {
				for (Map.Entry<StateKey, String> e : state.entrySet()) {
					StateKey k = e.getKey();
					Object values[] = new Object[5];
					values[0] = k.targetId;
					values[1] = k.layer;
					values[2] = k.attrName;
					// Value is null for keys whose value is not cached; PurgedValue tells purged
					// entries apart from ones not yet loaded.
					values[3] = k.isValuePurged();
					values[4] = e.getValue();
					fetch.row(values);
				}
			}
		}
	}
	/**
	 * Writes every key into an agent dump; values are included only at DUMP_FULL, so lower levels
	 * show names without contents.
	 */
	class StateSystemDump extends StateDumpable {

		@Override
		public void dumpXML(XMLDump dumper, AgentDumpManager.DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException {
			synchronized (state) {
				for (Map.Entry<StateKey, String> e : state.entrySet()) {
					StateKey k = e.getKey();
					XMLDump.dumpNode key = dumper.createElement("StateKey");
					key.createAttribute("TargetId", k.targetId.toString());
					key.createAttribute("Layer", k.layer);
					key.createAttribute("AttrName", k.attrName);
					if (lvl == AgentDumpManager.DUMP_LEVEL.DUMP_FULL) {
						XMLDump.dumpNode value = dumper.createElement("Value");
						dumper.addCharacters(e.getValue());
						dumper.finishElement(value);
					}
					dumper.finishElement(key);
				}
			}
		}
		
	}

	/**
	 * Identifies one stored value by target, layer and attribute. Ordering, equality and the
	 * on-disk path all derive from these three fields, while sync and purgedValue play no part in
	 * identity.
	 */
	public static class StateKey implements Comparable<StateKey> {

		/**
		 * The agent's own target; keys built without a TargetID use it, and purgeUnusedTargets
		 * never removes its state.
		 */
		public final static TargetID defaultTargetID = TargetID.generateID("oracle_emd", "agent");

		/**
		 * Forbidden inside layer and attribute names so that the string from toString, which backs
		 * hashCode and the per-key lock, cannot merge two different layer and attribute pairs.
		 */
		private static final String separator = "%%";

		private final String layer;

		private final String attrName;

		private final TargetID targetId;
		
		/**
		 * When true, upsertStateEntry syncs the file to disk on close rather than only closing it.
		 */
		private final boolean sync;

		/**
		 * Mutable flag set when the cached value is dropped; it is not read by equals or
		 * compareTo.
		 */
		private boolean purgedValue;

		// Cache hashCode
		private final int hashCode;

		/**
		 * StateKey object created with the default TargetID.
		 * 
		 * @param layer
		 *            - component name
		 * @param attrName
		 *            - attribute name for a component
		 * @param sync
		 * 			  - whether fsync should be done
		 */
		public StateKey(String layer, String attrName, boolean sync) {
			this(defaultTargetID, layer, attrName, sync);
		}
		
		/**
		 * StateKey object created with the default TargetID.
		 * 
		 * @param layer
		 *            - component name
		 * @param attrName
		 *            - attribute name for a component
		 */
		public StateKey(String layer, String attrName) {
			this(layer, attrName, true);
		}

		/**
		 * StateKey object created with TargetId.
		 * 
		 * @param targetId
		 *            - target Id associated with the StateKey.
		 * @param layer
		 *            - component name
		 * @param attrName
		 *            - attribute name for a component
		 *            
		 * @param sync
		 * 			  - whether fsync should be done
		 */
		public StateKey(TargetID targetId, String layer, String attrName, boolean sync) {
			if (layer.contains(separator) || attrName.contains(separator)) {
				throw new IllegalArgumentException("Invalid input argument " + layer + " " + attrName);
			}
			this.layer = layer;
			this.attrName = attrName;
			this.targetId = targetId;
			this.sync = sync;
			// Computed last, after every field that toString reads is set; those fields are final,
			// so the cached value never goes stale.
			this.hashCode = toString().hashCode();
		}

		/**
		 * StateKey object created with TargetId.
		 * 
		 * @param targetId
		 *            - target Id associated with the StateKey.
		 * @param layer
		 *            - component name
		 * @param attrName
		 *            - attribute name for a component
		 */
		public StateKey(TargetID targetId, String layer, String attrName) {
			this(targetId, layer, attrName, true);
		}		
		
		/**
		 * Returns if value is purged.
		 * 
		 * @return
		 * 		true/false is value is purged or not
		 */
		public boolean isValuePurged() {
			return purgedValue;
		}

		/**
		 * Sets purgedValue flag to true, indicating that for this state key the
		 * value is cleared.
		 */
		public void setPurgedValue() {
			purgedValue = true;
		}

		/**
		 * Builds the path statemgmt/washedType/washedName/layer/attrName and creates each missing
		 * directory level first, so a later write has somewhere to go. Only type and name are
		 * washed; layer and attrName are used as given. Requires statemgmtDir to have been set by
		 * initialization, and directory creation failures are only logged.
		 */
		protected AtomicFile getStateFile() {
			String washedType = FileOperations.wash(targetId.getTypeName());
			createDir(statemgmtDir, washedType);
			String washedName = FileOperations.wash(targetId.getName());
			String washedPath = washedType + "/" + washedName;
			createDir(statemgmtDir, washedPath);
			String layerPath = washedPath + "/" + layer;
			createDir(statemgmtDir, layerPath);
			return new AtomicFile(new File(statemgmtDir, layerPath + "/" + attrName).getAbsolutePath());

		}

		/**
		 * Orders by layer, then target, then attribute. If either key has a null target, the
		 * target is skipped, so a null-target key compares equal to the same layer and attribute
		 * under any target; stateSet relies on this to range over a layer across all targets.
		 */
		@Override
		public int compareTo(StateKey k) {
			int cmp = layer.compareTo(k.layer);
			if (cmp != 0) {
				return cmp;
			}
			if (targetId == null || k.targetId == null)
				return attrName.compareTo(k.attrName);
			cmp = targetId.compareTo(k.targetId);
			if (cmp != 0) {
				return cmp;
			}
			return attrName.compareTo(k.attrName);
		}

		/**
		 * Without a target the result is layer%%attr; with one it is the target's string followed
		 * directly by layer%%attr. The same string is the hash source and the LockManager key.
		 */
		@Override
		public String toString() {
			if (targetId == null)
				return layer + separator + attrName;
			return targetId.toString() + layer + separator + attrName;
		}
		
		@Override
		public int hashCode() {
			return hashCode;
		}

        /**
         * Equal exactly when compareTo returns 0, so two keys with the same layer and attribute
         * are equal when either one lacks a target.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || ! (obj instanceof StateKey)) {
                return false;
            }
            StateKey k = (StateKey) obj;
            if (0 == compareTo(k)) {
                return true;
            } 
            return false;
        }

		public TargetID getTargetId() {
			return targetId;
		}

		public String getLayerName() {
			return layer;
		}

		public String getAttrName() {
			return attrName;
		}
	}
	private static Logger logger = LoggingManager.getLogger(StateMgr.class);

	/**
	 * Cache of all known entries, sorted by StateKey order so that per-layer ranges can be taken
	 * with subMap. A null value means the key exists on disk but its value is not cached. Guarded
	 * by synchronizing on the map itself, and replaced by the constructor.
	 */
	private static TreeMap<StateKey, String> state;

	private static volatile StateMgr instance; // access to instance is done via
												// a double check to ensure
												// thread safeness

	private static File statemgmtDir;

	/**
	 * Shared failure tracker used by reads and writes here and reachable by other components
	 * through getIOFailureInstance.
	 */
	private static final IOFailure ioFailureInstance = new IOFailure();
	
	/**
	 * Hands out one ReentrantLock per key string, so file reads, writes and deletes of the same
	 * key never overlap.
	 */
	private static LockManager lockMgr = new LockManager();

	/**
	 * Targets found as directories while loading keys; purgeUnusedTargets compares it with the
	 * live targets and then sets it to null.
	 */
	private HashSet<TargetID> tids = new HashSet<TargetID>();

	/**
	 * Once set it stays set: ensureInit then always throws SubSystemDisabledException and
	 * healthStatus reports CRITICAL.
	 */
	private boolean stateMgrDisabled = false;

	/**
	 * Set at the end of a successful ensureInit, so later calls return at once.
	 */
	private boolean statusUpdated = false;
	/**
	 * True after a failed load or a read I/O error. While it is set, writes, cached deletes,
	 * stateSet and statePurge do nothing; initStateMgr clears it before loading.
	 */
	private volatile boolean loadStateCorrupt;

	private File corruptDir, reservedDir;

	/**
	 * Set by ol_initStateMgr; suppresses subsystem events and makes purgeState a no-op.
	 */
	private boolean offlineMode = false;

	private static boolean createDir(File dirName, String subDir) {
		return createDir(new File(dirName, subDir));
	}

	/**
	 * Creates only the last path level, since mkdir does not create parents; returns true when the
	 * directory already exists.
	 */
	private static boolean createDir(File dirName) {
		if (!dirName.exists()) {
			if (!dirName.mkdir()) {
				logger.error("Failure to create internal directory [" + dirName.getAbsolutePath() + "]");
				return false;
			}
		}
		return true;
	}

	public boolean isLoadStateCorrupt() {
		return loadStateCorrupt;
	}

	public static StateMgr getInstance() {
		if (instance == null) {
			synchronized (StateMgr.class) {
				if (instance == null) {
					instance = new StateMgr();
				}
			}
		}
		return instance;
	}

	@Override
	public long getExpectedDuration() {
		return 1;
	}

	/**
	 * Disabled outranks corrupt, so a disabled manager reports CRITICAL even if the last load was
	 * also corrupt.
	 */
	@Override
	public HEALTHSTATUS healthStatus(Writer writer) throws IOException {
		if (stateMgrDisabled) {
			writer.append("State manager disabled");
			return HEALTHSTATUS.CRITICAL;
		} else if (loadStateCorrupt) {
			writer.append("State manager state is corrupt");
			return HEALTHSTATUS.CRITICAL_NON_FATAL;
		} else {
			return HEALTHSTATUS.FULLY_OPERATIONAL;
		}
	}

	/**
	 * Runs to completion once, under the instance monitor. It resolves the directory, wipes it if
	 * the statetoc marker is present, then creates statemgmt, __reserved and corruptDir in that
	 * order, because the latter two live inside the first. Any creation failure disables the
	 * manager for good, raises a disabled event when online, and throws.
	 */
	private synchronized void ensureInit() {
		if (statusUpdated)
			return;
		if (stateMgrDisabled) {
			throw new SubSystemDisabledException("StateMgr disabled");
		}
		calcStateMgmtDir();
		if (stateMgrDisabled) {
			throw new SubSystemDisabledException("StateMgr disabled");
		}
		File toc = new File(statemgmtDir, TOC);
		if (toc.exists()) {
			// Deletes the marker and the root directory too; the createDir call below recreates
			// the root empty.
			cleanup(statemgmtDir, true);
		}

		corruptDir = new File(statemgmtDir, CORRUPTDIR);
		reservedDir = new File(statemgmtDir, RESERVED);
		if (createDir(statemgmtDir) == false) {
			stateMgrDisabled = true;
			if (!offlineMode) {
				AgentEvents.EventPayloadSubsystemDisabled subsystem = new AgentEvents.EventPayloadSubsystemDisabled(
						AgentEvents.EventTypes.AGENT_SUBSYSTEM_DISABLED, "StateMgr", "failed to created required directory", null);
				AgentEvents.getInstance().addEvent(subsystem);
			}
			throw new SubSystemDisabledException("Failed to create state manager directory");
		}
		if (createDir(reservedDir) == false) {
			stateMgrDisabled = true;
			if (!offlineMode) {
				AgentEvents.EventPayloadSubsystemDisabled subsystem = new AgentEvents.EventPayloadSubsystemDisabled(
						AgentEvents.EventTypes.AGENT_SUBSYSTEM_DISABLED, "StateMgr", "failed to created required directory", null);
				AgentEvents.getInstance().addEvent(subsystem);
			}
			throw new SubSystemDisabledException("Failed to create state manager directory");
		}
		if (createDir(corruptDir) == false) {
			stateMgrDisabled = true;
			if (!offlineMode) {
				AgentEvents.EventPayloadSubsystemDisabled subsystem = new AgentEvents.EventPayloadSubsystemDisabled(
						AgentEvents.EventTypes.AGENT_SUBSYSTEM_DISABLED, "StateMgr", "failed to created required directory", null);
				AgentEvents.getInstance().addEvent(subsystem);
			}
			throw new SubSystemDisabledException("Failed to create state manager directory");
		}
		if (!offlineMode) {
			AgentEvents.EventPayloadSubsystemEnabled subsystem = new AgentEvents.EventPayloadSubsystemEnabled(
					AgentEvents.EventTypes.AGENT_SUBSYSTEM_ENABLED, "StateMgr");
			AgentEvents.getInstance().addEvent(subsystem);
		}
		statusUpdated = true;

	}

	/**
	 * Resolves stateDir/sysman/emd/state, creating that last level, and sets statemgmtDir beneath
	 * it. A null state dir only sets the disabled flag and returns without throwing or setting
	 * statemgmtDir.
	 */
	private void calcStateMgmtDir() {
		String stateDir = SystemProperties.getStateDir();
		if (stateDir == null) {
			stateMgrDisabled = true;
			return;
		}
		File state = new File(stateDir, "sysman/emd/state");
		if (createDir(state) == false) {
			stateMgrDisabled = true;
			if (!offlineMode) {
				AgentEvents.EventPayloadSubsystemDisabled subsystem = new AgentEvents.EventPayloadSubsystemDisabled(
						AgentEvents.EventTypes.AGENT_SUBSYSTEM_DISABLED, "StateMgr", "failed to created required directory", null);
				AgentEvents.getInstance().addEvent(subsystem);
			}
			throw new SubSystemDisabledException("Failed to create state manager directory");
		}
		statemgmtDir = new File(state, "statemgmt");
	}

	/**
	 * Private so the only instance comes from getInstance; it also replaces the static cache with
	 * an empty map.
	 */
	private StateMgr() {
		super(TMComponentSvc.CompId.STATEMGR);
		state = new TreeMap<StateKey, String>();
	}

	@OfflineDependencies(components = {
			ConfigManager.class
	})
	public synchronized void ol_initStateMgr() {
		// Offline mode is set before initStateMgr runs, so loading raises no events and a corrupt
		// load keeps its files in place.
		offlineMode = true;
		initStateMgr();
	}

	// Removes the state directory of the given target, layer and attribute while the agent is offline.
	@OfflineDependencies(components = {
			ConfigManager.class
	})
	public synchronized void ol_purgeState(TargetID tid, String layer, String attr) throws FileNotFoundException {
		if (!offlineMode) {
			throw new IllegalStateException("Offline purge state method cannot be called when the agent is up");
		}
		String washedType = FileOperations.wash(tid.getTypeName());
		String washedName = FileOperations.wash(tid.getName());
		// Same layout as getStateFile, with only type and name washed; the attribute entry and
		// anything beneath it is removed.
		String purgeDir = FileUtils.connect(washedType, washedName, layer, attr);
		File fileRoot = new File(statemgmtDir, purgeDir);
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("PurgeState {%s}: directory=%s", tid.toString(), fileRoot.getAbsoluteFile()));
		}
		if (!fileRoot.exists()) {
			throw new FileNotFoundException(String.format("Specified state entry does not exist for Target:%s",
					tid.toString()));
		}
		cleanup(fileRoot, true);
	}
	
	/**
	 * Reads the value from the file corresponding to the stateKey. If useCache
	 * is set, the value is put into state - which is a cache of the contents
	 * in the filesystem.
	 *   	 
	 * @param key
	 *            - the state key to read for
	 * 
	 * @param useCache
	 *            - if false, state is never updated with the value.
	 * 
	 * @param useLock
	 *            - true if lock should be used else false
	 * 
	 * @return the value read, or null if it could not be read
	 */

	private String loadValue(StateKey key, boolean useCache, boolean useLock) {
		try {
			if (useLock) {
				// Callers pass useLock false only while they already serialize access, as the
				// startup loaders do under the state monitor.
				lockMgr.lock(key);
			}
			AtomicFile file = key.getStateFile();
			file.atomicOpen();
			File stateFile = file.getFile();
			try {
				byte[] fileBytes = FileUtils.getFileBytes(stateFile);
				if (fileBytes == null) {
					return null;
				}
				// Decoded with the platform default charset while upsertStateEntry writes
				// US-ASCII, so ASCII values round-trip unchanged.
				String result = new String(fileBytes);
				if (useCache) {
					synchronized (state) {
						state.put(key, result);
					}
				}
				getIOFailureInstance().recordIOSuccess(TMComponentSvc.CompId.STATEMGR);
				return result;
			} catch (FileNotFoundException e) {
				// A missing file is not an error: the key simply has no value and the cache is
				// left untouched.
				if (logger.isDebugEnabled())
					logger.debug(this.getClass().getSimpleName() + ": Couldn't find file for " + key + " (" + stateFile + ")");
				return null;
			} catch (IOException e) {
				// Any other read error counts as an I/O failure, marks the load corrupt and moves
				// all state files into corruptDir; writes are then refused until initStateMgr runs
				// again.
				getIOFailureInstance().recordIOFailure(TMComponentSvc.CompId.STATEMGR, e);
				logger.error("I/O processing state file " + stateFile.getName(), e);
				loadStateCorrupt = true;
				purgeState();
				return null;
			}
		} finally {
			if (useLock) {
				lockMgr.unlock(key);
			}
		}
	}

	public synchronized File getStateMgmtDir() {
		// Initializes on first use, so this can throw SubSystemDisabledException.
		ensureInit();
		return statemgmtDir;
	}

	public void initStateMgr() {
		// Order matters: the directory must exist before FileOperations is pointed at it, and the
		// wash mapping must be loaded before key loading unwashes directory names. Keys are listed
		// first, all with null values, and only then are values read, all under the state monitor,
		// so readers never see a half-loaded cache.
		ensureInit();
		FileOperations.init(getStateMgmtDir());
		FileOperations.loadWashMapping();
		
		// assume we can handle creation of new metrics...
		InternalMetrics.getInstance().createInternalMetric(new StateMetric());
		AgentDumpManager.getInstance().registerDump(TMComponentSvc.CompId.STATEMGR, new StateSystemDump());

		synchronized (state) {
			try {
				loadStateCorrupt = false;
				// Parallel key listing needs more than one thread; with exactly one, keys are
				// listed serially but values still load on the pool.
				if(NO_STATE_MGR_THREADS.get() > 1) {
					//load all the keys parallel
					loadStateKeysParallel();
				} else {
					//load all the keys & perform cleanup if any other file than keys present
					loadStateKeys();
				}
				
			} catch (Exception e) {
				// Any failure while listing keys abandons the load: the cache keeps whatever keys
				// were already added, the files are moved to corruptDir, and no values are read.
				loadStateCorrupt = true;
				logger.error(e.getMessage(), e);
				purgeState();
				return;
			}
			
			// Errors from the parallel value load are not caught here and propagate to the caller;
			// the serial path handles its errors inside loadValue.
			if(NO_STATE_MGR_THREADS.get() > 0) {
				//get the values for keys/files present
				loadValuesParallel();
			} else {
				for (StateKey k : state.keySet()) {
					loadValue(k, true, false /* no internal lock - StateMgr serialized*/);
				}
			}
		}
	}

	/**
	 * Must run after the target manager has loaded every target, because any state directory whose
	 * target is missing from its unfiltered list is deleted. The agent's own target is always
	 * kept. Since tids is set to null at the end, key loading must not run again afterwards.
	 */
	public void purgeUnusedTargets() {
		HashSet<TargetID> removedTargets = new HashSet<TargetID>();
		List<TargetInstance> tios = TargetManager.getInstance().getTargetsNoFiltering();
		Set<TargetID> s = new HashSet<TargetID>();
		for (TargetInstance tio : tios) {
			s.add(tio.getID());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("StateMgr: set of loaded targets is " + s);
			logger.debug("StateMgr: set of state targets is " + tids);
		}
		// Same id as StateKey.defaultTargetID, so the agent's own state survives.
		TargetID reservedTarget = TargetID.generateID("oracle_emd", "agent");
		for (TargetID t : tids) {
			if (t.equals(reservedTarget))
				continue;
			if (logger.isDebugEnabled()) {
				logger.debug("StateMgr: checking targetId " + t);
			}
			if (!s.contains(t)) {
				purgeTarget(t);
				removedTargets.add(t);
			}
		}
		// won't read any state after this, so state settings can be removed
		synchronized (state) {
			Iterator<Map.Entry<StateKey, String>> it = state.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<StateKey, String> e = it.next();
				StateKey k = e.getKey();
				if (removedTargets.contains(k.getTargetId())) {
					it.remove();
				}
			}
		}
		tids = null;
	}

	/**
	 * Removes the target's whole type/name directory, every layer included, without touching the
	 * cache. For host targets, remote host state is cleaned as well.
	 */
	private void purgeTarget(TargetID t) {
		if (logger.isDebugEnabled()) {
			logger.debug("StateMgr: purging unused target " + t);
		}
		File path = new File(statemgmtDir, FileOperations.wash(t.getTypeName()) + "/"
				+ FileOperations.wash(t.getName()));
		cleanup(path, true);
		if (t.getTypeName().equals("host")) {
			RemotePluginManager.getInstance().cleanupRemoteHostState(t.getName());
		}
	}

	/**
	 * Names reserved by the manager itself; key listing skips them at the top level and
	 * moveContents does not move them.
	 */
	private boolean skip(String name) {
		if (name.compareTo(STATECORR) == 0)
			return true;
		if (name.compareTo(CORRUPTDIR) == 0)
			return true;
		if (name.compareTo(RESERVED) == 0)
			return true;
		return false;
	}

	/**
	 * Moves every top-level entry except the reserved names into corruptDir by renaming it.
	 */
	private void moveContents(File files) {

		String children[] = files.list();
		for (int i = 0; i < children.length; i++) {
			if (skip(children[i]))
				continue;
			File t = new File(statemgmtDir, children[i]);
			File c = new File(corruptDir, children[i]);
			t.renameTo(c);
		}
	}

	/**
	 * Empties the directory recursively and, when includeRoot is set, deletes the directory
	 * itself.
	 */
	private void cleanup(File file, boolean includeRoot) {
		removeContents(file);
		if (includeRoot)
			file.delete();

	}

	/**
	 * Does nothing for a missing path or one that cannot be listed. Only plain files are compared
	 * with skip; subdirectories are emptied and deleted whatever their name.
	 */
	private void removeContents(File path) {
		if (!path.exists())
			return;
		String files[] = path.list();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			File f = new File(FileUtils.connect(path.getAbsolutePath(), files[i]));
			if (f.isDirectory()) {
				removeContents(f);
				f.delete();
			} else {
				if (skip(files[i])) {
					// do nothing
				} else {
					f.delete();
				}
			}
		}
	}

	/**
	 * Online only: the current state is first moved into corruptDir and whatever else remains,
	 * apart from the reserved names, is then cleared.
	 */
	private synchronized void purgeState() {
		if (offlineMode) {
			if (logger.isDebugEnabled()) {
				logger.debug("StateMgr: PurgeState is not done when agent is offline");
			}
			return;
		}
		moveContents(statemgmtDir);
		String children[] = statemgmtDir.list();
		for (int i = 0; children != null && i < children.length; i++) {
			if (!skip(children[i]))
				cleanup(new File(statemgmtDir, children[i]), true);
		}
	}

	/**
	 * Deletes the state entry corresponding to the stateKey
	 * @param key
	 * @return return true if deleted else false
	 */
	public boolean deleteStateEntry(StateKey key) {
		return deleteStateEntry(key, true);
	}

	/**
	 * With cached true, the delete is refused while the load is corrupt or when the key is not in
	 * the cache, and the cache entry is removed before the file. With cached false, the cache is
	 * neither checked nor changed and only the file is deleted. The per-key lock is taken before
	 * the state monitor, the same order upsertStateEntry and loadValue use.
	 */
	public boolean deleteStateEntry(StateKey key, boolean cached) {
		
		TaskState.suspendInterrupts();
		
		try {
			ensureInit();
			
			try {
				lockMgr.lock(key);
				
				synchronized (state) {
					if (cached) {
						if (loadStateCorrupt) {
							if (logger.isDebugEnabled()) {
								logger.debug("Not deleting " + key + " as loadStateCorrupt=" + loadStateCorrupt);
							}
							return false;
						}
						if (!state.containsKey(key)) {
							if (logger.isDebugEnabled()) {
								logger.debug("Not deleting " + key + " as it is not in state");
							}
							return false;
						}
						state.remove(key);
					}
				}
				
				AtomicFile atomicDelete = key.getStateFile();
				atomicDelete.delete();
				
				return true;
				
			} finally {
				lockMgr.unlock(key);
			}
			
		} finally {
			TaskState.resumeInterrupts();
		}
	}

	/**
	 * Reads the cache only, without initializing or touching disk; null means absent, not yet
	 * loaded, or purged from the cache.
	 */
	public String stateGet(StateKey k) {
		synchronized (state) {
			return state.get(k);
		}
	}
	
	/**
	 * This reads the stateKey from the file associated with the state key. If
	 * the keys's value is in the cache it gets from the cache or else loads it
	 * from the file and updates state.
	 * 
	 * @param key
	 * 		  - The key to search in state
	 * 
	 * @return
	 * 		  - The string (Value ) associated with the Key in state. Null if
	 *          Key not found.
	 */

	public String stateGetWithRefresh(StateKey key) {

		TaskState.suspendInterrupts();

		try {
			
			// A cache hit returns without the per-key lock; only a miss, including a null value
			// left by purging or by startup, reads the file.
			synchronized (state) {
				String value = state.get(key);
				if (value != null) {
					return value;
				}
			}
	
			// Loads with caching and the per-key lock; if the file is missing nothing is cached,
			// so the second lookup returns null.
			loadValue(key,true,true);
			synchronized (state) {
				return state.get(key);
				
			}
			
		} finally {
			TaskState.resumeInterrupts();
		}
	}

	/**
	 * The difference between this call and stateGetWithRefresh is that it
	 * always goes to the disk instead of responding from cache. Once this value
	 * is read, it's not cached back.
	 * 
	 * @param key
	 * 		  - The key to search in state
	 * 
	 * @return
	 * 		  - The string (Value ) associated with the Key in state. Null if
	 *          Key not found.
	 */

	public String stateGetNoCache(StateKey key) {
		TaskState.suspendInterrupts();
		try{
			// Never changes the cache, so a value read here is not visible through stateGet.
			return loadValue(key, false, true);
		} finally {
			TaskState.resumeInterrupts();
		}
	}

	public void stateSet(String layer, StateCallback cb) {
		// A null target makes compareTo skip targets, so the callback sees the layer's entries
		// under every target.
		stateSet(null, layer, cb);
	}

	public void stateSet(TargetID t, String layer, StateCallback cb) {
		TaskState.suspendInterrupts();
		try {
			ensureInit();
			synchronized (state) {
				if (loadStateCorrupt) {
					return;
				}
				// Bounds built from the smallest and largest char as attribute names select every
				// attribute of this layer, and of this target when one is given; subMap excludes
				// the upper bound.
				StateKey lowKey = new StateKey(t, layer, Character.toString((char) 0));
				StateKey highKey = new StateKey(t, layer, Character.toString((char) 0xFFFF));
				SortedMap<StateKey, String> map = state.subMap(lowKey, highKey);
				Set<StateKey> keys = map.keySet();
				for (StateKey k : keys) {
					cb.stateElement(k, map.get(k));
				}
			}
		} finally {
			TaskState.resumeInterrupts();
		}
	}
	/**
	 * Drops the cached value of every attribute in the key's target and layer and marks each key
	 * purged. The files stay on disk, so stateGetWithRefresh reads them again.
	 */
	public void statePurge(StateKey stateKey) {
		TaskState.suspendInterrupts();
		try {
			ensureInit();
			synchronized (state) {
				if (loadStateCorrupt) {
					return;
				}
				StateKey lowKey = new StateKey(stateKey.getTargetId(), stateKey.getLayerName(),
						Character.toString((char) 0));
				StateKey highKey = new StateKey(stateKey.getTargetId(), stateKey.getLayerName(),
						Character.toString((char) 0xFFFF));
				SortedMap<StateKey, String> map = state.subMap(lowKey, highKey);
				Set<StateKey> keys = map.keySet();
				for (StateKey k : keys) {
					k.setPurgedValue();
					state.put(k, null);
				}
			}
		} finally {
			TaskState.resumeInterrupts();
		}
	}

	public void upsertStateEntry(StateKey key, String attrValue) {
		// Always caches the value and discards the success result.
		upsertStateEntry(key, attrValue, true);
	}

	/**
	 * Returns false when the load is corrupt, the file cannot be opened, or writing fails; the
	 * cache changes only after the file is committed. The per-key lock is taken inside the try and
	 * released in finally, so it is freed even if ensureInit throws.
	 */
	public boolean upsertStateEntry(StateKey key, String attrValue, boolean cache) {

		TaskState.suspendInterrupts();

		try {

			lockMgr.lock(key);

			ensureInit();

			synchronized (state) {
				if (loadStateCorrupt) {
					return false;
				}
			}

			AtomicFile atomicUpdate = key.getStateFile();
			// atomicWrite starts the update, and atomicClose, reached only when writing and
			// closing succeed, completes it.
			atomicUpdate.atomicWrite();
			FileOutputStream fos = null;
			try {
				try {
					fos = new FileOutputStream(atomicUpdate.getFile());
					// Encoded as US-ASCII, so characters outside that range are stored as '?'.
					byte[] theByteArray = attrValue.getBytes("US-ASCII");
					fos.write(theByteArray);
				} catch (FileNotFoundException e) {
					logger.error("File not found exception", e);
					return false;
				} finally {

					// Closing happens in finally even on error; keys built with sync true also
					// sync the file.
					if (key.sync) {
						FileUtils.silentCloseAndSync(fos);
					}
					else {
						FileUtils.silentClose(fos);
					}
				}
				atomicUpdate.atomicClose();
				getIOFailureInstance().recordIOSuccess(TMComponentSvc.CompId.STATEMGR);
			} catch (IOException e) {
				getIOFailureInstance().recordIOFailure(TMComponentSvc.CompId.STATEMGR, e);
				logger.warn("I/O exception writing to state file", e);
				return false;
			}

			synchronized (state) {
				// With cache false the entry stays as a key with a null value and is flagged
				// purged, so the next stateGetWithRefresh reads it from disk.
				if (cache) {
					state.put(key, attrValue);
				} else {
					key.setPurgedValue();
					state.put(key, null);
				}
			}
		} finally {
			lockMgr.unlock(key);
			TaskState.resumeInterrupts();
		}
		return true;
	}

	public static IOFailure getIOFailureInstance() {
		return ioFailureInstance;
	}
	/**
	 * Names pool threads with the given prefix and an increasing counter.
	 */
	private static class CustomThreadFactory implements ThreadFactory {
	     private final AtomicInteger threadNumber = new AtomicInteger(1);
	     private final String name;

	     public CustomThreadFactory(String name) {
	         this.name = name;
	     }

	     public Thread newThread(Runnable r) {
	         return new Thread(r, name + "-" + threadNumber.incrementAndGet());
	     }
	 }

	/**
	 * Lists target directories on this thread, adding each target to tids here, and submits one
	 * task per target that lists its layers and attributes. Each task deletes leftover atomic temp
	 * files and returns its keys with null values, and results are merged into the cache as they
	 * finish. The first failing task cancels the rest and its cause is thrown, which initStateMgr
	 * treats as a corrupt load.
	 */
	private void loadStateKeysParallel() throws Exception {
		synchronized (state) {
			int threadCount = NO_STATE_MGR_THREADS.get();
			
			ThreadFactory tf = new CustomThreadFactory("LoadStateMgrKeys");
			ExecutorService executor = Executors.newFixedThreadPool(threadCount, tf);
			ExecutorCompletionService<Map<StateKey, String>> completionService = new ExecutorCompletionService<Map<StateKey, String>>(executor);
			List<Future<Map<StateKey, String>>> futureList = new ArrayList<Future<Map<StateKey, String>>>();
			try{
				String[] targetTypes = statemgmtDir.list();
				for (String washedType : targetTypes) {
					if (skip(washedType))
						continue;
	
					String typeName = FileOperations.unwash(washedType);
					File names = new File(statemgmtDir, washedType);
					String namesList[] = names.list();
					if (namesList == null) {
						continue;
					}
					for (String washedName : namesList) {
						final String name = FileOperations.unwash(washedName);
						final TargetID tid = TargetID.generateID(typeName, name);
						tids.add(tid);
						//make it parallel
						Future<Map<StateKey, String>> f = completionService.submit(new Callable<Map<StateKey, String>>() {
							public Map<StateKey, String> call() throws Exception {
								Map<StateKey, String> statekeys = new HashMap<StateKey, String>();
								File layer = new File(statemgmtDir, FileUtils.connect(washedType, washedName));
								String[] layerList = layer.list();
								if (layerList == null)
									return statekeys;
								for (String l : layerList) {
									File attr = new File(statemgmtDir, FileUtils.connect(washedType,
											washedName, l));
									String[] attrList = attr.list();
									if (attrList != null) {
										for (String a : attrList) {
											if (AtomicFile.isAtomicTemp(a)) {
												File tmp = new File(statemgmtDir, FileUtils.connect(washedType,
														washedName, l, a));
												tmp.delete();
											} else {
												StateKey k = new StateKey(tid, l, a);
												statekeys.put(k, null);
											}
										}
									}
								}
								return statekeys;
							}
						});
						futureList.add(f);
					}
				}
				int ncounter = futureList.size();
				if (logger.isTraceEnabled())
					logger.trace("Total state thread to complete " + ncounter);
                
				// An interrupt while waiting is ignored and the loop waits again, so every
				// submitted task is either merged or cancelled before returning.
				while(futureList.size() > 0) {
					try {
						Future<Map<StateKey, String>> ft = completionService.take();
						Map<StateKey, String> sm = ft.get();
						state.putAll(sm);
						futureList.remove(ft);
					} catch (InterruptedException ie) {
						//just continue processing the future
					} catch (ExecutionException ee) {
						logger.error("Error occured before all State keys are loaded", ee);
						for(Future<?> f : futureList) f.cancel(true);
						futureList.clear();
						Exception cause = (Exception) ee.getCause();
						throw cause;
					}
				}
			} finally {
				// shutdown lets queued work finish but accepts nothing new, so the pool threads
				// end once their tasks are done.
				executor.shutdown();
			}
		}
		if (logger.isTraceEnabled())
			logger.trace("total Keys added: " + state.size());

	}

	/**
	 * Splits the sorted keys into about twice as many batches as threads and loads each batch on
	 * the pool, writing values back through subMap views of the cache. For example, 10 keys and 2
	 * threads give 4 batches of size 2, so i takes 0, 2, 4, 6 and 8: four bounded ranges plus a
	 * final tailMap from the ninth key, five tasks in all. With one thread the only task is a
	 * tailMap of all keys.
	 */
	private void loadValuesParallel() {
		synchronized (state) {
			int threadCount = NO_STATE_MGR_THREADS.get();

			ThreadFactory tf = new CustomThreadFactory("LoadStateMgrValues");
			ExecutorService executor = Executors.newFixedThreadPool(threadCount, tf);
			ExecutorCompletionService<Map<StateKey, String>> completionService = new ExecutorCompletionService<Map<StateKey, String>>(executor);
			List<Future<Map<StateKey, String>>> futureList = new ArrayList<Future<Map<StateKey, String>>>();

			try {
				
				List<StateKey> keys = new ArrayList<StateKey>(state.keySet());
				final int listSize = state.size();
				int nobatchs = threadCount > 1 ? threadCount * 2 : 1;
				// at least one key per batch, so the loop always advances
				int batchSize = Math.max(1, listSize / nobatchs);
				int startPos = -1, endPos = -1;
				for (int i = 0; i < listSize; i += batchSize) {
					startPos = -1;
					endPos = -1;
					if ((i + batchSize) < listSize) {
						startPos = i;
						endPos = i + batchSize;
					} else {
						startPos = i;
					}
					// The end key is exclusive, so consecutive batches neither overlap nor skip
					// keys, and the last batch uses tailMap to include the final key.
					final SortedMap<StateKey, String> subMap = endPos == -1 ? state.tailMap(keys.get(startPos)) : state
							.subMap(keys.get(startPos), keys.get(endPos));

					Future<Map<StateKey, String>> f = completionService.submit(new Callable<Map<StateKey, String>>() {
						public Map<StateKey, String> call() throws Exception {
							for (StateKey key : subMap.keySet()) {
								// No caching or locking inside loadValue; the result is written
								// through the view, and putAll below copies it back into the same
								// map.
								String value = loadValue(key, false, false /* no internal lock - StateMgr serialized*/);
								subMap.put(key, value);
							}
							return subMap;
						}
					});
					futureList.add(f);
				}
				int ntask = futureList.size();
				while (futureList.size() > 0) {
					try {
						Future<Map<StateKey, String>> ft = completionService.take();
						Map<StateKey, String> val = ft.get();
						state.putAll(val);
						futureList.remove(ft);
					} catch (InterruptedException ie) {
						// just continue processing the future
					} catch (ExecutionException ee) {
						String msg = "Error occured before all State values are loaded";

						logger.error(msg, ee);
						for (Future<?> f : futureList)
							f.cancel(true);
						futureList.clear();
						// Failures are wrapped in RuntimeException, which initStateMgr does not
						// catch.
						RuntimeException cause = new RuntimeException(ee.getCause());
						throw cause;
					}
				}
				if (logger.isTraceEnabled())
					logger.trace("total value added: " + ntask);
				
			} finally {
				executor.shutdown();
			}
		}

	}

	/**
	 * Walks statemgmt/type/name/layer/attr. Every non-reserved top-level directory is a washed
	 * target type, each child is a washed target name, then come layer directories and attribute
	 * files. Leftover atomic temp files are deleted, every other attribute file becomes a key with
	 * a null value, and levels that cannot be listed are skipped.
	 */
	private void loadStateKeys() throws IOException {
		synchronized (state) {
			String[] targetTypes = statemgmtDir.list();
			if (targetTypes == null)
				return;
			for (String washedType : targetTypes) {
				if (skip(washedType))
					continue;

				String typeName = FileOperations.unwash(washedType);
				File names = new File(statemgmtDir, washedType);
				String namesList[] = names.list();
				if (namesList == null) {
					continue;
				}
				for (String washedName : namesList) {
					String name = FileOperations.unwash(washedName);
					TargetID tid = TargetID.generateID(typeName, name);
					tids.add(tid);
					File layer = new File(statemgmtDir, FileUtils.connect(washedType, washedName));
					String[] layerList = layer.list();
					if (layerList == null) {
						continue;
					}
					for (String l : layerList) {
						File attr = new File(statemgmtDir, FileUtils.connect(washedType, washedName, l));
						String[] attrList = attr.list();
						if (attrList != null) {
							for (String a : attrList) {
								if (AtomicFile.isAtomicTemp(a)) {
									File tmp = new File(statemgmtDir, FileUtils.connect(washedType,
											washedName, l, a));
									tmp.delete();
								} else {
									StateKey k = new StateKey(tid, l, a);
									state.put(k, null);

								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The parameter state shadows the static cache field within this method. Only STARTUP_P1 steps
	 * act: INIT creates the I/O failure metric before loading, and PURGESTATE purges before
	 * registering the listener, so cleaned-target events are handled only after startup purging is
	 * done.
	 */
	@Override
	public void tmNotifier(TMComponentSvc.TMState state, int stepid) throws Exception {
		switch (state) {
		case STARTUP_P1:
			switch (stepid) {
			case StateMgr.INIT:
				ioFailureInstance.createInternalMetrics();
				initStateMgr();
				break;
			case StateMgr.PURGESTATE:
				purgeUnusedTargets();
				registerTargetListenter();
				break;
			default: // do nothing
			}
		default:
		}
	}

	private void registerTargetListenter() {

		TargetManager.getInstance().addTargetListener(new StateMgrTargetListener(), true);

	}

	/**
	 * Tracks recent I/O failures across components. When enough failures span a long enough period
	 * with no success after the newest one, it declares the I/O subsystem failed, disables
	 * collections with a reason and asks TMMain to abort. After that no more failures are
	 * recorded.
	 */
	public static class IOFailure {
		
		/**
		 * Record of one failure: component, time and exception.
		 */
		private class IOFailureEntry {
			
			private long ts;
			private TMComponentSvc.CompId compId;
			private Exception exception;
			
			public IOFailureEntry(TMComponentSvc.CompId compId, Exception exception) {
				ts = System.currentTimeMillis();
				this.compId = compId;
				this.exception = exception;
			}
			protected long getTs() {
				return ts;
			}
			protected TMComponentSvc.CompId getCompId() {
				return compId;
			}
			protected Exception getException() {
				return exception;
			}
			/**
			 * Old once the given time is at least twice the failure period past this entry; with
			 * the default period of 900 s, an entry is pruned 1800 s after it was recorded.
			 */
			protected boolean isOld(long ts) {
				if ( (ts - this.ts) >= (TimeUnit.SECONDS.toMillis(IO_FAILURE_PERIOD.get()) * 2) ) { // allow for double time 
					return true;
				}
				return false;
			}
			/**
			 * Row for the IOFailures metric: component, time as a Date, and the exception message.
			 */
			protected Object[] getRow() {
				Object values[] = new Object[3];
				values[0] = getCompId();
				values[1] = new Date(ts);
				values[2] = getException().getMessage();
				return values;
			}
		}
		
		/**
		 * Capacity of the failure list handed to BoundedLinkedList.
		 */
		private static final ConfigProperty<Integer> MAX_IO_FAILURES = Config.newIntProperty("_maxIOFailures", 100);
		
		/**
		 * Failure window in seconds, 900 by default; the retained failures must span at least this
		 * long before a failure is declared.
		 */
		private static final ConfigProperty<Integer> IO_FAILURE_PERIOD = Config.newIntProperty("_IOFailurePeriod", (int) TimeUnit.MINUTES.toSeconds(15));
		
		/**
		 * Fewer retained failures than this never lead to a declaration.
		 */
		private static final int MIN_COMPUTE_SIZE = 5;
		
		private BoundedLinkedList<IOFailureEntry> ioFailures = new BoundedLinkedList<IOFailureEntry>(MAX_IO_FAILURES.get());
		
		/**
		 * Time of the latest success in milliseconds; 0 until the first success.
		 */
		private AtomicLong latestSuccess = new AtomicLong(0);
		
		/**
		 * Reason text set when failure is declared; null before that.
		 */
		private String supplementalReason;
		
		/**
		 * Volatile so isDeclared sees the flag without taking the monitor; it is only ever set to
		 * true.
		 */
		private volatile boolean IOFailureDeclared = false;
		
		public boolean isDeclared() {
			return IOFailureDeclared;
		}
		
		IOFailure() {
		}
		
		private void createInternalMetrics() {
			InternalMetrics.getInstance().createInternalMetric(new IOFailureMetric());
		}
		
		/**
		 * Lists the retained failures while holding the owning IOFailure's monitor.
		 */
		private class IOFailureMetric extends MetricProjection {

			private final MetricColDefn[] columns = {
					new MetricColDefn("ComponentId",ColTypes.COLTYPES.STRING_TYPE.getInstance()),
					new MetricColDefn("Timestamp",ColTypes.COLTYPES.DATE_TYPE.getInstance()),
					new MetricColDefn("Exception_Message",ColTypes.COLTYPES.STRING_TYPE.getInstance())
			};
			
			@Override
			public String metricName() {
				return "IOFailures";
			}
			@Override
			public MetricColDefn[] metricColumnNames() {
				return columns;
			}
			@Override
			public void metricValues(FetchWriter fetch) {
				synchronized(IOFailure.this) {
					Iterator<IOFailureEntry> it = ioFailures.iterator();
					while (it.hasNext()) {
						IOFailureEntry entry = it.next();
						fetch.row(entry.getRow());
					}
				}
				
			}
			@Override
			public String metricComment() {
				return "Most recent IO exceptions that have occurred since last agent bounce";
			}
			
		}

		public String getIOFailureReason() {
			return supplementalReason;
		}
		
		public void recordIOFailure(TMComponentSvc.CompId compId, Exception exception) {
			// never know if the process is being shut down with Thread.interrupt or not, so
			// InterruptedIOExceptions are not counted as failures.
			if (exception instanceof InterruptedIOException) {
				// do nothing...
				return;
			}
			// Only the call that flips the flag gets deliverSignal true, and the abort is sent
			// after the monitor is released.
			boolean deliverSignal = false;
			// if IOFailureDeclared, someone else is likely dealing with this.
			synchronized(this) {
				if (IOFailureDeclared == false) {
					IOFailureEntry entry = new IOFailureEntry(compId, exception);
					ioFailures.add(entry);
					computeStatusAndPrune();
					deliverSignal = IOFailureDeclared;
				}
			}
			if (deliverSignal) {
				TMMain.getInstance().signalAbort(false);
			}
			
		}
		
		/**
		 * Only the time is kept; compId is not used here.
		 */
		public void recordIOSuccess(TMComponentSvc.CompId compId) {
			latestSuccess.set(System.currentTimeMillis());
		}
		
		/**
		 * Called only from recordIOFailure under this object's monitor. Prunes old entries, then
		 * declares failure only when at least five remain, the last success is before the newest
		 * failure, and the oldest and newest are at least one period apart. Example with a 900 s
		 * period: failures at 0, 300, 600, 900 and 1000 s and a success at 100 s span 1000 s, and
		 * since the success is after the oldest failure, the reason mentions permissions.
		 */
		private void computeStatusAndPrune() {
			long now = System.currentTimeMillis();
			long lastSuccess = latestSuccess.get();
			Iterator<IOFailureEntry> it = ioFailures.iterator();
			while (it.hasNext()) {
				IOFailureEntry entry = it.next();
				if (entry.isOld(now)) {
					it.remove();
				}
			}
			if (ioFailures.size() < MIN_COMPUTE_SIZE) {
				return;
			}
			long minTS = ioFailures.getFirst().getTs();
			long maxTS = ioFailures.getLast().getTs();
			if (lastSuccess >= maxTS) {
				return;
			}
			long diff = maxTS - minTS;
			if (diff < TimeUnit.SECONDS.toMillis(IO_FAILURE_PERIOD.get())) {
				return;
			}
			// No success since the oldest failure, including no success at all, selects the
			// offline reason.
			if (lastSuccess <= minTS) {
				// assume offline
				supplementalReason = "File system likely corrupted and/or offline";
			} else {
				supplementalReason = "File system likely corrupted and/or directory permissions changed to disallow writes";
			}
			supplementalReason += " since " + ColTypes.getDateColInstance().toString(new Date(lastSuccess));
			IOFailureDeclared = true;
			// Collections are disabled while this monitor is held; the abort is signalled
			// afterwards by the caller.
			CollectionManager.getInstance().disableCollections(CollectionManager.DisableReason.IO_SUBSYSTEM_FAILURE, supplementalReason);
		}
	}
	/**
	 * Reacts only to cleaned targets, removing their state directory; all other events are
	 * ignored.
	 */
	private static class StateMgrTargetListener implements TargetListener {
		
		@Override
		public void newTarget(TargetEvent event) {			
		}
		
		@Override
		public void deletedTarget(TargetEvent event) {			
		}
		
		@Override
		public void cleandTarget(TargetEvent event) {
			StateMgr.getInstance().purgeTarget(event.getTarget().getID());
		}
		
		@Override
		public void modifiedTarget(TargetModifyEvent event) {			
		}

		@Override
		public void targetStatusChange(TargetStatusEvent event) {			
		}
		
		
		@Override
		public String getName() {
			return "StateManager";
		}
		
		@Override
		public int getPriority() {
			return 30;
		}
	}
	/**
	 * Locks are created on first use per key string and never removed, so the map grows with the
	 * number of distinct keys locked. A null key is neither locked nor unlocked.
	 */
	private static class LockManager {
		
		private ConcurrentMap<String,ReentrantLock> lockMap = new ConcurrentHashMap<String, ReentrantLock>();
		
		private LockManager() {
		}
		
		private void lock(StateKey stateKey) {
			if (stateKey == null) {
				return;
			}
			String key = stateKey.toString();
			// Fast path for a key that already has a lock.
			ReentrantLock prevLock = lockMap.get(key);
			if (prevLock != null) {
				prevLock.lock();
				return;
			}
			// The new lock is taken before it is published. If another thread published first,
			// this one is released and the winner's lock is taken instead, so every caller for a
			// key ends up on the same lock.
			ReentrantLock curLock = new ReentrantLock();
			curLock.lock();
			prevLock = lockMap.putIfAbsent(key, curLock);
			if (prevLock != null) {
				curLock.unlock();
				prevLock.lock();
			}
		}
		
		/**
		 * Throws if the key was never locked; unlocking a lock this thread does not hold makes
		 * ReentrantLock throw IllegalMonitorStateException.
		 */
		private void unlock(StateKey stateKey) {
			if (stateKey == null) {
				return;
			}
			String key = stateKey.toString();
			ReentrantLock lock = lockMap.get(key);
			if (lock == null) {
				throw new IllegalMonitorStateException("StateMgr: There was no lock for this key! " + key);
			}
			lock.unlock();
		}
		
	}

}
