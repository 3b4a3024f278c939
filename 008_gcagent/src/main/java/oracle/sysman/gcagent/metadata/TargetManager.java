/*
 * Keeps the single registry of live target instances and of target type records, and gives
 * per-session views of the targets. Live targets sit in a synchronized, insertion-ordered map. A
 * session id, taken from a task-local or passed in, selects a reference-counted SessionRef whose
 * Snapshot entries override live targets, and BlankTargetInstance entries in a snapshot hide
 * targets. Lookups lock targetMap first and sessions second, and return null or an empty result
 * once shutdown is set. When cacheTargetsForSession is on, resolved instances are also memoized
 * per session, keyed by the target id string.
 */
package oracle.sysman.gcagent.metadata;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.config.TimeConfigProperty;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.LockManager;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.event.TargetListener;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.TargetTypeImpl;
import oracle.sysman.gcagent.task.TaskLocal;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;

/**
 * The one instance is built during class initialization through the private constructor;
 * everything else reaches it through getInstance.
 */
public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
  /**
   * Task local current session id.
   */
  private static TaskLocal<String> taskCurrentSession = new TaskLocal<String>();

  /** The shutdown flag. */
  private boolean shutdown = false;

  /**
   * Built with fairness true, so threads waiting on this lock acquire it in arrival order rather
   * than allowing barging.
   */
  private ReentrantLock targetsWriteLock = new ReentrantLock(true);

  /** The target listener comparator - higher priority listeners come first. */
  private static class TargetListenerComparator implements Comparator<TargetListener>
  {
    @Override
    public int compare(TargetListener o1, TargetListener o2)
    {
      // Subtracting gives descending priority: with priorities 5 and 1, compare(p5, p1) is 1 - 5 =
      // -4, so the priority-5 listener sorts first.
      return o2.getPriority() - o1.getPriority();
    }
  }

  /**
   * Ties a Snapshot to a usage count, a creation time and a free-text description; the count
   * starts at zero and changes only through addRef and removeRef.
   */
  private static class SessionRef
  {
    private int refCount;

    private Snapshot snapshot;

    private long timestamp;

    private String description;

    public SessionRef(Snapshot snapshot, String description)
    {
      super();
      setSnapshot(snapshot);
      // Taken once at construction; setSnapshot and setDescription leave it unchanged, so it
      // always reflects when the session was opened.
      timestamp = System.currentTimeMillis();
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
      return "SessionRef (" + description + ") [timestamp=" + timestamp + ", refCount=" + refCount + ", snapshot="
        + snapshot + "]";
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
      // Plain increment with no locking of its own; in the shown code the sessions map is only
      // read while synchronized on that map.
      refCount++;
    }

    public void removeRef()
    {
      refCount--;
    }

  }

  /** Placeholder marking a target as removed within a snapshot. */
  private static class BlankTargetInstance extends TargetInstanceImpl
  {

    /**
     * Only the marker's type matters: lookups test for it with instanceof and treat it as "target
     * absent in this session".
     */
    public BlankTargetInstance() throws MetaDataProcessingException
    {
      super();
    }

    @Override
    public boolean equals(java.lang.Object other)
    {
      // Throwing here means the marker must never be compared or used as a hash key; code must
      // detect it by type, never with equals.
      throw new IllegalStateException();
    }

    @Override
    public int hashCode()
    {
      // Throws for the same reason as equals, so putting the marker into a hashed set as a key
      // fails at once.
      throw new IllegalStateException();
    }

    @Override
    public String toString()
    {
      return "BlankTargetInstance";
    }
  }

  public enum OperationType
  {
    LOAD_TARGET_STATIC, LOAD_TARGET_DYNAMIC, ADD_TARGET, RECALC_TARGET, SAVE_TARGET_DEPENDENT, SAVE_TARGET_NEW_ASSOC, RETRY_TARGET
  }

  private enum InitializationMode
  {
    UNINITIALIZED, REGULAR, READONLY
  }

  public static final String TARGET_CLEANUP_DUMPS_SUFFIX = ".xml";

  public static final String TARGET_CLEANUP_DUMPS_PREFIX = "tar_cleanup";

  public static final String DUMP_MAIN_TAG = "Report";

  public static final String TM_PROJ_TARGET_INSTANCE_PROPERTIES = "TM_TargetInstanceProperties";

  public static final String TM_TARGETS_CLEANUP_HISTORY = "TM_TargetsCleanupHistory";

  public static final String TM_TARGETS_WAITING_CLEANUP = "TM_TargetsWaitingCleanup";

  public static final String TM_TARGETS_CLEANUP = "TM_TargetsCleanup";

  public static final String TM_SNAPSHOTS = "TM_Snapshots";

  public static final String TM_SESSIONS = "TM_Sessions";

  public static final String ATTR_COUNTER = "COUNTER";

  public static final String EVENT_NAME_RETRY_DP = "TM_RetryDP";

  public static final String EVENT_NAME_END_TAR_OPER = "TM_EndTargetOper";

  public static final String EVENT_NAME_END_OPER = "TM_EndCurOper";

  public static final String EVENT_NAME_ADD_TARGETS = "TM_AddTargets";

  public static final String EVENT_NAME_TEST_METRIC = "TM_TestMetric";

  public static final String EVENT_NAME_TEST_TARGET = "TM_TestTarget";

  public static final String EVENT_KEY_TARGET_NAME = "TARGET_NAME";

  public static final String EVENT_KEY_TARGET_TYPE = "TARGET_TYPE";

  public static final String EVENT_KEY_TRYNUM = "TRY_NUM";

  public static final String EVENT_KEY_METRIC_NAME = "METRIC_NAME";

  public static final String EVENT_KEY_IS_ERROR = "IS_ERROR";

  public static final String EVENT_KEY_OPER_TYPE = "OPER_TYPE";

  public static final String EVENT_KEY_OPER_DESC = "OPER_DESC";

  public static final String EVENT_KEY_OPER_ID = "OPER_ID";

  public static final String EVENT_KEY_IS_TEST_TARGETS = "IS_TEST_TARGETS";

  public static final String EVENT_KEY_WAIT_FOR_LOCK = "WAIT_FOR_LOCK";

  public static final String TEST_TARGET_NAME_EXT = "__T__";

  /**
   * Shared zero-length array; being empty, it can be returned or used as a toArray argument
   * without copying concerns.
   */
  private static final TargetOperation[] EMPTY_OPER_ARRAY = new TargetOperation[0];

  public static final int INIT = 1;

  public static final int INIT_READ_ONLY = 100;

  public static final int DYNAMIC = 2;

  public static final String HOST_TYPE = "host";

  public static final String AGENT_TYPE = "oracle_emd";

  public static final String UPLOAD_CAT_DYN_PROP = "UPLOAD_DYN_PROP";

  public static final String UPLOAD_PROP_TARGET_NAME = "__T_NAME_";

  public static final String UPLOAD_PROP_TARGET_TYPE = "__T_TYPE_";

  public static final String UPLOAD_PROP_TARGET_BROKEN_CODE = "__T_BROKENNESS_";

  public static final String DP_ASSOC_TARGET_COMPUTE_PROP = "dpAssocTargetCompute";

  public static final String MASKED_VALUE = "***";

  public static final String TM_PROJ_CTX_TARGET_NAME = "CTX_TARGET_NAME";

  public static final String TM_PROJ_CTX_TARGET_TYPE = "CTX_TARGET_TYPE";

  private static final int MAX_DYN_PROPS_CALC_POOL = 1000;

  private static final int DEFAULT_DYN_PROPS_CALC_POOL = 10;

  private static Logger logger = LoggingManager.getLogger(TargetManager.class);

  private static final Logger qaLoggerDynamicPropertiesRetries = QALogging.getQALogger("DynamicProperties.Retry");

  protected static Logger qaLoggerComputeDPForNoParents = QALogging.getQALogger("DynamicProperties.computeDPForNoParents");

  public static final String STATE_TTMD = "STATE_TTMD";

  public static final ConfigProperty<Boolean> disableCollections = Config.newBooleanProperty("disableCollections",
    false);

  public static final ConfigProperty<Integer> propComputeParallelization = Config.newIntProperty(
    "propComputeParallelization", 10);

  public static final int MAXIMUM_NUMBER_OF_RETRIES_DYN_PROPS = 25;

  public static final ConfigProperty<Integer> propDynamicPropReComputeMaxTries = Config.newIntProperty(
    "dynamicPropReComputeMaxTries", 4);

  public static final ConfigProperty<Integer> propDynamicPropReComputeInterval = Config.newIntProperty(
    "dynamicPropReComputeInterval", 120);

  public static final ConfigProperty<Boolean> disableLoadDPFromCache = Config.newBooleanProperty(
    "_disableLoadDPFromCache", false);

  public static final ConfigProperty<Boolean> disableLoadDPFromCacheNormal = Config.newBooleanProperty(
    "_disableLoadDPFromCacheNormal", false);

  public static final ConfigProperty<Integer> timeFromLastDownToloadDPFromCacheInSec = Config.newIntProperty(
    "_timeFromLastDownToloadDPFromCacheInSec", 600);

  public static final ConfigProperty<String> agentJavaDefines = Config.newStringProperty("agentJavaDefines", "");

  public static final ConfigProperty<Integer> autoTuneTargetAddition = Config.newIntProperty(
    "_AutoTuneTargetAdditionThreshold", 10);

  public static final ConfigProperty<Boolean> disableGlobalTOForDP = Config.newBooleanProperty(
    "_disableGlobalTOForDP", false);

  public static final ConfigProperty<Integer> addTargestNoWaitLockTO = Config.newIntProperty(
    "_addTargetsNoWaitLockTO", 500);

  public static final ConfigProperty<Integer> lockRequestsHistSize = Config.newIntProperty("_lockRequestsHistSize",
    500);

  public static final ConfigProperty<Boolean> disableOptNoChangeDP = Config.newBooleanProperty(
    "_disableOptNoChangeDP", false);

  public static final ConfigProperty<Long> ORACLE_FORWARDER_THREAD_CNT = Config.newLongProperty(
    "_oracleForwarderThreadCnt", 20L);

  public static final TimeConfigProperty tmMaxSessionAge = Config.newTimeProperty("_tmMaxSessionAge",
    TimeUnit.HOURS, 72L);

  public static final ConfigProperty<Integer> cleanupHistorySize = Config.newIntProperty("_cleanupHistorySize", 200);

  public static final TimeConfigProperty tmMaxTimeInCleanup = Config.newTimeProperty("_tmMaxTimeInCleanup",
    TimeUnit.MINUTES, 60L);

  public static final ConfigProperty<Integer> tmMaxNumberOfCleanupDumpFiles = Config.newIntProperty(
    "_tmMaxNumberOfCleanupDumpFiles", 5);

  public static final ConfigProperty<Integer> tmNumberOfProtectedCleanupDumpFiles = Config.newIntProperty(
    "_tmNumberOfProtectedCleanupDumpFiles", 2);

  public static final ConfigProperty<Boolean> retryDPOnRemoteOperationFailure = Config.newBooleanProperty(
    "_retryDPOnRemoteOperationFailure", true);

  public static final ConfigProperty<Boolean> cacheTargetsForSession = Config.newBooleanProperty(
    "_cacheTargetsForSession", false);

  /** Matches VALUE attributes, masked when target XML is logged. */
  private static final String VALUE_REGEX = "VALUE=\".*?\"";

  public static final String VALUE_REPLACE = "VALUE=\"***\"";

  public static final Pattern VALUE_REGEX_PATTERN = Pattern.compile(VALUE_REGEX);

  /** Matches the content of Property elements, masked when target XML is logged. */
  private static final String PROPERTY_CONTENT_REGEXP = "(<Property [^>]*\"\\s*>)([^<>]+)(</\\s*Property>)";

  public static final String PROPERTY_CONTENT_REPLACE = "***";

  public static final Pattern PROPERTY_CONTENT_PATTERN = Pattern.compile(PROPERTY_CONTENT_REGEXP, Pattern.DOTALL);

  /**
   * getTarget passes this as the third argument of getTargetImpl, while getTargetUnlessDown passes
   * true.
   */
  private static final boolean INCLUDE_DOWN_TARGETS = false;

  private static final TargetListenerComparator tlComparator = new TargetListenerComparator();

  /** The main target manager instance. */
  private static final TargetManager instance = new TargetManager();

  /**
   * Filled nowhere in the shown code; any lookup before it is populated returns null.
   */
  private static final Map<OperationType, TargetEvent.Operation> mapOperations = new HashMap<>();

  /** The XML suffix of the Target Type metadata definition files. */
  private static final String XML_SUFFIX = ".xml";


  /** The targetListenersFullyLoaded. List of target listeners to be notified after TargetManager is fully loaded. */
  private List<TargetListener> targetListenersFullyLoaded = new LinkedList<TargetListener>();

  private static int dpComputercounter;

  /** Targets map containing all the TargetInstance objects. The map is synchronized */
  private Map<TargetID, TargetInstanceImpl> targetMap = Collections.synchronizedMap(new LinkedHashMap<>());

  /**
   * Plain HashMap with no synchronization of its own, unlike targetMap.
   */
  private Map<TargetID, TargetOperation> targetOperationMap = new HashMap<>();

  /** Pending dynamic property retries, keyed by target id. */
  private Map<TargetID, RetryTargetDynProps> targetRetryMap = new HashMap<>();

  /** Map containing all the TargetType objects. */
  private Map<String, TargetTypeImpl> targetTypes = new HashMap<String, TargetTypeImpl>();

  /** Map containing all target type md file info */
  private Map<String, TargetTypeMDRecord> targetTypeMDRecords = new HashMap<String, TargetTypeMDRecord>();

  /**
   * Per-name lock registry keyed by String rather than by TargetID.
   */
  private LockManager<String> targetLocks = new LockManager<>();

  /** Per-session cache of resolved targets, keyed by session id and then by target id string. */
  private ConcurrentHashMap<String, ConcurrentHashMap<String, TargetInstanceImpl>> targetSessionCache = new ConcurrentHashMap<>();

  /** The target type loader - loads target type definitions. */
  private MetadataManager.Loader targetTypesLoader;

  /** The targets repository. */
  private JaxbTargetsWrapper targetInstances;

  /**
   * Starts UNINITIALIZED and carries no other value in the shown code.
   */
  private InitializationMode initMode = InitializationMode.UNINITIALIZED;

  /** The host target name. */
  private TargetID hostTargetId;

  /** The agent target name. */
  private TargetInstance agentTarget;

  /** The agent host name. */
  private String agentHostName;

  /** The target listeners, notified when target is added/removed. */
  private List<TargetListener> targetListeners = new LinkedList<TargetListener>();

  /**
   * Session id to SessionRef, insertion-ordered; every shown access synchronizes on this map,
   * nested inside the targetMap lock when both are needed.
   */
  private Map<String, SessionRef> sessions = new LinkedHashMap<>();

  private HashSet<Snapshot> snapshots = new HashSet<Snapshot>();

  /**
   * A fresh, empty snapshot exists from construction, so this field is never null in the shown
   * code.
   */
  private Snapshot currentSnapshot = new Snapshot();

  private TargetAssociationHandler associationHandler = new TargetAssociationHandler();

  /** Flag for finished initialization of targets. */
  private boolean targetsInitialized;

  /** Flag containing the static initialization error (if any). */
  private Exception staticInitializationError;

  /** The target manager events. */
  private TargetEventStat targetManagerEvents = new TargetEventStat();

  private TargetsCleanupHandler targetsCleanupHandler = new TargetsCleanupHandler();

  private TargetOperationTracker curTargetOperation;

  private DPRetryScheduler dpScheduler = new DPRetryScheduler();

  private LinkedList<LockRequest> lockRequests;

  /**
   * Plain monitor object used only for synchronized blocks.
   */
  private java.lang.Object tmAndTioOperationLock = new java.lang.Object();

  /**
   * Gets the single instance of TargetManager.
   *
   * @return single instance of TargetManager
   */
  public static TargetManager getInstance()
  {
    // Always the same object, created when the class is initialized.
    return instance;
  }

  /**
   * Mask properties value.
   *
   * @param targetXml the target XML
   * @return the string
   */
  public static String maskPropertiesValue(String targetXml)
  {
    // Null input gives null output rather than an empty string.
    String masked = null;

    if (targetXml != null)
    {
      // First pass: the non-greedy pattern replaces each VALUE="..." attribute separately, e.g.
      // NAME="a" VALUE="x" VALUE="y" becomes NAME="a" VALUE="***" VALUE="***", instead of
      // swallowing the text between them.
      masked = VALUE_REGEX_PATTERN.matcher(targetXml).replaceAll(VALUE_REPLACE);
      // Second pass runs on the already-masked text and keeps groups 1 and 3 (the opening and
      // closing tags). <Property NAME="pwd">secret</Property> becomes <Property
      // NAME="pwd">***</Property>. The opening tag must end with a quote before the closing
      // bracket to match.
      masked = PROPERTY_CONTENT_PATTERN.matcher(masked).replaceAll("$1" + PROPERTY_CONTENT_REPLACE + "$3");
    }
    return masked;
  }

  /**
   * Target props to map.
   *
   * @param props the props
   * @return the map
   */
  public static Map<String, String> targetPropsToMap(Collection<TargetProperty> props)
  {
    // Null in gives null out; an empty collection gives an empty map.
    if (props == null)
    {
      return null;
    }

    Map<String, String> result = new HashMap<String, String>();

    for (TargetProperty prop : props)
    {
      // With duplicate property names the later value overwrites the earlier one, so only the last
      // value per name survives.
      result.put(prop.getName(), prop.getValue());
    }

    return result;
  }

  /**
   * Instantiates a new target manager.
   */
  private TargetManager()
  {
    // Private so that the static instance field is the only instance.
    super(TMComponentSvc.CompId.TARGET_MANAGER);
  }

  public List<TargetTypeInfo> getTargetTypes()
  {
    ArrayList<TargetTypeInfo> list;
    // Copies under the lock, so callers can iterate the returned list freely; later additions or
    // removals are not reflected in it.
    synchronized (targetTypeMDRecords)
    {
      list = new ArrayList<TargetTypeInfo>(targetTypeMDRecords.values());
    }
    return list;
  }

  /**
   * Null is answered early with null, so callers can pass unchecked names.
   */
  public TargetTypeInfo getTargetTypeInfo(String name)
  {
    if (name == null)
    {
      return null;
    }

    synchronized (targetTypeMDRecords)
    {
      return targetTypeMDRecords.get(name);
    }
  }

  /**
   * Returns the first record whose plugin id equals pluginId, where two nulls count as equal, and
   * whose metadata file path contains location.
   */
  public TargetTypeInfo getTargetTypeInfoByLocation(String pluginId, String location)
  {
    if (location == null)
    {
      return null;
    }

    synchronized (targetTypeMDRecords)
    {
      for (TargetTypeMDRecord info : targetTypeMDRecords.values())
      {
        // Objects.equals makes a null pluginId match only records whose plugin id is also null.
        if (!Objects.equals(pluginId, info.getPluginId()))
        {
          continue;
        }
        File mdFile = info.getMdFile();
        // This is a substring test on the absolute path, so location "db" matches both
        // .../db/x.xml and .../mydb/y.xml. Because the map is a HashMap, which of several matching
        // records comes back first is not defined.
        if (mdFile != null && mdFile.getAbsolutePath().contains(location))
        {
          return info;
        }
      }
    }

    return null;
  }

  /**
   * Gets a TargetType.
   *
   * @param name the name
   * @return the target type
   */
  public TargetType getTargetType(String name)
  {
    // Delegates to getOrLoadType, which resolves the name into a TargetType.
    return getOrLoadType(name);
  }

  /**
   * Adds a target listener - will be notified for new/updated/removed targets.
   *
   * @param listener the listener
   */
  public void addTargetListener(TargetListener listener)
  {
    addTargetListener(listener, false);
  }

  /**
   * Adds a target listener - will be notified for new/updated/removed targets.
   * If "afterFullyLoaded" flag is set, the listener will be called after TargetManager
   * is fully loaded.
   *
   * @param listener the listener
   */

  public void addTargetListener(TargetListener listener, boolean afterFullyLoaded)
  {
    // A null listener is ignored silently rather than rejected.
    if (listener == null)
    {
      return;
    }

    // Each of the two listener lists is its own lock, so registration on one list never blocks the
    // other.
    List<TargetListener> listeners = getListeners(afterFullyLoaded);
    synchronized (listeners)
    {
      // Inserted using tlComparator, so each list stays in descending priority order without a
      // later sort.
      GeneralUtils.addSorted(listeners, listener, tlComparator);

      if (logger.isDebugEnabled())
      {
        logger.debug("Added a target listener " + listener.getName() + " (" + listener + ") to "
          + System.identityHashCode(listeners) + " (" + afterFullyLoaded + ")");
      }
    }
  }

  /**
   * Removes the target listener.
   *
   * @param listener the listener
   */
  public void removeTargetListener(TargetListener listener)
  {
    // Removes from both lists, so callers need not remember which flag the listener was registered
    // with.
    removeTargetListenerImpl(listener, targetListeners);
    removeTargetListenerImpl(listener, targetListenersFullyLoaded);

  }

  /**
   * Gets a target instance by ID. Do not modify the target instance object received.
   *
   * @param targetId the target id
   * @return the target instance - null if missing
   */
  public TargetInstance getTarget(TargetID targetId)
  {
    // The task-local session id may be null, in which case the lookup reads live targets with no
    // snapshot applied.
    return getTarget(targetId, taskCurrentSession.get());
  }

  public TargetInstance getTarget(TargetID targetId, String sessId)
  {
    return getTargetImpl(targetId, sessId, INCLUDE_DOWN_TARGETS);
  }

  /**
   * Gets a target instance by ID. Do not modify the
   * target instance object received. Returns null if
   * the target is down
   *
   * @param targetId the target id
   * @return the target instance - null if missing or the target is down
   */
  public TargetInstance getTargetUnlessDown(TargetID targetId)
  {
    return getTargetUnlessDown(targetId, taskCurrentSession.get());
  }

  public TargetInstance getTargetUnlessDown(TargetID targetId, String sessId)
  {
    return getTargetImpl(targetId, sessId, true);
  }

  public String getTargetGUID(TargetID targetId)
  {
    // Uses the unfiltered lookup, so the GUID is returned whatever filtering getTarget would
    // apply.
    TargetInstance tio = getTargetNoFiltering(targetId);

    if (tio != null)
    {
      return tio.getGuid();
    }

    // A missing target yields an empty string, never null, so callers cannot tell "no target" from
    // an empty GUID by a null check.
    return "";
  }

  /**
   * Gets the target instance for the specified target name. The returned target object
   * is not filtered at TM level.
   *
   * @param targetId the target id
   * @return the target no filtering
   */
  public TargetInstance getTargetNoFiltering(TargetID targetId)
  {
    return getTargetNoFiltering(targetId, taskCurrentSession.get());
  }

  public TargetInstance getTargetNoFiltering(TargetID targetId, String sessId)
  {
    if (sessId == null)
    {
      // Without a session, the live map is read directly: there is no shutdown check and no cache
      // on this path.
      return targetMap.get(targetId);
    }

    TargetInstanceImpl target = null;
    String key;
    ConcurrentHashMap<String, TargetInstanceImpl> targetInstMap = null;
    // first check the session target cache
    key = targetId.toString();
    // The session cache is consulted only when cacheTargetsForSession is on; a cache hit returns
    // before the shutdown check below.
    if (sessId != null && cacheTargetsForSession.get())
    {
      targetInstMap = targetSessionCache.get(sessId);
      if (targetInstMap == null)
      {
        targetInstMap = new ConcurrentHashMap<>();
        // putIfAbsent lets two threads race here safely: if another thread registered a map first,
        // this local one is dropped, and the update at the end re-reads the map that won.
        targetSessionCache.putIfAbsent(sessId, targetInstMap);
      }
      else
      {
        target = targetInstMap.get(key);
        if (target != null)
        {
          return target;
        }
      }
    }

    // Lock order is targetMap, then sessions, as in getAllTargets; acquiring them in the opposite
    // order elsewhere could deadlock.
    synchronized (targetMap)
    {
      if (shutdown)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Requesting a target when TM is shutdown, return null");
        }
        return null;
      }

      if (sessId != null)
      {
        synchronized (sessions)
        {
          // An unknown session id is not an error here: target stays null and the live map
          // answers, whereas getAllTargets throws for the same id.
          SessionRef sessionRef = sessions.get(sessId);
          if (sessionRef != null)
          {
            Snapshot snapshot = sessionRef.getSnapshot();
            target = snapshot.getTarget(targetId);
          }
        }

        // A blank entry means the session must not see this target, even if the live map still
        // holds it; nothing is cached in this case.
        if (target instanceof BlankTargetInstance)
        {
          return null;
        }
      }

      // Targets the snapshot does not mention fall back to the live instance.
      if (target == null)
      {
        target = targetMap.get(targetId);
      }
    }

    if (logger.isTraceEnabled())
    {
      String desc = target == null ? null : target.desc();
      logger.trace("getTargetNoFiltering for " + targetId + " (" + sessId + ") return: " + desc);

    }

    // update the cache
    if (sessId != null && target != null && cacheTargetsForSession.get())
    {
      targetInstMap = targetSessionCache.get(sessId);
      if (targetInstMap != null)
      {
        targetInstMap.putIfAbsent(key, target);
      }
    }

    return target;
  }

  /**
   * Gets the targets.
   *
   * @param typeId the type id (may be null, no type filtering)
   * @param filter the filter (may be null, no target properties filtering)
   * @return the targets
   */
  public List<TargetInstance> getTargets(String typeId, TargetInstanceFilter filter)
  {
    return getTargets(typeId, filter, taskCurrentSession.get());
  }

  /**
   * Holds the targetMap lock for the whole loop, which is required because with a null session
   * getAllTargets returns the live values view of the synchronized map.
   */
  public List<TargetInstance> getTargets(String typeId, TargetInstanceFilter filter, String sessId)
  {
    List<TargetInstance> ret = new LinkedList<TargetInstance>();

    synchronized (targetMap)
    {
      if (shutdown)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Requesting targets when TM is shutdown");
        }
        return ret;
      }

      for (TargetInstanceImpl target : getAllTargets(sessId))
      {
        // The && binds tighter than ||, so a target is skipped when its type differs or the filter
        // rejects it. The type test ignores case, so "HOST" matches "host".
        if (typeId != null && !typeId.equalsIgnoreCase(target.getID().getTypeName())
          || (filter != null && !filter.filter(target)))
        {
          continue;
        }

        ret.add(target);
      }
    }

    return ret;
  }

  /**
   * Gets a list of all available targets. The returned list is not filtered
   * in any way.
   *
   * @return the list of all targets
   */
  public List<TargetInstance> getTargetsNoFiltering()
  {
    return getTargetsNoFiltering(taskCurrentSession.get());
  }

  public List<TargetInstance> getTargetsNoFiltering(String sessId)
  {
    // Copying into an ArrayList gives callers a list they can keep; for the live view, the
    // synchronized collection's toArray holds the map lock during the copy.
    return new ArrayList<TargetInstance>(getAllTargets(sessId));
  }

  /**
   * Returns either the live values view of targetMap (null session) or a fresh list merged from
   * live targets and the session snapshot.
   */
  private Collection<TargetInstanceImpl> getAllTargets(String sessId)
  {
    if (sessId == null)
    {
      // This view is backed by the synchronized map, so callers must hold the targetMap lock while
      // iterating it; getTargets does that.
      return targetMap.values();
    }
    else
    {
      List<TargetInstanceImpl> result = new ArrayList<TargetInstanceImpl>();

      synchronized (targetMap)
      {
        synchronized (sessions)
        {
          if (shutdown)
          {
            if (logger.isDebugEnabled())
            {
              logger.debug("Requesting all targets when TM is shutdown, return an empty list");
            }

            // Returns an immutable empty list, so callers must not try to add to it.
            return Collections.emptyList();
          }

          SessionRef sessionRef = sessions.get(sessId);
          if (sessionRef == null)
          {
            // Unlike the single-target lookup, a session id that is not registered is treated as a
            // caller error here.
            throw new IllegalArgumentException("Unknown session id: " + sessId);
          }
          Snapshot snapshot = sessionRef.getSnapshot();

          if (logger.isDebugEnabled())
          {
            logger.debug("Getting targets for session " + sessId + " with snapshot "
              + System.identityHashCode(snapshot));
          }

          // session snapshot entries override the live targets; blank entries hide removed targets
          HashMap<TargetID, TargetInstanceImpl> resultMap = new HashMap<TargetID, TargetInstanceImpl>(targetMap);
          // Snapshot entries replace live ones with the same id. For example, live {A, B} merged
          // with snapshot {B to B2, C to blank} gives {A, B2, C blank}, and the loop below returns
          // A and B2. The HashMap drops the live map's insertion order.
          resultMap.putAll(snapshot.getTargets());

          for (TargetInstanceImpl target : resultMap.values())
          {
            // Blank markers are dropped here, so a target hidden by the session never reaches a
            // caller, while other sessions and the live map still see it.
            if (target instanceof BlankTargetInstance)
            {
              continue;
            }
            else
            {
              result.add(target);
            }
          }
          return result;
        }
      }

    }
  }

  
}
