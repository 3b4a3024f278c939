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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import javax.xml.stream.XMLStreamException;
import oracle.sysman.common.DumpFilesManager;
import oracle.sysman.common.FixedHashMap;
import oracle.sysman.common.LocalExecutor;
import oracle.sysman.emSDK.agent.DuplicateTargetException;
import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.NoSuchTargetTypeException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.TargetOperationUnavailableException;
import oracle.sysman.emSDK.agent.client.exception.NoSuchMetricException;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.config.TimeConfigProperty;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.error.MetadataErrMsgID;
import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.common.DirectedAcyclicGraph;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.GraphException;
import oracle.sysman.gcagent.common.LockManager;
import oracle.sysman.gcagent.common.NamedRunnable;
import oracle.sysman.gcagent.common.OSUtil;
import oracle.sysman.gcagent.common.PropertiesEncoderDecoder;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.OfflineDependencies;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.healthmon.HealthMonitor;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbAssocTargetInstance;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbCompositeMembership;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbCredential;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbMember;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbMemberOf;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbProperty;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTargets;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbDynamicProperties;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbTargetMetadata;
import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;
import oracle.sysman.gcagent.metadata.chart.MetricPieChartBuilder;
import oracle.sysman.gcagent.metadata.event.ExtendedTargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.MetaDataEvent;
import oracle.sysman.gcagent.metadata.event.MetaDataListener;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.event.TargetListener;
import oracle.sysman.gcagent.metadata.event.TargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.metadata.impl.AssociationHandler;
import oracle.sysman.gcagent.metadata.impl.DynamicPropertiesCache;
import oracle.sysman.gcagent.metadata.impl.JaxbUtils;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.TargetTypeImpl;
import oracle.sysman.gcagent.metadata.impl.UploadedPropertiesHandler;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.AgentStatManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExtensionStateException;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.impl.datacollection.MetricExtensionManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetDataItems;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetTypeDataItems;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.omsproxy.forwarder.agent.ForwarderManager;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.target.interaction.execution.RTMCollection;
import oracle.sysman.gcagent.task.AbstractTemplateTask;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.Cancellable;
import oracle.sysman.gcagent.task.CurrentTask;
import oracle.sysman.gcagent.task.SingleActionTask;
import oracle.sysman.gcagent.task.Task;
import oracle.sysman.gcagent.task.TaskFuture;
import oracle.sysman.gcagent.task.TaskLocal;
import oracle.sysman.gcagent.task.executor.TaskExecutor;
import oracle.sysman.gcagent.task.executor.TaskExecutors;
import oracle.sysman.gcagent.task.executor.TaskNotifier;
import oracle.sysman.gcagent.tmmain.TMMain;
import oracle.sysman.gcagent.tmmain.autotune.AutoTuneMgr;
import oracle.sysman.gcagent.tmmain.diag.DiagManager;
import oracle.sysman.gcagent.tmmain.dump.AgentDumpManager.DUMP_LEVEL;
import oracle.sysman.gcagent.tmmain.dump.AgentDumpManager;
import oracle.sysman.gcagent.tmmain.dump.StateDumpable;
import oracle.sysman.gcagent.tmmain.event.AgentEvents;
import oracle.sysman.gcagent.tmmain.lifecycle.AgentStartupException;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgressInfo;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.tmmain.policy.Policy;
import oracle.sysman.gcagent.tmmain.policy.PolicyManager;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.upload.event.UploadAdapter;
import oracle.sysman.gcagent.upload.event.UploadEvent;
import oracle.sysman.gcagent.util.config.ConfigAutoTune;
import oracle.sysman.gcagent.util.config.ConfigAutoTuneEnv;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.PrivateConfiguration;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.crypt.CryptUtils;
import oracle.sysman.gcagent.util.diag.DiagEventsManager;
import oracle.sysman.gcagent.util.diag.DiagFactsManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;
import oracle.sysman.gcagent.util.remote.RemoteCacheException;
import oracle.sysman.gcagent.util.system.ThreadManager;
import oracle.sysman.gcagent.util.xml.XMLDump.dumpNode;
import oracle.sysman.gcagent.util.xml.XMLDump;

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
   * Several detailed kinds share one event operation: both LOAD_ kinds map to LOAD_TARGET,
   * RETRY_TARGET maps to RECALC_TARGET, and ADD_TARGET plus both SAVE_ kinds map to SAVE_TARGET.
   * Every constant gets an entry, so a lookup with a non-null constant never returns null.
   */
  private static final Map<OperationType, TargetEvent.Operation> mapOperations = new HashMap<OperationType, TargetEvent.Operation>();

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

  /**
   * Gets the extended XML of the targets of the type specified in <code>typeId</code>
   * if it is not null (otherwise of all types), which are accepted by <code>filter</code>
   * if it is supplied and non-null.
   * 
   * @param typeId type name of the targets whose XMLs are requested
   * @param addHostAndTimeZone passed on to {@link TargetInstanceImpl#toExtendedXml(boolean)}
   * @param filter if specified, only targets for which {@link TargetInstanceFilter#filter}
   *            returns <code>true</code> will be included in returned list of xmls
   * @return the list of target XMLs
   * @throws MetaDataProcessingException
   */
  public List<String> getTargetsASXml(String typeId, boolean addHostAndTimeZone, TargetInstanceFilter filter) throws PersistException,
      MetaDataProcessingException
  {
    // A task that never started a session passes a null session ID here.
    return getTargetsASXml(typeId, addHostAndTimeZone, filter, taskCurrentSession.get());
  }
  
  public List<String> getTargetsASXml(String typeId, boolean addHostAndTimeZone, TargetInstanceFilter filter, String sessId)
      throws PersistException, MetaDataProcessingException
  {

    // The result follows the iteration order of getAllTargets for the session.
    List<String> ret = new LinkedList<String>();

    // The operation lock is taken first, then targetMap, so other code that synchronizes on
    // targetMap cannot run while the XML list is built.
    synchronized (getTMandTIOOperLock())
    {
      synchronized (targetMap)
      {
        for (TargetInstanceImpl target : getAllTargets(sessId))
        {
          // The type match ignores case, so typeId "HOST" keeps a target of type "host"; a null
          // typeId keeps every type.
          if (typeId != null && !typeId.equalsIgnoreCase(target.getID().getTypeName()))
            continue;

          // A null filter accepts every target that passed the type check.
          if (filter == null || filter.filter(target))
            ret.add(target.toExtendedXml(addHostAndTimeZone));
        }
      }
    }
    return ret;
  }
  
  /**
   * STARTUP_P1 forwards its sub-state to runStartupStep, SHUTDOWN triggers shutdown, and every
   * other state is ignored.
   */
  @Override
  public void tmNotifier(TMComponentSvc.TMState state, int subState) throws Exception
  {
    switch (state)
    {
      case STARTUP_P1:
        runStartupStep(subState);
        break;
      case SHUTDOWN:
        shutdown();
        break;
      default:
        break;
    }
  }

  public String getAgentHostName()
  {
    return agentHostName;
  }
  
  /**
   * Resolves the local address and returns its canonical name; an UnknownHostException is turned
   * into an unchecked IllegalStateException.
   */
  public static String getHostName()
  {

    try
    {
      String hostName = InetAddress.getLocalHost().getCanonicalHostName();

      return hostName;
    }
    catch (UnknownHostException e)
    {
      throw new IllegalStateException("can't get hostname");
    }
  }
  
  /**
   * @return the target which represents the host running this agent
   * @throws MetaDataProcessingException in case such target can't be loaded
   */
  public TargetInstance getHostTarget() throws MetaDataProcessingException
  {
    // A null host name selects the host target of this host.
    return getHostTarget(null);
  }
  
  /**
   * Scans targetMap in insertion order for the first target whose type name is exactly
   * "oracle_emd" (case-sensitive) and caches it. While nothing is found the field stays null, so
   * each call scans again; after shutdown null is returned without scanning.
   */
  public TargetInstance getAgentTarget()
  {
    synchronized (targetMap)
    {
      if (shutdown)
      {
        if (logger.isDebugEnabled())
          logger.debug("Requesting the agent target when TM is shutdown");

        return null;
      }

      if (agentTarget == null)
      {
        for (TargetInstance target : targetMap.values())
        {
          if (target.getID().getTypeName().equals("oracle_emd"))
          {
            agentTarget = target;
            break;
          }
        }
      }
    }
    return agentTarget;
  }
  
  /**
   * Returns the host target on the specified host.
   * @param hostname the host on which the target lives.  If this is
   * <tt>null</tt>, returns the host target for this host.
   * @return an up to date host target.
   */
  public TargetInstance getHostTarget(String hostname)
  {
    TargetInstance result = null;
    
    synchronized (targetMap)
    {
      if (shutdown)
      {
        if (logger.isDebugEnabled())
          logger.debug("Requesting a host target when TM is shutdown");

        return null;
      }

      if (hostTargetId == null)
        result = calcHostTargetId(hostname);
      else
        result = getTargetNoFiltering(hostTargetId);

      // if the target has changed id, we might have a problem...
      if (result == null)
        result = calcHostTargetId(hostname);
          
      return result;
    }
  }
  
  /**
   * Returns a TargetInstance list for a passed hostName
   * @param hostName
   * @return the targets on that host, or <code>null</code> if there are none
   */
 public List<TargetInstance> getTargetsForHost (String hostName)
  {
    // when the name is null or empty return null
    if (StringUtils.isEmpty(hostName))
    {
      return null;
    }

    List<TargetInstance> hostTargets = new ArrayList<TargetInstance>();
    boolean isLocalHost = false;
    try
    {    
      // work out if this hostName belongs to a local host ?
      TargetInstance hostTarget = getHostTarget();
      if (hostTarget != null && hostName.equals(hostTarget.getID().getName()))
      {
        isLocalHost = true;
      }    

      String onHost = null;
      // loop through target instances and match hostName
      for (TargetInstanceImpl target : getAllTargets(null))
      {
        onHost = target.getOnHost();
        if (StringUtils.isEmpty(onHost))
        {
          if (isLocalHost)
          {
            hostTargets.add(target);
          }
          continue;
        }              
       
        if (hostName.equals(onHost))
        {
          hostTargets.add(target);
        }
        
      }
    }
    catch (MetaDataProcessingException mpe)
    {
      hostTargets = null;
      if (logger.isDebugEnabled())
      {
        logger.debug("Error while obtaining targets for host="+hostName, mpe) ;
      }      
    }
    // Normalizes an empty result to null so callers check only for null.
    if (hostTargets != null && hostTargets.isEmpty())
    {
      hostTargets = null;
    }
    return hostTargets;
  }
  
  /**
   * Reports that there's a change in the status of a target, and calculates its DP if it went UP (via {@link #recalculateDynamicAsync(TargetID, boolean)})
   * @param target
   * @param statusChange
   */
  public void reportTargetStatusEvent(TargetInstance target, TargetStatusEvent.TargetStatusChange statusChange, boolean noRecalcDP)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("TM.reportTargetStatusEvent (" + target + ", " + statusChange + ", " + noRecalcDP + ")");
    }
    
    GeneralUtils.checkNullArg(target, "Null target");
    GeneralUtils.checkNullArg(statusChange, "Null statusChange");
    
    if (statusChange == TargetStatusEvent.TargetStatusChange.TARGET_RESPONSE_DOWN)
    {
      // need to make sure that we set the status in the target instance AND in the originally generated TargetInstanceImpl object
      try
      {
        // Runs before the type check, so the current entry is marked down even when the passed
        // instance is not a TargetInstanceImpl and the IllegalStateException below is caught.
        markCurrentTargetAsDown(target.getID());

        // get this target's XML element, and mark it as down
        if (!(target instanceof TargetInstanceImpl))
          throw new IllegalStateException("The target instance implementation for " + target + " (" + target.getClass() + ") is not as expected");
        ((TargetInstanceImpl)target).markAsDown();
      }
      catch (Exception e)
      {
        logger.error("Failed to mark target [" + target.getID() + "] as DOWN", e);
        DiagManager.getInstance().handleException(e);
      }
    }
    
    // now report on this target event
    notifyTargetStatusChange(new TargetStatusEvent(target, statusChange, TargetEvent.Operation.REPORT_STATUS));
   
    if (statusChange == TargetStatusEvent.TargetStatusChange.TARGET_RESPONSE_UP)
    {
      if (!noRecalcDP)
      {
        if (logger.isDebugEnabled())
          logger.debug("Schedule recalculating target on UP event: " + target);

        TargetEventManager.getInstance().addEvent(target, TargetEventManager.LEVEL.INFO, "TE33");
        recalculateDynamicAsync(target.getID(), false);
      }
      TargetEventManager.getInstance().addEvent(target, TargetEventManager.LEVEL.INFO, "TE38");
    }
  }
  
  /**
   * Adds or modifies a new target.  This just delegates to {@link #addTargets(String[], boolean[])}
   */
  public AddTargetResult addTarget(String targetXml, boolean startCollection) throws PersistException, MetadataLoadingException, TimeoutException, InterruptedException, TargetOperationUnavailableException
  {
    // The single result comes from the one-element arrays, so index 0 belongs to targetXml.
    AddTargetResult[] ret = addTargets(new String[]{targetXml}, new boolean[]{startCollection});
    return ret[0];
  }
  
  /**
   * Add (or update) the given target XMLs, returning an array 
   * of {@link AddTargetResult} providing more details on the targets added.
   * 
   * @param targetsXml
   * @param startCollections whether to start collection on each of the targets
   * @param noWaitForLock
   */
  public AddTargetResult[] addTargets(String[] targetsXml, boolean[] startCollections, boolean noWaitForLock) throws MetadataLoadingException, PersistException, TimeoutException, InterruptedException, TargetOperationUnavailableException
  {
    return addTargetsImpl(targetsXml, startCollections, false, noWaitForLock);
  }
  
  public AddTargetResult[] addTargets(String[] targetsXml, boolean[] startCollections) throws MetadataLoadingException, PersistException, TimeoutException, InterruptedException, TargetOperationUnavailableException
  {
    // Both overloads pass false as the third argument of addTargetsImpl; this one also passes
    // false for noWaitForLock.
    return addTargetsImpl(targetsXml, startCollections, false, false);
  }
    /**
   * Recalculates a single target.  Delegates to {@link #recalculateDynamic(TargetID, boolean)} and returns the
   * result.
   * @param targetId The target to recalculate
   * @return The result of recalculating this target
   */
  public AddTargetResult recalculateDynamic(TargetID targetId) throws TimeoutException
  {
    return recalculateDynamic(targetId, false);
  }

  
  /**
   * Schedules an immediate asynchronous recalculation of the dynamic properties of the given target.
   * 
   * @param targetId
   * @param externalRecalc
   */
  public void recalculateDynamicAsync(TargetID targetId, boolean externalRecalc)
  {
    // A schedule time of 0 asks for an immediate run, the same value scheduleRecalcDynamic uses
    // for a non-positive delay.
    RetryDPSchedule calc = new RetryDPSchedule(0, externalRecalc, false, targetId);
    dpScheduler.schedule(calc);
  }
  
  /**
   * Schedules an immediate asynchronous recalculation of the dynamic properties of the given targets.
   * 
   * @param targetIds
   * @param externalRecalc
   */
  public void recalculateDynamicAsync(TargetID[] targetIds, boolean externalRecalc)
  {
    scheduleRecalcDynamic(targetIds, 0, externalRecalc);
  }
  
  /**
   * Turns a relative delay into an absolute time in epoch milliseconds. For example, timeInMsec
   * 5000 at current time T schedules at T+5000, while 0 or -1 gives 0, an immediate run.
   */
  public void scheduleRecalcDynamic(TargetID[] targetIds, long timeInMsec, boolean externalRecalc)
  {
    long schedule;
    
    if (timeInMsec > 0)
      schedule = System.currentTimeMillis()+timeInMsec;
    else
      schedule = 0;
    
    RetryDPSchedule calc = new RetryDPSchedule(schedule, externalRecalc, false, targetIds);
    dpScheduler.schedule(calc);
  }
  
  /**
   * Cancels an already scheduled recalculation of a dynamic target
   * @param targetId
   * @return <code>true</code> if a scheduled recalculation was removed
   */
  public boolean cancelRecalcDynamic(TargetID targetId)
  {
    // True when at least one scheduled entry for the target was removed.
    return dpScheduler.remove(targetId) > 0;
  }
  
  /**
   * 
   * @param targetId
   * @param avoidEventCreation if <code>true</code>, then don't generate TE events for recalculating this
   *          target (because you're already generating them)
   * @return
   * @throws TimeoutException 
   */
  private AddTargetResult recalculateDynamic(TargetID targetId, boolean avoidEventCreation) throws TimeoutException
  {
    // Synchronous single-target recalculation with externalRecalc and retry both false and an
    // upload wait of 0; the result array has one entry, taken at index 0.
    AddTargetResult[] result = recalculateDynamicImpl(avoidEventCreation, 0, new RecalcOperation(false, false, targetId));

    return result[0];
  }
  
  /**
   * Recalculates dynamic targets for all targetIds 
   * @param targetIds
   * @return The results of recalculating the targets
   */
  public AddTargetResult[] recalculateDynamic(TargetID[] targetIds) throws TimeoutException
  {
    // Passes events enabled, an upload wait of 0, and externalRecalc false.
    return recalculateDynamicImpl(false, 0, new RecalcOperation(false, false, targetIds));
  }

  public AddTargetResult[] recalculateDynamicExt(TargetID[] target) throws TimeoutException
  {
    return recalculateDynamicExt(target, 0);
  }
  /**
   * Adds a TE34 event for every target before recalculating them with externalRecalc true; a null
   * array skips the events but is still passed on.
   */
  public AddTargetResult[] recalculateDynamicExt(TargetID[] target, int waitOnUploadTimeout) throws TimeoutException
  {
      if (target != null)
      {
          for (int i = 0; i < target.length; i++)
          {
            // Record an event for each target about to be recalculated
              TargetEventManager.getInstance().addEvent(target[i], TargetEventManager.LEVEL.INFO, "TE34");
          }
      }
    
    return recalculateDynamicImpl(false, waitOnUploadTimeout, new RecalcOperation(true, false, target));
  }
  
  /**
   * basic DP calculation operation
   */
  private static class RecalcOperation extends BaseRecalcOperation
  {
    private TargetID[] targetIds;
    
    /**
     * The varargs parameter lets callers pass one ID or an array; an array passed in is stored by
     * reference, not copied.
     */
    public RecalcOperation(boolean externalRecalc, boolean retry, TargetID... targetId)
    {
      super(externalRecalc, retry);
      this.targetIds = targetId;
    }
    
    public TargetID[] getTargetIds()
    {
      return targetIds;
    }
    
    @Override
    public String toString()
    {
      return getClass().getSimpleName() + " [" + getDesc() + "]";
    }
    
    protected String getDesc()
    {
      return "targetIds=" + Arrays.toString(targetIds) + ", externalRecalc=" + isExternalRecalc() + ", retry=" + isRetry();
    }

  }
      
  public TargetResult removeTarget(TargetID targetId) throws PersistException, MetadataLoadingException, TargetOperationUnavailableException
  {
    TargetResult[] results = removeTargets(new TargetID[] {targetId });

    // These checks run only when assertions are enabled.
    assert results != null;
    assert results.length == 1;

    return results[0];
  }
  
  public TargetResult[] removeTargets(TargetID[] targetIds) throws PersistException, MetadataLoadingException, TargetOperationUnavailableException
  {
    // Passes false as the second argument of removeTargetsImpl.
    return removeTargetsImpl(targetIds, false);
  }
  
  public void setIsMasterStatus(TargetID targetId, boolean isMaster) throws PersistException, NoSuchTargetException
  {
    // A counter of 0 means the change happens only when the status differs, and a plain
    // TargetModifyEvent is sent.
    setIsMasterStatus(targetId, isMaster, 0);
  }
  
  /**
   * Sets the IS_MASTER property of a target
   * @param targetId the identifier of the master target to change its IS_MASTER status
   * @param isMaster the master status
   * @param counter IS_MASTER change counter
   * @throws PersistException
   * @throws NoSuchTargetException 
   */
  public void setIsMasterStatus(TargetID targetId, boolean isMaster, long counter) throws PersistException, NoSuchTargetException
  {
    if (targetId == null) // This should never happen but added to check incase of any misbehavior
      return;
    
    lockTarget(targetId);
    try
    {
      // Taken before the new instance is built, so the event carries the time processing of this
      // request began.
      long originationTS = System.currentTimeMillis();
      TargetInstance target = getTargetNoFiltering(targetId);
      if (target == null)
        throw new NoSuchTargetException(targetId);
      
      if (logger.isDebugEnabled() && target instanceof TargetInstanceImpl)
        logger.debug("Existing target [" + targetId + "] state is: " + ((TargetInstanceImpl)target).desc());
      
      // Change the IS_MASTER status only if it differs from the current one, or if a forwarder agent
      // target is set as master with a change counter
      if (isMaster != target.isMaster() || 
          (isMaster && counter > 0 && ForwarderManager.isForwarderAgentType(targetId)))
      {
        lockTargetsForWrite();
        try
        {
          // The tracker installed here is cleared in the finally block below.
          createNewTopLevelOperation(new TargetOperationTracker(1, "Set Target Master Status", "STMS"));
          
          if (logger.isDebugEnabled())
            logger.debug("Setting target [" + targetId + "] IS_MASTER status to: " + isMaster);
          
          TargetInstanceImpl newTarget;
          try
          {
            // Any failure while building the replacement instance is rethrown as a
            // PersistException.
            newTarget = createNewTargetInstance(targetId, true);
          }
          catch (Exception e)
          {
            throw new PersistException("Couldn't create a new target instance", e);
          }
          
          // checking if a new target instance is created or not
          if (newTarget.getRuntimeVersion() == target.getRuntimeVersion())
          {
            throw new IllegalStateException("New target instance is the same as the old one: " + newTarget);
          }
          newTarget.setIsMaster(isMaster);
          logger.info("IS_MASTER state for target [" + targetId + "] is set to: " +  isMaster + " (counter=" + counter + ")");
         
          // target event
          TargetEventManager.getInstance().addEvent(targetId, TargetEventManager.LEVEL.INFO, "TE5", Boolean.toString(isMaster), counter);  
          
          traceTarget(newTarget);
          // Changes are saved before the upload; the upload waits 0, so a timeout is impossible
          // and would be rethrown as IllegalStateException.
          saveChangesToTargetsXML();
          if (isMaster)
          {
            try
            {
              newTarget.uploadTargetInfo(0);
            }
            catch (TargetInstanceImpl.UploadTimeoutException e)
            {
              // should never happen - we pass zero as timeout
              throw new IllegalStateException("Got a timeout when waitTime is zero for: " + newTarget, e);
            }
          }
          
          TargetModifyEvent event;
          // A positive counter is sent to listeners as a COUNTER attribute on an extended modify
          // event.
          if (counter > 0)
          {
            Map<String, java.lang.Object> attributes = Collections.singletonMap("COUNTER", counter);
            event = new ExtendedTargetModifyEvent(newTarget, target, TargetEvent.Operation.SET_IS_MASTER, originationTS, attributes); 
            
          }
          else
          {
            event = new TargetModifyEvent(newTarget, target, TargetEvent.Operation.SET_IS_MASTER, originationTS);
          }
          
          // notify about the modification of the target
          notifyModifiedTarget(event, false);
          notifyModifiedTarget(event, true);
        }
        catch (PersistException e)
        {
          if (logger.isDebugEnabled())
            logger.debug("Got an error while setting IS_MASTER state", e);
          
          throw e;
        }
        catch (RuntimeException e)
        {
          if (logger.isDebugEnabled())
            logger.debug("Got an error while setting IS_MASTER state", e);
          
          throw e;
        }
        finally
        {
          // Runs even on failure; the write lock is released here, before the per-target lock in
          // the outer finally, the reverse of the order they were taken.
          curTargetOperation = null;
          
          unlockTargets();
        }
      }
      else if (logger.isDebugEnabled())
        logger.debug("Target [" + targetId + "] IS_MASTER status is already set (no change)");
    }
    catch (NoSuchTargetException e)
    {
      if (logger.isDebugEnabled())
        logger.debug("Got an error while setting IS_MASTER state", e);
      
      throw e;
    }
    finally
    {
      unlockTarget(targetId);
    }
  }
  
  private void lockTarget(TargetID id)
  {
    targetLocks.lock(id.toString());
  }
  
  private void unlockTarget(TargetID id)
  {
    targetLocks.unlock(id.toString());
  }
  
  /**
   * Called when a new session is started.  This connects the snapshot
   * of the targets that will be seen by this session to the session itself
   * @param sessId
   */
  public void startSession(String sessId)
  {
    if (StringUtils.isEmpty(sessId))
      throw new IllegalArgumentException("Empty session Id");
    
    SessionRef sessionRef = null;
    synchronized (targetMap)
    {
      synchronized (sessions)
      {
        try
        {
          sessionRef = sessions.get(sessId);
          if (sessionRef == null)
          {
            if (!currentSnapshot.isEmpty())
            {
              if (currentSnapshot.getRefCount() == 0)
              {
                // the current snapshot is not referenced by any session, so it is removed from the snapshots list
                snapshots.remove(currentSnapshot);                  
              }
              // we create a new snapshot for the sessions started from now on
              currentSnapshot = new Snapshot();
            }

            // set this session's snapshot to the current snapshot
            sessionRef = new SessionRef(currentSnapshot, null);
            sessions.put(sessId, sessionRef);
            
            // attach this session to said snapshot
            currentSnapshot.attachSession();
    
            if (logger.isDebugEnabled())
              logger.debug("Session " + sessId + " snapshot is " + System.identityHashCode(currentSnapshot) + " (" + currentSnapshot.getRefCount() + ")");
            // task local set only on the first start of the session; further starts only add a reference
            taskCurrentSession.set(sessId);
          }
          else
          {
            if (logger.isDebugEnabled())
              logger.debug("TM: adding a reference to session " + sessId + " (refCount=" + (sessionRef.getRefCount() + 1) + ")");
          }
          sessionRef.addRef();
        }
        catch (Throwable e)
        {
          String errMsg = "Error when starting a new session";
          logger.error(errMsg, e);
          GeneralUtils.throwUncheckedException(errMsg, e);
        }
      }
    }
    
    // The description is computed outside the locks and only once per session: the task name when
    // running in a task, otherwise the caller found in the stack, otherwise "unknown".
    if ((sessionRef != null) && (sessionRef.getDescription() == null))
    {
      TaskFuture<?> taskFuture = CurrentTask.getFuture(0);
      String desc;
      if (taskFuture == null)
      {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        StackTraceElement trace = null;
        for (int i = 0 ; i < stackTraces.length ; ++i)
        {
          String className = stackTraces[i].getClassName();
          boolean isEMClassName = className.startsWith("oracle.sysman.");
          // The prefix test also skips nested classes of TargetManager, whose names start with its
          // name followed by "$".
          if (!className.startsWith(TargetManager.class.getName()) && isEMClassName)
          {
            trace = stackTraces[i];
            break;
          }
        }
        
        // Falls back to frame 1 because frame 0 is normally Thread.getStackTrace itself.
        if ((trace == null) && (stackTraces.length > 1))
          trace = stackTraces[1];
       
        if (trace != null)
        {
          desc = "Caller: " + trace.getClassName() + "#" + trace.getMethodName();
        }
        else
          desc = "unknown";
      }
      else
      {
        desc = "Task: " + taskFuture.getName();
      }
      
      sessionRef.setDescription(desc);
    }
    
    if (logger.isDebugEnabled())
      logger.debug("Target Manager session " + sessId + " started by " + sessionRef.getDescription());
  }
  
  /**
   * Returns the session found in the task local session 
   * @return Returns the session found in the task local session 
   */
  public String getCurrentSession()
  {
    return taskCurrentSession.get();
  }
  /**
   * Called when a session is ended.  This ends the reference of the session to the target snapshot
   * that the session used to see
   * @param sessId
   */
  public void endSession(String sessId)
  {
    if (StringUtils.isEmpty(sessId))
      throw new IllegalArgumentException("Empty session Id");
    
    synchronized (targetMap)
    {
      synchronized (sessions)
      {
        try
        {
          // the session might not exist
          SessionRef sessionRef = sessions.get(sessId);
          if (sessionRef == null)
          {
            if (logger.isDebugEnabled())
              logger.debug("Not ending a non-existing session " + sessId);
            return;
          }
          
          endSessionRef(sessId, sessionRef, false);
        }
        catch (Exception e)
        {
          String errMsg = "Error when ending a session";
          logger.error(errMsg, e);
          GeneralUtils.throwUncheckedException(errMsg, e);
        }
      }
    }
    
    // clean up what is no longer referenced by any session
    targetsCleanupHandler.doCleanup();

    targetSessionCache.remove(sessId);
  }
  
  /**
   * Returns a collection of open sessions in target manager
   * @return a collection of open sessions in target manager
   */
  public Collection<String> getActiveSessions()
  {
    ArrayList<String> result;
    
    synchronized (sessions)
    {
      result = new ArrayList<String>(sessions.keySet());
    }
    
    return result;
  }
  /**
   * Limited administrative access to the TargetManager singleton (for internal use only).
   */
  private final TMAdministration admin=new TMAdministrationImpl();

  /**
   * Implementation of AddTargetResult.
   */
  private static class AddTargetResultImpl extends TargetResultImpl implements AddTargetResult {
   /**
    * Holds the code after maskExternalCode has run, so getBrokenCode never returns the raw value
    * that was passed to the setter.
    */
   private int brokenCode;
   private String brokenReason;
   private TargetInstance instance;


    public AddTargetResultImpl() {
      super();
    }

    @Override
    public int getBrokenCode() {
      return brokenCode;
    }
    public void setBrokenCode(int brokenCode) {
      this.brokenCode = TargetBroken.maskExternalCode(brokenCode);
    }
    @Override
    public String getBrokenReason() {
      return brokenReason;
    }
    public void setBrokenReason(String brokenReason) {
      this.brokenReason = brokenReason;
    }
    @Override
    public TargetInstance getInstance() {
      return instance;
    }
    public void setInstance(TargetInstance instance) {
      this.instance = instance;
    }

    @Override
    public String toString() {
      return "AddTargetResultImpl [instance=" + instance + ", brokenCode=" + brokenCode + ", brokenReason="
          + brokenReason + ", getError()=" + getError() + ", getID()=" + getID() + "]";
    }

  }

  /**
   * A narrow set of cleanup and session counters, reached through getAdminInterface, that does not
   * expose the whole manager.
   */
  public interface TMAdministration {
    public void doTargetCleanup();
    public int getNumberOfSessions();
    public int getNumberOfSnapshots();
    public boolean isSessionActive(String sessionId);
    public int getNumberOfTargetsForCleanup();

  }


  /**
   * Adds correlation key rows to an AddTargetResult, so each entry keeps the instance, error and
   * broken details of its target.
   */
  public interface ComputeCorrKeysResult extends AddTargetResult {

    public List<String[]> getCorrelationKeys();

    /**
     * @return number of rows skipped while computing the correlation keys
     */
    public int getSkippedRows();

  }

  /**
   * Fails fast with NoSuchTargetTypeException when the type name is unknown; otherwise deployment
   * and its persistence errors come from MetricExtensionManager.
   */
  public void deployMetricExtension(String targetTypeName, String name, String version, InputStream stream) throws PersistException, InvalidMetadataException, NoSuchTargetTypeException, ExtensionStateException {
    TargetType targetType = getTargetType(targetTypeName);
    if(targetType == null) {
      throw new NoSuchTargetTypeException(targetTypeName);
    }
    MetricExtensionManager.getInstance().deploy(targetType, name, version, stream);
  }

  /**
   * Errors are caught per target, so one bad id does not stop the rest; an empty map means every
   * attach worked. For example, targets [A, B] with B unknown gives {B: NoSuchTargetException}. A
   * repeated id keeps only the last exception for that id.
   */
  public Map<TargetID, Exception> attachMetricExtension(String name, String version,
      List<TargetID> targets, boolean startCollecting) {
    Map<TargetID,Exception> exceptions = new HashMap<TargetID, Exception>();
    for(TargetID targetId:targets) {
      try {
        TargetType targetType = getTargetType(targetId.getTypeName());
        if(targetType == null) {
          throw new NoSuchTargetTypeException(targetId.getTypeName());
        }
        TargetInstance tio;
        // Uses the unfiltered lookup, so any target in the manager counts as existing for this
        // check.
        if((tio=getTargetNoFiltering(targetId)) == null) {
          throw new NoSuchTargetException(targetId);
        }
        MetricExtensionManager.getInstance().attach(name, version, targetType, tio, startCollecting);
      }catch(Exception e) {
        exceptions.put(targetId, e);
      }
    }
    return exceptions;
  }

  /**
   * Checks only that the target exists, not its type, then detaches; failures are gathered per
   * target just as in attachMetricExtension.
   */
  public Map<TargetID, Exception> detachMetricExtension(String name, List<TargetID> targets) {
    Map<TargetID, Exception> exceptions = new HashMap<TargetID, Exception>();
    for(TargetID t:targets) {
      try {
        if(getTargetNoFiltering(t) == null) {
          throw new NoSuchTargetException(t);
        }
        MetricExtensionManager.getInstance().detach(name, t);
      }catch(Exception e) {
        exceptions.put(t, e);
      }
    }
    return exceptions;
  }

  public void undeployMetricExtension(String targetTypeName, String name, String version) throws MetricExtensionManager.NoSuchMetricExtensionExists, PersistException, MetaDataProcessingException, NoSuchTargetTypeException, ExtensionStateException{
    TargetType targetType = getTargetType(targetTypeName);
    if(targetType == null) {
      throw new NoSuchTargetTypeException(targetTypeName);
    }
    MetricExtensionManager.getInstance().undeploy(targetType, name, version);
  }

  /**
   * Throws for an unknown type instead of returning false, so callers can tell a missing type from
   * an undeployed extension.
   */
  public boolean isMetricExtensionDeployed(String targetTypeName, String name, String version) throws NoSuchTargetTypeException {
    TargetType targetType = getTargetType(targetTypeName);
    if(targetType == null) {
      throw new NoSuchTargetTypeException(targetTypeName);
    }
    return MetricExtensionManager.getInstance().isDeployed(targetType, name, version);
  }

  /**
   * The target itself is not looked up here; only its type is checked before the question goes to
   * MetricExtensionManager.
   */
  public boolean isMetricExtensionAttached(TargetID targetId, String name, String version) throws NoSuchTargetException, NoSuchTargetTypeException {
    TargetType targetType = getTargetType(targetId.getTypeName());
    if(targetType == null) {
      throw new NoSuchTargetTypeException(targetId.getTypeName());
    }
    return MetricExtensionManager.getInstance().isAttached(targetId, targetType, name, version);
  }

  public Collection<TargetAssociationInstance> getAssociationsForTarget(TargetID target){
	  return associationHandler.getAllAssociationsForTarget(target);
  }

  /**
   * Follows outgoing links and collects their to targets where the association name matches;
   * assocName must not be null because equals is called on it.
   */
  public Collection<TargetID> getAssociatedTargets(TargetID targetId,String assocName){
      Collection<TargetID> result = new ArrayList<TargetID>();
      for (TargetAssociationInstance association : getAssociationsForTarget(targetId)) {
          if(assocName.equals(association.getName())){
              result.add(association.getToTarget());
          }
      }
      
      return result;
  }

  /**
   * Walks the same associations as getAssociatedTargets but collects the from side of each
   * matching link.
   */
  public Collection<TargetID> getFromAssociatedTargets( TargetID targetId, String assocName){
	  	Collection<TargetID> result = new ArrayList<TargetID>();
	    for (TargetAssociationInstance association : getAssociationsForTarget(targetId)) {
	    	if(assocName.equals(association.getName())){
	    		result.add(association.getFromTarget());
	    	}
	    }   
	    return result;
  }

    /**
     * A null collection from the handler gives an empty list; otherwise the loop locks on the
     * returned collection so that it can copy the from targets while other threads may change it.
     */
    public Collection<TargetID>  getIncomingAssociatedTargets( TargetID targetId, String assocName){
    	Collection<TargetID> targetList = new ArrayList<TargetID>();
    	Collection<TargetAssociationInstance> targetAssocList = associationHandler.getIncomingAssociatedTargets(targetId,assocName);
    	
    	if(targetAssocList != null){
	    	synchronized(targetAssocList){
		    	for(TargetAssociationInstance assocInstance:targetAssocList){
		    		targetList.add(assocInstance.getFromTarget());
		    	}
	    	}
    	}
    	    	
        return targetList;
    }

  /**
   * Adds the targets for testing, then collects each target's test metrics one at a time. The
   * first failing metric sets the error on that target's result and skips its remaining metrics.
   * Targets whose add failed have a null instance and keep their add result unchanged.
   */
  public AddTargetResult[] monitorTestForTargets(String... targetsXml)
      throws MetadataLoadingException, PersistException,
        TimeoutException, InterruptedException,TargetOperationUnavailableException {
    AddTargetResultImpl[] results = addTargetsImpl(targetsXml, null, true, false);

    List<TargetID> toRemove = new ArrayList<TargetID>();
    try {
      for(int i = 0; i < results.length; i++) {
        TargetInstance targetInstance = results[i].getInstance();
        if(targetInstance != null) {
          TargetID tId = targetInstance.getID();
          toRemove.add(tId);

          // allows faults to be injected filtered by TARGET_TYPE, TARGET_NAME
          DiagEventsManager.getInstance().checkEvent("TM_TestTarget","TARGET_NAME",tId.getName(),"TARGET_TYPE",tId.getTypeName());

          ArrayList<DataItemId> testMetrics = targetInstance.getAllTestMetrics();

          for(DataItemId d:testMetrics) {

            // allows faults to be injected filtered by TARGET_TYPE, TARGET_NAME, METRIC_NAME
            DiagEventsManager.getInstance().checkEvent("TM_TestMetric",
                "TARGET_NAME", tId.getName(),
                "TARGET_TYPE", tId.getTypeName(),
                "METRIC_NAME",d.getDataItemId());

            try {
              RTMCollection.getRTMRequest(targetInstance, d.getDataItemId(), null, null, null);
            }catch(Exception e) {
              results[i].setError(e);
              // Only the first metric error is kept, so later metrics of this target are not
              // tried.
              break;
            }
          }
        }
      }
    }finally {
      // Removal happens even when a metric or diagnostic check throws, so test targets never stay
      // in the map after this method.
      TargetID[] removeIds = toRemove.toArray(new TargetID[toRemove.size()]);
      removeTargetsImpl(removeIds, true);
    }

    return results;
  }

  /**
   * Adds the targets temporarily and computes keys for each unbroken one in parallel through
   * LocalExecutor, then removes every added target, broken ones included, in the finally block.
   */
  public ComputeCorrKeysResult[] computeCorrelationKeysForTargets(String[] targetsXml)
      throws MetadataLoadingException, PersistException,
        TimeoutException, InterruptedException,TargetOperationUnavailableException {
    AddTargetResultImpl[] addResults = addTargetsImpl(targetsXml, null, true, false);
    final ComputeCorrKeysResultImpl[] results = new ComputeCorrKeysResultImpl[addResults.length];
    List<TargetID> toRemove = new ArrayList<TargetID>();
    List<Callable<Boolean>> taskList = new ArrayList<Callable<Boolean>>(addResults.length);
    try {
      for(int i = 0; i < addResults.length; i++) {

        // Copies the add result so that the returned entry also carries the add error, instance
        // and broken details.
        final ComputeCorrKeysResultImpl result = new ComputeCorrKeysResultImpl(addResults[i]);
        results[i] = result;

        TargetInstance targetInstance = result.getInstance();
        if(targetInstance != null) {
          toRemove.add(targetInstance.getID());

          // The id was already queued for removal above, so a broken target is still cleaned up
          // even though no task runs for it.
          if (targetInstance.isBroken())
            continue;

          Callable<Boolean> task = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
              computeCorrKeysForOneTarget(result);
              return true;
            }
          };
          taskList.add(task);
        }
      }

      LocalExecutor<Boolean> executor = new LocalExecutor<Boolean>(taskList);
      // The finally block runs only after this call returns, so no task reaches a target that has
      // been removed.
      executor.executeTasks(true);
    }finally {
      TargetID[] removeIds = toRemove.toArray(new TargetID[toRemove.size()]);
      removeTargetsImpl(removeIds, true);
    }

    return results;
  }



  /**
   * Works on targets that are already managed, so nothing is added or removed. A null array
   * returns null, unknown ids get NoSuchTargetException, and broken targets get their broken code
   * and reason without computing. Each remaining target is computed in parallel and raises a TE48
   * event with its result.
   */
  public ComputeCorrKeysResult[] computeCorrelationKeysForTargets(TargetID[] targetIds)
      throws MetadataLoadingException, PersistException,
        TimeoutException, InterruptedException,TargetOperationUnavailableException{
        if (targetIds == null)
            return null;
        final ComputeCorrKeysResultImpl[] results = new ComputeCorrKeysResultImpl[targetIds.length];
        List<Callable<Boolean>> taskList = new ArrayList<Callable<Boolean>>(targetIds.length);


    for(int i = 0; i < results.length; i++) {
      ComputeCorrKeysResultImpl result = new ComputeCorrKeysResultImpl();
      results[i] = result;

      final TargetInstance targetInstance = getTargetNoFiltering(targetIds[i]);
      if(targetInstance == null) {
          result.setError(new NoSuchTargetException(targetIds[i]));
      } else {
        result.setInstance(targetInstance);
        result.setId(targetInstance.getID());

        if (targetInstance.isBroken()) {
          result.setBrokenCode(targetInstance.getBrokenCode());
          result.setBrokenReason(targetInstance.getBrokenReason());
          continue;
        }

        // The anonymous Callable can only capture final locals, so the id and result are copied
        // into final variables.
        final TargetID targetId = targetIds[i];
        final ComputeCorrKeysResultImpl finalResult = result;
        Callable<Boolean> task = new Callable<Boolean>() {
          @Override
              public Boolean call() throws Exception {
            logger.info("Computing correlation keys for " + targetInstance);
            computeCorrKeysForOneTarget(finalResult);
            TargetEventManager.getInstance().addEvent(targetId, TargetEventManager.LEVEL.INFO, "TE48", finalResult);
                    return true;
                }
        };
        taskList.add(task);

        }
    }

        LocalExecutor<Boolean> executor = new LocalExecutor<Boolean>(taskList);
        executor.executeTasks(true);


    return results;
  }

  public boolean isShutdown() {
    return this.shutdown;
  }
  /**
   * @return Those target types which were changed and will require AGENT_META reinstantiation
   */
  public synchronized TargetTypeInfo[] getPatchedTargetTypes() {
    String value = StateMgr.getInstance().stateGetNoCache(createTTMDKey());
    if(logger.isDebugEnabled())
      logger.debug("Loaded STATE_TTMD state ["+value+"]");
    Map<String, String> state = PropertiesEncoderDecoder.decodePairs(value);
    List<TargetTypeInfo> result = new ArrayList<TargetTypeInfo>();
    // When decoding yields null, all current versions are saved and nothing is reported as
    // patched.
    if(state == null) {
      updateTargetMetaVersionState();
    }else {
      boolean needtoUpdate = false;
      Map<String, String> updatedState = new HashMap<String, String>();
      synchronized(targetTypeMDRecords) {
	      for(TargetTypeInfo tti: this.targetTypeMDRecords.values()) {
	        String stateVer = state.get(tti.getName());
	        if(stateVer != null) { // known target type, possibly patched
	          if(!tti.getVersion().equals(stateVer)) {
	            result.add(tti);
	            if(logger.isDebugEnabled())
	              logger.debug("Type "+tti.getName()+" was patched (old version="+stateVer+", new version="+tti.getVersion()+")");
	          }
	          // The stored version is kept on purpose, so that a patched type is not marked as
	          // handled at this point.
	          updatedState.put(tti.getName(), stateVer);
	        }else {// new target type
	          updatedState.put(tti.getName(), tti.getVersion());
	          needtoUpdate = true;
	        }
	      }
      }

      // The state is rewritten only when a new type appears; if only patched types differ, the
      // stored state is left as it is.
      if(needtoUpdate) {
        updateTargetMetaVersionStateImpl(createTTMDKey(), updatedState);
        if(logger.isDebugEnabled())
          logger.debug("STATE_TTMD state was updated only for NEW target types"+(result.isEmpty()?"":" (there are "+result.size()+" patched types that will be updated after first ping)"));
        if(logger.isTraceEnabled())
          if(!result.isEmpty())
            logger.trace("STATE_TTMD patched types are: "+result);
      }
    }
    return result.toArray(new TargetTypeInfo[result.size()]);
  }


  /**
   *  Updates the state which holds the target types with their versions.
   *  In case of empty targetTypeMDRecords the state key will be removed.
   */
  public void updateTargetMetaVersionState() {
      StateMgr.StateKey key = createTTMDKey();
	  Map<String, String> newState;
	  synchronized(targetTypeMDRecords) {
        if (targetTypeMDRecords.isEmpty() ) {
          if(logger.isDebugEnabled()) logger.debug("Deleting STATE_TTMD state");
          StateMgr.getInstance().deleteStateEntry(key);
          return;
        }
        if(logger.isTraceEnabled())
	  	      logger.trace("Will update STATE_TTMD with "+targetTypeMDRecords);
	      newState = new HashMap<String, String>();
	      for(TargetTypeInfo tti: this.targetTypeMDRecords.values()) {
	    	  newState.put(tti.getName(), tti.getVersion());
	      }
      }
      updateTargetMetaVersionStateImpl(key, newState);
  }

  @Override
  public TMComponentProgressInfo getStepInfo() {
    TargetOperationTracker tracker = curTargetOperation;
    if (tracker != null){
        return new TMComponentProgressInfo(tracker.getOperationDesc(), 0);
    }

    return null;
  }

  @Override
  public int getNumOfSteps() {
    TargetOperationTracker tracker = curTargetOperation;
    if (tracker != null){
        return tracker.getTotalOperationNum();
    }
    return 0;
  }

  /**
   * Returns null when no target operation is in progress.
   */
  public String getCurOperationId() {
    TargetOperationTracker tracker = curTargetOperation;
    if(tracker != null) {
      return tracker.getOperId();
    }
    return null;
  }

  /**
   * A null id does nothing. The method sets its own tracker only if no operation is already
   * tracked, and it always restores the previous tracker and releases the write lock. A fully
   * loaded target is replaced by a clone with recomputed metrics; any other target is recalculated
   * dynamically and read again from the map.
   */
  public void recalculateMetrics(TargetID targetId) throws Exception {
    if(targetId == null){
        return;
    }
    long originationTS = System.currentTimeMillis();
    // Taken before the lookup, so the target cannot be swapped out between the get and the
    // replacement.
    lockTargetsForWrite();
    TargetOperationTracker oldTracker = curTargetOperation;
    try {
      if(oldTracker == null) {
        curTargetOperation = new TargetOperationTracker(1, "Recompute Target Metrics", "RTMT");
      }
      if(logger.isDebugEnabled()) logger.debug("Recalculating ["+targetId+"] metrics ");

      TargetInstanceImpl target = targetMap.get(targetId);
      if(target == null) {
        throw new NoSuchTargetException(targetId);
      }
      TargetInstanceImpl newTarget = null;
      if(target.isDPFullyLoaded()) {
        try {
          newTarget = target.metricsClone();
          updateTargetsMap(target,newTarget);
        }catch(CloneNotSupportedException e) {
          throw new PersistException("Can't create new instance",e);
        }
      }else {
        // target not fully loaded: recalculate it dynamically
        AddTargetResult result = recalculateDynamic(target.getID(), true);
        if(result.getError() != null) {
          // Passes the dynamic recalculation error on to the caller, and the finally block still
          // unlocks.
          throw result.getError();
        }
        // The dynamic path replaces the map entry itself, so the new instance has to be read again
        // from the map.
        newTarget = targetMap.get(targetId);
      }

      TargetModifyEvent event = new TargetModifyEvent(newTarget, target, TargetEvent.Operation.RECALC_METRICS, originationTS);
      // Notifies listeners twice with the same event, once with false and once with true for the
      // second argument.
      notifyModifiedTarget(event, false);
      notifyModifiedTarget(event, true);
    } finally {
        // Puts back any outer tracker, so a nested call does not erase the caller's progress
        // reporting.
        curTargetOperation = oldTracker;
        unlockTargets();
    }
  }

  public java.lang.Object getTMandTIOOperLock() {
    return tmAndTioOperationLock;
  }

  public static TargetID createTestTargetID(TargetID targetId) {
      return createTestTargetID(targetId.getTypeName(), targetId.getName());
  }

  /**
   * Makes a separate id by appending "__T__" to the name; for example type "host" with name "h1"
   * becomes name "h1__T__".
   */
  public static TargetID createTestTargetID(String targetType, String targetName) {
    return TargetID.generateID(targetType,targetName+"__T__");
  }


  public TMAdministration getAdminInterface() {
    return admin;
  }


  /**
   * Drops one reference. At zero or below, the snapshot is detached; outside cleanup the session
   * is also removed, currentSnapshot is cleared once no sessions remain, and the task's session id
   * is cleared. For example, a count of 2 drops to 1 and only logs, while a count of 1 ends the
   * session.
   */
  private void endSessionRef(String sessId,SessionRef sessionRef, boolean inCleanup) {
    sessionRef.removeRef();
    if(sessionRef.getRefCount() <= 0) {
      Snapshot snapshot = sessionRef.getSnapshot();
      snapshot.dettachSession();
      // During cleanup the sessions map and the task-local value are not changed here.
      if(!inCleanup) {
      	sessions.remove(sessId);
        if(sessions.isEmpty()) {
          currentSnapshot.clear();
        }
        taskCurrentSession.remove();
      }
      if(logger.isDebugEnabled())
        logger.debug("Target Manager session "+sessId+" ended");
    }else {
      if(logger.isDebugEnabled())
        logger.debug("TM: removing a reference from session "+sessId+" ("+sessionRef.getRefCount()+" references left)");
    }
  }


  // Increments and returns the shared DP computer counter.
  private synchronized int nextDPComputerCounter() {
    // Pre-increment, so the first value returned is 1.
    return ++dpComputercounter;
  }

	/**
	 * Resolves the target's type, looks up its correlation-keys metric, runs a real-time
	 * collection for it and keeps each two-column row as a key/value pair. Every exception,
	 * including a missing type or metric, ends up in result.setError, so callers must check the
	 * result for an error rather than catch.
	 */
	private void computeCorrKeysForOneTarget(ComputeCorrKeysResultImpl result)
	{
		try
		{
			TargetInstance targetInstance = result.getInstance();
			if (logger.isDebugEnabled())
			{
				logger.debug("TM.computeCorrelationKeysForTarget: computing corrleation keys for: " + targetInstance);
			}

			TargetType type = targetInstance.getType();
			if (type == null)
			{
				throw new NoSuchTargetTypeException(targetInstance.getID().getTypeName());
			}

			DataItemId dataItem = type.getTypeDataItems().getCorrelationKeysMetric();
			if (dataItem == null)
			{
				throw new NoSuchMetricException();
			}

			CollectionResult collectionResult = RTMCollection.getRTMRequest(targetInstance,
					dataItem.getDataItemId(), null, null, null);

			// Example: 3 rows where one has 3 columns gives count 3, two pairs and skipped 1.
			Iterator<CollectionRow> rowIterator = collectionResult.getCollectionRow();
			List<String[]> corrKeys = new LinkedList<>();

			int count = 0;				// just for debug
			int skipped = 0;
			while (rowIterator.hasNext())
			{
				count++;
				CollectionRow row = rowIterator.next();

				// only key/value rows are used
				if (row.getColumnCount() != 2)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("TM.computeCorrelationKeysForTarget: Ignoring a row with " + row.getColumnCount() + " columns");
					}
					skipped++;
					continue;
				}

				// A null collection value becomes a null entry in the pair, because
				// getCVStringValue returns null for it.
				String[] pair = { getCVStringValue(row.getCollectionValueIdx(0)),
						getCVStringValue(row.getCollectionValueIdx(1)) };
				corrKeys.add(pair);

			}

			if (logger.isDebugEnabled())
			{
				logger.debug("TM.computeCorrelationKeysForTarget: Finished computing correlation keys ("
						+ count + " rows, " + corrKeys.size() + " results, " + skipped + "skipped)");
			}
			result.setCorrelationKeys(corrKeys);
			result.setSkippedRows(skipped);
		}
		catch (Exception e)
		{
			result.setError(e);
		}
	}

	/**
	 * Encodes the whole map as one string and upserts it under the given key, replacing the
	 * previous value; createTTMDKey builds the key used for this state.
	 */
	private void updateTargetMetaVersionStateImpl(StateMgr.StateKey key, Map<String, String> newState)
	{
		String value = PropertiesEncoderDecoder.encodePairs(newState);
		StateMgr.getInstance().upsertStateEntry(key, value, false);
		if (logger.isDebugEnabled())
		{
			logger.debug("Updating STATE_TTMD state with [" + value + "]");
		}
	}

	/**
	 * Returns null when the target has no current instance, the existing instance when it is
	 * already presumed down, and otherwise a new copied instance marked down; the old instance
	 * itself is never changed.
	 */
	private TargetInstance markCurrentTargetAsDown(TargetID targetId) throws PersistException,
			NoSuchTargetException
	{
		GeneralUtils.checkNullArg(targetId, "Null targetId");
		lockTargetsForWrite();
		TargetInstanceImpl newTarget = null;
		try
		{
			// Must follow the lock; createNewTopLevelOperation throws if another tracker is still
			// registered.
			createNewTopLevelOperation(new TargetOperationTracker(1, "Mark Target is DOWN", "MTD"));
			if (logger.isDebugEnabled())
			{
				logger.debug("Setting target [" + targetId + "] status as DOWN");
			}
			TargetInstance target = getTargetNoFiltering(targetId);
			if (target == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Target " + targetId + " doesn't have a current instance (session="
							+ getCurrentSession() + ") to mark as DOWN");
				}
				return null;
			}
			if (target.isPresumedDown())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Target [" + targetId + "] status is already set to DOWN (no change)");
				}
				return target;
			}
			try
			{
				newTarget = createNewTargetInstance(targetId, true/* copy */);
			}
			catch (NoSuchTargetException e)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Target " + targetId + " doesn't have a current instance (session="
							+ getCurrentSession() + ") to mark as DOWN");
				}
				return null;
			}
			catch (Exception e)
			{
				throw new PersistException("Couldn't create a new target instance", e);
			}
			// A copy with the same runtime version as the current instance means no new instance
			// was created, so marking it would act on the live one.
			if (newTarget.getRuntimeVersion() == target.getRuntimeVersion())
			{
				throw new IllegalStateException("New target instance is the same as the old one: "
						+ newTarget);
			}

			newTarget.markAsDown();
		}
		finally
		{
			//
			// Unlock
			//
			this.curTargetOperation = null;
			unlockTargets();
		}
		assert newTarget != null;
		return newTarget;
	}

	/**
	 * Adds or modifies the targets defined by the given XML definitions.
	 *
	 * @param targetsXml
	 * @param startCollections
	 * @param testTargets
	 * @param noWaitForLock
	 * @return one result per definition
	 * @throws MetadataLoadingException
	 * @throws PersistException
	 * @throws TimeoutException
	 * @throws InterruptedException
	 * @throws TargetOperationUnavailableException
	 *             If the TargetManager was shut down or the target lock could not be taken in time.
	 */
	private AddTargetResultImpl[] addTargetsImpl(String[] targetsXml, boolean[] startCollections,
			boolean testTargets, boolean noWaitForLock) throws MetadataLoadingException, PersistException,
			TimeoutException, InterruptedException, TargetOperationUnavailableException
	{
		// Checked before argument validation and before taking any lock, so a shut-down manager
		// fails fast.
		if (isShutdown())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Ignoring request to add targets as TM is in shutdown mode");
			}
			throw new TargetOperationUnavailableException("The TargetManager was shutdown");
		}

		DiagEventsManager
				.getInstance()
				.checkEvent("TM_AddTargets", "IS_TEST_TARGETS", Boolean.toString(testTargets),
						"WAIT_FOR_LOCK", Boolean.toString(!noWaitForLock));

		GeneralUtils.checkNullArg(targetsXml, "null targetsXml");
		// startCollections may be null, meaning no definition starts collections; otherwise it is
		// parallel to targetsXml.
		if (startCollections != null
				&& targetsXml.length != startCollections.length)
		{
			throw new IllegalArgumentException("Mismatch array sizes (" + targetsXml.length + " and "
					+ startCollections.length + ")");
		}
		// An empty batch returns without locking or registering an operation.
		if (targetsXml.length == 0)
		{
			return new AddTargetResultImpl[0];
		}

		AddTargetResultImpl[] results = null;

		// The masked copies are what the debug logs print; parsing always uses the raw XML.
		String[] maskedXml = new String[targetsXml.length];
		for (int i = 0; i < maskedXml.length; i++)
		{
			maskedXml[i] = maskPropertiesValue(targetsXml[i]);
		}

		//
		// Lock
		//
		if (noWaitForLock)
		{
			// Example: a configured value of 0 or below gives a 1 ms wait; the default waits 500
			// ms and then fails with TargetOperationUnavailableException.
			int waitInMsec = Math.max(1, addTargestNoWaitLockTO.get());
			if (!lockTargetsForWriteFixWait(waitInMsec))
			{
				throw new TargetOperationUnavailableException("pending targets operation is still pending");
			}
		}
		else
		{
			lockTargetsForWrite();
		}

		try
		{
			// we are registering as the current operation
			createNewTopLevelOperation(new TargetOperationTracker(3, "Add Targets", "ADDT"));
			// Taken before any addition; for example 200 existing targets and 10 new ones give a
			// ratio of 20, which exceeds the default 10.
			int numberCurrentTargets = targetMap.size();
			int targetsToAdd = targetsXml.length;
			// Test targets skip both auto-tuning and instance validation.
			if (!testTargets)
			{
				updateAutoTune(numberCurrentTargets, targetsToAdd);

				validateTargetInstances();
			}

			results = new AddTargetResultImpl[targetsXml.length];
			List<SavedTargetOperation> targetOps = new LinkedList<>();
			//
			// Create ops
			// * mark replaced targets for cleanup
			//
			// value: whether the target replaces an existing one
			Map<TargetID, Boolean> participateTargets = new HashMap<>();
			// One loader serves the whole batch and is finished after the loop, even when some
			// definitions failed.
			MetadataManager.Loader loader = MetadataManager.createLoader();
			for (int i = 0; i < targetsXml.length; ++i)
			{
				// This check is outside the per-definition try, so shutdown aborts the whole batch
				// instead of being recorded in one result.
				if (this.shutdown)
				{
					throw new IllegalStateException("TargetManager was shutdown");
				}

				// Created before the try so that every index has a result, even when its
				// definition fails to parse.
				results[i] = new AddTargetResultImpl();
				try
				{
					boolean startCollection = ((startCollections == null) ? false : startCollections[i]);

					if (logger.isDebugEnabled())
					{
						logger.debug("Adding a target from the following definition: {"
								+ maskedXml[i] + "} (start_collection=" + startCollection + ", testTarget="
								+ testTargets + ")");
					}
					if (targetsXml[i] == null)
					{
						throw new MetadataLoadingException("null target definition");
					}
					if (targetsXml[i].length() == 0)
					{
						throw new MetadataLoadingException("Empty target definition");
					}
					JaxbTarget jaxbTarget = loadTargetFromXML(targetsXml[i], loader);

					TargetID id = TargetID.generateID(jaxbTarget.getTYPE(), jaxbTarget.getNAME());
					// Test targets get a generated ID and their definition is renamed to match, so
					// they never find or replace a live target; testId keeps the original ID.
					TargetID testId = id;
					results[i].setId(id);
					SavedTargetOperation savedTarget = null;
					TargetInstanceImpl oldTarget;
					if (testTargets)
					{
						id = createTestTargetID(jaxbTarget.getTYPE(), jaxbTarget.getNAME());
						jaxbTarget.setNAME(id.getName());
						oldTarget = null;
					}
					else
					{
						oldTarget = targetMap.get(id);
					}
					// A second definition with the same ID in one batch gets a
					// DuplicateTargetException in its own result, while the first definition
					// proceeds.
					if (participateTargets.containsKey(id))
					{
						// Target already in the process of addition
						throw new DuplicateTargetException(id);
					}
					if (oldTarget != null)
					{
						//check identifiers
						if (oldTarget.getTargetIdentifier() != null
								&& !oldTarget.getTargetIdentifier().equals(jaxbTarget.getIDENTIFIER()))
						{
							throw new MetadataLoadingException(MetadataErrMsgID.EMA3_WRONG_IDENTIFIER,
									oldTarget.getID());
						}

						//
						// Modify target
						//

						// keep a non-master target from becoming a master
						if (!oldTarget.isMaster())
							jaxbTarget.setISMASTER("FALSE");

						// clean the stored state of an existing remote host target
						if (id.getTypeName().equals("host"))
						{
							if (logger.isDebugEnabled())
							{
								logger.debug("cleaning state for existing remote host target, id: " + id.getName());
							}
							RemotePluginManager.getInstance().cleanupRemoteHostState(id.getName());
						}
						savedTarget = new SavedTargetOperation(id, jaxbTarget, // new target
								oldTarget,
								startCollection, results[i], OperationType.ADD_TARGET);

						// TRUE marks a replacement, so the stored definition of this ID is dropped
						// when the definition set is rebuilt.
						participateTargets.put(id, Boolean.TRUE);
					}
					else
					{
						targetsCleanupHandler.handleAddTarget(id, jaxbTarget.getIDENTIFIER());
						//
						// New target
						//
						if (id.getTypeName().equals("host"))
						{
							// clean the stored state of a new remote host target
							if (logger.isDebugEnabled())
							{
								logger.debug("cleaning State for new remote host target, id: " + id.getName());
							}
							RemotePluginManager.getInstance().cleanupRemoteHostState(id.getName());
						}
						savedTarget = new SavedTargetOperation(id, jaxbTarget, // new target
								null, // old target
								startCollection, results[i],
								OperationType.ADD_TARGET);

						if (testTargets)
							savedTarget.setTestTarget(testId);

						// FALSE marks a new target; stored definitions are dropped only for IDs
						// marked TRUE.
						participateTargets.put(id, Boolean.FALSE);
					}
					if (!testTargets)
					{
						if (savedTarget.isModified())
						{
							logger.info("Modifing a target [" + savedTarget.getID() + "]");
							TargetEventManager.getInstance().addEvent(savedTarget.getID(),
									TargetEventManager.LEVEL.INFO, "TE1");
						}
						else
						{
							logger.info("Adding a new target [" + savedTarget.getID() + "]");
							TargetEventManager.getInstance().addEvent(savedTarget.getID(),
									TargetEventManager.LEVEL.INFO, "TE2");
						}
					}
					else
					{
						logger.debug("Adding a test target [" + savedTarget.getID() + "]");
					}
					targetOps.add(savedTarget);
				}
				catch (Exception e)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Bad target definition in add target: " + maskedXml[i], e);
					}
					results[i].setError(e);
				}
			}
			loader.finishLoading();

			// When every definition failed, nothing is saved; the outer finally still clears the
			// tracker and unlocks.
			if (targetOps.isEmpty())
			{
				return results;
			}

			// Phase order: static save, rewrite of the stored definition set, retry cancellation
			// for modified targets, dynamic save, then post-save actions; the tracker was created
			// with 3 and three phase-end reports follow.
			try
			{
				//
				// save static target data
				//
				saveTargetsStatic(targetOps, false, testTargets);

				//
				// report current op as finished
				//
				reportCurrOperationFinished();

				// Test targets are never written into the stored definition set.
				if (!testTargets)
					updateTargetsXmlWithSavedtargets(targetOps, participateTargets);

				for (SavedTargetOperation targetOp : targetOps)
				{
					if (targetOp.isModified())
					{
						// Only replaced targets have a pending retry cancelled before their
						// dynamic data is saved.
						this.cancelTargetRetry(targetOp.getID());
					}
				}

				saveTargetsDynamic(targetOps, testTargets);

				//
				// report again
				//
				reportCurrOperationFinished();

				// Post-save failures are only logged; each result then receives its new instance.
				executePostAddTargetsActions(targetOps);

				// done.
				reportCurrOperationFinished();
			}
			finally
			{
				// Runs even when a save phase throws, so every operation in the batch is marked
				// complete.
				markOperationsComplete(targetOps.toArray(EMPTY_OPER_ARRAY));
			}
		}
		catch (MetadataLoadingException e)
		{
			// Each catch below only logs at debug level and rethrows unchanged;
			// InterruptedException and TargetOperationUnavailableException are not caught and pass
			// straight through.
			if (logger.isDebugEnabled())
			{
				logger.debug("Got an error while adding targets", e);
			}
			throw e;
		}
		catch (PersistException e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Got an error while adding targets", e);
			}
			throw e;
		}
		catch (RuntimeException e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Got an error while adding targets", e);
			}
			throw e;
		}
		catch (TimeoutException e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Got an error while adding targets", e);
			}
			throw e;
		}
		finally
		{
			//
			// Unlock
			//
			this.curTargetOperation = null;
			// The tracker is cleared before unlocking, so the next writer to get the lock can
			// register its own operation.
			unlockTargets();
		}
		return results;
	}

	/**
	 * Enforces one active top-level operation; callers must clear curTargetOperation in a finally
	 * block, or every later operation fails here.
	 */
	private void createNewTopLevelOperation(TargetOperationTracker operation)
	{
		if (this.curTargetOperation != null)
		{
			throw new IllegalStateException("An existing target operation [" + this.curTargetOperation
					+ "] when trying to set a new one [" + operation + "]");
		}
		this.curTargetOperation = operation;
	}

	protected void reportCurrOperationFinished()
	{
		// Read once into a local, so a clear by another thread between the null check and the call
		// cannot cause a NullPointerException.
		TargetOperationTracker localCurTargetOperation = this.curTargetOperation;
		if (localCurTargetOperation != null)
		{
			localCurTargetOperation.reportOperFinished();
		}
	}

	private void executePostAddTargetsActions(List<SavedTargetOperation> targetOps)
	{
		executePostSaveActionOps(targetOps, true);
	}

	/**
	 * With the flag false, post-save actions are skipped but results still receive their new
	 * instances.
	 */
	private void executePostSaveActionOps(List<SavedTargetOperation> targetOps,
			boolean executePostSaveActions)
	{
		for (SavedTargetOperation targetOp : targetOps)
		{
			if (executePostSaveActions)
			{
				try
				{
					targetOp.executePostSaveActions();
				}
				catch (Exception e)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Post save actions for " + targetOp + " failed", e);
					}
				}
			}
			if (targetOp.getResult() != null)
			{
				targetOp.getResult().setInstance(targetOp.getNewTarget());
			}
		}
	}

	/**
	 * Does nothing unless trace logging is on; any Throwable while serializing falls back to a
	 * short message, so tracing never fails the caller.
	 */
	private void traceTarget(TargetInstanceImpl target)
			throws PersistException
	{
		if (logger.isTraceEnabled())
		{
			try
			{
				logger.trace("Target: " + target.desc() + ", definition: "
						+ JaxbUtils.serialize(target.getInstance()));
			}
			catch (Throwable e)
			{
				logger.trace("Fail to trace:" + target);
			}
		}
	}

	private StateMgr.StateKey createTTMDKey()
	{
		StateMgr.StateKey key = new StateMgr.StateKey("STATE_TTMD", "metadata");
		return key;
	}

	private String getCVStringValue(CollectionValue rowVal)
	{
		String val = null;
		if (rowVal != null)
		{
			val = rowVal.toString();
		}
		return val;
	}

	/**
	 * Rebuilds the stored definition set: it copies the agent token, keeps stored definitions not
	 * marked as replaced, then adds the binding of every operation saved without error. Example:
	 * stored {A, B} with B modified and C added gives {A, B', C}.
	 */
	private void updateTargetsXmlWithSavedtargets(List<SavedTargetOperation> targetOps,
			Map<TargetID, Boolean> participateTargets) throws PersistException
	{
		if (this.targetInstances == null)
		{
			throw new IllegalStateException("targetInstances is null");
		}
		JaxbTargetsWrapper newTgtInstances = new JaxbTargetsWrapper(new JaxbTargets());
		newTgtInstances.setAGENTTOKEN(this.targetInstances.getAGENTTOKEN());

		// keep the stored targets that are not replaced by this operation
		for (JaxbTarget t : this.targetInstances.values())
		{
			TargetID id = TargetID.generateID(t.getTYPE(), t.getNAME());
			if (!GeneralUtils.safeBooleanEval(participateTargets.get(id)))
			{
				JaxbTarget target = this.targetInstances.getTarget(id);
				newTgtInstances.putTarget(target);
			}
		}

		// add the targets that were saved without error
		for (SavedTargetOperation operation : targetOps)
		{
			if (operation.getResult() != null && operation.getResult().getError() == null)
			{
				newTgtInstances.putTarget(operation.getBinding());
			}
		}

		// Checked just before writing, so a shutdown during the save phases prevents the rewrite.
		if (this.shutdown)
		{
			throw new IllegalStateException("TargetManager was shutdown");
		}

		try
		{
			updateTargetsXML(null, newTgtInstances);
		}
		catch (PersistException e)
		{
			// drop the newly added targets from the map
			synchronized (this.targetMap)
			{
				for (SavedTargetOperation targetOp : targetOps)
				{
					if (!targetOp.isModified())
					{
						this.targetMap.remove(targetOp.getID());
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Float division, e.g. 5 current targets and 100 to add give 0.05, so large batches onto a
	 * small registry do not trigger auto-tuning; targetsToAdd is never zero here because empty
	 * batches return earlier.
	 */
	private void updateAutoTune(int numberCurrentTargets, int targetsToAdd)
	{
		float pct = (float) numberCurrentTargets / targetsToAdd;
		if (pct > autoTuneTargetAddition.get())
		{
			AutoTuneMgr.enableAuto();
		}
	}

    /**
     * Mutable per-id result filled by batch operations; error stays null unless the operation
     * recorded a failure for that id.
     */
    private static class TargetResultImpl implements TargetResult {
        private Exception error;
        private TargetID id;
        public TargetResultImpl() {
        }
        @Override
        public Exception getError() {
            return error;
        }
        public void setError(final Exception error) {
            this.error = error;
        }
        public void setId(final TargetID id) {
            this.id = id;
        }
        @Override
        public TargetID getID() {
            return id;
        }
        @Override
        public String toString() {
            return "TargetResultImpl [id=" + id + ", error=" + error + "]";
        }

    }

    /**
     * Removes each id in order and returns one result per id at the same index. Per-id failures go
     * into the results, while a PersistException from saving or a RuntimeException is logged and
     * rethrown. A shutdown manager throws TargetOperationUnavailableException before the null
     * check, and an empty array returns an empty result without taking the lock. With testTargets
     * true, targets.xml is not rewritten.
     */
    private TargetResult[] removeTargetsImpl(final TargetID[] targetIds,final boolean testTargets) throws PersistException, MetadataLoadingException, TargetOperationUnavailableException {

        if (isShutdown()) {
            if (logger.isDebugEnabled()){
                logger.debug("Ignoring request to remove targets as TM is in shutdown mode");
            }
            throw new TargetOperationUnavailableException("The TargetManager was shutdown");
        }
        GeneralUtils.checkNullArg(targetIds, "null targetIds");
        // Captured before locking, so every clean event of this batch carries the request time
        // rather than the time the lock was obtained.
        final long originationTS = System.currentTimeMillis();
        if (targetIds.length == 0) {
            return new TargetResult[0];
        }
        // Targets that no session or snapshot still holds; removeTarget appends them here and they
        // are cleaned after the lock is released.
        final List<TargetInstanceImpl> localTargetsToClean = new ArrayList<TargetInstanceImpl>();
        final TargetResultImpl[] results =  new TargetResultImpl[targetIds.length];
        lockTargetsForWrite();
        try {
            // The finally block clears this tracker, so it lives only for this batch.
            createNewTopLevelOperation(new TargetOperationTracker(1, "Remove Targets", "RTR"));
            validateTargetInstances();
            for (int i = 0; i < targetIds.length; i++) {
                results[i] = new TargetResultImpl();
                results[i].setId(targetIds[i]);
                removeTarget(results[i], targetIds[i], testTargets, localTargetsToClean);
            }
            // Written once for the whole batch after all removals, not once per id.
            if (!testTargets){
                saveChangesToTargetsXML();
            }
        } catch (final PersistException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Got an error while removing targets",e);
            }
            throw e;
        } catch (final RuntimeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Got an error while removing targets",e);
            }
            throw e;
        } finally {
            curTargetOperation = null;
            unlockTargets();
        }
        // Reached only when the locked section finished without throwing. Ids that failed
        // individually do not prevent cleaning the ones that succeeded, because their errors were
        // recorded rather than thrown.
        for (final TargetInstanceImpl target : localTargetsToClean) {
            final TargetEvent event = new TargetEvent(target, TargetEvent.Operation.CLEAN, originationTS);
            notifyCleanTarget(event);
        }
        return results;
    }

    /**
     * Removes one target and fills result. Every exception, including NoSuchTargetException for an
     * unknown id, is caught and stored in result, so the caller's loop goes on with the next id.
     */
    private void removeTarget(final TargetResultImpl result,final TargetID targetId, final boolean testTarget
            ,final List<TargetInstanceImpl> localTargetsToClean) {
        if (isShutdown()) {
            if (logger.isDebugEnabled()){
                logger.debug("Ignoring request to remove target [" + targetId + "] (testTarget=" + testTarget + ") as TM is in shutdown mode");
            }
            return;
        }
        final long originationTS = System.currentTimeMillis();
        TargetInstanceImpl target;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Request to remove target [" + targetId + "] (testTarget=" + testTarget + ")");
            }
            // Both monitors are held so that the removal, the snapshot sync and the session check
            // form one step for any other code synchronizing on these objects.
            synchronized (targetMap) {
                synchronized (sessions) {
                    target = targetMap.remove(targetId);
                    // Runs before the null check, so a pending retry for the id is cancelled even
                    // when the id is not in the map.
                    cancelTargetRetry(targetId);
                    if (target == null) {
                        throw new NoSuchTargetException(targetId);
                    }
                    syncSnapshotWithTarget(target.getID(), target);
                    // A current task session, or any snapshot holding a real instance, defers
                    // cleaning to targetsCleanupHandler; otherwise the target goes to the caller's
                    // local list.
                    final String targetSession = checkIfTargetInSessions(targetId);
                    if (targetSession != null) {
                        targetsCleanupHandler.addCleanp(target);
                        if (logger.isTraceEnabled()) {
                            logger.trace("Adding target " + target + " for cleanup");
                        }
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Adding target " + target + " for local cleanup");
                        }
                        //clean only if no other snapshot or current session has the target
                        localTargetsToClean.add(target);
                    }
                }
            }
            // Test targets skip the info log, the TE4 event, association removal and the host and
            // agent resets. The cache deletions and the delete notification below run for both
            // kinds.
            if (!testTarget) {
                logger.info("Target [" + target.getID() + "] was removed");
                TargetEventManager.getInstance().addEvent(target.getID(), TargetEventManager.LEVEL.INFO, "TE4");
                associationHandler.removeTarget(target);
                //reset host ID if needed
                if (target.getID().equals(hostTargetId)) {
                    // Cleared rather than recomputed; a later calcHostTargetId call sets it again.
                    hostTargetId = null;
                    if (logger.isTraceEnabled()) {
                        logger.trace("TM Host target ID is reset to null after removal of: " + target);
                    }
                }
                //reset agent target if needed
                if (target.getID().getTypeName().equals("oracle_emd")) {
                    agentTarget = null;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Test target [" + target.getID() + "] was removed");
                }
            }
            // Per-id cache entries are removed after the maps are updated and outside the
            // monitors.
            DynamicPropertiesCache.getInstance().deleteDynamicProperties(targetId);
            UploadedPropertiesHandler.getInstance().deleteUploadState(targetId);
            // The delete event is raised for every successful removal. The clean event is raised
            // later, and only for locally cleaned targets.
            notifyDeletedTarget(new TargetEvent(target, TargetEvent.Operation.DELETE, originationTS));
        } catch (final Exception e) {
            result.setError(e);
            if (!testTarget) {
                logger.warn("Error while removing target [" + targetId + "]",e);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error while removing test target [" + targetId + "]",e);
                }
            }
        }
    }

    /**
     * Returns the cached type, or on first use parses its metadata file and passes the result to
     * loadNewTargetType. Returns null for a null name, a name with no record, a record already
     * marked loaded, or a file that yields no metadata.
     */
    protected TargetTypeImpl getOrLoadType(final String name) {
        if (name == null) {
            return null;
        }
        // The cache check and the parse happen under one monitor, so concurrent callers asking for
        // type names are handled one at a time.
        synchronized (targetTypeMDRecords) {
            final TargetTypeImpl tgt = targetTypes.get(name);
            if (tgt != null) {
                return tgt;
            }
            final TargetTypeMDRecord mdRec = targetTypeMDRecords.get(name);
            if (mdRec == null || mdRec.isLoaded()) {
                return null;
            }
            final JaxbTargetMetadata type = parseTargetTypeMDFile(mdRec.getMdFile(), mdRec.pluginId);
            if (type!=null) {
                return loadNewTargetType(type, mdRec);
            }
            return null;
        }
    }

    /**
     * Creates the shared loader on first call. The monitor is reentrant, so calling this while
     * getOrLoadType already holds it does not block.
     */
    private JaxbTargetMetadata parseTargetTypeMDFile(final File mdFile, final String pluginId) {
        synchronized (targetTypeMDRecords) {
            if (targetTypesLoader == null) {
                targetTypesLoader = MetadataManager.createLoader();
            }
            final JaxbTargetMetadata type = targetTypesLoader.loadFileNoError(mdFile, JaxbTargetMetadata.class, pluginId);
            return type;
        }
    }

    /**
     * Returns a description of what still holds the target, or null when nothing does. Any current
     * session id on the calling task counts, whether or not that session contains targetId.
     * Otherwise the snapshots are scanned, and a real instance in any of them counts;
     * BlankTargetInstance placeholders are ignored.
     */
    private String checkIfTargetInSessions(final TargetID targetId) {
        final String curSessId = taskCurrentSession.get();
        if (curSessId!=null) {
            final SessionRef ref = sessions.get(curSessId);
            if (ref!=null) {
                return curSessId + " (" + ref.getDescription() + ")";
            } else {
                return "CURR_SESS: " + curSessId;
            }
        }

        // snapshots has no lock of its own; it is read under the sessions monitor.
        synchronized (sessions) {
            for (final Snapshot snapshot : snapshots) {
                final TargetInstanceImpl target = snapshot.getTarget(targetId);
                if (target!=null && !(target instanceof BlankTargetInstance)) {
                    // Identifies the snapshot by its identity hash code.
                    return "Snapshot: " + Integer.toString(System.identityHashCode(snapshot));
                }
            }
        }
        return null;
    }

    //returns one result per target; can handle multiple operations
    private AddTargetResult[] recalculateDynamicImpl(final boolean noEvent,final int waitOnUploadTimeout,final RecalcOperation ... recalcs) throws TimeoutException {
        if (isShutdown()) {
            if (logger.isDebugEnabled()){
                logger.debug("Ignoring request to recalc targets as TM is in shutdown mode");
            }
            return null;
        }
        GeneralUtils.checkNullArg(recalcs, "null recalcs");
        if (recalcs.length == 0) {
            return new AddTargetResult[0];
        }
        lockTargetsForWrite();
        // Saving the prior tracker lets this run nested inside another operation; the finally
        // block restores it instead of nulling it, and a new tracker is made only when none was
        // active.
        final TargetOperationTracker oldTracker = curTargetOperation;
        final AddTargetResultImpl[] results; 
        try {
            //only create a new tracker if not under other tracker
            if (oldTracker == null) {
                curTargetOperation = new TargetOperationTracker(1, "Recompute Dynamic Properties", "RDPX");
            }
            int numOfTargets = 0; 
            for (int i = 0; i != recalcs.length; ++i) {
                numOfTargets += recalcs[i].getTargetIds().length;
            }
            results = new AddTargetResultImpl[numOfTargets];
            final List<SavedTargetOperation> targetOps = new LinkedList<SavedTargetOperation>();
            int opIndex = 0;
            for (int i = 0; i != recalcs.length; ++i)
            {
                final TargetID[] targets = recalcs[i].getTargetIds();
                // opIndex advances in the for update, so it still moves on after the continue
                // below and every result stays aligned with its id.
                for (int j = 0; j < targets.length; j++, opIndex++) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Request to recalculate target [" + targets[j] + "]");
                    }
                    results[opIndex] = new AddTargetResultImpl();
                    final TargetID id = targets[j];
                    results[opIndex].setId(id);
                    final TargetInstanceImpl oldTarget = targetMap.get(id);
                    if (oldTarget!=null && logger.isTraceEnabled()) {
                        logger.trace("Old Target [" + oldTarget + "] properties: " + oldTarget.getProperties());
                    }
                    if (oldTarget!=null) {
                        final OperationType operationtype = (recalcs[i].isRetry()) ? (OperationType.RETRY_TARGET) : (OperationType.RECALC_TARGET);
                        final SavedTargetOperation savedTarget = new SavedTargetOperation(id, oldTarget.getInstance(), oldTarget, true, results[opIndex], operationtype);
                        savedTarget.setExternalRecalc(recalcs[i].isExternalRecalc());
                        savedTarget.setNoEvent(noEvent);
                        savedTarget.setWaitOnUploadTimeout(waitOnUploadTimeout);

                        // Retries start from a clean clone of the current instance as the new
                        // target; plain recalcs set no new target here.
                        if (recalcs[i].isRetry()) {
                            try {
                                savedTarget.setNewTarget(oldTarget.cleanClone());
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Old TIO was cloned to " + savedTarget.getNewTarget().desc());
                                    if (logger.isTraceEnabled()) {
                                        logger.trace("Cloned target properties are: " + savedTarget.getNewTarget().getProperties());
                                    }
                                }
                            } catch (final CloneNotSupportedException e) {
                                // A failed clone marks only this id as failed and completes its
                                // operation without queuing it for saving.
                                results[opIndex].setError(new RuntimeException(e));
                                savedTarget.complete();
                                continue;//fall to the next target in the list.
                            }
                        }

                        targetOps.add(savedTarget);
                        logger.info("Recalculating target [" + id + "] dynamic properties");
                    } else {
                        results[opIndex].setError(new NoSuchTargetException(id));
                    }
                }
            }
            if (!targetOps.isEmpty()) {
                saveTargets(targetOps, true);
                executePostSaveActionOps(targetOps, false);
            }

        } catch (final TimeoutException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Got an error while recalculating targets",e);
            }
            throw e;
        } finally {
            //restore the previous tracker
            curTargetOperation = oldTracker;
            unlockTargets();
        }
        return results;
    }

    /**
     * Finds the host target, preferring the id built from the given hostname, or from
     * agentHostName when the argument is empty. If that target is missing, or no name is
     * available, it takes the first host-type target in targetMap order. hostTargetId is
     * overwritten along the way: first with the generated id even if that target is missing, then
     * with the fallback's id if one is found. With no name and no host target, it keeps its prior
     * value. Returns null when no host target is found.
     */
    private TargetInstance calcHostTargetId(final String hostname) {
        TargetInstance result = null;
        final String searchHostname = (StringUtils.isEmpty(hostname)) ? (agentHostName) : (hostname);
        if (logger.isDebugEnabled()) {
            logger.debug("Looking for a host target [" + searchHostname + "]");
        }
        if (!StringUtils.isEmpty(searchHostname)) {
            hostTargetId = TargetID.generateID("host", searchHostname);
            if (logger.isTraceEnabled()) {
                logger.trace("TM Host target ID is: " + hostTargetId + " (using " + searchHostname + ")");
            }
            result = getTargetNoFiltering(hostTargetId);
        } else {
            logger.warn("The agent host name can't be determined");
        }
        if (result == null) {
            // Depends on targetMap keeping insertion order, so the fallback is the earliest-added
            // host target.
            for(final TargetInstance target : targetMap.values()) {
                if (target.getID().getTypeName().equals("host")) {
                    hostTargetId = target.getID();
                    if (logger.isTraceEnabled()) {
                        logger.trace("TM Host target ID is: " + hostTargetId + " (based on first host target:" + target + ")");
                    }
                    result = target;
                    break;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("The agent host target ID is [" + hostTargetId + "]");
        }
        return result;
    }

    /**
     * Only READONLY counts; an UNINITIALIZED manager is not read-only.
     */
    protected boolean isReadOnly() {
        return initMode == InitializationMode.READONLY;
    }

    //create new actual target (TIO)
    private TargetInstanceImpl createNewTargetInstance(final TargetID targetId, final boolean forceClone) throws Exception {
        lockTargetsForWrite();
        try {
            final TargetInstanceImpl target = targetMap.get(targetId);
            if (target == null) {
                throw new NoSuchTargetException(targetId);
            }
            if (forceClone || target.isDPFullyLoaded()) {
                final TargetInstanceImpl targetImpl;
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Clonning target: " + target);
                    }
                    targetImpl = target.cleanClone();
                    updateTargetsMap(target, targetImpl);
                } catch (final CloneNotSupportedException e) {
                    throw new PersistException("Can't create new instance",e);
                }
                return targetImpl;
            }
            final AddTargetResult result = recalculateDynamic(target.getID());
            if (result.getError()!=null) {
                throw result.getError();
            }
            // Read again rather than reusing target, so the entry present after recalculation is
            // what gets returned.
            return targetMap.get(targetId);

        } catch (final Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Got an error while creating a new TIO",e);
            }
            throw e;
        } finally {
            unlockTargets();
        }
    }

    /**
     * Installs newTarget under its id. oldTarget may be null for a first insert; otherwise its id
     * must match, or IllegalStateException is thrown before anything changes.
     */
    private void updateTargetsMap(final TargetInstanceImpl oldTarget, final TargetInstanceImpl newTarget) {
        assert (newTarget!=null);
        final TargetID newTargetId = newTarget.getID();
        if (oldTarget!=null && !oldTarget.getID().equals(newTargetId)) {
            throw new IllegalStateException("Target ID for old and new differ: " + oldTarget + " - " + newTarget);
        }
        synchronized (targetMap) {
            // The snapshot is synced with the outgoing instance before the put, while the map
            // monitor is held.
            syncSnapshotWithTarget(newTargetId, oldTarget);
            targetMap.put(newTargetId, newTarget);
            if (logger.isDebugEnabled()) {
                logger.debug("A new TIO was added [" + newTarget.desc() + "] and replace [" + getTargetDesc(oldTarget) + "]");
            }
            //need also to update the  target instance
            if (targetInstances.getTarget(newTargetId)!=null) {
                targetInstances.putTarget(newTargetId, newTarget.getInstance());
            } 
        }
    }

    private String getTargetDesc(final TargetInstanceImpl target) {
        return (target == null) ? ("null") : (target.desc());
    }

    /**
     * Rewrites targets.xml from targetInstances, keeping only entries whose ids are still in
     * targetMap. Returns without writing when shut down or read-only, and throws
     * IllegalStateException when targetInstances is null. Example: with A and B in targetInstances
     * and only A in targetMap, the new file holds A plus the agent token.
     */
    private void saveChangesToTargetsXML() throws PersistException {
        if (shutdown) {
            return;
        }
        if (isReadOnly()) {
            if (logger.isDebugEnabled()) {
                logger.debug("TM is read-only, not saving changes to targets.xml");
            }
            return;
        }
        if (targetInstances == null) {
            throw new IllegalStateException("targetInstances is null");
        }
        final JaxbTargetsWrapper newTgtInstances = new JaxbTargetsWrapper(new JaxbTargets());
        // The agent token is copied into the new wrapper so the rewritten file keeps it.
        newTgtInstances.setAGENTTOKEN(targetInstances.getAGENTTOKEN());
        for (final JaxbTarget t : targetInstances.values()) {
            // Ids are rebuilt from type and name so they can be compared with the targetMap keys.
            final TargetID id = TargetID.generateID(t.getTYPE(), t.getNAME());
            //don't add targets that were deleted from the targetMap
            if (targetMap.containsKey(id)) {
                final JaxbTarget curTarget = targetInstances.getTarget(id);
                newTgtInstances.putTarget(curTarget);
            }
        }
        updateTargetsXML(null, newTgtInstances);
    }

    /**
     * Return the specified target.
     */
    private TargetInstance getTargetImpl(final TargetID targetId, final String sessId, final boolean filterDownTargets) {

        GeneralUtils.checkNullArg(targetId, "Null targetId");
        // Looks the target up for the session without filtering, then sets it to null when
        // filterTarget says so. Callers therefore cannot tell a filtered target from a missing
        // one.
        TargetInstance target = getTargetNoFiltering(targetId, sessId);
        if (filterTarget(target, filterDownTargets)) {
            target = null;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("getTargetImpl for " + targetId + "(" + sessId + ", " + filterDownTargets + ") return: " + target);
        }
        return target;
    }

  /**
   * Agent statistic of target events: one row per reported event, recorded only while statistics
   * are being kept, plus a longer timeline that feeds the pie chart.
   */
  public class TargetEventStat extends AgentStat<TargetEventRow>
  {
    /**
     * Column order matches TargetEventRow.getValues: 0 origination time, 1 event time, 2 target
     * ID, 3 event type.
     */
    private MetricColDefn[] columnNames = new MetricColDefn[] { new MetricColDefn("OriginationTS", ColTypes.COLTYPES.DATE_TYPE.getInstance()),
                                                               new MetricColDefn("EventTS", ColTypes.COLTYPES.DATE_TYPE.getInstance()),
                                                               new MetricColDefn("TargetID", ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
                                                               new MetricColDefn("EventType", ColTypes.COLTYPES.STRING_TYPE.getInstance()) };
    /**
     * Rows reported since the last clear, bounded at 500 entries.
     */
    BoundedLinkedList<TargetEventRow> rows = new BoundedLinkedList<TargetEventRow>(500);
    /**
     * Rows gathered by non-RTM snapshots, also bounded at 500; clear never empties it, so the
     * chart covers more than the current rows.
     */
    BoundedLinkedList<TargetEventRow> timeline = new BoundedLinkedList<TargetEventRow>(500);

    public synchronized void newEvent(TargetID targetId,
                                      String type,
                                      long originationTS)
    {
      // With statistics switched off the event is dropped and no row is created.
      if (AgentStatManager.getInstance().keepStat())
      {
        this.rows.add(new TargetEventRow(targetId, type, originationTS));
      }
    }

    @Override
    public MetricColDefn[] getStatColumns()
    {
      return this.columnNames;
    }

    @Override
    public List<MetricColDefn> metricSortColumns()
    {
      // Sorts by target ID first and then by origination time; the indexes refer to columnNames.
      List<MetricColDefn> result = new ArrayList<MetricColDefn>(2);
      result.add(this.columnNames[2]);
      result.add(this.columnNames[0]);
      return result;
    }

    @Override
    public int sortOrder()
    {
      return -1;
    }

    @Override
    public String getStatName()
    {
      return "TargetManagerEvents";
    }

    @Override
    public synchronized List<TargetEventRow> getStatSnapshot(boolean forRTM)
    {
      // Only non-RTM snapshots copy rows into the timeline, so the same row is appended again on
      // each such snapshot until clear empties rows.
      if (!forRTM)
        this.timeline.addAll(this.rows);
      // Returns the live list, not a copy, so later newEvent calls show up in it.
      return this.rows;
    }

    @Override
    public int getCacheSize()
    {
      return 96;
    }

    @Override
    public int getSnapshotCycle()
    {
      return 900;
    }

    /**
     * Empties only rows; the timeline keeps what earlier snapshots copied into it.
     */
    public synchronized void clear()
    {
      this.rows.clear();
    }

    @Override
    public List<MetricChartBuilder> getMetricCharts()
    {
      // Each slice is the summed processing delay of one target over the timeline, e.g. two rows
      // for the same target taking 30 ms and 70 ms give a slice of 100.
      MetricPieChartBuilder<java.lang.Long> eventTimeChart = new MetricPieChartBuilder<java.lang.Long>() {

        @Override
        public String getChartName()
        {
          return "Target Manager Event Processing Time";
        }

        @Override
        public String getChartDescription()
        {
          return "Piechart showing time spent processing target events";
        }

        @Override
        public Map<String, java.lang.Long> getPieChartElements()
        {
          HashMap<String, java.lang.Long> elements = new HashMap<String, java.lang.Long>();
          // Iteration holds the timeline's own monitor.
          synchronized (TargetEventStat.this.timeline)
          {
            for (TargetEventRow eventRow : TargetEventStat.this.timeline)
            {
              // Keyed by the ID's string form, so all rows of one target add into a single slice.
              String targetId = eventRow.targetId.toString();
              java.lang.Long tim = elements.get(targetId);
              if (tim == null)
              {
                elements.put(targetId, eventRow.getTotalTime());
              }
              else
              {
                elements.put(targetId, tim + eventRow.getTotalTime());
              }
            }
          }
          return elements;
        }

        @Override
        public String getChartTitle()
        {
          return "Most expensive target events processed by target instance";
        }

      };
      return Collections.singletonList(eventTimeChart);
    }

    @Override
    public String statComment()
    {
      return "Target events";
    }

  }

  /**
   * One reported target event: when it originated, when it was recorded, the target and a text
   * description of the event type.
   */
  protected class TargetEventRow implements AgentStatRow
  {
    long eventTS;
    TargetID targetId;
    String eventType;
    private long originationTS;

    @Override
    public java.lang.Object[] getValues()
    {
      java.lang.Object[] values = new java.lang.Object[4];
      values[0] = new Date(this.originationTS);
      values[1] = new Date(this.eventTS);
      values[2] = this.targetId;
      values[3] = this.eventType;
      return values;
    }

    public TargetEventRow(TargetID targetId,
                          String eventType,
                          long originationTS)
    {
      this.originationTS = originationTS;
      // The event time is the moment the row is built inside newEvent, so it marks when the event
      // was recorded, not when it happened.
      this.eventTS = new Date().getTime();
      this.targetId = targetId;
      this.eventType = eventType;
    }

    /**
     * Delay in milliseconds from origination to recording, e.g. origination 1000 and event time
     * 1250 give 250; boxed on return.
     */
    public Long getTotalTime()
    {
      return this.eventTS - this.originationTS;
    }
  }

  /**
   * True for broken, disabled or deleted targets, and for presumed-down ones only when
   * filterDownTargets is set; a null target is never filtered.
   */
  protected boolean filterTarget(TargetInstance target,
                                 boolean filterDownTargets)
  {
    boolean filter = false;
    if (target != null && (target.isBroken() ||
            target.getStatus() == TargetInstance.STATUS.DISABLED ||
            target.getStatus() == TargetInstance.STATUS.DELETED || // always
                                                                   // filter
                                                                   // deleted
                                                                   // targets
            (filterDownTargets && target.isPresumedDown())))
    {
      filter = true;
    }
    return filter;
  }

  private JaxbTarget loadTargetFromXML(String xmlStr,
                                       MetadataManager.Loader loader) throws MetadataLoadingException
  {
    // Parses and then validates; a validation failure propagates as MetadataLoadingException.
    JaxbTarget jaxbTarget = loader.loadMetadata(xmlStr, JaxbTarget.class);
    this.validateTarget(jaxbTarget);
    return jaxbTarget;
  }

  protected void notifyNewTarget(TargetEvent event,
                                 boolean afterFullyLoaded)
  {
    // notify target listeners about new target
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify new target: " + event + "(" + afterFullyLoaded + ")");
    }
    // Works on a copy so listeners can register or unregister during delivery without changing the
    // list being walked.
    List<TargetListener> listeners = this.getCopyOfListeners(afterFullyLoaded);
    for (TargetListener listener : listeners)
    {
      // Returning here skips the remaining listeners and also skips the event row.
      if (this.shutdown)
        return;
      try
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("TM Notifying new target to: " + listener.getName());
        }
        listener.newTarget(event);
      }
      catch (Throwable e)
      {
        // A failing listener does not stop the others; an Error, however, aborts delivery and the
        // event row.
        logger.error("Error notifiyng [" + listener.getName() + "] about a new target [" + event + "]", e);
        if (e instanceof Error)
          throw ((Error) e);
      }
    }
    // Only the pass to the regular listeners records a row, so the fully-loaded pass adds no
    // second row for the same event.
    if (!afterFullyLoaded)
    {
      this.reportNewEvent(event, "New Target");
    }
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify new target: " + event + " is done");
    }
  }

  private List<TargetListener> getCopyOfListeners(boolean afterFullyLoaded)
  {
    List<TargetListener> listeners = this.getListeners(afterFullyLoaded);
    List<TargetListener> result;
    synchronized (listeners)
    {
      result = new ArrayList<TargetListener>(listeners);
    }
    return result;
  }

  private List<TargetListener> getListeners(boolean afterFullyLoaded)
  {
    return afterFullyLoaded ? this.targetListenersFullyLoaded : this.targetListeners;
  }

  protected void notifyModifiedTarget(TargetModifyEvent event,
                                      boolean afterFullyLoaded)
  {
    // notify target listeners about modified target
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify modified target: " + event + " (" + afterFullyLoaded + ")");
    }
    List<TargetListener> listeners = this.getCopyOfListeners(afterFullyLoaded);
    // Clears the cached agent target before any listener runs.
    if (event.getTarget().getID().getTypeName().compareTo("oracle_emd") == 0)
      this.agentTarget = null;
    for (TargetListener listener : listeners)
    {
      if (this.shutdown)
        return;
      try
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("TM Notifying modified target to: " + listener.getName());
        }
        listener.modifiedTarget(event);
      }
      catch (Throwable e)
      {
        logger.error("Error notifiyng [" + listener.getName() + "] about a modified target [" + event + "]", e);
        if (e instanceof Error)
          throw ((Error) e);
      }
    }
    if (!afterFullyLoaded)
    {
      this.reportNewEvent(event, "Modify Target");
    }
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify modify target: " + event + " is done");
    }
  }

  protected void notifyTargetStatusChange(TargetStatusEvent event)
  {
    // notify target listeners about target status change
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify target status change: " + event);
    }
    // Status changes go to both lists, regular listeners first, and one row is recorded after both
    // passes.
    this.notifyTargetStatusChangeImpl(event, this.getCopyOfListeners(false));
    this.notifyTargetStatusChangeImpl(event, this.getCopyOfListeners(true));
    this.reportNewEvent(event, "Target Status Change");
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify target status: " + event + " is done");
    }
  }

  protected void notifyTargetStatusChangeImpl(TargetStatusEvent event,
                                              List<TargetListener> targetListeners)
  {
    if (logger.isDebugEnabled())
    {
      // The identity hash in the log tells apart the two listener lists.
      logger.debug("TM Notify target status change: " + event + " for " + System.identityHashCode(targetListeners));
    }
    for (TargetListener listener : targetListeners)
    {
      if (this.shutdown)
        return;
      try
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("TM Notifying target  status change to: " + listener.getName());
        }
        listener.targetStatusChange(event);
      }
      catch (Throwable e)
      {
        logger.error("Error notifiyng [" + listener + "] about a modified target [" + event + "]", e);
        if (e instanceof Error)
          throw ((Error) e);
      }
    }
  }

  protected void notifyDeletedTarget(TargetEvent event)
  {
    // notify target listeners about deleted target
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify target deleted: " + event);
    }
    // Same two-pass order as status changes: regular listeners, then fully-loaded ones, then one
    // event row.
    this.notifyDeletedTargetImpl(event, this.getCopyOfListeners(false));
    this.notifyDeletedTargetImpl(event, this.getCopyOfListeners(true));
    this.reportNewEvent(event, "Remove Target");
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify delete target: " + event + " is done");
    }
  }

  protected void notifyDeletedTargetImpl(TargetEvent event,
                                         List<TargetListener> targetListeners) throws Error
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify delete target: " + event + " for " + System.identityHashCode(targetListeners));
    }
    for (TargetListener listener : targetListeners)
    {
      if (this.shutdown)
        return;
      try
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("TM Notifying deleted target to: " + listener.getName());
        }
        listener.deletedTarget(event);
      }
      catch (Throwable e)
      {
        logger.error("Error notifiyng [" + listener.getName() + "] about a deleted target [" + event + "]", e);
        if (e instanceof Error)
          throw ((Error) e);
      }
    }
  }

  protected void notifyCleanTarget(TargetEvent event)
  {
    // notify target listeners about a clean target
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify clean target: " + event);
    }
    // Same two-pass order as deletes.
    this.notifyCleanTargetImpl(event, this.getCopyOfListeners(false));
    this.notifyCleanTargetImpl(event, this.getCopyOfListeners(true));
    this.reportNewEvent(event, "Clean Target");
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify clean target: " + event + " is done");
    }
  }

  protected void notifyCleanTargetImpl(TargetEvent event,
                                       List<TargetListener> targetListeners) throws Error
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("TM Notify clean target: " + event + " for " + System.identityHashCode(targetListeners));
    }
    for (TargetListener listener : targetListeners)
    {
      if (this.shutdown)
        return;
      try
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("TM Notifying clean target to: " + listener.getName());
        }
        listener.cleandTarget(event);
      }
      catch (Throwable e)
      {
        logger.error("Error notifiyng [" + listener.getName() + "] about clean target [" + event + "]", e);
        if (e instanceof Error)
          throw ((Error) e);
      }
    }
  }

  private void reportNewEvent(TargetEvent event,
                              String desc)
  {
    // newEvent locks the same monitor, so taking it here is reentrant and keeps the debug log and
    // the insert together.
    synchronized (this.targetManagerEvents)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("TM.reporting new event: " + event + " (" + desc + ")");
      }
      this.targetManagerEvents.newEvent(event.getTarget().getID(), desc, event.getEventOriginationTs());
    }
  }

  /**
   * Call with a target's previous instance, or null if it is new, before the change is applied.
   * Snapshots lacking the ID get that old version (or a blank placeholder), so they keep seeing
   * the state from when they were taken. The current task's snapshot instead loses its entry for
   * the ID.
   */
  private void syncSnapshotWithTarget(TargetID id,
                                      TargetInstanceImpl oldTarget)
  {
    synchronized (this.sessions)
    {
      // With no sessions open nothing is synced, whatever the snapshots set holds.
      if (this.sessions.isEmpty())
        return;

      // snapshots keep the old version of the target, or a blank one if the target is new
      TargetInstanceImpl snapshotTarget;
      if (oldTarget == null)
      {
        try
        {
          snapshotTarget = new BlankTargetInstance();
        }
        catch (MetaDataProcessingException e)
        {
          throw new IllegalStateException("Unable to create a blank target");
        }
      }
      else
      {
        snapshotTarget = oldTarget;
      }

      Snapshot curSessSnapshot = null;

      // If the task has no session, or the session is unknown, curSessSnapshot stays null and
      // every snapshot just receives the old version.
      String sessId = taskCurrentSession.get();
      if (sessId != null)
      {
        SessionRef sessionRef = this.sessions.get(sessId);
        if (sessionRef != null)
        {
          curSessSnapshot = sessionRef.getSnapshot();
        }
      }

      if (logger.isDebugEnabled())
      {
        logger.debug("Sync snapshots for [" + id + "] with " + snapshotTarget + " (curSessionId=" + sessId + ")");
      }

      for (Snapshot snapshot : this.snapshots)
      {
        if (logger.isTraceEnabled())
        {
          logger.trace("Sync snapshot is " +
                       System.identityHashCode(snapshot) +
                       " (" +
                       snapshot.getRefCount() +
                       ") [" +
                       snapshot.getTargets().size() +
                       "]");
        }
        // The current session's snapshot is skipped here and handled below.
        if (snapshot == curSessSnapshot)
          continue;
        this.syncSnapshot(snapshot, id, snapshotTarget);
      }
      if (curSessSnapshot != null)
      {
        Snapshot newSnapshot = curSessSnapshot;

        // A count above one means other sessions share this snapshot, so the current one gets its
        // own copy before the removal. For example, a count of 2 drops to 1 on the original, and
        // the copy starts with 1.
        if (curSessSnapshot.getRefCount() > 1)
        {
          // the snapshot is shared, so the current session gets its own copy
          newSnapshot = new Snapshot(curSessSnapshot);
          curSessSnapshot.dettachSession();
          newSnapshot.attachSession();

          // Points the session at its copy; the entry is created if missing.
          this.updateSnapshotForSession(sessId, newSnapshot);
          if (logger.isDebugEnabled())
          {
            logger.debug("Session " +
                         sessId +
                         " new snapshot is " +
                         System.identityHashCode(newSnapshot) +
                         " (" +
                         newSnapshot.getRefCount() +
                         ")");
          }
        }
        // The current session's snapshot no longer holds the ID.
        newSnapshot.removeTarget(id);
        if (logger.isDebugEnabled())
        {
          logger.debug("Removing id ([" +
                       id +
                       "], " +
                       snapshotTarget +
                       ") from snapshot " +
                       System.identityHashCode(newSnapshot) +
                       " [" +
                       newSnapshot.getTargets().size() +
                       "]");
        }
        // When a copy was made, the shared original was skipped by the loop and still serves other
        // sessions, so it gets the old version now.
        if (newSnapshot != curSessSnapshot)
        {
          this.syncSnapshot(curSessSnapshot, id, snapshotTarget);
        }
      }
    }
  }

  /**
   * For an unknown session, creates a SessionRef with a count of one; for a known one, swaps the
   * snapshot and leaves the count as it is.
   */
  private void updateSnapshotForSession(String sessId,
                                        Snapshot newSnapshot)
  {
    SessionRef sessionRef = this.sessions.get(sessId);
    if (sessionRef == null)
    {
      sessionRef = new SessionRef(newSnapshot, "Update snapshot " + System.identityHashCode(newSnapshot));
      this.sessions.put(sessId, sessionRef);
      sessionRef.addRef();
    }
    else
    {
      sessionRef.setSnapshot(newSnapshot);
    }
  }

  /**
   * Adds only when the ID is absent, so the first stored version stays. If a target changes twice
   * after a snapshot is taken, the snapshot keeps the version from before the first change.
   */
  private void syncSnapshot(Snapshot snapshot,
                            TargetID id,
                            TargetInstanceImpl snapshotTarget)
  {
    if (!snapshot.containTarget(id))
    {
      snapshot.addTarget(id, snapshotTarget);
      if (logger.isDebugEnabled())
      {
        logger.debug("Add id ([" +
                     id +
                     "], " +
                     snapshotTarget +
                     ") to snapshot " +
                     System.identityHashCode(snapshot) +
                     " [" +
                     snapshot.getTargets().size() +
                     "]");
      }
    }
  }

  protected void loadTargetsInstance(JaxbTargetsWrapper instance)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("New targets instance: " + instance);
    }
    String errMsg;
    // The write lock covers the whole load; the finally block always clears the operation and
    // unlocks, even on an early return or a throw.
    this.lockTargetsForWrite();
    try
    {
      this.createNewTopLevelOperation(new TargetOperationTracker(1, "Load Targets Static", "LTRS"));

      // The check follows the tracker creation, so a second call throws only after replacing
      // curTargetOperation, which the finally block then clears.
      if (this.targetsInitialized)
        throw new IllegalStateException("Only one targets file is allowed");
      this.targetsInitialized = true;
      // A rejected definition records the startup error and returns normally, with no target
      // loaded and nothing persisted.
      errMsg = this.validateTargetsInstance(instance);
      if (errMsg != null)
      {
        this.staticInitializationError = new AgentStartupException("targets.xml was rejected: " + errMsg);
        return;
      }

      List<TargetManager.SavedTargetOperation> targetOps = new ArrayList<TargetManager.SavedTargetOperation>();
      HashSet<TargetID> targets = new HashSet<TargetID>();

      // Collects only the accepted targets and keeps the loaded agent token.
      JaxbTargetsWrapper newTgtInstances = new JaxbTargetsWrapper(new JaxbTargets());
      newTgtInstances.setAGENTTOKEN(instance.getAGENTTOKEN());

      MetadataManager.Loader loader = MetadataManager.createLoader();
      for (JaxbTarget curTarget : instance.values())
      {
        // A failure in one target is logged and that target skipped; an Error is rethrown and ends
        // the load.
        try
        {
          this.preValidateTarget(curTarget);
          // Each target is serialized and parsed again through the shared loader, so it passes the
          // same validation as a target loaded from XML.
          String xmlStr = JaxbUtils.serialize(curTarget);
          if (logger.isDebugEnabled())
          {
            logger.debug("Loading a target from the following definition: {" + xmlStr + "}");
            logger.debug(GeneralUtils.getMemoryUsageMsg());

          }

          JaxbTarget validTarget = this.loadTargetFromXML(xmlStr, loader);
          // Identity is the type and name pair; duplicates are detected on this pair.
          TargetID tId = TargetID.generateID(validTarget.getTYPE(), validTarget.getNAME());
          // Deleted targets are dropped entirely, so they are also left out of the persisted set.
          if (TargetInstance.STATUS.DELETED.getName().equals(validTarget.getSTATUS()))
          {
            if (logger.isDebugEnabled())
            {
              logger.debug("Skipping a deleted target [" + tId + "]");
            }
            continue;
          }

          // The first definition of an ID wins; later ones only log a warning.
          if (targets.contains(tId))
          {
            logger.warn("Duplicate target in targets.xml (skipped): " + tId);
            continue;
          }

          TargetManager.SavedTargetOperation savedTarget = new TargetManager.SavedTargetOperation(tId,
                                                                                                  validTarget,
                                                                                                  null,
                                                                                                  true,
                                                                                                  null,
                                                                                                  OperationType.LOAD_TARGET_STATIC);
          targetOps.add(savedTarget);
          targets.add(tId);
          newTgtInstances.putTarget(validTarget);
        }
        catch (Throwable e)
        {
          logger.error("Error loading target [" + curTarget.getNAME() + "]", e);
          if (e instanceof Error)
            throw ((Error) e);
        }
      }
      // Called once after the loop, even when some targets failed.
      loader.finishLoading();
      try
      {
        // Persists the filtered set. On failure the unfiltered instance is kept in memory, and
        // loading still goes on.
        this.updateTargetsXML(instance, newTgtInstances);
      }
      catch (Exception e)
      {
        logger.error("Error persisting targets.xml after loading", e);
        this.targetInstances = instance;
      }
      // With nothing accepted, no save is run.
      if (!targetOps.isEmpty())
      {
        try
        {
          this.saveTargetsStatic(targetOps, false, false);
        }
        finally
        {
          // Runs even if saving throws, so the operations are always marked complete.
          this.markOperationsComplete(targetOps.toArray(EMPTY_OPER_ARRAY));
        }
        // The agent target loaded here gets the internal metrics as one added later does.
        InternalMetrics.getInstance().attachInternalMetrics();
      }
      logger.info("Finished loading targets");
    }
    finally
    {
      this.curTargetOperation = null;
      this.unlockTargets();
    }
  }
  
  /**
   * Callbacks passed to TargetInstanceImpl.computeDynamic. The anonymous implementation in
   * loadTargetDynamicInfo forwards each call back to this manager's retry and cache logic.
   */
  public interface DynamicPropHandler
  {
  
    /**
     * Schedules a retry of the dynamic properties computation.
     */
    public boolean retryCalcDynamicProps(TargetInstanceImpl target, 
    		TargetBroken maxRetriesExceededCode);

    /**
     * Cancels a scheduled retry for the target.
     */
    public void cancelRetry(TargetInstanceImpl target);
  
    /**
     * Gets a list of DI which should be used in dynamic properties.
     */
    public List<JaxbDynamicProperties> getDynPropBindins(TargetInstanceImpl target);
    
    /**
     * Determine whether dynnamic properties should be loaded from cache, if they are
     * present.
     * 
     * @return false to recalculate all dynamic properties.
     */
    public boolean shouldLoadFromCache();

  }

  /**
   * Checks the agent token of a loaded targets instance.
   *
   * @return null if the instance is accepted, otherwise the reason of rejection
   */
  private String validateTargetsInstance(JaxbTargetsWrapper instance)
  {
    // In read-only mode the token is neither checked nor generated, so every instance is accepted.
    if (isReadOnly())
    {
      return null;
    }
    // A missing token is accepted only when no property or credential property is flagged as
    // encrypted. In that case a fresh token is generated and stored on the instance.
    if (StringUtils.isEmpty(instance.getAGENTTOKEN()))
    {
      boolean encryptionUsed = checkIfEncryptionIsUsed(instance);
      if (encryptionUsed)
      {
        logger.error("Targets.xml was loaded without a token but with encrypted properties. The instance is rejected");
        return "loaded without a token but with encrypted properties";
      }
      String token = generateAgentToken();
      // A null token from failed encryption is still stored, and the instance is still accepted.
      if (token == null)
      {
        logger.warn("Targets.xml was loaded without a token, generation of a new token failed");
      }
      instance.setAGENTTOKEN(token);
      return null;
    }
    try
    {
      // The token is this agent's GUID in encrypted form, so a token made for a different GUID
      // decrypts to a mismatch and the instance is rejected.
      String guid = CryptUtils.decrypt(instance.getAGENTTOKEN());
      if (SystemProperties.getGUID().equals(guid))
      {
        return null;
      }
      logger.error("Targets.xml was loaded with a wrong agent token, instance is rejected");
      return "loaded with a wrong agent token";
    }
    catch (GeneralSecurityException e)
    {
      // A decryption failure rejects the instance instead of accepting it unchecked.
      logger.warn("Can't verify Targets.xml agent token", e);
      return "Can't verify Targets.xml agent token";
    }
  }

  private void removeTargetListenerImpl(TargetListener listener, List<TargetListener> listeners)
  {
    // Removal and its logging run under the list's own monitor. List.remove drops only the first
    // equal entry, so a listener added twice is still present once afterwards.
    synchronized (listeners)
    {
      if (listeners.remove(listener) && logger.isDebugEnabled())
      {
        logger.debug("Removed a target listener " + listener.getName() + " (" + listener + ") from "
                     + System.identityHashCode(listeners));
      }
    }
  }

  /**
   * Walks every target's properties and then every credential's properties. It returns true at the
   * first ENCRYPTED flag that StringUtils.checkTrue accepts; an instance with no targets yields
   * false.
   */
  private boolean checkIfEncryptionIsUsed(JaxbTargetsWrapper instance)
  {
    for (JaxbTarget target : instance.values())
    {
      if (target.isSetProperty())
      {
        for (JaxbProperty prop : target.getProperty())
        {
          if (StringUtils.checkTrue(prop.getENCRYPTED()))
          {
            return true;
          }
        }
      }
      if (target.isSetCredential())
      {
        for (JaxbCredential credential : target.getCredential())
        {
          for (JaxbProperty prop : credential.getProperty())
          {
            if (StringUtils.checkTrue(prop.getENCRYPTED()))
            {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Encrypts this agent's GUID. Returns null instead of throwing when encryption fails, and
   * refuses outright in read-only mode; validateTargetsInstance reaches it only after its own
   * read-only check.
   */
  private String generateAgentToken()
  {
    if (isReadOnly())
    {
      throw new IllegalStateException("Can't generate token in read-only mode");
    }
    try
    {
      return CryptUtils.encrypt(SystemProperties.getGUID());
    }
    catch (GeneralSecurityException e)
    {
      logger.error("Failed to generate agent token", e);
      return null;
    }
  }

  /**
   * Reads a type metadata file as plain text rather than parsing XML, pulling out the TYPE and
   * META_VER attribute values. Either field stays null when it is not found or when the file
   * cannot be read.
   */
  private static class TargetTypeProcessRecord
  {
    private static final String TYPE_DECL = "<TargetMetadata";
    private static final String META_VER = "META_VER";
    private static final String TYPE = "TYPE";
    
    private String metaVer;         // Meta data version - value attribute for META_VER element.
    private String typeName;        // Target type name - value attribute for TYPE element.
    
    TargetTypeProcessRecord(File mdFile)
    {
      metaVer = null;
      typeName = null;
      BufferedReader in = null;
      // Reversed counter of variables looked for in given file (metaVer, typeName)
      int cnt = 2;
      boolean typeDeclFound = false;
      
      try
        {
          if (logger.isTraceEnabled())
            {
              logger.trace("Process TargetType XML file: [" + mdFile.getAbsolutePath()
                                + "]");
              logger.trace("TargetType XML file exist: " + mdFile.exists()
                                + " and is readable: " + mdFile.canRead());
            }
          in = new BufferedReader(new FileReader(mdFile));
          String line = in.readLine();
          while (line != null)
            {
              // Lines before the first one containing <TargetMetadata are skipped, so TYPE or
              // META_VER text appearing earlier in the file is ignored.
              if (!typeDeclFound)
                {
                  if (line.indexOf(TYPE_DECL) < 0)
                    {
                      line = in.readLine();
                      continue;
                    }
                  else
                    typeDeclFound = true;
                }
              // Extraction assumes the form KEY="value". After the key and whitespace, the first
              // character is dropped; after trimming, the next one is dropped too, and the text up
              // to the next quote is taken. Example: TYPE="host" META_VER="1.0"> yields typeName
              // host, and the same steps on the META_VER remainder ="1.0"> yield 1.0.
              int index = line.indexOf(TYPE);
              if (index >= 0)
                {
                  // cnt counts lines that mention a key, not values actually extracted, so the
                  // scan can stop with a field still null.
                  --cnt;
                  String type = line.substring(index + TYPE.length());
                  type = type.trim();
                  if (type.length() > 0)
                    {
                      type = type.substring(1).trim();
                      if (type.length() > 0)
                        {
                          type = type.substring(1);
                          index = type.indexOf("\"");
                          if (index >= 0)
                            typeName = type.substring(0, index);
                        }
                    }
                }
              index = line.indexOf(META_VER);
              if (index >= 0)
                {
                  --cnt;
                  String versionStart = line.substring(index + META_VER.length());
                  versionStart = versionStart.trim();
                  if (versionStart.length() > 0)
                    {
                      versionStart = versionStart.substring(1).trim();
                      if (versionStart.length() > 0)
                        {
                          versionStart = versionStart.substring(1);
                          index = versionStart.indexOf("\"");
                          if (index >= 0)
                            metaVer = versionStart.substring(0, index);
                        }
                    }
                }
              // Returning from inside the try still runs the finally block, so the reader is
              // closed on this early exit too.
              if (cnt == 0)
                {
                  // Already have all information we needed.
                  return;
                }
              line = in.readLine();
            }
        }
      catch (IOException e)
        {
          // An unreadable file is only logged. The record keeps whatever it found, and
          // registerTargetTypeFile then falls back to a full parse.
          logger.warn("Exception processing targetmetadata file: "
              + mdFile.getAbsolutePath(), e);
        }
      finally
        {
          // Errors from close are ignored, since the values are already read.
          if (in != null)
            {
              try
                {
                  in.close();
                }
              catch (IOException e)
                {
                }
            }
        }
    }
    
    public String getMetaVer()
    {
      return metaVer;
    }
    
    public String getTypeName()
    {
      return typeName;
    }
    
    public boolean isMetaVerSet()
    {
      return metaVer != null;
    }
    
    public boolean isTypeNameSet()
    {
      return typeName != null;
    }
  }

  
  /**
   * Fast path: when the file name minus .xml equals the scanned TYPE and a META_VER was found, the
   * record is built from the text scan alone. Example: host.xml containing TYPE="host"
   * META_VER="1.0" registers type host, version 1.0, with display name host, with no full parse.
   */
  protected void registerTargetTypeFile(File mdFile, String pluginId)
  {
    // A null file registers nothing.
    if (mdFile == null) return;
    String name = mdFile.getName();
    // A name no longer than ".xml" has no base name, so it goes straight to the full parse.
    if (name.length() > ".xml".length())
    {
      name = name.substring(0, name.length() - ".xml".length());
      TargetTypeProcessRecord ttpr = new TargetTypeProcessRecord(mdFile);
      if (ttpr.isTypeNameSet() && ttpr.isMetaVerSet() && ttpr.getTypeName().equals(name))
      {
        TargetTypeMDRecord mdRec = createTargetTypeMDRecord(name, mdFile, pluginId, 
                                                            ttpr.getMetaVer(), name);
        if (logger.isDebugEnabled())
        {
          logger.debug("Registering target type: " + mdRec);
        }
        return;
      }
    }
    // Fallback when the scan missed a value or the TYPE differs from the file name: the whole file
    // is parsed and registered under its parsed TYPE and display name. A null parse result
    // registers nothing.
    JaxbTargetMetadata type = parseTargetTypeMDFile(mdFile, pluginId);
    if (type == null) return;
    TargetTypeMDRecord mdRec = createTargetTypeMDRecord(type, mdFile, pluginId);
    if (logger.isDebugEnabled())
    {
      logger.debug("Registering target type: " + mdRec);
    }

  }

  /**
   * Used by the fast path, where the caller passes the type name as the display name;
   * loadNewTargetType later replaces it with the one from the binding.
   */
  private TargetTypeMDRecord createTargetTypeMDRecord(String typeName, File mdFile,
                                                      String pluginId, String version,
                                                      String displayName)
  {
    TargetTypeMDRecord mdRec = new TargetTypeMDRecord(mdFile, pluginId, typeName, 
                                                       version, displayName);
    synchronized (targetTypeMDRecords) 
    {
      targetTypeMDRecords.put(mdRec.getName(), mdRec);
    }
    return mdRec;
  }
  
  /**
   * Used after a full parse, so the display name is taken from the binding.
   */
  private TargetTypeMDRecord createTargetTypeMDRecord(JaxbTargetMetadata type,
                                                      File mdFile, String pluginId)
  {
    String displayName = TargetTypeImpl.getDisplayNameFromBinding(type);
    TargetTypeMDRecord mdRec = new TargetTypeMDRecord(mdFile, pluginId, type.getTYPE(), 
                                                      type.getMETAVER(), displayName);
    synchronized (targetTypeMDRecords) 
    {
      targetTypeMDRecords.put(mdRec.getName(), mdRec);
    }
    return mdRec;
  }

  /**
   * Turns a registered record into a TargetTypeImpl at most once. It returns null for a null
   * binding, for a record already loaded, or for a type name already in targetTypes.
   */
  protected TargetTypeImpl loadNewTargetType(JaxbTargetMetadata type, TargetTypeMDRecord mdRec)
  {
    if (type == null) return null;
    if (mdRec.isLoaded()) return null;
    // The record is marked loaded before construction is attempted, so a type that fails to build
    // is never tried again through this record.
    mdRec.setLoaded(true);
    mdRec.setDisplayName(TargetTypeImpl.getDisplayNameFromBinding(type));

    TargetTypeImpl targetType = null;
    try
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Loading new target type: " + type.getTYPE() 
                     + " for plugin: " + mdRec.getPluginId());
      }
      // When a type of the same name is already loaded, the existing one is kept and this binding
      // is dropped with an error log.
      targetType = targetTypes.get(type.getTYPE());
      if (targetType != null)
      {
        logger.error("Duplicate type: [" + targetType.getName() + "] for plugin: "
                          + mdRec.getPluginId());
        return null;
      }
      targetType = new TargetTypeImpl(type, mdRec.getPluginId());
      targetTypes.put(targetType.getName(), targetType);
    }
    catch (Exception e)
    {
      // A failure in the constructor leaves targetType null, so null is returned after the error
      // is stored on the record.
      logger.error("Error loading target type: [" + type.getTYPE() 
                        + "] for plugin: " + mdRec.getPluginId(), e);
      mdRec.setLoadError(e);
      try
      {
        // Publishing the invalid-type event is best-effort; its own failure is only logged at info
        // level, so it cannot hide the original error.
        AgentEvents.EventPayloadInvalidTargetType event = 
            new AgentEvents.EventPayloadInvalidTargetType(type.getTYPE(), e);
        AgentEvents.getInstance().addEvent(event);
      }
      catch (Exception e1)
      {
        logger.info("Can't publish invalid target type event for " + type.getTYPE(), e1);
      }
      // Ignore this wrong type
    }
    return targetType;
  }

  /**
   * Builds the in-memory instance for one saved target binding. A missing target type throws
   * MetadataExecutionException, except for LOAD_TARGET_STATIC and LOAD_TARGET_DYNAMIC, where the
   * instance is created with a null type.
   */
  private TargetInstanceImpl loadTargetStaticInfo(SavedTargetOperation targetOp) throws MetaDataProcessingException
  {
    
    JaxbTarget curTarget = targetOp.getBinding();
    if (logger.isDebugEnabled()) {
      logger.debug("Loading target: [" + curTarget.getTYPE() + "." + curTarget.getNAME()
                   + "]");
    }
    TargetTypeImpl type = getOrLoadType(curTarget.getTYPE());
    if (type == null &&
          targetOp.getType() != OperationType.LOAD_TARGET_DYNAMIC &&
            targetOp.getType() != OperationType.LOAD_TARGET_STATIC)
    {
      throw new MetadataExecutionException("No such metadata for target type " 
                         + "[" + curTarget.getTYPE() + "] for target [" 
                         + targetOp.getID()  + "]");
    }
    TargetInstanceImpl targetImpl = new TargetInstanceImpl(type, curTarget, 
                                 !targetOp.isModified(), targetOp.getTestID());
    // Registers the target's metadata with associationHandler, whose association graph is later
    // handed to DynamicPropertiesComputer.
    targetImpl.loadMetadata(associationHandler);

    // Remember the agent host name
    if (type != null && type.getName().equals("oracle_emd") && !targetOp.isTestTarget())
    {
      String[] tokens = curTarget.getNAME().split(":");
      if (tokens != null && tokens.length == 2)
      {
        agentHostName = tokens[0];
        if (logger.isDebugEnabled())
        {
          logger.debug("Agent host name: [" + agentHostName + "]");
        }
      }
      else
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Badly formatted agent target name: [" + curTarget.getNAME() + "]");
        }
      }
    }
    return targetImpl;
  }
  
  /**
   * Holds the targets write lock across building and submitting one LoadTargetDynamicOperation per
   * target, with testTargets false. A timeout is logged, not thrown; the finally block clears
   * curTargetOperation and releases the lock on every path after the lock is taken.
   */
  protected void loadDynamicTargetMetadata()
  {
    lockTargetsForWrite();
    try {
      createNewTopLevelOperation(new TargetOperationTracker(1, "Load Targets Dynamic","LTRD"));
      List<TargetOperation> operations = new ArrayList<TargetOperation>();
      for (TargetInstanceImpl target : targetMap.values())
      {
        operations.add(new LoadTargetDynamicOperation(target));
        TargetEventManager.getInstance().addEvent(target, 
                                                  TargetEventManager.LEVEL.INFO, 
                                                  "TE6");
      }
      logger.info("Start computing agent targets dynamic properties");
      submitDynamicTargetTasks(operations, false);
    } catch (TimeoutException e) {
      logger.error("Timeout error while computing agent targets dynamic properties", e);
    } finally {
      curTargetOperation = null;
      unlockTargets();
      logger.info("Finsihed computing agent targets dynamic properties");
    }
  }
  
  private void markOperationsComplete(TargetOperation[] operations)
  {
    for (TargetOperation oper : operations)
    {
      oper.complete();
    }
  }
  
  /**
   * Throws IllegalStateException after shutdown. Otherwise it runs all operations through one
   * DynamicPropertiesComputer over the current association graph, and returns when
   * evaluateDynamicProperties returns or throws TimeoutException.
   */
  private void submitDynamicTargetTasks(List<TargetOperation> operations, boolean testTargets)
      throws TimeoutException
  {
    
    // Do loading
    if (shutdown)
      throw new IllegalStateException("TargetManager was shutdown");

    DynamicPropertiesComputer computer = new DynamicPropertiesComputer(
        associationHandler.getAssociationGraph(), operations, testTargets);
    computer.evaluateDynamicProperties();
  }


  /**
   * Computes the dynamic properties of the operation's target.
   * 
   * @param operation
   * @return the dynamic properties status
   * @throws TimeoutException
   */
  private TargetInstanceImpl.DPStatus loadTargetDynamicInfo(final TargetOperation operation) throws TimeoutException
  {
    // A shut-down manager computes nothing and reports FALSE.
    if (shutdown) return TargetInstanceImpl.DPStatus.FALSE;
    final TargetInstanceImpl target = operation.getNewTarget();
    /*
     * Do not load dynamic information for disabled targets
     */
    if (target.isDisabled())
    {
      logger.info("Skipping loading dynamic properties for disabled target: " + target);
      TargetEventManager.getInstance().addEvent(target, TargetEventManager.LEVEL.INFO, "TE44");
      return TargetInstanceImpl.DPStatus.FALSE;
    }

    /*
     * Do not load dynamic information for blacked out targets,
     * only load their metric extensions.
     */
    if (BlackoutManager.getInstance().isCurrentlyBlackedOut(target.getID()))
    {
      logger.info("Skipping loading dynamic properties for blacked out target: " + target);
      TargetEventManager.getInstance().addEvent(target, TargetEventManager.LEVEL.INFO, "TE43");
      // A blacked-out target still gets its metric extensions loaded; only the dynamic property
      // computation is skipped.
      MetricExtensionManager.getInstance().loadExtensionsForInstance(target.getType().getTypeDataItems(), target);
      return TargetInstanceImpl.DPStatus.FALSE;
    }
   
    logger.info("Loading target: [" + target + "] dynamic info");
    // Any operation type other than RETRY_TARGET counts as a first try. A first try cancels any
    // pending retry and then creates a new retry record. A retry reuses the stored record and
    // creates one only when none is stored.
    boolean firstTry = operation.getType() != OperationType.RETRY_TARGET;
    // if it is first try - cancel old retry for this target.
    synchronized(targetRetryMap)
    {
      RetryTargetDynProps retry = null;
      if (firstTry)
      {
        cancelTargetRetry(target.getID());
      }
      else
      {
        retry = targetRetryMap.get(target.getID());
      }
      if (retry == null && !shutdown) {
        retry = new RetryTargetDynProps(target, operation.isExternalRecalc());
        targetRetryMap.put(target.getID(), retry); 
        if (logger.isDebugEnabled())
        {
          logger.debug("Retry class created for " + target);
        }
      }
    }
    // Shutdown may have been set while the retry lock was held. In that case the target's retry
    // entry is removed and nothing is computed.
    if (shutdown) {
      targetRetryMap.remove(target.getID());
      return TargetInstanceImpl.DPStatus.FALSE;
    }
    try {
      Throwable error = null;
      try {
        // The remote step is given up to three minutes. A RemoteCacheException or IOException
        // marks the target BROKEN_REMOTE_CACHE_FAILED with the error message, logs it, and raises
        // an ERROR event with code TE56.
        RemotePluginManager.getInstance().processIfRemote(target, 3, TimeUnit.MINUTES);
      } catch (RemoteCacheException e) {
        error = e;
      } catch (IOException e) {
        error = e;
      }
      if (error != null)
      {
        target.setBroken(TargetBroken.BROKEN_REMOTE_CACHE_FAILED, error.getMessage());
        logger.warn("Remote cache error loading target dynamic part (" + target + "): " + error.getMessage());
        if (logger.isDebugEnabled())
        {
          logger.debug("Remote cache error Loading target dynamic part (" + target + "): ", error);
        }
        TargetEventManager.getInstance().addEvent(target, 
            TargetEventManager.LEVEL.ERROR, "TE56", error.getMessage());
        // Whether a retry is scheduled or cancelled, this attempt ends with DPStatus.FALSE.
        if (retryDPOnRemoteOperationFailure.get().booleanValue())
        {
          retryTargetDynamicOnFailure(target, TargetBroken.BROKEN_REMOTE_CACHE_FAILED_FINAL);
        }
        else
        {
          cancelTargetRetry(target.getID());
        }
        return TargetInstanceImpl.DPStatus.FALSE;
      }
      // The handler sends retry scheduling, cancellation and binding lookup back to this manager.
      // The choice of loading from cache is made per operation by shouldLoadDPFromCache.
      TargetInstanceImpl.DPStatus status = target.computeDynamic(
        new DynamicPropHandler()
        {
          @Override
          public boolean retryCalcDynamicProps(TargetInstanceImpl target,
                                               TargetBroken maxRetriesExceededCode)
          {
            return TargetManager.this.retryTargetDynamicOnFailure(target, maxRetriesExceededCode);
          }

          @Override
          public void cancelRetry(TargetInstanceImpl target)
          {
            TargetManager.this.cancelTargetRetry(target.getID());
          }

          @Override
          public List<JaxbDynamicProperties> getDynPropBindins(TargetInstanceImpl target)
          {
            return TargetManager.this.getDynPropsForRetryHandler(target);
          }

          @Override
          public boolean shouldLoadFromCache()
          {
            return TargetManager.this.shouldLoadDPFromCache(operation);
          }
        },
        operation.getOldTarget(), firstTry, operation.isExternalRecalc(), operation.getWaitOnUploadTimeout());
      // The no-change flag survives only on a first try. Example: if computeDynamic reports no
      // change for a RETRY_TARGET operation, firstTry is false and noChange becomes false.
      status.setNoChange(status.isNoChange() && firstTry);
      return status;
    }
    catch (TargetInstanceImpl.UploadTimeoutException e) {
      // An upload timeout is reported straight to the SavedTargetOperation's result, when it has
      // one. The method then falls through to return FALSE and leaves the retry record in place.
      if (operation instanceof SavedTargetOperation) {
        // Immediately reply to the calling context
        SavedTargetOperation saveOp = (SavedTargetOperation)operation;
        if (saveOp.getResult() != null)
          saveOp.getResult().setError(e);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Upload timed out", e);
      }
    } catch (Throwable e) {
      // For any other failure, an existing broken code is kept; otherwise the target is marked
      // BROKEN_DYNAMIC_PROP_ERROR. The retry is cancelled, Errors are rethrown after that cleanup,
      // and other throwables end in FALSE.
      if (!target.isBroken())
        target.setBroken(TargetBroken.BROKEN_DYNAMIC_PROP_ERROR, e.getMessage());
      if (logger.isDebugEnabled())
      {
        logger.debug("Error Loading target dynamic part (" + target + "): ", e);
      }
      cancelTargetRetry(target.getID());
      if (e instanceof Error) {
        throw (Error)e;
      }
    }
    return TargetInstanceImpl.DPStatus.FALSE;
  }

  public boolean collectionsDisabled()
  {
    return disableCollections.get().booleanValue();
  }

  /**
   * Starts nothing when collections are disabled by configuration or when the current policy does
   * not enable SCHEDULED_COLLECTION. Otherwise it starts each target in insertion order while
   * holding targetMap's monitor, so the map cannot change mid-loop. An exception from
   * startTargetCollection ends the loop, and later targets are left unstarted.
   */
  protected void startTargetsCollections() throws MetaDataProcessingException
  {
    if (disableCollections.get().booleanValue())
    {
      return;
    }
    if (!PolicyManager.getInstance().getPolicy().isActivityEnabled(
        Policy.ACTIVITY.SCHEDULED_COLLECTION))
    {
      return;
    }

    synchronized (targetMap)
    {
      for (TargetInstanceImpl target : targetMap.values())
      {
        startTargetCollection(target);
      }
    }
  }

  /**
   * Stops every target under the map's monitor. Unlike startTargetsCollections, it has no
   * configuration or policy check, so it runs even when collections were never started.
   */
  protected void stopTargetsCollections()
  {
    synchronized (targetMap)
    {
      for (TargetInstanceImpl target : targetMap.values())
      {
        stopTargetCollection(target);
      }
    }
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

  /**
   * Registers the internal metrics, including two error metrics that differ only by their boolean
   * flag; the association handler registers its own between them.
   */
  private void initInternalMetrics() {
    InternalMetrics.getInstance().createInternalMetric(new SessionsMetric());
    InternalMetrics.getInstance().createInternalMetric(new SnapshotsMetric());
    associationHandler.initMetrics();
    InternalMetrics.getInstance().createInternalMetric(new TargetOperationsMetric());
    InternalMetrics.getInstance().createInternalMetric(new TargetRetriesMetric());
    InternalMetrics.getInstance().createInternalMetric(new TargetInstancePropertiesMetric());
    InternalMetrics.getInstance().createInternalMetric(new TargetInstanceItemMetric());
    InternalMetrics.getInstance().createInternalMetric(new TargetInstanceErrorsMetric(false));
    InternalMetrics.getInstance().createInternalMetric(new TargetInstanceErrorsMetric(true));
    InternalMetrics.getInstance().createInternalMetric(new TargetTypesMetric());
    InternalMetrics.getInstance().createInternalMetric(new DPRetrySchedulerMetric());
    InternalMetrics.getInstance().createInternalMetric(new LockRequestMetric());
    InternalMetrics.getInstance().createInternalMetric(new TargetRemoteMetric());
    InternalMetrics.getInstance().createInternalMetric(new TargetsCleanupMetric());
    InternalMetrics.getInstance().createInternalMetric(new TargetsCleanupHistoryMetric());
    InternalMetrics.getInstance().createInternalMetric(new TargetsWaitingCleanupMetric());
  }

  /**
   * Starts the task executers that calculate the dynamic properties of the targets.
   */
  private void startDynPropTaskExecuter() {
    
    // In read-only mode neither dynamic-property executor is started.
    if (isReadOnly()) {
      if (logger.isDebugEnabled()) {
        logger.debug("TM is read-only, not starting dyn prop task executor");
      }
    } else {
      int poolSize = propComputeParallelization.get();
      // Only an upper bound is enforced: a configured 5000 becomes 1000, while 10 or any value up
      // to 1000, including zero or negatives, passes through unchanged.
      if (poolSize > 1000)
      {
        poolSize = 1000;
      }
      // Both executors get the same pool size.
      TaskExecutors.DYNAMIC_PROPS.start(poolSize);
      TaskExecutors.DYNAMIC_PROPS2.start(poolSize);
      
      if (logger.isDebugEnabled()) {
        logger.debug("The " + TaskExecutors.DYNAMIC_PROPS.getName() + " and " + TaskExecutors.DYNAMIC_PROPS2.getName() + " executers were started with poolSize of: " + poolSize);
      }
    }
  }
  
  /**
   * Shutdown the task executors used for the dynamic properties.
   */
  private void shutdownDynPropTaskExecuter() {
    // Cancels the work of both dynamic-property executors; the executors themselves are looked up
    // through TaskExecutors rather than used directly.
    TaskExecutors.getExecutor(TaskExecutors.DYNAMIC_PROPS).cancelAll(true);      
    TaskExecutors.getExecutor(TaskExecutors.DYNAMIC_PROPS2).cancelAll(true);
  }
  
  /**
   * Acquires the targets write lock, recording the lock request.
   */
  private void lockTargetsForWrite() {
    // The request is registered before lock() blocks, so the recorded span includes the waiting
    // time; the finally block stamps the end even if lock() throws.
    LockRequest request = registerLockRequest(LOCK_REQUEST_TYPE.LOCK);
    try {
      targetsWriteLock.lock();
    } finally {
      endLockRequest(request);
    }
  }

  /**
   * Waits at most waitInMsec milliseconds; returns false on timeout and throws
   * InterruptedException if interrupted, and the request end is stamped either way. Callers may
   * unlock only after a true result.
   */
  private boolean lockTargetsForWriteFixWait(long waitInMsec) throws InterruptedException   {
    LockRequest request = registerLockRequest(LOCK_REQUEST_TYPE.LOCK_WITH_WAIT);
    try {
      return targetsWriteLock.tryLock(waitInMsec, TimeUnit.MILLISECONDS);
    } finally {
      endLockRequest(request);
    }
  }
  
  /**
   * Releases the targets write lock; once it is no longer held, the target operations are cleared.
   */
  private void unlockTargets()
  {
    // if we're shutting down, don't bother unlocking
    if (shutdown)
    {
      if (logger.isDebugEnabled()) {
        logger.debug("TargetManager skipping unlockTargets becuase of shutdown");
      }
      return;
    }

    // While shutting down this method returns above, so the write lock stays held.
    LockRequest request = registerLockRequest(LOCK_REQUEST_TYPE.UNLOCK);
    try
    {
      // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does not
      // hold the lock; the finally block still ends the request.
      targetsWriteLock.unlock();
    }
    finally
    {
      endLockRequest(request);
    }

    // isLocked is true while any thread holds the lock, including outer reentrant holds of this
    // thread. After two nested lock calls, the first unlock returns here and only the second
    // clears the operations.
    if (targetsWriteLock.isLocked())
      return;

    clearTargetOperations();
  }
  
  /**
   * A type of lock request.
   */
  public enum LOCK_REQUEST_TYPE {
    LOCK, LOCK_WITH_WAIT, UNLOCK;
  }

  /**
   * Registers the locking request information for metric purposes.
   * @param type the type of locking.
   * @return a LockRequest representing the request, or null when requests are not recorded.
   */
  private LockRequest registerLockRequest(LOCK_REQUEST_TYPE type) {
    if (logger.isDebugEnabled()) {
      logger.debug("TargetManager register lock request: " + type);
    }
    // The field is read once into a local, so the null check and the synchronized block use the
    // same list even if the field changes meanwhile.
    LinkedList<LockRequest> localLockRequests = lockRequests;
    LockRequest result = null;
    if (localLockRequests != null) {
      synchronized (localLockRequests) {
        result = new LockRequest(type);
        localLockRequests.add(result);
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("TargetManager register lock request: " + result);
    }
    return result;
  }

  /**
   * Ends the locking request information for metric purposes.
   * @param request the lock request to end.
   */
  private void endLockRequest(LockRequest request) {
    if (logger.isDebugEnabled()) {
      logger.debug("TargetManager ending lock request: " + request);
    }
    // A null request, from registerLockRequest while recording was off, is ignored.
    LinkedList<LockRequest> localLockRequests = lockRequests;
    if (request != null && localLockRequests != null) {
      synchronized (localLockRequests) {
        request.updateEndTimestamp();
      }
    }
  }


  /**
   * Saves the targets of the given operations, first their static and then their
   * dynamic information. The operations are always marked complete.
   * 
   * @param targetOps
   * @throws TimeoutException 
   */
  private void saveTargets(
      List<SavedTargetOperation> targetOps, boolean noDefinitionChange) throws TimeoutException {
    // Static saving runs first because it may append SAVE_TARGET_NEW_ASSOC operations to
    // targetOps, and the dynamic stage then covers those as well.
    try
    {
      // First static
      saveTargetsStatic(targetOps, noDefinitionChange, false);
      saveTargetsDynamic(targetOps, false);
    }
    finally
    {
      // The finally block marks every operation complete, including the appended ones, even after
      // a TimeoutException or the shutdown IllegalStateException.
      markOperationsComplete(targetOps.toArray(EMPTY_OPER_ARRAY));
    }
  }

  /**
   * Collects the operations that have a new target and submits them for dynamic-property
   * calculation in one call, which may throw TimeoutException.
   */
  private void saveTargetsDynamic(List<SavedTargetOperation> targetOps, boolean testTargets) throws TimeoutException
  {
    List<TargetOperation> operations = new ArrayList<TargetOperation>();
    for (SavedTargetOperation targetOp : targetOps)
    {
      if (shutdown)
        throw new IllegalStateException("TargetManager was shutdown");

      // Operations whose static load failed have no new target and get no dynamic calculation.
      if (targetOp.getNewTarget() == null)
        continue;

      try
      {
        // For an unmodified target, the instance already in the map becomes the old target and a
        // clean clone receives the dynamic properties; modified operations keep their own new
        // target.
        if (!targetOp.isModified())
        {
          targetOp.setOldTarget(targetOp.getNewTarget());
          // Calculate the dynamic properties on a clean clone of the saved target.
          targetOp.setNewTarget(targetOp.getNewTarget().cleanClone());
          if (logger.isDebugEnabled()) {
            logger.debug("Cloned a saved target (" + targetOp.getOldTarget() + ") so its dynamic properties can be calculated: " + targetOp.getNewTarget());
          }
        }

        operations.add(targetOp);
      } catch (CloneNotSupportedException e) {
        // When cloning fails, the target is marked broken with BROKEN_DYNAMIC_PROP_ERROR and left
        // out of the submitted operations.
        logger.error(
            "Failed to start calculcation of dynamic properties for target [" + targetOp.getNewTarget() + "]", e);
        targetOp.getNewTarget().setBroken(
            TargetBroken.BROKEN_DYNAMIC_PROP_ERROR, e.getMessage());
      }
    }

    // Calc dynamics
    submitDynamicTargetTasks(operations, testTargets);
  }

  /**
   * For each operation, checks the agent-target rule, drops stale implicit associations and loads
   * the instance. Unless testTargets is set, it then reconciles associations for every target in
   * the map, appending an operation to targetOps for each target that is rebuilt, so the list must
   * be mutable.
   */
  private void saveTargetsStatic(List<SavedTargetOperation> targetOps, boolean noDefinitionChange, boolean testTargets)
  {
    // IDs of the targets saved by the given operations.
    HashSet<TargetID> savedTargets = new HashSet<TargetID>();

    // Only one oracle_emd target may exist. The flag also carries across the batch: with no
    // existing agent target, the first new oracle_emd operation sets it and a second one throws.
    boolean agentTargetExist = (getAgentTarget() != null);
    for (SavedTargetOperation targetOp : targetOps) {
      if (shutdown) {
        throw new IllegalStateException("TargetManager was shutdown");
      }
      try {
        if (targetOp.getBinding().getTYPE().equals("oracle_emd")) {
          // Only a new (unmodified) agent target is a duplicate; modifying the existing one is
          // allowed.
          if (!targetOp.isModified() && agentTargetExist) {
            // it's an error to add a second agent target
            TargetID tid = TargetID.generateID(targetOp.getBinding().getTYPE(), targetOp.getBinding().getNAME());
            throw new DuplicateTargetException(tid);
          }
          agentTargetExist = true;
        }

        // When the definition of a modified target changes, remove its
        // existing implicit associations.
        if (!noDefinitionChange && targetOp.isModified() && !targetOp.isTestTarget()) {
          // Only real targets whose definition changed lose their implicit associations; test
          // targets and operations flagged noDefinitionChange keep them.
          associationHandler.removeImplicitAssocForOrig(targetOp.getOldTarget());
        }

        createSaveTargetInstance(targetOp);

        // Only successful saves are recorded. A mapped target whose save failed is therefore
        // compared and possibly rebuilt in the association pass below.
        savedTargets.add(targetOp.getID());
      } catch (Exception e) {
        // A failure affects only its own operation: the exception is stored on the result if there
        // is one, and the loop goes on.
        if (targetOp.getResult() != null) {
          targetOp.getResult().setError(e);
        }

        // Logged as a warning when the operation is already marked loaded, otherwise as an error.
        if (targetOp.isLoaded()) {
          logger.warn("Error while saving target: [" + targetOp.getID() + "] (target was saved)", e);
        } else {
          logger.error("Failed to save target: [" + targetOp.getID() + "]", e);
        }
      }
    }

    if (!testTargets) {
      /*
       * Iterate over the existing targets and apply their current
       * associations; targets whose associations changed get a new
       * save operation.
       */
      for (TargetInstanceImpl target : targetMap.values()) {
        if (shutdown) {
          throw new IllegalStateException("TargetManager was shutdown");
        }

        // Starts as the mapped instance and is replaced by the rebuilt instance when the
        // associations changed.
        TargetInstanceImpl tio = target;

        Map<String, List<TargetAssociationInstance>> assocMap = associationHandler.getAssociations(target.getID());

        if (logger.isTraceEnabled()) {
          logger.trace("saveTargetStatic for target " + target.desc() + " assocMap=" + assocMap);
        }

        // Targets saved in this batch are already up to date, so only the others are compared with
        // the handler's associations.
        if (!savedTargets.contains(target.getID())) {
          Map<String, List<TargetID>> associations = target.getAllTargetAssociations();

          // Don't recreate target definitions if nothing has changed.
          if (checkIfMapsMatch(assocMap, associations)) {
            // Skip
            continue;
          }

          // The mapped target is the old target and the operation is modified, so
          // createSaveTargetInstance loads a fresh instance without putting it into the map.
          SavedTargetOperation saveOp = new SavedTargetOperation(target.getID(), target.getInstance(), target, true,
              null, OperationType.SAVE_TARGET_NEW_ASSOC);
          try {
            // log event that association has changed
            TargetEventManager.getInstance().addEvent(target, TargetEventManager.LEVEL.INFO, "TE32");

            createSaveTargetInstance(saveOp);
            tio = saveOp.getNewTarget();

            if (logger.isDebugEnabled()) {
              logger.debug("A new TIO was created [" + tio + "] as the target association changed");
            }

          } catch (Throwable e) {
            // On failure the operation is completed at once and the target is skipped; an Error is
            // rethrown after logging.
            saveOp.complete();
            logger.error("Error while creating a new target instance when target [" + target + "] associations changed", e);

            // If it was not an error, continue.
            if (e instanceof Error) {
              throw (Error) e;
            }

            continue;
          }

          // The appended operation goes through the dynamic stage, and saveTargets marks it
          // complete.
          targetOps.add(saveOp);
        }

        // Adds each current association to the instance and, if an operation for that ID is in
        // process, to its new target as well.
        if (assocMap != null) {
          for (List<TargetAssociationInstance> list : assocMap.values()) {
            for (TargetAssociationInstance assoc : list) {
              if (shutdown) {
                throw new IllegalStateException("TargetManager was shutdown");
              }
              tio.addTargetAssociation(assoc.getName(), assoc.getToTarget());
              // If the target has an operation in process, copy the association
              // to its new target as well.
              TargetOperation operation = targetOperationMap.get(tio.getID());
              if (operation != null) {
                operation.getNewTarget().addTargetAssociation(assoc.getName(), assoc.getToTarget());
              }
            }
          }
        }
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace(associationHandler.getAssociationGraph().toString());
    }
  }

  /**
   * Compares only the association names and the list sizes, not the target IDs. For example,
   * {hosted_by=[A]} and {hosted_by=[B]} count as a match. A null assocMap counts as empty.
   */
  private boolean checkIfMapsMatch(Map<String, List<TargetAssociationInstance>> assocMap, Map<String, List<TargetID>> associations)
  {
    int map1Size = associations.size();
    int map2Size = (assocMap == null ? 0 : assocMap.size());

    if (map1Size != map2Size)
      return false;

    // Two empty maps match; the size check above already returned false when only one is empty.
    if (map1Size == 0)
      return true;

    for (Map.Entry<String, List<TargetID>> entry : associations.entrySet())
    {
      List<TargetAssociationInstance> assocMapEntry = assocMap.get(entry.getKey());

      // There is a new association, can stop processing
      if (assocMapEntry == null)
      {
        return false;
      }

      // Same names but not identical collections, re-create
      if (entry.getValue().size() != assocMapEntry.size())
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Loads the static info only when the operation has no new target yet; in every successful case
   * the operation ends up marked loaded.
   */
  private void createSaveTargetInstance(SavedTargetOperation targetOp) throws MetaDataProcessingException, CloneNotSupportedException
  {
    // load what we have of this target instance
    if (targetOp.getNewTarget() == null)
    {
      TargetInstanceImpl targetImpl = loadTargetStaticInfo(targetOp);

      if (logger.isDebugEnabled()) {
        logger.debug("A new TIO was created: " + targetImpl + " (" + targetImpl.getBrokenCode() + ")");
      }

      // An unmodified operation puts its new instance into the map, cancels any pending cleanup of
      // that ID and may publish the new-target event. A modified one only compares properties.
      if (!targetOp.isModified())
      {
        // Add to targets map.
        updateTargetsMap(null, targetImpl);
        targetsCleanupHandler.removeCleanup(targetImpl.getID());
        publishNewTarPropsEventIfNeeded(targetOp, targetImpl);
      }
      else
      {
        publishModifyPropsEventIfNeeded(targetOp, targetImpl);
      }

      targetOp.setNewTarget(targetImpl);
    }

    targetOp.setLoaded(true);
  }

  /**
   * Only ADD_TARGET operations publish TE42, with every property listed.
   */
  private void publishNewTarPropsEventIfNeeded(
      SavedTargetOperation targetOp, TargetInstanceImpl targetImpl)
  {
    if (targetOp.getType() == OperationType.ADD_TARGET)
    {
      TargetProperties newProps = targetImpl.getProperties();
      StringBuilder buf = new StringBuilder();
      for (TargetProperty prop : newProps.getPropertiesList())
      {
        addPropToMessage(buf, prop);
      }
      
      TargetEventManager.getInstance().addEvent(targetOp.getID(), TargetEventManager.LEVEL.INFO, "TE42", buf);
    }
  }

  private void publishModifyPropsEventIfNeeded(
      SavedTargetOperation targetOp, TargetInstanceImpl targetImpl)
  {
    // Only ADD_TARGET operations are compared. Any property change marks a static definition
    // change and publishes TE41 with the modified, new and removed properties.
    if (targetOp.getType() == OperationType.ADD_TARGET)
    {
      TargetProperties oldProps = targetOp.getOldTarget().getProperties();
      TargetProperties newProps = targetImpl.getProperties();
      List<TargetProperties.ChangedTargetProperty> changes = oldProps.getChangedProps(newProps, true);
      if (changes != null && !changes.isEmpty())
      {
        targetOp.setStaticDefChange(true);
        StringBuilder modifiedProps = new StringBuilder();
        StringBuilder newPropsList = new StringBuilder();
        StringBuilder removedProps = new StringBuilder();
        for (TargetProperties.ChangedTargetProperty changedProp : changes)
        {
          if (changedProp.isNew())
          {
            addPropToMessage(newPropsList, changedProp);
          }
          else if (changedProp.isRemoved())
          {
            addPropToMessage(removedProps, changedProp);
          }
          else
          {
            addPropToMessage(modifiedProps, changedProp);
          }
        }
        
        TargetEventManager.getInstance().addEvent(
            targetOp.getID(),
            TargetEventManager.LEVEL.INFO,
            "TE41",
            modifiedProps,
            newPropsList,
            removedProps);
      }
    }
  }

  /**
   * Appends a property and its value to a message; encrypted values are masked.
   */
  private void addPropToMessage(StringBuilder buf, TargetProperty changedProp)
  {
    // Entries are separated by commas, for example "host (a), port (***)" when the port is
    // encrypted.
    if (buf.length() > 0)
    {
      buf.append(", ");
    }
    buf.append(changedProp.getName());
    if (changedProp.isEncrypted())
    {
      buf.append(" (***)");
    }
    else
    {
      buf.append(" (" + changedProp.getValue() + ")");
    }
  }

  /**
   * Normalizes a target definition: trims its name and type, clears the type display name
   * and broken details, and removes its dynamic properties.
   * @param jaxbTarget
   * @throws MetadataLoadingException if the name or type is empty
   */
  private void validateTarget(JaxbTarget jaxbTarget) throws MetadataLoadingException {

    // Null names and types are left as they are here, since preValidateTarget rejects them. A name
    // of " db1 " becomes "db1", while a blank name such as "   " throws.
    jaxbTarget.setTYPEDISPLAYNAME(null);

    if (jaxbTarget.getNAME() != null) {
      String name = jaxbTarget.getNAME().trim();
      if (name.isEmpty()) {
        throw new MetadataLoadingException("Target with empty name");
      }
      jaxbTarget.setNAME(name);
    }


    if (jaxbTarget.getTYPE() != null) {
      String type = jaxbTarget.getTYPE().trim();
      if (type.isEmpty()) {
        throw new MetadataLoadingException("Target with empty type");
      }

      jaxbTarget.setTYPE(type);
    }

    // Broken code and reason are cleared, so a definition cannot bring its own broken state.
    jaxbTarget.setBROKENREASON(null);
    jaxbTarget.setBROKENCODE(null);

    // Dynamic properties are not kept in the target definition.
    removeDynamicProperties(jaxbTarget);
  }

  /**
   * Throws on the first required attribute found null, checking name, type, credentials,
   * properties, associations and memberships in that order.
   */
  private void preValidateTarget(JaxbTarget jaxbTarget) throws MetadataLoadingException
  {
    checkForNullAttr("name", jaxbTarget.getNAME());
    checkForNullAttr("type", jaxbTarget.getTYPE());

    if (jaxbTarget.isSetCredential()) {
      for (JaxbCredential cred : jaxbTarget.getCredential()) {
        checkForNullAttr("credential name", cred.getNAME());
        checkForNullAttr("credential type", cred.getCREDTYPE());
      }
    }

    if (jaxbTarget.isSetProperty()) {
      for (JaxbProperty prop : jaxbTarget.getProperty()) {
        checkForNullAttr("property name", prop.getNAME());
        checkForNullAttr("property value", JaxbUtils.getValueFromNonNullAttributeOrContent(prop));
      }
    }

    if (jaxbTarget.isSetAssocTargetInstance()) {
      for (JaxbAssocTargetInstance assoc : jaxbTarget.getAssocTargetInstance()) {
        // Each association field may come from either of two attributes; it fails only when both
        // are null, for example when ASSOCIATIONNAME and ASSOCTARGET are both missing.
        if (assoc.getASSOCIATIONNAME() == null)
        {
          checkForNullAttr("association name", assoc.getASSOCTARGET());
        }

        if (assoc.getNAME() == null)
        {
          checkForNullAttr("association target name", assoc.getASSOCTARGETNAME());
        }

        if (assoc.getTYPE() == null)
        {
          checkForNullAttr("association target type", assoc.getASSOCTARGETTYPE());
        }
      }
    }

    JaxbCompositeMembership compMem = jaxbTarget.getCompositeMembership();
    if (compMem != null) {
      // A membership entry must be a JaxbMember or a JaxbMemberOf; any other class throws.
      for (java.lang.Object member : compMem.getMemberOfOrMember()) {
        String name;
        String type;

        if (member instanceof JaxbMember) {
          name = ((JaxbMember) member).getNAME();
          type = ((JaxbMember) member).getTYPE();
        } else if (member instanceof JaxbMemberOf) {
          name = ((JaxbMemberOf) member).getNAME();
          type = ((JaxbMemberOf) member).getTYPE();
        } else {
          throw new MetadataLoadingException("Unknown membership tag: " + member.getClass());
        }

        checkForNullAttr("membership name", name);
        checkForNullAttr("membership type", type);
      }
    }
  }

  private void checkForNullAttr(String attr, String value) throws MetadataLoadingException {
    if (value == null) {
      throw new MetadataLoadingException("Target with null " + attr);
    }
  }

  /**
   * Removes the properties marked as dynamic from the target definition.
   */
  private void removeDynamicProperties(JaxbTarget jaxbTarget)
  {
    // Removal goes through the iterator, so the list returned by getProperty shrinks safely while
    // being walked. A property with no ISDYNAMIC value is kept.
    Iterator<JaxbProperty> propIt = jaxbTarget.getProperty().iterator();
    while (propIt.hasNext())
    {
      JaxbProperty property = propIt.next();
      if (property.getISDYNAMIC() != null && StringUtils.checkBoolean(property.getISDYNAMIC()))
      {
        if (logger.isDebugEnabled()) {
          logger.debug("removing dynamic property [" + property.getNAME() + "] from target definition");
        }
        propIt.remove();
      }
    }
  }

  /**
   * A metric for the targets that are waiting for cleanup.
   */
  private class TargetsWaitingCleanupMetric extends TargetsCleanupInfoMetric
  { 
    private TargetsWaitingCleanupMetric()
    {
      super();
    }
    
    @Override
    public String metricName()
    {
      return "TM_TargetsWaitingCleanup";
    }

    @Override
    public String metricComment()
    {
      return "The traget manager targets that are waiting for cleanup information";
    }

    @Override
    protected Collection<TargetCleanupInfo> getCleanupInfos()
    {
      // Reports the targets that the cleanup handler still has waiting for cleanup.
      return targetsCleanupHandler.getInfoForTargetsToClean();
    }   
  }
  
  /**
   * A metric for the history of target cleanups.
   */
  private class TargetsCleanupHistoryMetric extends TargetsCleanupInfoMetric
  { 
    private TargetsCleanupHistoryMetric()
    {
      super();
    }
    
    @Override
    public String metricName()
    {
      return "TM_TargetsCleanupHistory";
    }

    @Override
    public String metricComment()
    {
      return "The traget manager history for targets cleanup information";
    }

    @Override
    protected Collection<TargetCleanupInfo> getCleanupInfos()
    {
      // Reports the cleanup history kept by the same handler.
      return targetsCleanupHandler.getTargetsCleanupHistory();
    }   
  }

  /*
   * Persists the new target instances (encrypting properties as needed) unless in read-only mode. The in-memory
   * instances are replaced in any case.
   */
  private synchronized void updateTargetsXML(JaxbTargetsWrapper oldTgtInstances, JaxbTargetsWrapper newTgtInstances)
      throws PersistException {
    // The finally block makes the in-memory swap happen even when encryption or updateEntry
    // throws, so memory can move ahead of what was persisted.
    try {
      if (isReadOnly()) {
        if (logger.isDebugEnabled()) {
          logger.debug("Not updating targets.xml as TM is in read-only mode (new instance: " + newTgtInstances + ")");
        }
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Updating targets.xml with new instance: " + newTgtInstances);
        }
        // A token is generated only when missing; an existing token is carried over unchanged.
        if (StringUtils.isEmpty(newTgtInstances.getAGENTTOKEN())) {
          newTgtInstances.setAGENTTOKEN(generateAgentToken());
        }
        // A null old set means the diff is taken against the current in-memory set, which must be
        // read here before the finally block overwrites it.
        if (oldTgtInstances == null) {
          oldTgtInstances = targetInstances;
        }
        // Encryption runs before updateEntry and changes the same JaxbTarget objects that become
        // targetInstances, so both the persisted and the in-memory copies hold the encrypted
        // values.
        encryptProperties(newTgtInstances);
        MetadataManager.getInstance().getLoader()
            .updateEntry(oldTgtInstances.getJaxbTargets(), newTgtInstances.getJaxbTargets());
      }
    } finally {
      targetInstances = newTgtInstances;
    }
  }

  /**
   * Looks up each target's type to learn which properties are credentials; an unknown type gives a
   * null attribute map, so only properties explicitly flagged as not encrypted get encrypted.
   */
  private void encryptProperties(JaxbTargetsWrapper newTgtInstances) {
    for (JaxbTarget target : newTgtInstances.values()) {
      TargetType type = getTargetType(target.getTYPE());
      Map<String, TargetPropertyAttributes> propsAttrs = null;
      if (type != null) {
        propsAttrs = type.getPropertyAttributes();
      }
      if (target.isSetProperty()) {
        for (JaxbProperty prop : target.getProperty()) {
          encryptProperty(prop, propsAttrs);
        }
      }
      // Credential properties are checked against the same per-type attribute map as plain
      // properties, keyed by property name.
      if (target.isSetCredential()) {
        for (JaxbCredential credential : target.getCredential()) {
          for (JaxbProperty prop : credential.getProperty()) {
            encryptProperty(prop, propsAttrs);
          }
        }
      }
    }
  }

  /*
   * Encrypts a property explicitly marked as not encrypted, or a credential property not marked as encrypted
   */
  private void encryptProperty(JaxbProperty prop, Map<String, TargetPropertyAttributes> propsAttrs) {
    // updateTargetsXML reaches this only on its non-read-only branch, so this guard protects other
    // callers.
    if (isReadOnly()) {
      throw new IllegalStateException("Can't encrypt properties in read-only mode");
    }
    TargetPropertyAttributes propAttrs = null;
    if (propsAttrs != null) {
      propAttrs = propsAttrs.get(prop.getNAME());
    }
    // A property whose ENCRYPTED flag passes checkFalse is encrypted whatever its attributes;
    // otherwise it is encrypted only when the type marks it as a credential and the flag does not
    // pass checkTrue, so a value already marked TRUE is not encrypted a second time.
    if (StringUtils.checkFalse(prop.getENCRYPTED())
        || propAttrs != null && propAttrs.isCredential() && !StringUtils.checkTrue(prop.getENCRYPTED())) {
      try {
        // The value may live in an attribute or in the element content; it is rewritten in
        // encrypted form with carriage returns preserved when required, then flagged TRUE so later
        // passes skip it.
        String encryptVal = CryptUtils.encryptSalted(JaxbUtils.getValueFromNonEmptyAttributeOrContent(prop));
        JaxbUtils.setPropertyValue(prop, encryptVal, JaxbUtils.requiresPreserveCR(prop));
        prop.setENCRYPTED("TRUE");
        if (logger.isDebugEnabled()) {
          logger.debug("Property [" + prop.getNAME() + "] is encrypted");
        }
      } catch (GeneralSecurityException e) {
        // The failure is only logged: the property keeps its plain value and old flag, and the
        // remaining properties and the save still proceed.
        logger.error("Failed to encrypt property [" + prop.getNAME() + "]", e);
      }
    }
  }

  /**
   * Initialization is checked first, so an uninitialized manager reports MetadataLoadingException
   * even when no instance set has been loaded yet.
   */
  private void validateTargetInstances() throws MetadataLoadingException, PersistException {
    if (!targetsInitialized) {
      throw new MetadataLoadingException("The target manager is not initialized");
    }
    if (targetInstances == null) {
      throw new PersistException("Targets.xml was not loaded, check log");
    }
  }

  /*
   * Returns true if another retry was scheduled. Otherwise the retry object is dropped and the target may be marked
   * broken.
   */
  private boolean retryTargetDynamicOnFailure(TargetInstanceImpl target, TargetBroken retriesCompBrokenCode) {
    // If a retry object exists and scheduleNext succeeds, the entry stays in the map and true is
    // returned; if scheduling fails, the entry is removed and the target is marked broken with the
    // given code before returning false; with no retry object, false is returned at once.
    synchronized (targetRetryMap) {
      RetryTargetDynProps retry = targetRetryMap.get(target.getID());
      if (retry != null) {
        if (retry.scheduleNext()) {
          return true;
        }
        targetRetryMap.remove(target.getID());
        // A target already broken for slow dynamic properties keeps that more specific reason
        // instead of being overwritten.
        if (!TargetBroken.isBroken(target.getBrokenCode(), TargetBroken.BROKEN_DYNAMIC_PROP_TOOSLOW)) {
          target.setBroken(retriesCompBrokenCode, "Retries are completed");
        }
        if (logger.isDebugEnabled()) {
          logger.debug("All retries failed for " + target);
        }
      }
      if (logger.isTraceEnabled()) {
        logger.trace("No retry object for " + target);
      }
      return false;
    }
  }

  /**
   * A missing retry object is tolerated only after shutdown, when null is returned and callers
   * must handle it; at any other time it breaks the expected order of calls and throws
   * IllegalStateException.
   */
  private List<JaxbDynamicProperties> getDynPropsForRetryHandler(TargetInstanceImpl target) {
    synchronized (targetRetryMap) {
      RetryTargetDynProps retry = targetRetryMap.get(target.getID());
      if (retry == null) {
        if (shutdown) {
          return null;
        }
        throw new IllegalStateException("Couldn't find a retry object for: " + target);
      }
      return retry.getDynProps();
    }
  }

  /**
   * The entry is removed under the map lock before cancel runs, so the other retry methods stop
   * finding it at once; an unknown id does nothing.
   */
  private void cancelTargetRetry(TargetID targetId) {
    synchronized (targetRetryMap) {
      RetryTargetDynProps retry = targetRetryMap.remove(targetId);
      if (retry != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Cancel target retry for [" + targetId + "]");
        }
        retry.cancel();
      }
    }
  }

  /*
   * Dynamic properties are loaded from the cache only for LOAD_TARGET_DYNAMIC operations, when the last heart beat is
   * recent enough and the feature is not disabled.
   */
  private boolean shouldLoadDPFromCache(TargetOperation operation) {
    if (operation.getType() != OperationType.LOAD_TARGET_DYNAMIC) {
      if (logger.isTraceEnabled()) {
        logger.trace("Loading DP from the cache is skipped as this is not a LOAD_TARGET_DYNAMIC operation: "
            + operation);
      }
      return false;
    }
    if (disableLoadDPFromCache.get().booleanValue()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Loading DP from the cache is disabled");
      }
      return false;
    }
    // A value of 0 is treated as an unknown last down time, which disables loading from the cache.
    long lastDown = HealthMonitor.getInstance().getLastHeartBeatState();
    if (lastDown == 0L) {
      if (logger.isDebugEnabled()) {
        logger.debug("Loading DP from the cache is skipped as last down time is unknown");
      }
      return false;
    }
    // For example, the default 600 seconds times 1000 gives 600000 ms.
    long allowedTimeFrame = timeFromLastDownToloadDPFromCacheInSec.get().intValue() * 1000;
    long now = System.currentTimeMillis();
    // The cache is used only when the last down time falls inside the window: with now at 1000000
    // and a window of 600000, lastDown must be greater than 400000.
    boolean useCache = now - allowedTimeFrame < lastDown;
    if (!useCache) {
      if (logger.isDebugEnabled()) {
        logger.debug("Loading DP from the cache is skipped as time from last heart beat excedded max (allowdTimeFrame="
            + allowedTimeFrame + ", lastDownTime=" + lastDown + ", now=" + now + ", diff=" + (now - lastDown) + ")");
      }
      return false;
    }
    boolean abNormal = false;
    // With no exit entry the exit counts as normal and lastExit stays null in the log message.
    TMMain.AgentExitEntry exitEntry = TMMain.getInstance().getAgentExitEntry();
    String lastExit = null;
    if (exitEntry != null) {
      if (exitEntry.getReason() != TMMain.AgentExitReason.NORMAL) {
        abNormal = true;
      }
      lastExit = exitEntry.getReason().toString();
    }
    if (!abNormal && disableLoadDPFromCacheNormal.get().booleanValue()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Loading DP from the cache is disabled for normal exit (restart)");
      }
      return false;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Loading DP from the cache (" + lastExit + ")");
    }
    return true;
  }

  /**
   * Clears every entry at once, not only the finished target's, under the map's own lock.
   */
  private void clearTargetOperations() {
    synchronized (targetOperationMap) {
      if (logger.isDebugEnabled()) {
        logger.debug("Clearing targetOperationMap at the end of a target operation");
      }
      targetOperationMap.clear();
    }
  }

  /*
   * Stops or restarts the target collections when the disableCollections property changes
   */
  private class DisableCollectionsChangeListener implements ConfigProperty.ChangeListener<Boolean> {
    @Override
    public void onChange(Boolean oldValue, Boolean newValue) {
      // Only real transitions act: false to true stops collections, true to false restarts them,
      // and an unchanged value does nothing.
      if (!oldValue && newValue) {
        stopTargetsCollections();
      } else if (oldValue && !newValue) {
        try {
          startTargetsCollections();
        } catch (MetaDataProcessingException e) {
          // A failed restart is only logged; the property stays false while collections may remain
          // stopped.
          logger.error("DisableCollection change listener failed to restart collections", e);
        }
      }
    }
  }

  /**
   * Registers listeners for target type metadata, target instance sets, the two configuration
   * properties and dynamic property uploads; nothing here removes them.
   */
  protected void initDependedListeners() {
    MetadataManager manager = MetadataManager.getInstance();
    manager.addListener(JaxbTargetMetadata.class, new MetaDataListener() {
      @Override
      public void deletedMetaData(MetaDataEvent event) {
        // Target type definitions can only be added; deletion and modification events fail with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("There is no hot-deletion of target types");
      }

      @Override
      public void modifiedMetaData(MetaDataEvent event) {
        throw new UnsupportedOperationException("There is no hot-modification of target types");
      }

      @Override
      public void newMetaData(MetaDataEvent event) {
        // Locks the type record map so type registration does not interleave with other users of
        // the map.
        synchronized (targetTypeMDRecords) {
          // An event carrying a parsed definition builds a record and loads the type; an event
          // without one only registers the file with its plug-in id.
          if (event.getMetaData() != null) {
            JaxbTargetMetadata type = (JaxbTargetMetadata) event.getMetaData();
            TargetTypeMDRecord mdRec = createTargetTypeMDRecord(type, event.getMDFile(), event.getPlugInId());
            loadNewTargetType(type, mdRec);
          } else {
            registerTargetTypeFile(event.getMDFile(), event.getPlugInId());
          }
        }
      }
    });
    manager.addListener(JaxbTargets.class, new MetaDataListener() {
      @Override
      public void deletedMetaData(MetaDataEvent event) {
        // Instance sets can only be added; delete and modify events fail with
        // IllegalStateException.
        throw new IllegalStateException("A target instances can't be deleted");
      }

      @Override
      public void modifiedMetaData(MetaDataEvent event) {
        throw new IllegalStateException("A target instances modification shouldn't be called");
      }

      @Override
      public void newMetaData(MetaDataEvent event) {
        JaxbTargets instance = (JaxbTargets) event.getMetaData();
        // Each newly loaded set is wrapped before being handed on, so the manager always works
        // with JaxbTargetsWrapper rather than the raw binding.
        loadTargetsInstance(new JaxbTargetsWrapper(instance));
      }
    });
    disableCollections.addChangeListener(new DisableCollectionsChangeListener());
    lockRequestsHistSize.addChangeListener(new ConfigProperty.ChangeListener<Integer>() {
      @Override
      public void onChange(Integer oldValue, Integer newValue) {
        // A null new value or one equal to the old value leaves the history untouched.
        if (newValue != null && !newValue.equals(oldValue)) {
          if (newValue.intValue() <= 0) {
            lockRequests = null;
            return;
          }
          // Replace the history with a new bounded list, keeping the most recent requests
          LinkedList<LockRequest> oldLockRequests = lockRequests;
          // The new list is published before the copy, so writers may already add to it; the copy
          // holds the old list's lock first, then the new one's.
          lockRequests = new BoundedLinkedList<LockRequest>(newValue);
          if (oldLockRequests != null) {
            synchronized (oldLockRequests) {
              if (!oldLockRequests.isEmpty()) {
                synchronized (lockRequests) {
                  // For example, going from 500 entries to a size of 200 gives sizeToCopy 200 and
                  // index 300, copying entries 300 to 499, the newest 200 in their original order;
                  // growing to 800 copies all 500.
                  int oldSize = oldLockRequests.size();
                  int sizeToCopy = Math.min(newValue.intValue(), oldSize);
                  int index = oldSize - sizeToCopy;
                  for (int i = index; i < oldSize; i++) {
                    lockRequests.add(oldLockRequests.get(i));
                  }
                }
              }
            }
          }
        }
      }
    });
    // Dynamic property uploads are handled by UploadTargetDynamicPropListener, registered under
    // the key UPLOAD_DYN_PROP.
    UploadManager.getInstance().addListener("UPLOAD_DYN_PROP", new UploadTargetDynamicPropListener());
  }

  /*
   * A target operation for a target which was saved to targets.xml
   */
  private class SavedTargetOperation extends TargetOperation {
    /**
     * Never null; the constructor rejects a null binding through checkNullArg.
     */
    private JaxbTarget binding;
    private TargetInstanceImpl oldTarget;
    private boolean startCollection;
    private boolean loaded;
    /**
     * May be null, so every use below checks it first.
     */
    private AddTargetResultImpl result;
    private TargetInstanceImpl newTarget;
    private boolean modified;
    /**
     * Additions lock the list, but executePostSaveActions iterates without that lock.
     */
    private List<NamedRunnable> postSaveActions = new ArrayList<NamedRunnable>();
    private TargetID testId;
    private boolean noEvent;
    private boolean staticDefChange;

    public SavedTargetOperation(TargetID id, JaxbTarget binding, TargetInstanceImpl oldTarget,
        boolean startCollection, AddTargetResultImpl result, OperationType type) {
      super(id, type);
      GeneralUtils.checkNullArg(binding, "binding");
      this.binding = binding;
      this.oldTarget = oldTarget;
      this.startCollection = startCollection;
      this.loaded = false;
      this.result = result;
      // Decided once at construction from whether an old target was given; a later setOldTarget
      // does not change it.
      this.modified = this.oldTarget != null;
    }

    public JaxbTarget getBinding() {
      return binding;
    }

    @Override
    public TargetInstanceImpl getOldTarget() {
      return oldTarget;
    }

    @Override
    public boolean isModified() {
      return modified;
    }

    public boolean isStartCollection() {
      return startCollection;
    }

    public boolean isLoaded() {
      return loaded;
    }

    public AddTargetResultImpl getResult() {
      return result;
    }

    public void setLoaded(boolean loaded) {
      this.loaded = loaded;
    }

    @Override
    public TargetInstanceImpl getNewTarget() {
      return newTarget;
    }

    public void setNewTarget(TargetInstanceImpl newTarget) {
      this.newTarget = newTarget;
    }

    public void setOldTarget(TargetInstanceImpl target) {
      oldTarget = target;
    }

    public boolean isStaticDefChange() {
      return staticDefChange;
    }

    /**
     * Each call queues an action that unsuspends the target's collections after the save.
     */
    public void setStaticDefChange(boolean staticDefChange) {
      this.staticDefChange = staticDefChange;
      addPostSaveAction(new NamedRunnable() {
        // The target id is captured when the action is created, not when it runs.
        final TargetID targetId = SavedTargetOperation.this.getID();

        @Override
        public void run() {
          try {
            int unsuspended = CollectionManager.getInstance().unsuspendCollectionsForTarget(targetId);
            // A target event with id TE47 and the count is added only when at least one collection
            // was unsuspended.
            if (unsuspended > 0) {
              logger.info("Unsuspended " + unsuspended + " collections for target [" + targetId
                  + "] because of static properties change");
              TargetEventManager.getInstance().addEvent(targetId, TargetEventManager.LEVEL.INFO, "TE47",
                  Integer.valueOf(unsuspended));
            }
          } catch (Exception e) {
            // Failures are logged as warnings and not rethrown, so the remaining post-save actions
            // still run.
            logger.warn("Failed to unsuspend metrics for " + targetId, e);
          }
        }

        @Override
        public java.lang.Object getName() {
          return "Unsuspend metrics for target: " + targetId;
        }
      });
    }

    @Override
    protected void doExecute() {
      try {
        // A result that already carries an error returns at once, which also skips the no-change
        // check below.
        if (getResult() != null && getResult().getError() != null) {
          return;
        }
        TargetInstanceImpl targetImpl = getNewTarget();
        if (targetImpl != null) {
          // The dynamic load status is stored so the no-change check at the end can read it.
          setDpStatus(loadTargetDynamicInfo(this));
          // Broken state is copied into the result only when a result exists, the target is broken
          // and its code should be reported.
          if (getResult() != null && targetImpl.isBroken()
              && TargetBroken.shouldReportBroken(targetImpl.getBrokenCode())) {
            getResult().setBrokenCode(targetImpl.getBrokenCode());
            if (targetImpl.isBroken()) {
              // Gives text such as: Target {id} is broken: reason - additional info, with the
              // suffix only when additional info exists.
              String errorText = "Target {" + targetImpl.getID() + "} is broken: " + targetImpl.getBrokenReason();
              if (targetImpl.getBrokenReasonAdditionalInfo() != null) {
                errorText = errorText + " - " + targetImpl.getBrokenReasonAdditionalInfo();
              }
              getResult().setBrokenReason(errorText);
            }
          }
        }
      } catch (Exception e) {
        // The target is already in targets.xml, so errors are recorded in the result and logged
        // rather than rethrown.
        if (getResult() != null) {
          getResult().setError(e);
        }
        logger.warn("Error while saving target: [" + getID() + "] (target was saved to targets.xml)", e);
      }
      // A status reporting no change is signalled to the caller by throwing NoChangeException.
      if (getDpStatus().isNoChange()) {
        throw new TargetInstanceImpl.NoChangeException();
      }
    }

    @Override
    protected void postExecute() {
      // The base class work runs first, then actions for this target are queued or collections
      // started.
      super.postExecute();
      final TargetInstanceImpl target = getNewTarget();
      // For targets whose type name is oracle_emd, attaching internal metrics is queued as a
      // post-save action rather than done here.
      if (target != null && target.getType().getName().equals("oracle_emd")) {
        addPostSaveAction(new NamedRunnable() {
          @Override
          public void run() {
            try {
              InternalMetrics.getInstance().attachInternalMetrics();
            } catch (Exception e) {
              logger.warn("Failed to attach internal metrics to " + target, e);
            }
          }

          @Override
          public java.lang.Object getName() {
            return "Attach Internal Metrics";
          }
        });
      }
      // Collections start only for new targets, never modified ones, and only when requested,
      // allowed by the active policy's scheduled collection activity and not disabled by
      // configuration.
      if (isStartCollection() && !isModified() && getNewTarget() != null
          && PolicyManager.getInstance().getPolicy().isActivityEnabled(Policy.ACTIVITY.SCHEDULED_COLLECTION)
          && !disableCollections.get().booleanValue()) {
        startTargetCollection(getNewTarget());
      }
    }

    /*
     * Runs all post save actions; failures are logged and only errors are rethrown
     */
    public void executePostSaveActions() {
      // Actions run in the order they were added; a thrown Error stops the rest and propagates,
      // while other exceptions are logged only at debug level and swallowed.
      for (NamedRunnable action : postSaveActions) {
        try {
          action.run();
        } catch (Throwable e) {
          if (logger.isDebugEnabled()) {
            logger.debug("Post save action (" + action.getName() + ") for " + this + " failed", e);
          }
          if (e instanceof Error) {
            throw (Error) e;
          }
        }
      }
    }

    public void addPostSaveAction(NamedRunnable postSaveAction) {
      // Null actions are ignored so callers need not check.
      if (postSaveAction == null) {
        return;
      }
      synchronized (postSaveActions) {
        postSaveActions.add(postSaveAction);
      }
    }

    /**
     * A target counts as a test target exactly when a test id has been set.
     */
    public boolean isTestTarget() {
      return testId != null;
    }

    public TargetID getTestID() {
      return testId;
    }

    public void setTestTarget(TargetID testTargetId) {
      testId = testTargetId;
    }

    @Override
    public boolean noNotifyOfEvent() {
      return noEvent;
    }

    public void setNoEvent(boolean noEvent) {
      this.noEvent = noEvent;
    }
  }
  /**
   * Shared state for associations, guarded by the handler's own monitor. The same
   * TargetAssociationInstance object is placed in both the by-source and the by-destination index,
   * so both must be updated together.
   */
  private class TargetAssociationHandler implements AssociationHandler
  {
    /**
     * Source target to association name to the associations that start at that target.
     */
    private Map<TargetID, Map<String, List<TargetAssociationInstance>>> associationsByTarget = new HashMap<TargetID, Map<String, List<TargetAssociationInstance>>>();
    /**
     * Destination target to association name to the associations that end at that target. Its
     * inner lists are synchronized wrappers because getIncomingAssociatedTargets hands them out
     * directly.
     */
    private Map<TargetID, Map<String, List<TargetAssociationInstance>>> associationsToTarget = new HashMap<TargetID, Map<String, List<TargetAssociationInstance>>>();
    /**
     * Originator target to the implicit associations it produced, used only to remove them as a
     * group.
     */
    private Map<TargetID, List<TargetAssociationInstance>>              implicitAssociationsByOriginator = new HashMap<TargetID, List<TargetAssociationInstance>>();
    private AssociationGraph                                            associationGraph                 = new AssociationGraph();

    /**
     * Empties all four structures without taking the handler lock, unlike the other mutators.
     */
    public void clear()
    {
      associationGraph.clear();
      associationsByTarget.clear();
      associationsToTarget.clear();
      implicitAssociationsByOriginator.clear();
    }

    @Override
    public synchronized void addImplAssociation(String name,
                                       TargetID origin,
                                       TargetID other,
                                       boolean originIsFromAssociation) throws MetadataLoadingException
    {
      // Associations whose name is not active for the origin's type are dropped silently; an
      // unknown origin type raises MetadataLoadingException from getActiveAssoc instead.
      ActiveAssociation activeAssoc = getActiveAssoc(origin, name);
      if (activeAssoc == null)
      {
        if (logger.isDebugEnabled())
          logger.debug("Ignoring inactive association [" + name + "] - from=" + origin + " to " + other);
        
        return;
      }
      
      TargetAssociationInstance association = addAssociationInt(name, origin, other, activeAssoc.isAddToAssocGraph());

      // The originator is the origin when originIsFromAssociation is true and the other target
      // otherwise; e.g. origin A, other B, flag false files the association under B.
      TargetID orig = null;
      if (originIsFromAssociation)
        orig = origin;
      else
        orig = other;
      
      List<TargetAssociationInstance> origList = implicitAssociationsByOriginator.get(orig);
      if (origList == null)
      {
        origList = new LinkedList<TargetAssociationInstance>();
        implicitAssociationsByOriginator.put(orig, origList);
      }
      // Adding the same association twice for one originator leaves a single entry, as long as the
      // instances compare equal.
      if (!origList.contains(association))
        origList.add(association);

      if (logger.isDebugEnabled())
      {
        logger.debug("A new implicit target association was added (originator is " + orig + "): " + association);
      }
    }

    @Override
    public synchronized void addAssociation(String name,
                                            TargetID origin,
                                            TargetID other) throws MetadataLoadingException
    {
      // Same activity check as for implicit associations, but nothing is recorded per originator,
      // so removeImplicitAssocForOrig never touches these.
      ActiveAssociation activeAssoc = getActiveAssoc(origin, name);
      if (activeAssoc == null)
      {
        if (logger.isDebugEnabled())
          logger.debug("Ignoring inactive association [" + name + "] - from=" + origin + " to " + other);
        
        return;
      }
      
      TargetAssociationInstance association = addAssociationInt(name, origin, other, activeAssoc.isAddToAssocGraph());
      if (logger.isDebugEnabled())
      {
        logger.debug("A new target association was added: " + association);
      }
    }

    public synchronized void removeTarget(TargetInstanceImpl target)
    {
      // The implicit removal reads associationsByTarget, so it must run before this target's own
      // entries are removed below; in the opposite order, implicit associations that start at this
      // target would be skipped.
      associationGraph.removeTarget(target.getID());
      removeImplicitAssocForOrig(target);
      associationsByTarget.remove(target.getID());
      associationsToTarget.remove(target.getID());
    }
    
    /**
     * Remove all the implicit associations that the given target is originator for
     * @param originator the originator target whose implicit association should be removed
     */
    public synchronized void removeImplicitAssocForOrig(TargetInstanceImpl originator)
    {
      // Throws for a null originator rather than returning quietly.
      GeneralUtils.checkNullArg(originator, "Originator can't be null");
      // Removing the originator's list up front means a second call for the same originator finds
      // nothing and does no work.
      List<TargetAssociationInstance> assocList = implicitAssociationsByOriginator.remove(originator.getID());
      if (assocList != null)
      {
        if (logger.isDebugEnabled())
          logger.debug("Removing implicit association for originator [" + originator + "] - {" 
                       + StringUtils.join(assocList)
                       + " }");
        for (TargetAssociationInstance assocIns : assocList)
        {
          Map<String, List<TargetAssociationInstance>> assocMap = associationsByTarget.get(assocIns.getFromTarget());
          if (assocMap != null)
          {
            // Drops the whole list for this name at the source target, so every association of
            // that name from that source goes, not only the one the originator produced.
            List<TargetAssociationInstance> associationList = assocMap.remove(assocIns.getName());
            if (associationList != null)
            {
              for (TargetAssociationInstance association : associationList)
              {
                associationGraph.removeAssociation(association.getFromTarget(),
                                                   association.getToTarget(),
                                                   association.getName());
                if (logger.isDebugEnabled())
                  logger.debug("Removing implicit association " + association + " from [" + assocIns.getFromTarget() + "]");

                Map<String, List<TargetAssociationInstance>> toAssocMap = associationsToTarget.get(association.getToTarget());
                if (toAssocMap != null)
                {
                  List<TargetAssociationInstance> toAssociationList = toAssocMap.get(association.getName());
                  if (toAssociationList != null)
                  {
                    // Locks the synchronized list itself so callers that got it from
                    // getIncomingAssociatedTargets and iterate it under the same lock do not see
                    // it change mid-iteration.
                    synchronized (toAssociationList)
                    {
                      for (Iterator<TargetAssociationInstance> it = toAssociationList.iterator(); it.hasNext();)
                      {
                        TargetAssociationInstance curInstance = it.next();
                        // Only incoming entries whose source matches are removed; entries with the
                        // same name from other sources stay.
                        if (curInstance.getFromTarget().equals(association.getFromTarget()))
                          it.remove();
                      }
                      
                      if (logger.isDebugEnabled())
                        logger.debug("Removing incoming implicit association " + association + " from [" + association.getToTarget() + "]");
                    }
                  }
                }
              } 
            }
            else
            {
              // Reached when the source target no longer has a list for this name, for example
              // after an earlier removal already dropped it.
              logger.warn("Missing implicit association [" + assocIns.getName() + "] for ["
                                 + assocIns.getFromTarget()
                                 + "] (while trying to remove it)");
            }
          }
        }
      }
    }
    
    public synchronized Map<String, List<TargetAssociationInstance>> getAssociations(TargetID target)
    {
      // Returns the live inner map, or null when the target is the source of no association.
      return associationsByTarget.get(target);
    }
    
    /**
     * Scans every association in the by-source index and keeps those where the target is either
     * end, so the cost grows with the total number of associations. Returns null for a null target
     * and otherwise a new list, empty when nothing matches.
     */
    public synchronized Collection<TargetAssociationInstance> getAllAssociationsForTarget(TargetID target)
    {
      if (target == null)
        return null;
      
      Collection<TargetAssociationInstance> ret = new ArrayList<TargetAssociationInstance>();
      for (Map<String,List<TargetAssociationInstance>> assocMap : associationsByTarget.values())
      {
        for (List<TargetAssociationInstance> list : assocMap.values())
        {
          for (TargetAssociationInstance assocInstance : list)
          {
            if (target.equals(assocInstance.getFromTarget()) ||
                target.equals(assocInstance.getToTarget()))
            {
              ret.add(assocInstance);
            }
          }
        }
      }
      return ret;
    }
    

    public synchronized Collection<TargetAssociationInstance> getIncomingAssociatedTargets(TargetID target,
                                                                    String assocName)
    {
      // Null in either argument yields null; a target with no incoming map yields an empty list; a
      // target with incoming associations of other names only yields null.
      if ((target == null) || (assocName == null)) return null;

      Collection<TargetAssociationInstance> targetList = new ArrayList<TargetAssociationInstance>();
        
      Map<String, List<TargetAssociationInstance>> assocMap = associationsToTarget.get(target);
      if (assocMap != null)
        targetList = assocMap.get(assocName);
      return targetList;
    }

    public synchronized AssociationGraph getAssociationGraph()
    {
      // Hands out the live graph, which later adds and removes keep changing.
      return associationGraph;
    }
    
    /**
     * Registers the three handler metrics with the shared InternalMetrics instance; each call
     * registers new metric objects.
     */
    public void initMetrics()
    {
      InternalMetrics.getInstance().createInternalMetric(new AssocGraphMetric());
      InternalMetrics.getInstance().createInternalMetric(new AssocByTargetMetric());
      InternalMetrics.getInstance().createInternalMetric(new ImplicitAssocByTargetMetric());
    }
    
    /**
     * Reports the whole association graph as one value, its toString output.
     */
    private class AssocGraphMetric extends SingleValueMetricProjection
    {
      public AssocGraphMetric()
      {
        super("TM_AssociationGraph", "AssociationGraph");
      }

      @Override
      public String metricComment()
      {
        return "The association graph that is used to compute dynamic properties";
      }

      @Override
      protected java.lang.Object getSingleValue()
      {
        return associationGraph.toString();
      }
      
    }
    
    /**
     * Shared two-column layout for the per-target association metrics: the target id, then that
     * target's associations joined by newlines.
     */
    private abstract class BaseAssocMetric extends MetricProjection
    {
      private String  metricName;

      public BaseAssocMetric(String metricName)
      {
        this.metricName = metricName;
      }

      public MetricColDefn[] metricColumnNames()
      {
        return new MetricColDefn[] { 
            new MetricColDefn("TargetId", ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
            new MetricColDefn("Associations", ColTypes.COLTYPES.STRING_TYPE.getInstance()) };
      }

      public String metricName()
      {
        return metricName;
      }
      
      /**
       * Flattens every list of one target into a single buffer, so all association names of that
       * target end up in one cell.
       */
      protected StringBuilder getAssocValues(Collection<List<TargetAssociationInstance>> collection)
      {
        StringBuilder buf = new StringBuilder();
        for (List<TargetAssociationInstance> list : collection)
        {
          getAssocValues(buf, list);
        }
        return buf;
      }
      
      protected void getAssocValues(StringBuilder buf, List<TargetAssociationInstance> list)
      {
        for (TargetAssociationInstance tai : list)
        {
          // A newline goes in only between entries, so lists [a] and [b] give "a\nb" with no
          // leading or trailing break.
          if (buf.length() > 0)
            buf.append('\n');
          buf.append(tai);
        }
      }
    }
    
    private class AssocByTargetMetric extends BaseAssocMetric
    {
      public AssocByTargetMetric()
      {
        super("TM_AssocByTarget");
      }

      public String metricComment()
      {
        return "List the associations that are registered for each target";
      }

      public void metricValues(FetchWriter fetch)
      {
        // Locks the outer handler so the map cannot be changed by the synchronized add and remove
        // methods while rows are written.
        synchronized (TargetAssociationHandler.this)
        {
          for (Map.Entry<TargetID, Map<String, List<TargetAssociationInstance>>> entry : associationsByTarget.entrySet())
          {
            java.lang.Object[] values = new java.lang.Object[2];
            values[0] = entry.getKey();
            values[1] = getAssocValues(entry.getValue().values());
            fetch.row(values);
          }
        }
      }
    }
    
    private class ImplicitAssocByTargetMetric extends BaseAssocMetric
    {
      public ImplicitAssocByTargetMetric()
      {
        super("TM_ImplicitAssocByTarget");
      }

      public String metricComment()
      {
        return "List the implicit associations that are registered for each target";
      }

      public void metricValues(FetchWriter fetch)
      {
        // Same locking as the by-target metric; one row per originator, with its implicit
        // associations joined by newlines.
        synchronized (TargetAssociationHandler.this)
        {
          for (Map.Entry<TargetID, List<TargetAssociationInstance>> entry : implicitAssociationsByOriginator.entrySet())
          {
            java.lang.Object[] values = new java.lang.Object[2];
            values[0] = entry.getKey();
            StringBuilder buf = new StringBuilder();
            getAssocValues(buf, entry.getValue());
            values[1] = buf;
            fetch.row(values);
          }
        }
      }
    }

    /**
     * Get the ActiveAssociation object for the given target and association name
     * @param targetId the target to find the association in
     * @param name the association to look for
     * @return the ActiveAssociation object or null if it doesn't exist
     */
    private ActiveAssociation getActiveAssoc(TargetID targetId, String name) throws MetadataLoadingException
    {
      // Looks up the origin's type by name; an unknown type is an error, while an unknown
      // association name just gives null.
      TargetType type = getTargetType(targetId.getTypeName());
      if (type == null)
        throw new MetadataLoadingException("Unknown type for " + targetId);
      
      return type.getActiveAssociations().get(name);
    }
    
    /**
     * Builds one instance and stores it in both indexes, creating the inner maps and lists on
     * first use. For addAssociation("x", A, B) this leaves byTarget[A]["x"] and toTarget[B]["x"]
     * each holding A-x-B, plus a graph edge from A to B.
     */
    private synchronized TargetAssociationInstance addAssociationInt(String name,
                                                TargetID from,
                                                TargetID to,
                                                boolean addToGraph) throws MetadataLoadingException
    {
      TargetAssociationInstance association = new TargetAssociationInstance(name,
                                                                            from,
                                                                            to);

      // handle the from
      Map<String, List<TargetAssociationInstance>> fromTargetAssoc = associationsByTarget.get(from);
      if (fromTargetAssoc == null)
      {
        fromTargetAssoc = new HashMap<String, List<TargetAssociationInstance>>();
        associationsByTarget.put(from, fromTargetAssoc);
      }

      List<TargetAssociationInstance> fromList = fromTargetAssoc.get(name);
      if (fromList == null)
      {        
        fromList = new ArrayList<TargetAssociationInstance>();
        fromTargetAssoc.put(name, fromList);
      }
      if (!fromList.contains(association))
      {
        fromList.add(association);
      }

      if (logger.isTraceEnabled())
        logger.trace("Adding a new association to fromTargetAssoc map: [" + name + ", " +  association + "] for target: " + from);

      // handle to
      Map<String, List<TargetAssociationInstance>> toTargetAssoc = associationsToTarget.get(to);
      if (toTargetAssoc == null)
      {
        toTargetAssoc = new HashMap<String, List<TargetAssociationInstance>>();
        associationsToTarget.put(to, toTargetAssoc);
      }

      List<TargetAssociationInstance> toList = toTargetAssoc.get(name);
      if (toList == null)
      {        
        // Only the incoming lists are synchronized wrappers, because they are the ones returned to
        // callers.
        toList = Collections.synchronizedList(new ArrayList<TargetAssociationInstance>());
        toTargetAssoc.put(name, toList);
      }
      if (!toList.contains(association))
      {
        toList.add(association);
      }

      if (logger.isTraceEnabled())
        logger.trace("Adding a new association to toTargetAssoc map: [" + name + ", " +  association + "] for target: " + to);
      
      // update association graph, skipping self associations and those not meant for the graph
      if (!from.equals(to) && addToGraph)
      {
        associationGraph.addAssociation(from, to, name);
      }
      else
      {
        if (logger.isDebugEnabled())
          logger.debug("Not adding association [" + name + "] to association graph - from=" + from + " to " + to);
      }
      
      return association;
    }
  }

  /**
   * Target Manager Snapshot: The target manager contains a pool of snapshots, one of which serves as the current snapshot, and all others which are attached
   * to at least one session. A session attached to a snapshot is not affected by later changes made to the current snapshot.
   * The snapshot maintains a reference count which helps to release resources of an old snapshot, once all the sessions are done with it.
   */
  private class Snapshot
  {
    private Map<TargetID, TargetInstanceImpl> targets;
    /**
     * Number of sessions attached; reaching zero or below clears the targets.
     */
    private int                               refCount;
    private long                              timestamp;

    public Snapshot()
    {
      this.targets = new HashMap<TargetID, TargetInstanceImpl>();
      init();
    }
    
    public Snapshot(Snapshot snapshot)
    {
      // Copies the map, not the target objects: later adds and removes on the new snapshot leave
      // the old map unchanged, but both share the same TargetInstanceImpl instances.
      this.targets = new HashMap<TargetID, TargetInstanceImpl>(snapshot.targets);
      init();
    }
    
    private void init()
    {
      // Every snapshot joins the pool when built, so a copy made for a new current snapshot is
      // tracked before any session attaches to it.
      snapshots.add(this);
      if (logger.isTraceEnabled()) logger.trace("Adding snapshot " +  System.identityHashCode(this) + " to snapshots");
      timestamp = System.currentTimeMillis();
    }

    public String toString()
    {
      return "Snapshot (" + System.identityHashCode(this) + ") [targets=" + targets + ", refCount=" + refCount + ", timestamp=" + timestamp + "]";
    }

    public boolean isEmpty()
    {
      return targets.isEmpty();
    }

    public long getTimestamp()
    {
      return timestamp;
    }

    /**
     * Resets the reference count too, so any session still pointing here is no longer counted.
     */
    public void clear()
    {
      targets.clear();
      refCount = 0;
      if (logger.isTraceEnabled()) logger.trace("Clearing snapshot " +  System.identityHashCode(this));
    }

    public Map<TargetID, TargetInstanceImpl> getTargets()
    {
      return targets;
    }

    public TargetInstanceImpl getTarget(TargetID id)
    {
      return targets.get(id);
    }

    public boolean containTarget(TargetID id)
    {
      return targets.containsKey(id);
    }

    public void addTarget(TargetID id, TargetInstanceImpl target)
    {
      targets.put(id, target);
      if (logger.isTraceEnabled()) logger.trace("Adding target " + target + " to snapshot " +  System.identityHashCode(this));
    }

    public void removeTarget(TargetID id)
    {
      targets.remove(id);
      if (logger.isTraceEnabled()) logger.trace("Removing target " + id + " from snapshot " +  System.identityHashCode(this));
    }

    public void attachSession()
    {
      refCount++;
      if (logger.isTraceEnabled()) logger.trace("Increasing snapshot " +  System.identityHashCode(this) + " refCount to " + refCount);
    }

    /**
     * No guard against going negative; any count of zero or below triggers the cleanup.
     */
    public void dettachSession()
    {
      refCount--;
      if (logger.isTraceEnabled()) logger.trace("Lowering snapshot " +  System.identityHashCode(this) + " refCount to " + refCount);
      
      if (refCount <= 0)
      {
        // We have just removed the last reference, so there is no sense in keeping the targets
        targets.clear();
        if (logger.isTraceEnabled())
          logger.trace("Clearing snapshot " +  System.identityHashCode(this) + " for zero refCount");
        // The current snapshot stays in the pool even with no sessions, so it can be found and
        // reused.
        if (currentSnapshot != this)
        {
          // We are not the current snapshot, so we should be removed from the pool of snapshots
          snapshots.remove(this);
          if (logger.isTraceEnabled())
            logger.trace("Removing snapshot " +  System.identityHashCode(this) + " from snapshots");
        }
      }
    }

    public int getRefCount()
    {
      return refCount;
    }
  }

  /**
   * The cancelled and done flags are guarded by this action's monitor. A cancel that races with
   * completion therefore either stops publication of the results or is ignored once done is set.
   */
  private class LoadTargetDynamicAction implements Action<Void>
  {
    private TargetOperation operation;
    private boolean         cancelled;
    private boolean         done;

    public LoadTargetDynamicAction(TargetOperation operation)
    {
      this.operation = operation;
    }

    /**
     * @see oracle.sysman.gcagent.task.Cancellable#cancel()
     */
    @Override
    public synchronized boolean cancel()
    {
      // Only the first cancel before done forwards to the operation; later calls, and calls after
      // completion, return true without doing anything.
      if (!cancelled && !done)
      {
        cancelled = true;
        if (operation != null)
        {
          return operation.cancel();
        }
        return true;
      }
      return true;
    }

    @Override
    public boolean isInterruptible()
    {
      return true;
    }

    /**
     * @see oracle.sysman.gcagent.task.Action#call()
     */
    @Override
    public Void call() throws Exception
    {
      // Captured before any work, so both notifications carry the task start time rather than the
      // time of notification.
      long originationTS = System.currentTimeMillis();
      boolean isError = false;
      TargetID tId = null;
      // The diagnostic ID comes from the new instance, or from the old one if the new one has
      // none; if both are null, no correlation key is registered or released.
      if (operation.getNewTarget() != null)
      {
        tId = operation.getNewTarget().getID();
      }
      if (tId == null && operation.getOldTarget() != null)
      {
        tId = operation.getOldTarget().getID();
      }
      try
      {
        if (tId != null)
        {
          DiagFactsManager.getInstance().registerCorrelationKey(DiagFactsManager.DiagFactName.TARGET_ID, tId);
        }

        if (logger.isDebugEnabled())
        {
          logger.debug("Starting to execute a targets recomputation task");
        }

        // Don't try to compute if the operation has already been cancelled
        synchronized (this)
        {
          if (cancelled)
          {
            return null;
          }
        }
        if (logger.isDebugEnabled())
        {
          logger.debug("Starting to execute a target operation: " + this.operation);
        }
        try
        {
          // execute() sets the operation's done flag even when it throws. A NoChangeException is
          // handled just below, and any other throwable goes to the outer catch.
          operation.execute();
        }
        catch (TargetInstanceImpl.NoChangeException e)
        {
          // If nothing changed, skip the events and the upload
          // (unless disabled or the recalculation was triggered externally)
         if (!disableOptNoChangeDP.get() &&
                !operation.isExternalRecalc() &&
              (operation.getType() == OperationType.RECALC_TARGET ||
              operation.getType() == OperationType.SAVE_TARGET_DEPENDENT))
            {
              // Returning here still runs the finally block, so the operation is completed and the
              // end event fires. However, done stays false and nothing is stored, notified or
              // uploaded.
              logger.info("There was no change in dynamic properties for target [" +
                                        operation.getNewTarget() + "]");
              TargetEventManager.getInstance().addEvent(operation.getNewTarget(), TargetEventManager.LEVEL.INFO, "TE13");
              return null;
            }
         // Else, we might need to send target collected event
        }
        // Setting done under the lock closes the window for cancel(). A cancel that arrived while
        // execute() ran makes the task drop its results here.
        synchronized (this)
        {
          done = true;
          if (logger.isDebugEnabled())
          {
            logger.debug("Finished executing target operation: " + this.operation + " (cancelled=" + cancelled +
                ", dpStatus=" + operation.getDpStatus() + ")");
          }
          if (cancelled)
          {
            return null;
          }
        }

        // In case it was already removed
        TargetInstanceImpl currentTarget = targetMap.get(operation.getID());
        // A missing entry means the target was removed; notification and upload below still run
        // for the computed instance.
        if (currentTarget == null)
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("No old TIO to update with new TIO when recalc is done for: " + operation.getNewTarget()
                + " - the target was probably removed");
          }
        }
        // In case target was modified while we were computing DP, we
        // may not want to change to old values
        else if (!currentTarget.equals(operation.getOldTarget()))
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("Current TIO (" + currentTarget + ") doesn't match the exepcted old TIO ("
                + operation.getOldTarget() + ") - probably because it changed before the operation was done");
          }
        }
        else
        {
          // The map is updated only when it still holds exactly the instance the operation started
          // from; otherwise the concurrent change wins, though events and upload below still
          // proceed.
          updateTargetsMap(currentTarget, operation.getNewTarget());
        }
        // May be null when the kind has no entry in mapOperations.
        TargetEvent.Operation eventOperation = mapOperations.get(operation.getType());
        TargetEvent event = null;
        // A new (unmodified) target first gets its collections initialized, so they exist before
        // listeners are told about it; a modified one reports both old and new instances.
        if (operation.isModified())
        {
          if (!operation.noNotifyOfEvent())
          {
            event = new TargetModifyEvent(operation.getNewTarget(), operation.getOldTarget(), eventOperation, originationTS);
            // The false and true flags separate the notification before the upload from the one
            // after it; the same event object is reused for both.
            notifyModifiedTarget((TargetModifyEvent) event, false);
          }
        }
        else
        {
          initTargetCollections(operation.getNewTarget());
          if (!operation.noNotifyOfEvent())
          {
            event = new TargetEvent(operation.getNewTarget(), eventOperation, originationTS);
            notifyNewTarget(event, false);
          }
        }
        // Marked fully loaded before the upload, whether or not upload info exists.
        operation.getNewTarget().setFullyLoaded();
        // If doExecute never set a status, this is the FALSE default from TargetOperation.
        TargetInstanceImpl.UploadInfo uploadInfo = operation.getDpStatus().getUploadInfo();
        if (uploadInfo != null)
        {
          operation.getNewTarget().uploadTargetInfo(uploadInfo);
        }
        else
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("Null upload info for: " + operation);
          }
        }
        if (!operation.noNotifyOfEvent())
        {
          if (operation.isModified())
          {
            notifyModifiedTarget((TargetModifyEvent) event, true);
          }
          else
          {
            notifyNewTarget(event, true);
          }
        }

        // Runs only when the whole sequence succeeded; for a dynamic load, this is where
        // collections start.
        operation.postExecute();
      }
      catch (Throwable e)
      {
        // Exceptions are logged and swallowed, so the task returns normally. Errors are rethrown,
        // after the finally block has completed the operation.
        isError = true;
        logger.error("Error while loading target [" + operation.getNewTarget() + "] dynamic properties", e);
        if (e instanceof Error)
        {
          throw (Error) e;
        }
      }
      finally
      {
        // Runs on every path, including early returns after cancellation or no change, so the
        // operation always leaves targetOperationMap through complete().
        operation.complete();
        if (tId != null)
        {
          DiagEventsManager.getInstance().checkEvent("TM_EndTargetOper",
                                 new String[]{"TARGET_TYPE", tId.getTypeName(),
                                              "TARGET_NAME", tId.getName(),
                                              "IS_ERROR", Boolean.toString(isError),
                                              "OPER_TYPE", operation.getType().name()});
          DiagFactsManager.getInstance().unregisterCorrelationKey(DiagFactsManager.DiagFactName.TARGET_ID);
        }
      }
      if (logger.isDebugEnabled())
      {
        logger.debug("Finished Action.call method for operation: " + this.operation);
      }
      return null;
    }

    /**
     * Skips broken targets; an initialization failure is logged as a warning and does not stop the
     * notification or upload that follow.
     */
    private void initTargetCollections(TargetInstance target)
    {
      // Broken targets get no collections
      if (target.isBroken())
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Not initializing target collections for broken target [" + target + "]");
        }
        return;
      }
      if (logger.isDebugEnabled())
      {
        logger.debug("Initializing target collections for [" + target + "]");
      }
      try
      {
        CollectionManager.getInstance().ensureCollectionInit(target.getID());
      }
      catch (MetaDataProcessingException e)
      {
        logger.warn("Couldn't initialize collection for [" + target + "]", e);
      }
    }
  }

  /**
   * Subclasses supply the old and new instances and doExecute. Registration in targetOperationMap
   * happens in the constructor, so an operation is visible there before it executes.
   */
  private abstract class TargetOperation implements Cancellable
  {
    private TargetID      id;
    private OperationType type;
    private boolean       externalRecalc;
    private int           waitOnUploadTimeout;
    private boolean       done;
    private boolean       finished;
    private boolean       cancelled;
    private long          submitTS;
    /**
     * Holds this default until doExecute calls setDpStatus.
     */
    private TargetInstanceImpl.DPStatus dpStatus = TargetInstanceImpl.DPStatus.FALSE;

    public TargetOperation(TargetID id, OperationType type)
    {
      super();
      this.type = type;
      this.id = id;
      this.submitTS = System.currentTimeMillis();
      if (logger.isDebugEnabled())
      {
        logger.debug("New target operation was created: " + this);
      }
      synchronized(targetOperationMap)
      {
        targetOperationMap.put(id, this);
      }
      TargetOperationTracker localTracker = curTargetOperation;
      if (localTracker == null)
      {
        logger.warn("TargetOperation for " + id + " was created with no current operation tracker (type= " + type + ")");
      }
    }

    public final long getDuration()
    {
      // Elapsed time since construction, truncated to whole seconds; for example, 2,500 ms elapsed
      // gives 2.
      return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - this.submitTS);
    }

    public abstract TargetInstanceImpl getNewTarget();
    public abstract boolean isModified();
    public abstract boolean noNotifyOfEvent();
    public abstract TargetInstanceImpl getOldTarget();

    public TargetID getID()
    {
      return id;
    }

    /**
     * @throws Throwable
     */
    public void execute() throws Throwable
    {
      // done is set even when doExecute throws.
      try
      {
        doExecute();
      }
      finally
      {
        done = true;
      }
    }

    public TargetInstanceImpl.DPStatus getDpStatus()
    {
      return dpStatus;
    }

    public void setDpStatus(TargetInstanceImpl.DPStatus dpStatus)
    {
      this.dpStatus = dpStatus;
    }

    protected abstract void doExecute() throws Throwable;

    /**
     * @see oracle.sysman.gcagent.task.Cancellable#cancel()
     */
    @Override
    public synchronized boolean cancel()
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Canceling target operation: " + this);
      }
      // The flag is set even without a new target; when a new target exists, the return value
      // comes from its cancelDynamic.
      cancelled = true;
      if (getNewTarget() != null)
      {
        return getNewTarget().cancelDynamic();
      }
      return true;
    }

    protected void postExecute()
    {
      // Do nothing by default
    }

    @Override
    public boolean equals(java.lang.Object obj)
    {
      if (!(obj instanceof TargetOperation))
      {
        return false;
      }
      // Equality and hashCode depend only on the new target, so operations of different kinds on
      // the same instance are equal; a null new target makes both throw.
      return getNewTarget().equals(((TargetOperation) obj).getNewTarget());
    }

    public boolean isDone()
    {
      return done;
    }

    public boolean isFinished()
    {
      return finished;
    }

    public boolean isCancelled()
    {
      return cancelled;
    }

    /**
     * Letters appear in the fixed order C, D, F, E, M; for example, an external operation that was
     * cancelled and finished renders as "CFE".
     */
    public String getFlags()
    {
      StringBuilder buf = new StringBuilder();
      if (isCancelled())
        buf.append('C');
      if (isDone())
        buf.append('D');
      if (isFinished())
        buf.append('F');
      if (isExternalRecalc())
        buf.append('E');
      if (isModified())
        buf.append('M');
      return buf.toString();
    }

    @Override
    public int hashCode()
    {
      return getNewTarget().hashCode();
    }

    @Override
    public String toString()
    {
      return "TargetOperation$" + getName() + "[new=" + getNewTarget() + ", old=" + getOldTarget() + " (" + getFlags() + ")]";
    }

    /**
     * finished is set before the removal, so the logged text shows F; any exception from the
     * removal is logged and not propagated.
     */
    public void complete()
    {
      finished = true;
      try
      {
        if (targetOperationMap.remove(getID()) != null && logger.isDebugEnabled())
        {
          logger.debug("Finished executing a target operation: " + this);
        }
      }
      catch (Exception e)
      {
        logger.error("Error when compliting operation " + this, e);
      }
    }

    public String getName()
    {
      return type.toString();
    }

    public OperationType getType()
    {
      return type;
    }

    public boolean isExternalRecalc()
    {
      return externalRecalc;
    }

    public void setExternalRecalc(boolean externalRecalc)
    {
      this.externalRecalc = externalRecalc;
    }

    public int getWaitOnUploadTimeout()
    {
      return waitOnUploadTimeout;
    }

    public void setWaitOnUploadTimeout(int waitOnUploadTimeout)
    {
      this.waitOnUploadTimeout = waitOnUploadTimeout;
    }
  }
  /**
   * Old and new instance are the same object and isModified is false, which sends call() down the
   * new-target path: collection init, then new-target notifications.
   */
  private class LoadTargetDynamicOperation extends TargetOperation
  {
    private TargetInstanceImpl target;

    public LoadTargetDynamicOperation(TargetInstanceImpl target)
    {
      super(target.getID(), OperationType.LOAD_TARGET_DYNAMIC);
      this.target = target;
    }

    @Override
    public TargetInstanceImpl getNewTarget()
    {
      return target;
    }

    @Override
    public TargetInstanceImpl getOldTarget()
    {
      return target;
    }

    @Override
    protected void doExecute() throws Throwable
    {
      // Clears the no-change flag on the returned status before storing it, so a first load's
      // status never reports no change.
      TargetInstanceImpl.DPStatus status = loadTargetDynamicInfo(this);
      status.setNoChange(false);
      setDpStatus(status);
    }

    @Override
    public boolean isModified()
    {
      return false;
    }

    @Override
    public boolean noNotifyOfEvent()
    {
      return false;
    }

    @Override
    protected void postExecute()
    {
      // Don't do it if collections are disabled
      if (disableCollections.get())
      {
        return;
      }
      // Skip if the policy doesn't allow scheduled collections
      if (!PolicyManager.getInstance().getPolicy().isActivityEnabled(Policy.ACTIVITY.SCHEDULED_COLLECTION))
      {
        return;
      }
      // Reached only when collections are enabled in config and the current policy permits
      // scheduled collection.
      startTargetCollection(getNewTarget());
    }
  }

  /**
   * scheduleNext() increments tries and, while within the limit, queues a RetryDPSchedule whose
   * pre-execute check calls preExecute(). cancel() stops the most recent schedule.
   */
  private class RetryTargetDynProps
  {
    private List<JaxbDynamicProperties> dynProps;
    private int                         numberOfRetries;
    private int                         tries;

    private long                        lastInterval;
    private long                        lastTryTimestamp;
    private long                        lastScheduleTimestamp;
    protected TargetID                  targetId;
    private RetryDPSchedule             retrySchedule;
    protected boolean                   externalRecalc;

    public synchronized int getTries()
    {
      return tries;
    }

    public synchronized boolean cancel()
    {
      // Only the latest schedule is cancelled; the method returns true even when nothing was
      // scheduled.
      if (retrySchedule != null)
      {
        retrySchedule.cancel();
        if (logger.isDebugEnabled())
        {
          logger.debug("Canceled a scheduled retry for [" + targetId + "] for " + getClass().getSimpleName());
        }
      }
      return true;
    }

    public synchronized boolean scheduleNext(long interval, TimeUnit unit)
    {
      logger.info("Scheduling a recalc for [" + targetId + "] in " + interval + " " + unit);
      // Replaces the reference to any earlier schedule. The new schedule covers only this target
      // and never publishes a target event; each run is gated by preExecute().
      this.retrySchedule =  new RetryDPSchedule(interval, unit, externalRecalc, true, new TargetID[]{targetId})
      {
        @Override
        public boolean preExecuteCheck()
        {
          return RetryTargetDynProps.this.preExecute();
        }

        @Override
        public boolean publishTargetEvent()
        {
          return false;
        }
      };
      dpScheduler.schedule(retrySchedule);
      return true;
    }

    public RetryTargetDynProps(TargetInstanceImpl target, boolean externalRecalc)
    {
      super();
      this.targetId = target.getID();
      this.externalRecalc = externalRecalc;
      // dynProps stays null when the target has no type.
      if (target.getType() != null)
      {
        this.dynProps = ((TargetTypeImpl) target.getType()).getDynProps();
      }
      // Clamps the configured limit; for example, 30 becomes 25 and -1 becomes 0, while the
      // default 4 is kept.
      numberOfRetries = Math.min(25, Math.max(0, propDynamicPropReComputeMaxTries.get().intValue()));
    }

    public TargetID getTargetID()
    {
      return targetId;
    }

    public synchronized boolean scheduleNext()
    {
      this.lastScheduleTimestamp = System.currentTimeMillis();
      // tries is incremented before the limit check. With a limit of 4, calls one to four schedule
      // and the fifth returns false; with a limit of 0, nothing is ever scheduled.
      this.tries++;
      if (tries > numberOfRetries)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("No more retries for " + getTargetID() +
              " (tries=" + tries +
              ", numberOfRetries=" + numberOfRetries + ")");
        }
        return false;
      }
      // The configured value is in seconds; zero or negative disables retrying and records an info
      // event instead.
      float baseInterval = propDynamicPropReComputeInterval.get();
       if (baseInterval <= 0)
      {
        logger.info("NOT scheduling a dynamic properties retry for [" + getTargetID() +
            "] as the configured interval is not positive (" + baseInterval+ ")");
        TargetEventManager.getInstance().addEvent(getTargetID(), TargetEventManager.LEVEL.INFO, "TE23",
            getTargetID(), baseInterval);
        return false;
      }
      // nextInt(50) gives 0 to 49, so variance lies between 0.51 and 1.0. With 120 seconds and a
      // draw of 30, variance is 0.7 and the interval is 84 seconds, since the cast truncates.
      float variance = 1 - ((new Random()).nextInt(50)) / 100f;

      long interval = (long)(((float)baseInterval) * variance);
      if (baseInterval <= 0)
      {
        logger.info("NOT scheduling a dynamic properties retry for [" + getTargetID() +
            "] as the configured interval is not positive (" + baseInterval + ")");
        TargetEventManager.getInstance().addEvent(getTargetID(), TargetEventManager.LEVEL.INFO, "TE23",
            getTargetID(), baseInterval);
        return false;
      }
      logger.info("Scheduling a dynamic properties retry for [" + getTargetID() + "] in " + interval +
          " seconds (retry" + tries + " out of " + numberOfRetries +
          ", base interval=" + baseInterval + ", variance=" + variance + ")");

      // The event carries the delay in seconds, the current try number and the limit.
      TargetEventManager.getInstance().addEvent(getTargetID(), TargetEventManager.LEVEL.INFO, "TE14",
          Long.toString(TimeUnit.SECONDS.toSeconds(interval)),
          tries,
          numberOfRetries);

      return scheduleNext(interval, TimeUnit.SECONDS);
    }

    public boolean preExecute()
    {
      int localTries;
      synchronized (this)
      {
        localTries = tries;
      }
      // A retry runs only if the target is still in the map and still reports that it needs a
      // retry. tries is copied under the lock so that the logs and events use one consistent
      // count.
      TargetInstanceImpl target =  targetMap.get(targetId);
      if (target != null && target.isNeedDynamicPropRetry())
      {
        lastTryTimestamp = System.currentTimeMillis();
        if (qaLoggerDynamicPropertiesRetries.isDebugEnabled())
        {
          qaLoggerDynamicPropertiesRetries.debug("Retrying target [" + targetId + "] try " + localTries + " out of " + numberOfRetries);
        }
        if (logger.isDebugEnabled())
        {
          logger.debug("Retrying target [" + targetId + "]" +
              " retry " + localTries + " out of " +
              numberOfRetries);
        }
        TargetEventManager.getInstance().addEvent(targetId, TargetEventManager.LEVEL.INFO, "TE20",
            localTries, numberOfRetries);
        DiagEventsManager.getInstance().checkEvent("TM_RetryDP",
                                               new String[]{"TARGET_TYPE", targetId.getTypeName(),
                                                            "TARGET_NAME", targetId.getName(),
                                                            "TRY_NUM", Integer.toString(localTries)});
        return true;
      }
      return false;
    }

    public List<JaxbDynamicProperties> getDynProps()
    {
      return dynProps;
    }
  }

  /**
   * Task that joins the manager's current session for the duration of its run.
   */
  public static class SessionBasedTask extends SingleActionTask<Void>
  {
    private String sessionId;


    public SessionBasedTask(String name, Action<Void> action)
    {
      super(name, action);
    }


    public SessionBasedTask(String name, Action<Void> action, boolean noIncident)
    {
      super(name, action, noIncident);
    }


    @Override
    protected void preRun()
    {
      super.preRun();
      TargetManager manager = TargetManager.getInstance();
      // The session is read when the task starts running, not when it is built, so a task that
      // waited in the queue joins whichever session is current at run time.
      sessionId = manager.getCurrentSession();
      // With no session, sessionId stays null, so postRun also skips endSession.
      if (sessionId != null)
      {
        manager.startSession(sessionId);
      }
      else if (logger.isDebugEnabled())
      {
        logger.debug("No current session when setup " + getClass().getSimpleName());
      }
    }


    @Override
    protected void postRun()
    {
      // Ends only a session that preRun started, which keeps startSession and endSession paired
      // per task.
      if (sessionId != null)
      {
        TargetManager.getInstance().endSession(sessionId);
      }
      super.postRun();
    }

  }

  /**
   * Evaluates the dynamic properties of a set of targets. A target's task is submitted once the targets it depends on in the
   * association graph have been processed.
   */
  private class DynamicPropertiesComputer
  {
    /**
     * Sub-graph holding only the targets to process and their copied parents; it shrinks as tasks
     * end, and empty means all work is done. Access is locked on the graph itself.
     */
    private AssociationGraph graph;

    /**
     * Filled by the constructor from the given operations and later by createOperation for targets
     * that were pulled into the graph without an operation.
     */
    private Map<TargetID, TargetOperation> operationMap = new HashMap<TargetID, TargetOperation>();

    /**
     * Futures by target, in submission order, locked on the map itself; the key check in
     * submitTasks uses it to keep a target from being submitted twice.
     */
    private Map<TargetID, TaskFuture<Void>> submited = new LinkedHashMap<TargetID, TaskFuture<Void>>();

    TaskExecutor executor;

    /**
     * Volatile because the waiting thread sets it while executor threads read it through the end
     * notifiers.
     */
    private volatile boolean aborted;

    /**
     * Sequence number that only tags this computer's log messages.
     */
    private int counter;

    private TargetActiveOperationsTracker tracker;

    private TargetOperationTracker parentTracker;


    /**
     * Builds the graph of targets whose dynamic properties are to be computed.
     * 
     * @param assocGraph the total graph of targets - including the ones that need to be processed
     * @param operations the operations whose targets are to be processed
     * @param testTargets whether the operations are for test targets
     */
    public DynamicPropertiesComputer(AssociationGraph assocGraph, List<TargetOperation> operations, boolean testTargets)
    {
      if (logger.isTraceEnabled())
      {
        logger.trace("Dynamic properties computer for: " + StringUtils.join(operations));
      }
      executor = TaskExecutors.getExecutor(TaskExecutors.DYNAMIC_PROPS);
      // Refuses an executor that reports no worker capacity before any graph or tracker is built.
      if (executor.getMaximumPoolSize() <= 0)
      {
        throw new IllegalStateException("Bad maximum pool size (" + executor.getMaximumPoolSize() + ") for " + executor);
      }
      counter = nextDPComputerCounter();
      if (logger.isDebugEnabled())
      {
        logger.debug("DynamicPropertiesComputer was created for " + operations.size() + " operations, counter=" + counter);
      }
      graph = new AssociationGraph();

      for (TargetOperation operation : operations)
      {
        TargetID targetId = operation.getID();
        // Registered before the sub-graph is built, so getOperation later finds the caller's
        // operation instead of creating a new one.
        operationMap.put(targetId, operation); 
        TargetInstance curTargetInst = getTargetNoFiltering(targetId, null);
        // The looked-up instance is used without a null check, so every given operation must name
        // a known target.
        TargetProperties curTargetProps = curTargetInst.getProperties();
        String dpAssocTargetCompute = null;
        if (curTargetProps != null)
        {
          // Chooses the parents to include: empty or "ALL" takes all parents, "NONE" takes none,
          // and anything else is a comma-separated type list. For example, "host,db" gives the set
          // {host, db}. Only the whole value is trimmed, so entries keep any spaces around the
          // commas.
          String propVal = curTargetProps.getPropertyValue("dpAssocTargetCompute");
          if(!StringUtils.isEmpty(propVal))
          {
            propVal = propVal.trim();
            dpAssocTargetCompute = propVal;
          }
        }
        boolean computeDpForAllParents = false;
        boolean computeDpForNoParents = false;
        boolean computeDpForSomeParents = false;
        Set<String> targetTypesForDpParents = null;
        
        // Test targets, and targets missing from the full graph, enter the sub-graph alone,
        // whatever the property says.
        if (testTargets || !assocGraph.containTarget(targetId) )
        {
          computeDpForNoParents = true;
        }
        else
        {
          if(StringUtils.isEmpty(dpAssocTargetCompute))
          {
            computeDpForAllParents = true;
          }
          else if(dpAssocTargetCompute.equals("ALL"))
          {
            computeDpForAllParents = true;
          }
          else if(dpAssocTargetCompute.equals("NONE"))
          {
            computeDpForNoParents = true;
          }
          else if(!StringUtils.isEmpty(dpAssocTargetCompute))
          {
            computeDpForSomeParents = true;
            targetTypesForDpParents = new HashSet<String>(Arrays.asList(dpAssocTargetCompute.split(",")));
          }
        }
        if(computeDpForAllParents)
        {
          // Copies the target and its parents from the full graph, so their links decide the order
          // in which tasks are submitted.
          assocGraph.copyParentsToGraph(graph, targetId);
        }
        else if(computeDpForNoParents)
        {
          graph.addTargetIfNeeded(targetId);
          qaLoggerComputeDPForNoParents.debug("Not computing DP for child targets for target: " + targetId.getName() + " of type: " 
                                              + targetId.getTypeName());
        }
        else if(computeDpForSomeParents)
        {
          assocGraph.copySelectParentsToGraph(graph, targetId, targetTypesForDpParents);
        }
      }
      // The tracker total is the sub-graph size, copied parents included. For example, two
      // operations with one distinct parent each give a total of 4.
      parentTracker = curTargetOperation;
      {
        if (parentTracker == null)
        {
          throw new IllegalStateException("curTargetOperation is Null");
        }
        tracker = new TargetActiveOperationsTracker(graph.getSize(), "Compute Dynamic Properties", "DPC");
        parentTracker.setChildOPeration(tracker);
      }
      if (logger.isTraceEnabled())
      {
        logger.trace("Dynamic properties computer graph:\n" + graph);
      }
    }


    public void evaluateDynamicProperties() throws TimeoutException
    {
      // Computed from the full sub-graph before anything runs, so the budget covers the whole
      // batch.
      int timeoutInSec = calculateTimeout();

      if (logger.isDebugEnabled())
      {
        logger.debug("Waiting for dynamic properties operation to finish (" + timeoutInSec + " seconds, counter=" + counter + ")");
      }
      submitTasks();
      try
      {
        // A timeout or any other failure while waiting is caught here and only sets aborted, which
        // stops further submissions from the end notifiers. Tasks already running continue.
        waitForFuturesToFinish(timeoutInSec);
      }
      catch (Exception e)
      {
        aborted = true;
      }
      finally
      {
        synchronized (this)
        {
          // Marks every known operation complete, including operations created for pulled-in
          // targets and operations that never ran. It locks this object because submitTasks holds
          // the same lock while it adds to operationMap.
          markOperationsComplete(operationMap.values().toArray(EMPTY_OPER_ARRAY));
        }
      }
    }


    private void waitForFuturesToFinish(int timeoutInSec) throws TimeoutException
    {
      // One start time for the whole wait, so the budget is shared. For example, with 30 s, a
      // first future that takes 12 s leaves at most 18 s for the rest.
      long startTime = System.currentTimeMillis();
      for (;;)
      {
        TaskFuture<Void> handle = null;
        // Rescans on every round because the end notifiers keep adding new futures while this
        // thread waits.
        synchronized (submited)
        {
          for (TaskFuture<Void> curHandle : submited.values())
          {
            if (!curHandle.isDone() && !curHandle.isCancelled())
            {
              handle = curHandle;
              break;
            }
          }
        }
        if (handle == null)
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("No more handles, finished waiting (counter=" + counter + ")");
          }
          break;
        }
        try
        {
          if (timeoutInSec > 0)
          {
            // Integer division truncates the elapsed time to whole seconds, so 2999 ms counts as 2
            // s.
            long timeout = timeoutInSec - (System.currentTimeMillis() - startTime) / 1000;
            // A spent budget leaves the loop, and evaluateDynamicProperties catches it.
            if (timeout <= 0)
              throw new TimeoutException();
            if (logger.isDebugEnabled())
            {
              logger.debug("Waiting on future " + handle.getName() + " (" + handle + ") to finish for: " + timeout + " seconds (counter=" + counter
                  + ")");
            }
            // When the global timeout is disabled, Integer.MAX_VALUE seconds still takes this
            // timed path.
            handle.get(timeout, TimeUnit.SECONDS);
          }
          else
          {
            if (logger.isDebugEnabled())
            {
              logger.debug("Waiting on future " + handle.getName() + " (" + handle + ") to finish (no timeout) (counter=" + counter + ")");
            }
            handle.get();
          }
          if (logger.isDebugEnabled())
          {
            logger.debug("Waiting on future " + handle.getName() + " (" + handle + ") is done (counter=" + counter + ")");
          }
        }
        catch (InterruptedException e)
        {
          logger.debug("Execution of: " + handle + " was interrupted (counter=" + counter + ")", e);
        }
        catch (ExecutionException e)
        {
          logger.debug("Execution error for: " + handle + " (counter=" + counter + ")", e);
        }
        catch (CancellationException e)
        {
          logger.debug("operation cancelled while waiting " + handle + " (counter=" + counter + ")", e);
        }
      }
    }


    /**
     * Locked on this object because both the waiting thread and every task's end notifier call it;
     * this keeps two callers from submitting the same sink.
     */
    private synchronized void submitTasks()
    {
      if (logger.isTraceEnabled())
      {
        logger.trace("submitTasks: maxPoolSize=" + executor.getMaximumPoolSize() + ", active=" + executor.getActiveTasks() + ", queued="
            + executor.getQueuedTasksCount() + ", aborted=" + aborted + " (counter=" + counter + ")");
      }
      // Submits nothing while the executor still has queued tasks. The next task to finish calls
      // this again and retries.
      if (!aborted && executor.getQueuedTasksCount() <= 0)
      {
        List<TargetID> sinks;
        synchronized (graph)
        {
          sinks = graph.getIndependentTargets();
        }
        if (logger.isTraceEnabled())
        {
          logger.trace("SubmitTasks current sink list: " + StringUtils.join(sinks));
        }
        for (TargetID sink : sinks)
        {
          if (aborted)
            return;
          // A sink stays in the graph until its task ends, so it shows up again on later calls and
          // must be skipped once submitted.
          if (!submited.containsKey(sink))
          {
            // A sink that has no operation (a copied parent) gets one built through
            // createOperation.
            TargetOperation operation = getOperation(sink);
            // A target with no instance gets no task and stays in the graph; it is looked up again
            // on each call.
            if (operation != null)
            {
              submitTask(operation);
            }
          }
        }
        // An empty graph means every task's notifier has removed its target, so the child tracker
        // is detached and the parent's description stops listing it.
        if (graph.getSize() == 0)
        {
          DiagEventsManager.getInstance().checkEvent("TM_EndCurOper", "OPER_ID", tracker.getOperId(), "OPER_DESC", tracker.getOperationDesc());
          parentTracker.resetChildOperation();

          if (logger.isDebugEnabled())
          {
            TargetOperationTracker localCurTargetOperation = curTargetOperation; // Take a thread safe copy
            if (localCurTargetOperation == null)
            {
              logger.debug("Current operation is null at the end of DP execution (counter=" + counter + ")");
            }
            else if (localCurTargetOperation != parentTracker)
            {
              logger.debug("Current operation (" + localCurTargetOperation.getOperId() + ") is different than the expected parent ("
                  + parentTracker.getOperId() + ") at the end of DP execution (counter=" + counter + ")");
            }
          }
        }
      }
    }


    private TargetOperation getOperation(TargetID targetId)
    {
      TargetOperation result = operationMap.get(targetId);
      if (result == null)
      {
        result = createOperation(targetId);
      }
      return result;
    }


    /**
     * Builds a recalculation for a target that entered the graph only as a dependency. Its static
     * part is saved first, and the operation is stored so that later lookups and the final
     * markOperationsComplete include it.
     */
    private TargetOperation createOperation(TargetID id)
    {
      TargetInstanceImpl oldTarget = (TargetInstanceImpl) targetMap.get(id);
      if (oldTarget != null)
      {
        SavedTargetOperation savedTarget = new SavedTargetOperation(id, oldTarget.getInstance(), oldTarget, true, null,
            OperationType.SAVE_TARGET_DEPENDENT);
        logger.info("Recalculation target [" + id + "] dynamic properties because of dependent target change");
        TargetEventManager.getInstance().addEvent(id, TargetEventManager.LEVEL.INFO, "TE31");
        saveTargetsStatic(Collections.singletonList(savedTarget), true, false);
        operationMap.put(id, savedTarget);
        return savedTarget;
      }
      else if (logger.isDebugEnabled())
      {
        logger.debug("Couldn't find target instance for [" + id + "] when trying to create an operation for it (counter=" + counter + ")");
      }
      return null;
    }


    private void submitTask(final TargetOperation operation)
    {
      final TargetInstanceImpl target = operation.getNewTarget();
      // A missing new target means nothing is submitted or recorded in submited for this
      // operation.
      if (target == null)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Skipping submission of operation " + operation + " as target is null (target=" + target + ", counter=" + counter + ")");
        }
        return;
      }
      LoadTargetDynamicAction action = new LoadTargetDynamicAction(operation);
      SessionBasedTask calcTargetTask = new SessionBasedTask("CDynamic:" + operation.getID(), action);
      if (logger.isDebugEnabled())
      {
        logger.debug("Submiting DP task " + calcTargetTask + " (counter=" + counter + ")");
      }

      // The notifier removes the finished target before calling submitTasks, so targets that were
      // waiting on it already count as independent on that call.
      TaskFuture<Void> handle = executor.submit(calcTargetTask, new TaskNotifier<Void>()
      {
        @Override
        public void endExecute(Task<Void> task)
        {
          synchronized (graph)
          {
            graph.removeTarget(operation.getID());
          }
          tracker.removeActiveOperation(operation);
          submitTasks();
        }
      }, false);

      synchronized (submited)
      {
        // Recording the future is what makes submitTasks skip this target from now on.
        submited.put(operation.getID(), handle);
        tracker.addActiveOperation(operation);
      }
      if (logger.isTraceEnabled())
      {
        logger.trace("Submited a DYNAMIC_PROPS task: " + calcTargetTask.getName());
      }
    }


    /**
     * Sums the per-type load timeouts over all sub-graph targets on top of a 5 s base; a target of
     * unknown type adds 1 s. For example, two targets of a 10 s type plus one unknown give
     * 5+10+10+1=26.
     */
    private int calculateTimeout()
    {
      if (disableGlobalTOForDP.get())
      {
        return Integer.MAX_VALUE;
      }

      int timeoutInSec = 5;
      for (TargetID targetId : graph.getTargets())
      {
        TargetType type = getTargetType(targetId.getTypeName());
        if (type != null)
        {
          timeoutInSec += type.getDynamicPropsLoadTimeout();
        }
        else
        {
          timeoutInSec += 1;
        }
      }
      return timeoutInSec;
    }
  }

  /**
   * Progress counter for one operation; a child tracker links a nested sub-operation, and
   * descriptions follow that chain.
   */
  private static class TargetOperationTracker
  {
    private static final String OPERATION_TRACKER_FORMAT = "%1$s (total operations: %2$d, finished: %3$d)";

    private static final String OPERATION_TRACKER_FORMAT_WITH_ACTIVE = "%1$s (total operations: %2$d, active: %3$d, finished: %4$d)";

    private static final int NA_NUMBER_ACTIVE = -1;

    /**
     * Shared by all trackers, so ids are numbered in creation order across every base, for example
     * DPC7.
     */
    private static int count = 0;

    private int totalOperationNum;

    private String operationDesc;

    private int numFinished;

    private String operId;

    private TargetOperationTracker child;


    public TargetOperationTracker(int totalOperationNum, String operationDesc, String idBase)
    {
      this.totalOperationNum = totalOperationNum;
      this.operationDesc = operationDesc;
      // A null base falls back to the "ID" prefix.
      this.operId = idBase == null ? "ID" + (++count) : idBase + (++count);
    }


    public String getOperId()
    {
      return operId;
    }


    public int getTotalOperationNum()
    {
      return totalOperationNum;
    }


    public int getNumFinished()
    {
      return numFinished;
    }


    public synchronized void setChildOPeration(TargetOperationTracker child)
    {
      this.child = child;
    }


    public synchronized void resetChildOperation()
    {
      setChildOPeration(null);
    }


    public synchronized void reportOperFinished()
    {
      numFinished++;
    }


    public String getOperationDesc()
    {
      return getOperationDescImpl(0);
    }


    @Override
    public String toString()
    {
      return "Operation [operId=" + operId + ", operationDesc=" + operationDesc + ", totalOperationNum=" + totalOperationNum + ", numFinished="
          + numFinished + ", child=" + child + "]";
    }


    /**
     * Walks the child chain recursively, putting each child on a new line with an indent of
     * level*2 characters, so deeper children sit further right.
     */
    protected String getOperationDescImpl(int level)
    {
      String desc = computeSelfDesc();
      // Local copy because resetChildOperation may clear the field between the null check and its
      // use.
      TargetOperationTracker localChild = child;
      if (localChild != null)
      {
        level++;
        String indent = StringUtils.rpad(null, level * 2, '-') + "> ";
        desc += StringUtils.NL + indent + localChild.getOperationDescImpl(level);
      }
      return desc;
    }


    protected String computeSelfDesc()
    {
      String desc;
      int numActiveOperations = getNumActiveOperations();
      // A negative count selects the format without the active column. The base class gives 1 when
      // it has a child and -1 when it has none. The subclass gives a set size, which is never
      // negative.
      if (numActiveOperations >= 0)
      {
        desc = String.format(OPERATION_TRACKER_FORMAT_WITH_ACTIVE, operationDesc, totalOperationNum, numActiveOperations, numFinished);
      }
      else
      {
        desc = String.format(OPERATION_TRACKER_FORMAT, operationDesc, totalOperationNum, numFinished);
      }
      return desc;
    }


    protected synchronized int getNumActiveOperations()
    {
      if (child != null)
      {
        return 1;
      }
      return NA_NUMBER_ACTIVE;
    }
  }

  static class TargetActiveOperationsTracker extends TargetOperationTracker
  {
    private static final String ACTIVE_OPERATION_FORMAT = "\t%1$s - %2$s running for %3$d seconds";

    /**
     * Locked on the set itself; getActiveOperations returns this same set, not a copy.
     */
    private Set<TargetOperation> activeOperations = new HashSet<TargetManager.TargetOperation>();


    public TargetActiveOperationsTracker(int totalOperationNum, String operationDesc, String idBase)
    {
      super(totalOperationNum, operationDesc, idBase);
    }


    public Set<TargetOperation> getActiveOperations()
    {
      return activeOperations;
    }


    @Override
    protected int getNumActiveOperations()
    {
      return activeOperations.size();
    }


    public void addActiveOperation(TargetOperation operation)
    {
      synchronized (activeOperations)
      {
        activeOperations.add(operation);
      }
    }


    public void removeActiveOperation(TargetOperation operation)
    {
      synchronized (activeOperations)
      {
        activeOperations.remove(operation);
        // The finished count rises even when the operation was not in the set.
        reportOperFinished();
      }
    }


    @Override
    protected String computeSelfDesc()
    {
      StringBuilder builder = new StringBuilder(super.computeSelfDesc());
      // The set lock is held for both the listing and the executor dump, so additions and removals
      // wait until the text is built.
      synchronized (activeOperations)
      {
        builder.append(StringUtils.NL);
        builder.append(StringUtils.NL);
        builder.append("Current target operations in progress");
        builder.append(StringUtils.NL);
        builder.append("-------------------------------------");
        builder.append(StringUtils.NL);

        for (TargetOperation targetOperation : activeOperations)
        {
          // Each line shows the target id, the operation name and its duration in seconds.
          builder.append(String.format(ACTIVE_OPERATION_FORMAT, targetOperation.getID(), targetOperation.getName(), targetOperation.getDuration()));
          builder.append(StringUtils.NL);
        }

        dumpDPExecutor(builder);
      }
      return builder.toString();
    }


    private void dumpDPExecutor(StringBuilder builder)
    {
      // Lists the tasks this executor reports as running, with each task's begin time, below the
      // operation list.
      TaskExecutor dpExecutor = TaskExecutors.getExecutor(TaskExecutors.DYNAMIC_PROPS2);
      Collection<TaskFuture<?>> runningTasks = dpExecutor.getRunningTasks();
      builder.append(StringUtils.NL);
      builder.append("Dynamic property executor tasks running");
      builder.append(StringUtils.NL);
      builder.append("------------------------------");
      builder.append(StringUtils.NL);
      dumpTasks(builder, runningTasks);
    }


    private void dumpTasks(StringBuilder builder, Collection<TaskFuture<?>> tasks)
    {
      for (TaskFuture<?> task : tasks)
      {
        String taskName = task.getName();
        String beginTime = GeneralUtils.getTimestamp("yyyy-MM-dd HH:mm:ss z", task.getBeginTime());
        builder.append("\tTaskName = " + taskName + " submitted at " + beginTime);
        builder.append(StringUtils.NL);
      }
    }
  }

  /**
   * Records one target's path through cleanup: when it was queued (set at construction), when
   * cleanup began, and how often and why cleanup was held back.
   */
  private static class TargetCleanupInfo
  {
    private TargetInstance target;
    private long sentToCleanup;
    /**
     * Stays zero until setCleanupStarted runs. The cleanup metrics show "---" for the wait
     * whenever this is not later than sentToCleanup.
     */
    private long cleanupStarted;
    private int blockedCleanup;
    private String lastBlockingReason; 

    public TargetCleanupInfo(TargetInstance target)
    {
      this.target = target;
      sentToCleanup = System.currentTimeMillis();
    }

    public TargetInstance getTarget()
    {
      return target;
    }

    public long getSentToCleanup()
    {
      return sentToCleanup;
    }

    public long getCleanupStarted()
    {
      return cleanupStarted;
    }

    public String getLastBlockingReason()
    {
      return lastBlockingReason;
    }
    
    public int getBlockedCleanup()
    {
      return blockedCleanup;
    }

    /**
     * Bumps the counter on every call, even when the reason repeats, and keeps only the latest
     * text. Three blocks for the same reason give a count of 3 and one stored reason.
     */
    public void setLastBlockingReason(String reason)
    {
      blockedCleanup++;
      this.lastBlockingReason = reason;
    }
    
    public void setCleanupStarted(long cleanupStarted)
    {
      this.cleanupStarted = cleanupStarted;
    }

  }

  /**
   * Graph containing associations between targets.
   */
  private class AssociationGraph
  {
    /**
     * Never emptied in place. init replaces it with a new instance, both at construction and on
     * clear.
     */
    private DirectedAcyclicGraph<TargetID, String> graph;

    public AssociationGraph()
    {
      init();
    }

    public void clear()
    {
      init();
    }

    /**
     * Both endpoints become vertices first, so they stay in the graph even if adding the edge
     * fails. An existing edge with the same name and endpoints makes the call a no-op. A
     * GraphException from the graph is rethrown as MetadataLoadingException naming the association
     * and both targets.
     */
    public synchronized void addAssociation(TargetID from, TargetID to, String assocName) throws MetadataLoadingException
    {
      addTargetIfNeeded(from);
      addTargetIfNeeded(to);
      if (!graph.containEdge(assocName, from, to))
      {
        try
        {
          graph.addEdge(assocName, from, to);
        }
        catch (GraphException e)
        {
          throw new MetadataLoadingException("Can't add association [" + assocName + "] between [" + from + "] and [" + to + "]", e);
        }
      }
    }

    /**
     * Returns true only when both targets are present and removeEdge does not throw. A missing
     * vertex or an IllegalArgumentException gives false, and the vertices stay even when this was
     * their last edge.
     */
    public synchronized boolean removeAssociation(TargetID from, TargetID to, String assocName)
    {
      boolean result = false;

      if (graph.containVertex(from) && graph.containVertex(to))
      {
        try
        {
          graph.removeEdge(assocName, from, to);
          result = true;
        }
        catch (IllegalArgumentException ignored)
        {
        }
      }

      return result;
    }

    /**
     * Checks membership first, so unknown or already removed IDs are ignored. What happens to the
     * target's edges is left to the graph's removeVertex.
     */
    public synchronized void removeTarget(TargetID id)
    {
      if (graph.containVertex(id))
      {
        graph.removeVertex(id);
      }
    }

    /**
     * Unlike the mutators, these readers run without the wrapper's monitor. A caller that needs a
     * view consistent with concurrent changes must hold that monitor itself.
     */
    public boolean containTarget(TargetID id)
    {
      return graph.containVertex(id);
    }

    /**
     * Reads this wrapper's graph and writes into the other wrapper's inner graph, taking neither
     * wrapper's monitor.
     */
    public void copyParentsToGraph(AssociationGraph assocGraph, TargetID id)
    {
      graph.copyParentsToGraph(assocGraph.graph, id);
    }

    /**
     * Works like copyParentsToGraph but passes the parent type names through to the graph to
     * restrict which parents are copied.
     */
    public void copySelectParentsToGraph(AssociationGraph assocGraph, TargetID id, Set<String> selectParentTypes)
    {
      graph.copySelectParentsToGraph(assocGraph.graph, id, selectParentTypes);
    }

    public Collection<TargetID> getTargets()
    {
      return graph.getVertexes();
    }

    /**
     * Sinks are vertices with no outgoing edge, meaning targets never on the from side of an
     * association. With a single edge A to B, the result is B plus any target that has no
     * associations.
     */
    public List<TargetID> getIndependentTargets()
    {
      return graph.getSinks();
    }

    public synchronized void addTarget(TargetID target)
    {
      graph.addVertex(target);
    }

    /**
     * Serializes the graph as XML under the root name AssociationGraph. An IOException becomes an
     * error string, so it does not escape toString.
     */
    @Override
    public synchronized String toString()
    {
      try
      {
        return graph.toXML("AssociationGraph");
      }
      catch (IOException e)
      {
        return "AssociationGraph:ERROR=" + e.getMessage();
      }
    }

    /**
     * addTarget is synchronized on the same wrapper, and Java monitors are reentrant, so the
     * nested call does not block. Because the check and the add happen in one lock hold, two
     * threads cannot both add the same vertex this way.
     */
    public synchronized void addTargetIfNeeded(TargetID target)
    {
      if (!graph.containVertex(target))
      {
        addTarget(target);
      }
    }

    public int getSize()
    {
      return graph.getSize();
    }

    /**
     * Shared by the constructor and clear, so a new wrapper and a cleared one start from the same
     * empty graph.
     */
    private void init()
    {
      graph = new DirectedAcyclicGraph<TargetID, String>();
    }
  }
  
  /**
   * Lists sessions in the order they were first put into the sessions map, because it is a
   * LinkedHashMap. The Snapshot column holds the snapshot's identity hash code, so a session row
   * can be matched to the TM_Snapshots row with the same number (ignoring the asterisk on the
   * current one).
   */
  private class SessionsMetric extends MetricProjection
  {
    private MetricColDefn[] columns = { new MetricColDefn("SessionId", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("Description", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("CreationTimestamp", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("ReferenceCount", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("Snapshot", COLTYPES.STRING_TYPE.getInstance()) };

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public String metricName()
    {
      return "TM_Sessions";
    }

    @Override
    public String metricComment()
    {
      return "List the target manager sessions";
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // Holding the sessions monitor keeps the map and each SessionRef from changing mid-fetch, as
      // long as writers take the same lock.
      synchronized (sessions)
      {
        for (Entry<String, SessionRef> entry : sessions.entrySet())
        {
          java.lang.Object values[] = new java.lang.Object[5];
          values[0] = entry.getKey();
          SessionRef sessionRef = entry.getValue();
          values[1] = sessionRef.getDescription();
          values[2] = GeneralUtils.getTimestamp(sessionRef.getTimestamp());
          values[3] = sessionRef.getRefCount();
          values[4] = Integer.toString(System.identityHashCode(sessionRef.getSnapshot()));
          fetch.row(values);
        }
      }
    }
  }
  
  /**
   * Emits one row per live snapshot and splits each snapshot's target map into two
   * newline-separated lists. Entries whose value is a BlankTargetInstance go to IgnoredNewTIOs,
   * listed by key; all others go to ChangedTIOs, listed by the instance's own text.
   */
  private class SnapshotsMetric extends MetricProjection
  {
    private MetricColDefn[] columns = { new MetricColDefn("Snapshot", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("CreationTimestamp", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("RefCount", COLTYPES.INTEGER_TYPE.getInstance()),
        new MetricColDefn("ChangedTIOs", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("IgnoredNewTIOs", COLTYPES.STRING_TYPE.getInstance()) };

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public String metricName()
    {
      return "TM_Snapshots";
    }

    @Override
    public String metricComment()
    {
      return "The traget manager session snapshots";
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // Locks sessions rather than snapshots, because for these readers that monitor also guards
      // the snapshots set and currentSnapshot.
      synchronized (sessions)
      {
        for (Snapshot snapshot : snapshots)
        {
          java.lang.Object values[] = new java.lang.Object[5];
          // Compared by reference, so only the very object held in currentSnapshot gets the
          // asterisk, whatever Snapshot.equals says. A snapshot with identity hash 12345 shows as
          // *12345 when current and 12345 otherwise.
          if(currentSnapshot == snapshot)
          {
            values[0] = "*" + Integer.toString(System.identityHashCode(snapshot));
          }
          else
          {
            values[0] = Integer.toString(System.identityHashCode(snapshot));
          }
          values[1] = GeneralUtils.getTimestamp(snapshot.getTimestamp());
          values[2] = snapshot.getRefCount();
          StringBuilder changedTargets = new StringBuilder();
          StringBuilder ignoredTargets = new StringBuilder();

          Map<TargetID, TargetInstanceImpl> sets = snapshot.getTargets();
          for (Entry<TargetID, TargetInstanceImpl> sEntry : sets.entrySet())
          {
            // Placeholders are printed by key because calling equals, hashCode or any
            // instance-specific text on them would not identify the target.
            if (sEntry.getValue() instanceof BlankTargetInstance)
            {
              addTargetToSB(ignoredTargets, sEntry.getKey().toString());
              continue;
            }
            addTargetToSB(changedTargets, sEntry.getValue().toString());
          }
          
          // The builders themselves are stored as cell values and are not reused after this row.
          values[3] = changedTargets;
          values[4] = ignoredTargets;
          
          fetch.row(values);
        }
      }
    }
    
    /**
     * Adds a newline before every item except the first, so a, b and c become a, newline, b,
     * newline, c with no leading or trailing separator. It serves both lists, despite its
     * parameter being called ignoredTargets.
     */
    private void addTargetToSB(StringBuilder ignoredTargets, String targetStr)
    {
      if(ignoredTargets.length() > 0)
      {
        ignoredTargets.append("\n");
      }
      ignoredTargets.append(targetStr);
    }
  }

  /**
   * Always emits exactly one row. The queued targets and the in-cleanup targets are each joined
   * with StringUtils.NL, and the last column shows the one target being cleaned now, or None.
   */
  private class TargetsCleanupMetric extends MetricProjection
  {
    private MetricColDefn[] columns = { new MetricColDefn("TargetsToClean", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("TargetsIncleanup", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("CurrentlyInCleanup", COLTYPES.STRING_TYPE.getInstance())
        };

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public String metricName()
    {
      return "TM_TargetsCleanup";
    }

    @Override
    public String metricComment()
    {
      return "The traget manager targets cleanup information";
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      synchronized (sessions)
      {
        java.lang.Object values[] = new java.lang.Object[3];
        values[0] = StringUtils.join(targetsCleanupHandler.getTargetsToClean(), StringUtils.NL);
        values[1] = StringUtils.join(targetsCleanupHandler.getTargetsInCleanup(), StringUtils.NL);
        TargetID targetInCleanup = targetsCleanupHandler.getTargetInCleanup();
        values[2] = targetInCleanup == null ? "None" : targetInCleanup.toString();
        fetch.row(values);
      }
    }
  }
  
  /**
   * Template for the two cleanup detail metrics. A subclass only chooses which TargetCleanupInfo
   * collection to read; this class turns each entry into a row with both timestamps, the wait and
   * the blocking history.
   */
  private abstract class TargetsCleanupInfoMetric extends MetricProjection
  {
    private MetricColDefn[] columns = { new MetricColDefn("Target", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("SentToCleanup", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("MovedToCleanup", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("TimeWaitingForCleanupInSec", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("LastBlockingReason", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("BlockedCount", COLTYPES.INTEGER_TYPE.getInstance()) 
        };

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // getCleanupInfos runs inside the sessions lock, so subclasses read the handler under the
      // same monitor as TargetsCleanupMetric.
      synchronized (sessions)
      {
        Collection<TargetCleanupInfo> cleanupInfos = getCleanupInfos();
        for (TargetCleanupInfo info : cleanupInfos)
        {
          java.lang.Object values[] = new java.lang.Object[6];
          values[0] = info.getTarget().getID();
          long sentToCleanupTS = info.getSentToCleanup();
          values[1] = GeneralUtils.getTimestamp(sentToCleanupTS);
          long cleanupStartedTS = info.getCleanupStarted();
          values[2] = GeneralUtils.getTimestamp(cleanupStartedTS, "---");
          String diffInSec;
          // The wait is computed only when cleanup started strictly after queuing. Sent at 1000 ms
          // and started at 4500 ms gives 3500 ms, which toSeconds truncates to 3. A zero start
          // time or an equal timestamp shows "---".
          if(cleanupStartedTS > sentToCleanupTS)
          {
            long diffInMS  = cleanupStartedTS - sentToCleanupTS; 
            diffInSec = Long.toString(TimeUnit.MILLISECONDS.toSeconds(diffInMS));
          }
          else
          {
            diffInSec= "---";
          }
          values[3] = diffInSec;
          values[4] = info.getLastBlockingReason();
          values[5] = info.getBlockedCleanup();
          fetch.row(values);
        }
      }
    }

    /**
     * Called once per fetch, while the sessions monitor is held.
     */
    protected abstract Collection<TargetCleanupInfo> getCleanupInfos();
  }
  
  /**
   * Emits one row per target with an operation in progress, showing the operation's name, its old
   * and new target instances, and its flags.
   */
  private class TargetOperationsMetric extends MetricProjection
  {
    private MetricColDefn[] columns = { new MetricColDefn("TargetId", COLTYPES.TARGETID_TYPE.getInstance()),
        new MetricColDefn("Name", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("OldTIO", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("NewTIO", COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("Flags", COLTYPES.STRING_TYPE.getInstance()) };

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public String metricName()
    {
      return "TM_TargetOperations";
    }

    public String metricComment()
    {
      return "List the target manager current target operations";
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // Locks targetOperationMap itself, not sessions, so code that adds or removes operations
      // must use this map's monitor to keep fetches consistent.
      synchronized (targetOperationMap)
      {
        for (Entry<TargetID, TargetOperation> entry : targetOperationMap.entrySet())
        {
          java.lang.Object values[] = new java.lang.Object[5];
          values[0] = entry.getKey();
          values[1] = entry.getValue().getName();
          values[2] = entry.getValue().getOldTarget();
          values[3] = entry.getValue().getNewTarget();
          values[4] = entry.getValue().getFlags();
          fetch.row(values);
        }
      }
    }
  }
  private class TargetRetriesMetric extends MetricProjection
  {
    private MetricColDefn[] columns = {new MetricColDefn("Target", COLTYPES.TARGETID_TYPE.getInstance()),
                                       new MetricColDefn("Tries", COLTYPES.INTEGER_TYPE.getInstance()),
                                       new MetricColDefn("#Retries", COLTYPES.INTEGER_TYPE.getInstance()),
                                       new MetricColDefn("LastTry", COLTYPES.DATE_TYPE.getInstance()),
                                       new MetricColDefn("LastSchedule", COLTYPES.DATE_TYPE.getInstance()),
                                       new MetricColDefn("LastInterval[sec]", COLTYPES.LONG_TYPE.getInstance())};

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public String metricName()
    {
      return "TM_TargetPendingRetries";
    }

    public String metricComment()
    {
      return "List the pending retries for targets";
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      synchronized (targetRetryMap)
      {
        for(RetryTargetDynProps retry : targetRetryMap.values())
        {
          java.lang.Object[] values = new java.lang.Object[6];
          // Each retry is locked while its fields are copied, so Tries, #Retries and the
          // timestamps come from one consistent state. The row is written after that lock is
          // released but while the map lock is still held. The timestamps are epoch milliseconds
          // wrapped in Date, so a zero value shows as the epoch.
          synchronized (retry)
          {
            values[0] = retry.targetId;
            values[1] = retry.getTries();
            values[2] = retry.numberOfRetries;
            values[3] = new Date(retry.lastTryTimestamp);
            values[4] = new Date(retry.lastScheduleTimestamp);
            values[5] = retry.lastInterval;
          }
          fetch.row(values);
        }
      }
    }
  }

  /**
   * Emits one row per cached type metadata record, read under the targetTypeMDRecords monitor,
   * with any load error rendered as a full stack trace.
   */
  private class TargetTypesMetric extends MetricProjection
  {
    private final MetricColDefn[] columns = {
      new MetricColDefn("Name", COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("PluginID", COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("Version", COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("DisplayName", COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("IsLoaded", COLTYPES.BOOLEAN_TYPE.getInstance()),
      new MetricColDefn("MetadataFile", COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("LoadError", COLTYPES.STRING_TYPE.getInstance())
    };

    @Override
    public MetricColDefn[] metricColumnNames() {
      return columns;
    }

    @Override
    public String metricComment() {
      return "List of all the target types";
    }

    @Override
    public String metricName() {
      return "TM_TargetTypes";
    }

    @Override
    public void metricValues(FetchWriter fetch) {
      synchronized (targetTypeMDRecords)
      {
        for(TargetTypeMDRecord type : targetTypeMDRecords.values())
        {
          // Sized from columns, so the row always matches the declared column count.
          java.lang.Object[] values = new java.lang.Object[columns.length];
          values[0] = type.getName();
          values[1] = type.getPluginId();
          values[2] = type.getVersion();
          values[3] = type.getDisplayName();
          values[4] = type.isLoaded();
          values[5] = type.getMdFile();
          // The writer stays empty when there is no load error, so LoadError is an empty string
          // rather than null. Otherwise it holds the whole stack trace followed by a line
          // separator.
          StringWriter writer = new StringWriter();
          if(type.getLoadError() != null)
          {
            PrintWriter pWriter = new PrintWriter(writer);
            type.getLoadError().printStackTrace(pWriter);
            pWriter.println();
          }
          values[6] = writer.toString();
          fetch.row(values);
        }
      }
    }
  }

	/**
	 * Template for per-target metrics: the three shared columns occupy indexes 0 to 2 and subclass
	 * columns follow from index 3.
	 */
	private abstract class BaseTargetInstanceMetric extends MetricProjection
	{
		public static final String COL_TARGETID = "TargetId";
		public static final String COL_INSTANCE = "Instance";
		public static final String COL_FLAGS = "Flags";
		private static final int nColumns = 3;
		private boolean skipBroken;
		/**
		 * Filled by the instance initializer below, which runs before the constructor body.
		 */
		private MetricColDefn[] columns;
		{
			columns = new MetricColDefn[] { new MetricColDefn(COL_TARGETID, COLTYPES.TARGETID_TYPE.getInstance()),
				new MetricColDefn(COL_INSTANCE, COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn(COL_FLAGS, COLTYPES.STRING_TYPE.getInstance()) };
		}

		public BaseTargetInstanceMetric(boolean skipBroken)
		{
			this.skipBroken = skipBroken;
		}

		@Override
		public final MetricColDefn[] metricColumnNames()
		{
			MetricColDefn[] colNames = additionalMetricColumnNames();
			// appendArray leaves three empty leading slots: with three additional columns the
			// result has length 6, additional ones at 3 to 5, and the base columns are copied into
			// 0 to 2.
			MetricColDefn[] result = appendArray(MetricColDefn.class, colNames, "Additional columns");
			result[0] = columns[0];
			result[1] = columns[1];
			result[2] = columns[2];
			return result;
		}

		/**
		 * Throws when the array is null or empty, so each subclass must supply at least one extra
		 * column and one extra value. The cast holds because Array.newInstance builds an array of
		 * the given component type.
		 */
		protected <T> T[] appendArray(Class<T> type, T[] array, String name)
		{
			if (array == null || array.length == 0)
			{
				throw new IllegalStateException(name + " are missing");
			}
			T[] result = (T[]) Array.newInstance(type, array.length + 3);
			System.arraycopy(array, 0, result, 3, array.length);
			return result;
		}

		protected abstract MetricColDefn[] additionalMetricColumnNames();

		@Override
		public void metricValues(FetchWriter fetch)
		{
			metricValues(fetch, null);
		}

		@Override
		public void metricValues(FetchWriter fetch, Properties context)
		{
			String filterTargetName = null;
			String filterTargetType = null;
			// An optional filter comes from CTX_TARGET_NAME and CTX_TARGET_TYPE; a null context or
			// a missing property means no filter, and a set one must match exactly.
			if (context != null)
			{
				filterTargetName = context.getProperty("CTX_TARGET_NAME");
				filterTargetType = context.getProperty("CTX_TARGET_TYPE");
			}

			// Outer lock first, then the map monitor; taking them in the other order elsewhere
			// could deadlock against this loop.
			synchronized (getTMandTIOOperLock())
			{
				synchronized (targetMap)
				{
					for (TargetInstanceImpl instance : targetMap.values())
					{
						// With skipBroken true, broken targets are left out; with false, every
						// target is listed.
						if (!skipBroken || !instance.isBroken())
						{
							if (filterTargetName != null && !instance.getID().getName().equals(filterTargetName))
							{
								continue;
							}

							if (filterTargetType != null && !instance.getID().getTypeName().equals(filterTargetType))
							{
								continue;
							}

							// The default values() returns null, which appendArray rejects, so any
							// subclass relying on this loop must override values().
							java.lang.Object[] values = values(instance);
							java.lang.Object[] result = appendArray(java.lang.Object.class, values, "Values");
							result[0] = instance.getID();
							result[1] = instance.getRuntimeVersion();
							result[2] = instance.getFlagsAsString();

							fetch.row(result);
						}
					}
				}
			}
		}

		protected java.lang.Object[] values(TargetInstance instance)
		{
			return null;
		}

		@Override
		public final List<MetricColDefn> metricSortColumns()
		{
			// nColumns is only the starting capacity; subclasses may add more sort columns.
			List<MetricColDefn> sortColumns = new ArrayList<>(nColumns);
			sortColumns.add(columns[0]);
			sortColumns.add(columns[1]);
			sortColumns.add(columns[2]);
			addMetricSortColumns(sortColumns);
			return sortColumns;
		}

		protected void addMetricSortColumns(List<MetricColDefn> sortColumns)
		{
		}
	}

	/**
	 * Passes false, so broken targets are listed too, with their broken reason and extra info.
	 */
	private class TargetInstancePropertiesMetric extends BaseTargetInstanceMetric
	{
		public TargetInstancePropertiesMetric()
		{
			super(false);
		}

		@Override
		protected MetricColDefn[] additionalMetricColumnNames()
		{
			return new MetricColDefn[] { new MetricColDefn("Properties", COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("BrokenReason", COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("BrokenAdditionalInfo", COLTYPES.STRING_TYPE.getInstance()) };
		}

		@Override
		public String metricComment()
		{
			return "List the properties for each target";
		}

		@Override
		public String metricName()
		{
			return "TM_TargetInstanceProperties";
		}

		@Override
		protected java.lang.Object[] values(TargetInstance instance)
		{
			java.lang.Object[] values = new java.lang.Object[3];

			StringBuilder writer = new StringBuilder();
			// Each property becomes one line "flags name=value"; the flags prefix and its space
			// are dropped when empty. For example, an unencrypted property a with value b gives
			// "a=b\n".
			for (TargetProperty prop : instance.getProperties().getPropertiesList())
			{
				String flags = prop.getFlagsDesc();
				if (!StringUtils.isEmpty(flags))
				{
					writer.append(flags).append(' ');
				}
				writer.append(prop.getName()).append('=');
				// Encrypted properties with a non-empty value are masked as "***"; an empty one is
				// written as it is.
				if (prop.isEncrypted() && !StringUtils.isEmpty(prop.getValue()))
				{
					writer.append("***");
				}
				else
				{
					writer.append(prop.getValue());
				}
				writer.append('\n');
			}
			values[0] = writer.toString();
			values[1] = instance.getBrokenReason();
			values[2] = instance.getBrokenReasonAdditionalInfo();
			return values;
		}
	}

	/**
	 * Skips broken targets and replaces the one-argument metricValues with its own loop, so the
	 * base loop and the context filter are not used for that call.
	 */
	private class TargetInstanceItemMetric extends BaseTargetInstanceMetric
	{
		public static final String COL_METRIC_NAME = "Metric Name";

		/**
		 * Shadows the base class's private columns field; these are the seven item columns, and
		 * the first of them, the metric name, is the extra sort key.
		 */
		private MetricColDefn[] columns = new MetricColDefn[] { new MetricColDefn(COL_METRIC_NAME, COLTYPES.STRING_TYPE.getInstance()),
			new MetricColDefn("IsValid", COLTYPES.BOOLEAN_TYPE.getInstance()),
			new MetricColDefn("ForceCache", COLTYPES.BOOLEAN_TYPE.getInstance()),
			new MetricColDefn("CacheOverride", COLTYPES.BOOLEAN_TYPE.getInstance()),
			new MetricColDefn("IsExtension", COLTYPES.BOOLEAN_TYPE.getInstance()),
			new MetricColDefn("ExtensionVersion", COLTYPES.STRING_TYPE.getInstance()),
			new MetricColDefn("FailureReason", COLTYPES.STRING_TYPE.getInstance()) };

		public TargetInstanceItemMetric()
		{
			super(true);
		}

		@Override
		protected MetricColDefn[] additionalMetricColumnNames()
		{
			return columns;
		}

		@Override
		public String metricComment()
		{
			return "List the defined metrics for each target";
		}

		@Override
		public String metricName()
		{
			return "TM_TargetInstanceItemMetric";
		}

		@Override
		protected void addMetricSortColumns(List<MetricColDefn> sortColumns)
		{
			sortColumns.add(columns[0]);
		}

		@Override
		public void metricValues(FetchWriter fetch)
		{
			synchronized (getTMandTIOOperLock())
			{
				synchronized (targetMap)
				{
					for (TargetInstanceImpl targetInstance : targetMap.values())
					{
						if (!targetInstance.isBroken())
						{
							// Ten slots are three shared plus seven item columns; only the shared
							// ones are set here, and offset 3 is passed on as the start of the
							// item columns.
							java.lang.Object[] values = new java.lang.Object[10];
							values[0] = targetInstance.getID();
							values[1] = targetInstance.getRuntimeVersion();
							values[2] = targetInstance.getFlagsAsString();

							TargetDataItems metrics = targetInstance.getDataItems();
							// A target that is not broken but has no data items yields no rows and
							// is only traced.
							if (metrics == null)
							{
								if (logger.isTraceEnabled())
								{
									logger.trace("TargetManager: no metrics defined but not broken - skip");
								}
								continue;
							}
							metrics.targetInstanceMetric(fetch, values, 3);
						}
					}
				}
			}
		}
	}

	/**
	 * Passes false, so broken targets are listed; includeStack selects both the row format and the
	 * metric name.
	 */
	private class TargetInstanceErrorsMetric extends BaseTargetInstanceMetric
	{
		private boolean includeStack;

		public TargetInstanceErrorsMetric(boolean includeStack)
		{
			super(false);
			this.includeStack = includeStack;
		}

		@Override
		protected MetricColDefn[] additionalMetricColumnNames()
		{
			return new MetricColDefn[] { new MetricColDefn("Error", COLTYPES.STRING_TYPE.getInstance()) };
		}

		@Override
		public String metricComment()
		{
			String withStack = "";
			if (includeStack)
			{
				withStack = " (with error stack)";
			}
			return "List the errors" + withStack + " for each target";
		}

		@Override
		public String metricName()
		{
			String name = "TM_TargetErrors";
			// For example, with includeStack true the name is "TM_TargetErrorsWithStack".
			return includeStack ? name + "WithStack" : name;
		}

		@Override
		protected java.lang.Object[] values(TargetInstance instance)
		{
			java.lang.Object[] values = new java.lang.Object[1];

			StringWriter writer = new StringWriter();
			PrintWriter pWriter = new PrintWriter(writer);
			List<Throwable> errors = instance.getErrors();
			// With the stack, each error's full trace is followed by a blank line; without it,
			// each error becomes one line - "message" with its message trimmed.
			for (Throwable error : errors)
			{
				if (includeStack)
				{
					error.printStackTrace(pWriter);
					pWriter.println();
				}
				else
				{
					pWriter.print("- \"");
					String errMsg = StringUtils.toString(error.getMessage()).trim();
					pWriter.print(errMsg);
					pWriter.println("\"");
				}
			}
			// The StringWriter itself is stored as the value, not a String copy of it.
			values[0] = writer;
			return values;
		}
	}

	/**
	 * Describes one target type's metadata file and its plugin. loaded starts false and loadError
	 * starts null until the setters record the outcome; the display name may later be replaced.
	 */
	private static class TargetTypeMDRecord implements TargetTypeInfo
	{
		private File mdFile;
		private String pluginId;
		private String name;
		private String version;
		private String displayName;
		private boolean loaded;
		private Exception loadError;

		public TargetTypeMDRecord(File mdFile, String pluginId, String name, String version, String displayName)
		{
			this.mdFile = mdFile;
			this.pluginId = pluginId;
			this.name = name;
			this.version = version;
			this.displayName = displayName;
		}

		public void setDisplayName(String displayNameFromBinding)
		{
			this.displayName = displayNameFromBinding;

		}

		@Override
		public File getMdFile()
		{
			return mdFile;
		}

		@Override
		public String getDisplayName()
		{
			return displayName;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getVersion()
		{
			return version;
		}

		@Override
		public String getPluginId()
		{
			return pluginId;
		}

		@Override
		public boolean isLoaded()
		{
			return loaded;
		}

		public void setLoaded(boolean loaded)
		{
			this.loaded = loaded;
		}

		public Exception getLoadError()
		{
			return loadError;
		}

		public void setLoadError(Exception loadError)
		{
			this.loadError = loadError;
		}

		@Override
		public String toString()
		{
			return "TargetTypeMDRecord [displayName=" + displayName + ", loaded=" + loaded + ", mdFile=" + mdFile
					+ ", name=" + name + ", pluginId=" + pluginId + ", version=" + version + "]";
		}

	}

	private class SystemDump extends StateDumpable
	{
		@Override
		public void dumpXML(XMLDump dumper, DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
		{
			XMLDump.dumpNode node = dumper.createElement("TargetManagerState");
			// A failure in any section is logged and the remaining sections are skipped, but the
			// outer element is still closed so the XML stays well formed.
			try
			{
				dumpTargets(dumper, lvl, lockingAllowed);
				dumpSessions(dumper, lvl, lockingAllowed);
				dumpAssociation(dumper, lvl, lockingAllowed);
				DynamicPropertiesCache.getInstance().dumpState(dumper, lvl, lockingAllowed);
			}
			catch (Exception e)
			{
				logger.warn("Error while dumping TargetManagerState", e);
			}
			dumper.finishElement(node);
		}

		private void dumpTargets(XMLDump dumper, DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
		{
			// The map monitor is held for the whole walk so no target is added or removed
			// mid-dump.
			synchronized (targetMap)
			{
				dumpNode node = dumper.createElement("Targets");
				for (TargetInstanceImpl target : targetMap.values())
				{
					target.dumpState(dumper, lvl, lockingAllowed);
				}
				dumper.finishElement(node);
			}
		}

		private void dumpSessions(XMLDump dumper, DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
		{
			synchronized (sessions)
			{
				dumpNode node = dumper.createElement("Sessions");
				for (Entry<String, SessionRef> session : sessions.entrySet())
				{
					dumpNode sNode = dumper.createElement("Session");
					SessionRef value = session.getValue();
					sNode.createAttribute("name", session.getKey());
					sNode.createAttribute("timestamp", Long.valueOf(value.getTimestamp()));
					sNode.createAttribute("refCount", value.getRefCount());
					// Only a full dump lists each session's snapshot targets, each with a flag
					// telling whether it is a blank placeholder.
					if(lvl==DUMP_LEVEL.DUMP_FULL) {
						Snapshot snapshot = value.getSnapshot();
						for(TargetInstanceImpl target : snapshot.getTargets().values()) {
							dumpNode tNode = dumper.createElement("Target");
							tNode.createAttribute("id", target.toString());
							tNode.createAttribute("blank", (target instanceof BlankTargetInstance));
							dumper.finishElement(tNode);
						}
					}
					dumper.finishElement(sNode);
				}
				dumper.finishElement(node);
			}
		}

		private void dumpAssociation(XMLDump dumper, DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
		{
			dumpNode node = dumper.createElement("Association");
			// The association graph is written as character text using its toString(), with no
			// lock taken here.
			dumper.addXMLCharacters(associationHandler.getAssociationGraph().toString());
			dumper.finishElement(node);
		}
	}

  /**
   * A target moves through three states: waiting in targetsToClean until no session holds it,
   * ready in targetsInCleanup, then being notified as targetInCleanup. All three are guarded by
   * the targetsToClean monitor nested inside sessions.
   */
  private class TargetsCleanupHandler
  {
    // Holds the targets waiting for cleanup that were not yet found
    // free of sessions and moved to the cleanup notification list
    private Map<TargetID, TargetCleanupInfo> targetsToClean =
      new LinkedHashMap<TargetID, TargetCleanupInfo>();

    /**
     * Bounded map of targets whose cleanup has started, keyed by ID; it is null when the history
     * size is zero or less, so every use checks for null first.
     */
    private Map<TargetID, TargetCleanupInfo> cleanupHistory;

    // Holds the list of targets that still need cleanup notification
    private Map<TargetID, TargetEvent> targetsInCleanup =
      new LinkedHashMap<TargetID, TargetEvent>();

    // holds the target that is being cleaned up
    private TargetID targetInCleanup;

    private DumpFilesManager dfManager;

    public TargetsCleanupHandler()
    {
      int historySize = cleanupHistorySize.get();
      if (historySize>0)
      {
        // The size is read once; later config changes do not resize this map.
        cleanupHistory = new FixedHashMap(historySize);
      }
      initTargetCleanupDumps();
    }

    /**
     * Queues a target unless one with its ID is ready or being notified. A second add for a target
     * still waiting replaces its record, which resets sentToCleanup and the blocked count.
     */
    public void addCleanp(TargetInstance instance)
    {
      synchronized (sessions)
      {
        synchronized (targetsToClean)
        {
          if (targetsInCleanup.containsKey(instance.getID())
              || instance.getID().equals(targetInCleanup))
          {
            logger.warn(
              "Adding a target ("
                + instance
                + ") for cleanup when it already has a cleanup pending");
            return;
          }

          targetsToClean.put(instance.getID(), new TargetCleanupInfo(instance));
        }
      }
    }

    /**
     * Get target manager cleanup to use for reporting
     * 
     * @return Collection<TargetCleanupInfo>
     *
     */
    public Collection<TargetCleanupInfo> getInfoForTargetsToClean()
    {
      synchronized (sessions)
      {
        synchronized (targetsToClean)
        {
          // Returns a copy, so later changes to the queue are not seen by the caller.
          return new ArrayList<TargetCleanupInfo>(targetsToClean.values());
        }
      }
    }

    /**
     * Get target manager cleanup to use for reporting
     * 
     * @return Collection<TargetID>
     *
     */
    public Collection<TargetID> getTargetsToClean()
    {
      synchronized (sessions)
      {
        synchronized (targetsToClean)
        {
          return new ArrayList<TargetID>(targetsToClean.keySet());
        }
      }
    }

    /**
     * Get target manager cleanup to use for reporting
     * 
     * @return Collection<TargetCleanupInfo>
     *
     */
    public Collection<TargetCleanupInfo> getTargetsCleanupHistory()
    {
      if (cleanupHistory == null)
        return Collections.emptyList();
      synchronized (sessions)
      {
        synchronized (cleanupHistory)
        {
          return new ArrayList<TargetCleanupInfo>(cleanupHistory.values());
        }
      }
    }

    public int getNumberTargetsToClean()
    {
      synchronized (sessions)
      {
        synchronized (targetsToClean)
        {
          return targetsToClean.size();
        }
      }
    }

    /**
     * Get target manager cleanup to use for reporting
     * 
     * @return Collection<TargetID>
     *
     */
    public Collection<TargetID> getTargetsInCleanup()
    {
      synchronized (sessions)
      {
        synchronized (targetsToClean)
        {
          // targetsInCleanup is guarded by the targetsToClean monitor as well, so this lock covers
          // it.
          return new ArrayList<TargetID>(targetsInCleanup.keySet());
        }
      }
    }

    /**
     * Get target manager cleanup to use for reporting
     * 
     * @return TargetID
     *
     */
    public TargetID getTargetInCleanup()
    {
      synchronized (sessions)
      {
        synchronized (targetsToClean)
        {
          return targetInCleanup;
        }
      }
    }

    /**
     * Phase one, under both locks: sweep stale sessions, then move each target that no session
     * holds into targetsInCleanup with a CLEAN event stamped with one shared origination time.
     * Phase two: repeatedly pop the oldest ready entry under the locks and call notifyCleanTarget
     * with the locks released.
     */
    public void doCleanup()
    {
      long originationTS = System.currentTimeMillis();

      // Get locks on the targets to clean up
      synchronized (sessions)
      {
        // Attempt to remove any sessions that are too old
        cleanOldSessions();

        synchronized (targetsToClean)
        {
          // Clean any left overs from previous cleanup
          targetsInCleanup.clear();
          targetInCleanup = null;

          // For each target to clean - check that it is not held by any session
          Iterator<Map.Entry<TargetID, TargetCleanupInfo>> iterator =
            targetsToClean.entrySet().iterator();
          while (iterator.hasNext())
          {
            Map.Entry<TargetID, TargetCleanupInfo> entry = iterator.next();

            // A null result means no session holds the target; otherwise the string says what
            // blocks it.
            String targetInSessionsReason = checkIfTargetInSessions(entry.getKey());
            TargetCleanupInfo cleanupInfo = entry.getValue();
            // If all is good, move the target to the cleanup list
            if (targetInSessionsReason == null)
            {
              // Removing through the iterator keeps the walk over targetsToClean valid.
              iterator.remove();

              TargetEvent event =
                new TargetEvent(cleanupInfo.getTarget(), TargetEvent.Operation.CLEAN, originationTS);
              targetsInCleanup.put(entry.getKey(), event);

              // A non-zero start time tells handleAddTarget that this cleanup is no longer
              // blocked.
              cleanupInfo.setCleanupStarted(System.currentTimeMillis());
              // also add this to cleanup history
              if (cleanupHistory != null)
                cleanupHistory.put(entry.getKey(), cleanupInfo);

              if (logger.isDebugEnabled())
                logger.debug("Adding target " + cleanupInfo.getTarget() + " to cleanup list");
            }
            else
            {
              if (logger.isDebugEnabled())
              {
                cleanupInfo.setLastBlockingReason(targetInSessionsReason);

                if (logger.isDebugEnabled())
                  logger.debug(
                    "Not adding target "
                      + cleanupInfo.getTarget()
                      + " to cleanup list becuase: "
                      + targetInSessionsReason);
              }
            }
          }

        }
      }

      // Perform cleanup on all the targets in the list
      while (!targetsInCleanup.isEmpty())
      {
        // Get the first event to clean up
        Map.Entry<TargetID, TargetEvent> entry = null;

        // get locks on list of targets to clean
        synchronized (sessions)
        {
          synchronized (targetsToClean)
          {
            // Checked again under the lock because removeCleanup may have emptied the map since
            // the loop test; entry then stays null and nothing is notified.
            if (!targetsInCleanup.isEmpty())
            {
              Iterator<Map.Entry<TargetID, TargetEvent>> iterator =
                targetsInCleanup.entrySet().iterator();
              entry = iterator.next();
              iterator.remove();

              // While set, addCleanp ignores and handleAddTarget refuses this ID.
              targetInCleanup = entry.getKey();

              if (logger.isTraceEnabled())
                logger.trace("Target in cleanup is: " + targetInCleanup);
            }
          }
        }

        // The finally block clears the marker even if notification throws, so later adds of this
        // ID are not refused after a failure.
        try
        {
          // This call might be blocking
          if (entry != null)
            notifyCleanTarget(entry.getValue());
        }
        finally
        {
          // Done - clear the target in cleanup
          synchronized (sessions)
          {
            synchronized (targetsToClean)
            {
              targetInCleanup = null;

              if (logger.isTraceEnabled())
                logger.trace("Target in cleanup is cleared");
            }
          }
        }
      }
    }

    /**
     * Drops the ID from both the waiting and ready maps; targetInCleanup is left alone, so a
     * notification already running continues.
     */
    public void removeCleanup(TargetID id)
    {
      synchronized (sessions)
      {
        synchronized (targetsToClean)
        {
          Object first = targetsToClean.remove(id);
          Object second = targetsInCleanup.remove(id);
          if (logger.isTraceEnabled() && (first != null || second != null))
            logger.trace("Target was removed from cleanup (" + first + ", " + second + ")");
        }
      }
    }

    /**
     * Clears all pending cleanups
     */
    public synchronized void clear()
    {
      targetsInCleanup.clear();
      targetsToClean.clear();
      targetInCleanup = null;
    }

    /**
     * Called before a target with this ID is added. It refuses at once while the old target is
     * being notified. Otherwise it looks for the pending old instance, first in the waiting queue
     * and then in the ready map, and lets the overload decide. If nothing is pending, the add goes
     * ahead.
     */
    public void handleAddTarget(TargetID id, String newIdentifier)
      throws TargetOperationUnavailableException
    {
      synchronized (sessions)
      {
        synchronized (targetsToClean)
        {
          if (id.equals(targetInCleanup))
          {
            // Cleanup still in progress - no chance to do anything
            throw new TargetOperationUnavailableException(
              "Cleanup of previous target with the same name ("
                + id
                + ") is in progress");
          }

          // Look for a pending cleanup of a target with the same ID
          TargetInstance tioToClean = null;
          TargetCleanupInfo cleanupInfo = targetsToClean.get(id);
          if (cleanupInfo != null)
            tioToClean = cleanupInfo.getTarget();
          if (tioToClean == null)
          {
            TargetEvent targetEvent = targetsInCleanup.get(id);
            if (targetEvent != null)
              tioToClean = targetEvent.getTarget();
          }
          handleAddTarget(cleanupInfo, tioToClean, newIdentifier);
        }
      }
    }

    /**
     * A dump is written only when the DumpFilesManager returns a file; a null file means the
     * present configuration allows none.
     */
    protected void doCleanupInformationDump()
    {
      File dumpFile = dfManager.getDumpFile();
      if (dumpFile != null)
      {
        dumpCleanupInformation(dumpFile);
      }
      else
      {
        // Cannot dump - no dump file
        if (logger.isDebugEnabled())
          logger.debug("Not dumping target cleanup information becuase of present configuration");
      }
    }

    /**
     * If GeneralUtils.equalOrNull accepts the old and new identifiers, the pending cleanup is
     * dropped and the add proceeds; otherwise the add is refused, and a long-blocked cleanup is
     * dumped first.
     */
    protected void handleAddTarget(TargetCleanupInfo cleanupInfo, TargetInstance tioToClean,
      String newIdentifier) throws TargetOperationUnavailableException
    {
      if (tioToClean != null)
      {
        // Cleanup of this target is still pending - block unless
        // the identifier is the same
        TargetID id = tioToClean.getID();
        if (logger.isTraceEnabled())
          logger.trace(
            "Checking target cleanup for removal: "
              + tioToClean
              + " ("
              + tioToClean.getTargetIdentifier()
              + ") and ["
              + newIdentifier
              + "]");

        if (!GeneralUtils.equalOrNull(tioToClean.getTargetIdentifier(), newIdentifier))
        {
          String additionalInfo = "";
          // Check if this blocked cleanup
          if (cleanupInfo != null && cleanupInfo.getCleanupStarted() == 0)
          {
            // Cleanup has not started yet (blocked by a session on the target)
            additionalInfo = " (blocked)";

            // Get Current Time
            long maximumInMS = tmMaxTimeInCleanup.getValueInMs();
            long currentTimeMillis = System.currentTimeMillis();

            // Example: a target queued at t=1,000,000 ms, with the 60-minute default (3,600,000
            // ms), is dumped by a refused add at t=4,600,000 or later. At t=4,000,000 only a trace
            // is written, with diff -600,000.
            if (currentTimeMillis >= cleanupInfo.getSentToCleanup() + maximumInMS)
            {
              doCleanupInformationDump();
            }
            else
            {
              // We are not done yet - will not dump
              if (logger.isTraceEnabled())
                logger.trace(
                  "Not dumping cleanup information: "
                    + "current="
                    + currentTimeMillis
                    + ", sentToClean="
                    + cleanupInfo.getSentToCleanup()
                    + ", maxInMs="
                    + maximumInMS
                    + ", diff="
                    + (currentTimeMillis - maximumInMS - cleanupInfo.getSentToCleanup()));
            }
          }
          throw new TargetOperationUnavailableException(
            "cleanup of previous target with the same name is still pending" + additionalInfo);
        }
        // Same identifier - drop the pending cleanup
        removeCleanup(id);

        if (logger.isDebugEnabled())
          logger.debug("Removing target " + id + " from cleanup");
      }
    }

    // Initialize target cleanup dump files
    // -----------------------------------------
    private void initTargetCleanupDumps()
    {
      File logDir = LoggingManager.getInstance().getLoggingDirectory();

      int maxNumOfFiles = Math.max(0, tmMaxNumberOfCleanupDumpFiles.get());
      // The protected count is clamped into 0..max, for example max 5 with protected 7 gives 5,
      // and max -1 gives 0 files and 0 protected.
      int numOfRestrictFiles = Math.max(0, Math.min(tmNumberOfProtectedCleanupDumpFiles.get(),
        maxNumOfFiles));
      dfManager =
        new DumpFilesManager(maxNumOfFiles, numOfRestrictFiles, logDir, "tar_cleanup", ".xml");

      // Add change listener for tmMaxNumberOfCleanupDumpFiles
      // ----------------------------------------------------------
      tmMaxNumberOfCleanupDumpFiles.addChangeListener(new ConfigProperty.ChangeListener<Integer>()
      {
        public void onChange(Integer oldValue, Integer newValue)
        {
          dfManager.setMaxNumOfFiles(newValue);
        }
      });
      tmNumberOfProtectedCleanupDumpFiles.addChangeListener(new ConfigProperty.ChangeListener<Integer>()
      {
        public void onChange(Integer oldValue, Integer newValue)
        {
          dfManager.setNumOfRestrictFiles(newValue);
        }
      });
    }

    /**
     * Runs inside doCleanup with sessions locked. Each session older than the limit gets
     * endSessionRef for as long as its count stays above zero, then is removed from the map.
     */
    private void cleanOldSessions()
    {
      long maxAgeInHours = tmMaxSessionAge.get();
      if (maxAgeInHours <= 0)
      {
        if (logger.isDebugEnabled())
          logger.debug("Maximum sessions age is disabled (" + maxAgeInHours + ")");
        return;
      }

      long maxAgeInMs = tmMaxSessionAge.getValueInMs();
      if (logger.isDebugEnabled())
        logger.debug("Cleaning old sessions (maxAgeInMs=" + maxAgeInMs + " , #sessions to scan="
            + sessions.size() + ")");

      Iterator<Map.Entry<String, SessionRef>> iterator = sessions.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry<String, SessionRef> entry = iterator.next();

        String sessId = entry.getKey();
        SessionRef sessRef = entry.getValue();
        // Null references are logged and skipped, and their entries stay in the map.
        if (sessRef == null)
        {
          logger.error("Found null session reference for " + sessId + " during cleanup");
          continue;
        }

        // Example: with the 72-hour default (259,200,000 ms), a session stamped 73 hours ago is
        // ended. One exactly 72 hours old is kept, because the test is strictly greater.
        long sessionAgeInMs = System.currentTimeMillis() - sessRef.getTimestamp();
        if (sessionAgeInMs > maxAgeInMs)
        {
          logger.error("Session " + sessId + " is older than " + maxAgeInHours + " hours");

          if (logger.isDebugEnabled())
            logger.debug("Cleaning session " + sessId + ": sessionRef=" + sessRef);

          // clean session - according to reference count (use while)
          while (sessRef.getRefCount() > 0)
          {
            endSessionRef(sessId, sessRef, true);
          }

          // remove from list of sessions
          iterator.remove();
        }
      }
    }

    /**
     * Writes the history, ready, waiting, session and snapshot projections as one XML document.
     * Any failure is only logged, and the writer is closed in every case.
     */
    private void dumpCleanupInformation(File dumpFile)
    {
      Writer writer = null;
      try
      {
        writer = new BufferedWriter(new FileWriter(dumpFile));
        XMLDump dump = XMLDump.createXMLDump(writer);
        InternalMetrics.InternalProjectionDump dumper = new InternalMetrics.InternalProjectionDump();

        dumpProjection(dump, dumper, "TM_TargetsCleanupHistory");
        dumpProjection(dump, dumper, "TM_TargetsCleanup");
        dumpProjection(dump, dumper, "TM_TargetsWaitingCleanup");
        dumpProjection(dump, dumper, "TM_Sessions");
        dumpProjection(dump, dumper, "TM_Snapshots");

        dump.finishDocument();
      }
      catch (Exception e)
      {
        // Not critical
        logger.warn("Failed to generate a cleanup dump (" + dumpFile.getAbsolutePath() + ")", e);
      }
      finally
      {
        FileUtils.silentClose(writer);
      }
    }

    /**
     * Resolves the name to an internal metric definition; an unknown one is written as an ERROR
     * element instead, so the rest of the dump still goes out.
     */
    private void dumpProjection(XMLDump dump, InternalMetrics.InternalProjectionDump dumper, String name)
      throws XMLStreamException
    {
      // Verify that this is valid internal metric
      String metricName = InternalMetrics.metricName(name, false);
      MetricProjection projection = InternalMetrics.getMetricDefn(metricName);
      if (projection != null)
      {
        dumper.dumpProjection(dump, metricName, projection);
      }
      else
      {
        // This should not happen
        XMLDump.dumpNode errNode = dump.createElement("ERROR");
        errNode.createAttribute("msg", "Could not project [" + metricName + "]");
        dump.finishElement(errNode);
      }
    }
  }

  /**
   * Receives dynamic-property upload results. The reserved name and type keys are removed to build
   * the target ID. On success the remaining properties are saved; a failed result becomes an error
   * target event.
   */
  private class UploadTargetDynamicPropListener extends UploadAdapter
  {
    @Override
    public void upload(UploadEvent event)
    {
      if (logger.isTraceEnabled())
        logger.trace("Upload notification:" + event);

      // Works on a copy, so removing the reserved keys leaves the event's own map unchanged.
      Map<String, String> props = new HashMap<String, String>(event.getProperties());
      // Get, and remove target name
      String name = props.remove("__T_NAME_");
      // A notification without a name or type is dropped, because no target ID can be built from
      // it.
      if (StringUtils.isEmpty(name))
      {
        if (logger.isDebugEnabled())
          logger.debug("Upload notification of dynamic properties is missing a name (" + props
              + ")");
        return;
      }

      // Get, and remove target type
      String type = props.remove("__T_TYPE_");
      if (StringUtils.isEmpty(type))
      {
        if (logger.isDebugEnabled())
          logger.debug("Upload notification of dynamic properties is missing a type (" + name
              + ") (" + props + ")");
        return;
      }

      // Get the target ID
      TargetID id = TargetID.generateID(type, name);

      // By now we check the status of the upload
      // if success, we store the uploaded properties
      // otherwise, if error, log the error state in the target
      // events
      if (event.getResult() != UploadManager.UPLOAD_RESULT.SUCCESS)
      {
        // A result with no message ID adds no event; mapResultToMsgId only logs it.
        String msgId = mapResultToMsgId(event.getResult());
        if (msgId != null)
        {
          TargetEventManager.getInstance().addEvent(id, TargetEventManager.LEVEL.ERROR, msgId);
        }
      }
      else
      {
        // The stored map no longer holds the name and type keys, and the same properties are
        // echoed in an info event.
        UploadedPropertiesHandler.getInstance().saveUploadedProperties(id, props);

        // Add information to target events
        TargetEventManager.getInstance().addEvent(id, TargetEventManager.LEVEL.INFO, "TE25", props.toString());
      }
    }

    /**
     * Maps an upload result to a target-event message ID; unknown results are logged and give
     * null.
     */
    private String mapResultToMsgId(UploadManager.UPLOAD_RESULT result)
    {
      switch (result)
      {
      case SUCCESS:
        return "TE25";
      case BAD_XML_FORMAT:
        return "TE26";
      case DYN_PROP_ERROR:
        return "TE29";
      case OMS_INTERNAL_ERROR:
        return "TE27";
      case OMS_DISCARD:
        return "TE28";
      default:
        logger.error("Unknown UPLOAD_RESULT: " + result);
        break;
      }

      return null;
    }
  }

  private enum RetryDPScheduleState
  {
    NEW, SCHEDULED, EXECUTE, CANCELLED, NOT_EXECUTED
  }


  /**
   * Flags that every recalculation request carries, and that executeRecalc copies onto the pruned
   * operations it builds.
   */
  private static class BaseRecalcOperation
  {
    private boolean externalRecalc;
    private boolean retry;

    public BaseRecalcOperation(boolean externalRecalc, boolean retry)
    {
      this.externalRecalc = externalRecalc;
      this.retry = retry;
    }

    public boolean isExternalRecalc()
    {
      return externalRecalc;
    }

    /**
     * @return <code>true</code> indicates this dynamic properties recalculation
     *         op is running because of retry logic.
     */
    public boolean isRetry()
    {
      return retry;
    }
  }

  /**
   * A recalculation due at an absolute time in milliseconds, with a mutable state. compareTo
   * orders entries by that time, so the PriorityQueue head is always the earliest entry.
   */
  private static class RetryDPSchedule extends RecalcOperation implements Comparable<RetryDPSchedule>
  {

    private long schedule;
    private RetryDPScheduleState state = RetryDPScheduleState.NEW;

    /**
     *
     * @param schedule
     *          schedule execution time in milliseconds (e.g, given by
     *          {@link System#currentTimeMillis()}); a value not above zero
     *          means now.
     * @param externalRecalc
     *          true if the recalculation was requested by an external
     *          component.
     */
    public RetryDPSchedule(long schedule, boolean externalRecalc, boolean retry, TargetID... targetIds)
    {
      super(externalRecalc, retry, targetIds);
      // A non-positive time is replaced by the current clock, so the entry is due at once. For
      // example, 0 or -5 both become now.
      if (schedule <= 0)
      {
        schedule = System.currentTimeMillis();
      }
      this.schedule = schedule;
    }

    /**
     *
     * @param interval
     *          the scheduled time as an interval (e.g. 10 minutes after current
     *          time)
     * @param unit
     *          the interval unit
     * @param externalRecalc
     *          true if the recalculation was requested by an external
     *          component.
     */
    public RetryDPSchedule(long interval, TimeUnit unit, boolean externalRecalc, boolean retry, TargetID... targetIds)
    {
      super(externalRecalc, retry, targetIds);
      GeneralUtils.checkNullArg(unit, "Null TimeUnit");
      // Adds the interval, converted to milliseconds, to the current clock. For example, 10
      // MINUTES gives now + 600000. A null unit is rejected before the conversion.
      schedule = System.currentTimeMillis() + unit.toMillis(interval);
    }

    /**
     * Synchronized on the entry, the same monitor that run and executeRetry hold while they read
     * its state, so a cancel either happens wholly before their check or wholly after it. A
     * cancelled entry stays in the queue until it reaches the head, where run discards it. A
     * request to cancel an entry already at EXECUTE is logged and ignored.
     */
    public synchronized void cancel()
    {
      if (state == RetryDPScheduleState.EXECUTE)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Request to cancel " + getClass().getSimpleName() + " but it is already at status " +
              RetryDPScheduleState.EXECUTE + " (" + this + ")");
        }
        return;
      }
      setState(RetryDPScheduleState.CANCELLED);
    }

    /**
     * Not synchronized. Callers that need the state and the time to agree, such as schedule and
     * run, hold the entry's monitor themselves.
     */
    public RetryDPScheduleState getState()
    {
      return state;
    }

    public synchronized void setState(RetryDPScheduleState state)
    {
      this.state = state;
    }

    @Override
    public int hashCode()
    {
      // XORs the high and low 32 bits of the time into an int. This agrees with equals, which
      // compares only the time, so two entries due in the same millisecond are equal whatever
      // their targets.
      return (int) (schedule ^ (schedule >>> 32));
    }

    @Override
    public boolean equals(java.lang.Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      RetryDPSchedule other = (RetryDPSchedule) obj;
      if (schedule != other.schedule)
        return false;
      return true;
    }

    public long getSchedule()
    {
      return schedule;
    }

    @Override
    protected String getDesc()
    {
      return super.getDesc() + ", state=" + getState() + ", schedule=" + getSchedule() + " (" + GeneralUtils.getTimestamp(schedule) + ")";
    }


    /**
     * Always true here. If it returns false, executeRetry marks the entry NOT_EXECUTED and leaves
     * it out of the batch.
     */
    public boolean preExecuteCheck()
    {
      return true;
    }

    /**
     * Always true here. When it is true, schedule posts a TE19 INFO target event for each target
     * in the entry.
     */
    public boolean publishTargetEvent()
    {
      return true;
    }

    @Override
    public int compareTo(RetryDPSchedule o)
    {
      assert (o != null);
      // Returns the difference of the due times cast to int, so the earlier entry sorts first. For
      // example, 1000 against 1500 gives -500.
      return (int) (schedule - o.schedule);
    }
  }

  /**
   * A single worker thread that sleeps on the queue monitor until the head entry is due. started
   * means a thread has been created but has not yet entered run; running is true while run is
   * active; stopped is set once by stop and never cleared. run holds queue and then an entry, and
   * executeRetry does the same, so both take the monitors in one order.
   */
  private class DPRetryScheduler implements Runnable
  {
    private PriorityQueue<RetryDPSchedule> queue = new PriorityQueue<RetryDPSchedule>();
    private boolean running;
    private boolean started;
    private boolean stopped;
    private Thread thread;

    public void schedule(RetryDPSchedule retry)
    {
      synchronized (this)
      {
        // Once the scheduler is stopped, requests are dropped without notice and the entry stays
        // NEW.
        if (stopped)
        {
          return;
        }
      }
      synchronized (retry)
      {
        // An entry can be scheduled only once. Scheduling it a second time, or after it was
        // cancelled, throws.
        if (retry.getState() != RetryDPScheduleState.NEW)
        {
          throw new IllegalStateException("The retry schedule " + retry + " is already scheduled or cancelled");
        }
        retry.setState(RetryDPScheduleState.SCHEDULED);
      }
      synchronized (this)
      {
        // Checking both flags keeps to one thread: started covers the gap between thread.start and
        // run setting running, and run clears started once it is running.
        if (!running && !started)
        {
          thread = ThreadManager.getInstance().newThread(this, getClass().getSimpleName());
          thread.start();
          started = true;
        }
      }
      synchronized (queue)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(getClass().getSimpleName() + ".schedule " + retry);
        }
        queue.offer(retry);
        // The waiting thread bases its timeout on the old head, so it is woken only when the new
        // entry becomes the head. An entry due later than the head does not change how long it
        // should wait.
        if (queue.peek() == retry)
        {
          // wake up the thread waiting on the queue
          if (logger.isDebugEnabled())
          {
            logger.debug(getClass().getSimpleName() + ".schedule head of queue was updated");
          }
          queue.notifyAll();
        }

        // The event text shows "NOW" when the due time has already passed, and the formatted due
        // time otherwise.
        String atStr = "NOW";
        if (System.currentTimeMillis() < retry.getSchedule())
        {
          atStr = GeneralUtils.getTimestamp(retry.getSchedule());
        }

        if (retry.publishTargetEvent())
        {
          TargetID[] targetIds = retry.getTargetIds();
          for (int i = 0; i < targetIds.length; i++)
          {
            TargetEventManager.getInstance().addEvent(targetIds[i], TargetEventManager.LEVEL.INFO, "TE19", atStr);
          }
        }
      }
    }

    @Override
    public void run()
    {
      synchronized (this)
      {
        running = true;
        started = false;

        if (logger.isDebugEnabled())
        {
          logger.debug(getClass().getSimpleName() + ": Started");
        }
      }

      try
      {
        // Runs until stop sets the flag. Each pass looks at the head entry again, because a wait
        // can end on a timeout, on a new head or on stop.
        while (!stopped)
        {
          try
          {
            RetryDPSchedule retry;
            boolean executeRetry;

            synchronized (queue)
            {
              while (queue.isEmpty() && !stopped)
              {
                // Waits with no time limit while the queue is empty. It is woken by notifyAll in
                // schedule or in stop.
                queue.wait();
              }
              if (stopped)
              {
                break;
              }

              // Uses peek, not poll, so the entry stays queued while the thread waits. If an
              // earlier entry arrives meanwhile, it simply becomes the head that is examined next.
              retry = queue.peek();
              if (logger.isDebugEnabled())
              {
                logger.debug(getClass().getSimpleName() + ": head=" + retry);
              }
              long currentTime;
              long executionTime;
              synchronized (retry)
              {
                if (retry.getState() == RetryDPScheduleState.CANCELLED)
                {
                  // A cancelled head is removed here and never runs. Cancelled entries further
                  // back are handled only when they reach the head.
                  queue.poll();
                  continue;
                }
                currentTime = System.currentTimeMillis();
                executionTime = retry.getSchedule();
                executeRetry = executionTime <= currentTime;
              }
              if (logger.isDebugEnabled())
              {
                logger.debug(getClass().getSimpleName() + ": currentTime=" + currentTime + ", executionTime=" + executionTime + ", executeRetry=" +
                    executeRetry + ", waitTime=" + (executionTime - currentTime));
              }

              if (!executeRetry)
              {
                // A timed wait until the head is due. For example, a head due at 10000 with the
                // clock at 9200 waits 800 ms and then loops to examine the head again.
                queue.wait(executionTime - currentTime);
              }
            }

            if (executeRetry)
            {
              // Called after the queue monitor is released, so schedule can keep adding entries
              // while the write lock is being acquired.
              executeRetry(retry);
            }
          }
          catch (InterruptedException e)
          {
            // do nothing
          }
        }
      }
      finally
      {
        // Clears running even when an Error escapes from executeRetry and ends the thread.
        synchronized (this)
        {
          running = false;

          if (logger.isDebugEnabled())
          {
            logger.debug(getClass().getSimpleName() + ": Exit");
          }
        }
      }
    }

    /**
     * Only sets the flag and wakes a thread waiting on the queue. A recalculation already in
     * progress runs to its end before the loop sees the flag, and entries still queued are left
     * where they are.
     */
    public synchronized void stop()
    {
      stopped = true;
      synchronized (queue)
      {
        queue.notifyAll();
      }
      if (logger.isDebugEnabled())
      {
        logger.debug(getClass().getSimpleName() + ": Stopped");
      }
    }

    /**
     * Removes only entries whose target array holds exactly this one id; entries that group
     * several targets are kept. Returns the number removed, and 0 for a null id. Removed entries
     * keep their current state.
     */
    public int remove(TargetID id)
    {
      if (id == null)
      {
        return 0;
      }
      int result = 0;
      synchronized (queue)
      {
        Iterator<RetryDPSchedule> itr = queue.iterator();
        while (itr.hasNext())
        {
          RetryDPSchedule entry = itr.next();
          TargetID[] targetIds = entry.getTargetIds();
          if (targetIds.length == 1 && id.equals(targetIds[0]))
          {
            itr.remove();
            ++result;
          }
        }
      }
      return result;
    }

    public Collection<RetryDPSchedule> getRetries()
    {
      synchronized (queue)
      {
        // A snapshot copy taken under the queue lock. It follows PriorityQueue iteration order,
        // which is not sorted by due time.
        return new ArrayList<RetryDPSchedule>(queue);
      }
    }

    /**
     * Holds the targets write lock for the whole batch, and in finally always clears
     * curTargetOperation and unlocks.
     */
    private void executeRetry(RetryDPSchedule retry)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(getClass().getSimpleName() + ": execute is grabbing the write lock");
      }
      lockTargetsForWrite();
      try
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(getClass().getSimpleName() + ": execute got the write lock");
        }

        // Installs a tracker for this batch as the current top-level operation. The finally block
        // resets curTargetOperation to null.
        createNewTopLevelOperation(new TargetOperationTracker(1, "Recalculate Dynamic Properties", "RDP"));

        List<RecalcOperation> recalcOPerations = new ArrayList<RecalcOperation>();

        recalcOPerations.add(retry);

        // The clock is read once, so only entries due by this moment join the batch. Entries that
        // fall due later wait for the next pass of run.
        long currentTime = System.currentTimeMillis();
        // scan the queue for other retries, whose execution time is passed
        synchronized (queue)
        {
          // The queue is ordered by time, so the drain stops at the first entry not yet due. For
          // example, with entries due at 100, 200 and 500 and the clock at 300, the first two are
          // taken and 500 stays queued.
          while (!queue.isEmpty())
          {
            RetryDPSchedule curRetry = queue.peek();
            synchronized (curRetry)
            {
              if (curRetry.getSchedule() <= currentTime)
              {
                queue.poll();
                if (curRetry.preExecuteCheck())
                {
                  recalcOPerations.add(curRetry);
                  curRetry.setState(RetryDPScheduleState.EXECUTE);
                }
                else
                {
                  curRetry.setState(RetryDPScheduleState.NOT_EXECUTED);
                }
              }
              else
              {
                break;
              }
            }
          }
        }

        executeRecalc(recalcOPerations);
      }
      finally
      {
        curTargetOperation = null;
        unlockTargets();
      }
    }

    /**
     * Prunes the batch, runs one combined recalculation and logs each failure. Exceptions are
     * swallowed so the worker thread keeps running.
     */
    private void executeRecalc(List<RecalcOperation> operations)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(getClass().getSimpleName() + ": execute operations: " + operations);
      }
      List<TargetID> allTargets = new ArrayList<TargetID>();
      try
      {
        List<RecalcOperation> operationsToRecalc = new ArrayList<RecalcOperation>(operations.size());

        for (RecalcOperation operation : operations)
        {
          List<TargetID> targetsToRecalc = new ArrayList<TargetID>();

          TargetID[] targetIds = operation.getTargetIds();
          for (int i = 0; i < targetIds.length; i++)
          {
            TargetOperation tarOperation = targetOperationMap.get(targetIds[i]);
            // A target that already has a recalculation or dynamic load in progress is skipped,
            // and the skip is logged at info level.
            if (tarOperation != null &&
                (tarOperation.getType() == OperationType.RECALC_TARGET || tarOperation.getType() == OperationType.LOAD_TARGET_DYNAMIC))
            {
              logger.info("Skipping recalculation of target [" + targetIds[i] +
                  "] as a recalculation operation for the same target is already running");
            }
            else
            {
              targetsToRecalc.add(targetIds[i]);
              allTargets.add(targetIds[i]);
            }
          }
          // An operation whose targets were all skipped is dropped. The others are rebuilt as
          // plain RecalcOperations with the surviving targets and the original flags.
          if (!targetsToRecalc.isEmpty())
          {
            TargetID[] newTargetIds = targetsToRecalc.toArray(new TargetID[targetsToRecalc.size()]);
            RecalcOperation newOperation = new RecalcOperation(operation.isExternalRecalc(), operation.isRetry(), newTargetIds);
            operationsToRecalc.add(newOperation);
          }
        }

        if (logger.isDebugEnabled())
        {
          logger.debug(getClass().getSimpleName() + ": execute operations after prune: " + operationsToRecalc);
        }
        // If every target was pruned, nothing runs, and the finally block still logs completion.
        if (operationsToRecalc.isEmpty())
        {
          return;
        }

        RecalcOperation[] ops = operationsToRecalc.toArray(new RecalcOperation[operationsToRecalc.size()]);
        AddTargetResult[] result = recalculateDynamicImpl(false, 0, ops);

        // Reports each target's result separately: a NoSuchTargetException is logged at info level
        // as a target that no longer exists, and any other error is logged as a warning.
        for (int i = 0; i < result.length; i++)
        {
          if (result[i].getError() != null)
          {
            if (result[i].getError() instanceof NoSuchTargetException)
            {
              logger.info("Recalculation of target [" + result[i].getID() + "] failed (target no longer exist)");
            }
            else
            {
              logger.warn("Recaclculation of target [" + result[i].getID() + "] failed", result[i].getError());
            }
          }
        }
      }

      catch (Throwable e)
      {
        // Errors are rethrown after logging. Because run catches only InterruptedException, an
        // Error ends the worker thread through its finally block.
        logger.warn("Recaclculation of targets [" + allTargets + "] failed", e);
        // rethrow errors
        if (e instanceof Error)
        {
          throw (Error) e;
        }
      }
      finally
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(getClass().getSimpleName() + ": execute is done");
        }
      }
    }

  }

  /**
   * Publishes one row per pending scheduler entry. The values array is filled by position to match
   * the five columns.
   */
  private class DPRetrySchedulerMetric extends MetricProjection
  {
    private final MetricColDefn[] columns =
        new MetricColDefn[] { new MetricColDefn("Schedule", ColTypes.COLTYPES.DATE_TYPE.getInstance()),
            new MetricColDefn("State", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
            new MetricColDefn("IsExternal", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()),
            new MetricColDefn("IsRetry", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()),
            new MetricColDefn("TargetIds", ColTypes.COLTYPES.TARGETID_TYPE.getInstance(), true) };

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public String metricName()
    {
      return "TM_RecalcScheduler";
    }

    @Override
    public String metricComment()
    {
      return "List pending target dynamic properties recomputation";
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // Works from a snapshot, so rows are written without holding the queue lock.
      Collection<RetryDPSchedule> retries = dpScheduler.getRetries();
      for (RetryDPSchedule retry : retries)
      {
        java.lang.Object[] values = new java.lang.Object[5];
        values[0] = new Date(retry.getSchedule());
        values[1] = retry.getState();
        values[2] = retry.isExternalRecalc();
        values[3] = retry.isRetry();
        values[4] = retry.getTargetIds();
        fetch.row(values);
      }
    }
  }

  /**
   * Publishes one row per target returned by getTargets when called with all three arguments null.
   */
  private class TargetRemoteMetric extends MetricProjection
  {
    private final MetricColDefn[] columns =
        new MetricColDefn[] { new MetricColDefn("TargetId", ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
            new MetricColDefn("Remote", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()),
            new MetricColDefn("RemotelyMonitored", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()), };

    @Override
    public String metricName()
    {
      return "TargetRemoteStatus";
    }

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      List<TargetInstance> targets = TargetManager.getInstance().getTargets(null, null, null);

      for (TargetInstance targetInstance : targets)
      {
        java.lang.Object[] values = new java.lang.Object[columns.length];
        values[0] = targetInstance.getID();
        values[1] = targetInstance.isRemote();
        values[2] = targetInstance.isRemotelyMonitored();
        fetch.row(values);
      }
    }

    @Override
    public String metricComment()
    {
      return "Remote status of the target";
    }
  }

  /**
   * Records the request type, the calling thread and the start time when it is built, so it must
   * be created on the thread that makes the request. endTimestamp stays 0 until updateEndTimestamp
   * is called.
   */
  private static class LockRequest
  {
    private long threadId;
    private String threadName;

    private long startTimestamp; // request start time
    private LOCK_REQUEST_TYPE requestType;

    private long endTimestamp; // request end time

    public LockRequest(LOCK_REQUEST_TYPE reqeustType)
    {
      this.requestType = reqeustType;
      startTimestamp = System.currentTimeMillis();
      Thread currentThread = Thread.currentThread();

      this.threadId = currentThread.getId();
      this.threadName = currentThread.getName();
    }

    public long getThreadId()
    {
      return threadId;
    }

    public String getThreadName()
    {
      return threadName;
    }

    public long getStartTimestamp()
    {
      return startTimestamp;
    }

    public long getEndTimestamp()
    {
      return endTimestamp;
    }

    public void updateEndTimestamp()
    {
      this.endTimestamp = System.currentTimeMillis();
    }

    public LOCK_REQUEST_TYPE getRequestType()
    {
      return requestType;
    }

    @Override
    public String toString()
    {
      return "LockRequest [requestType=" + requestType + ", startTimestamp=" + startTimestamp + ", endTimestamp=" + endTimestamp + ", threadId=" +
          threadId + ", threadName=" + threadName + "]";
    }
  }

  private class LockRequestMetric extends MetricProjection
  {
    private final MetricColDefn[] columns =
        new MetricColDefn[] { new MetricColDefn("Type", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
            new MetricColDefn("Requested", ColTypes.COLTYPES.MSEC_DATE_TYPE.getInstance()),
            new MetricColDefn("Fulfilled", ColTypes.COLTYPES.MSEC_DATE_TYPE.getInstance()),
            new MetricColDefn("Duration", ColTypes.COLTYPES.INTEGER_TYPE.getInstance()),
            new MetricColDefn("ThreadID", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
            new MetricColDefn("ThreadName", ColTypes.COLTYPES.STRING_TYPE.getInstance()), };

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public String metricName()
    {
      return "TM_LockRequestHistory";
    }

    @Override
    public String metricComment()
    {
      return "The history of the Target Manager lock requests";
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // Reads the field once into a local, so the null check and the copy below use the same list
      // even if the field is reassigned meanwhile.
      LinkedList<LockRequest> localLockRequests = lockRequests;
      if (localLockRequests == null)
      {
        return;
      }

      List<LockRequest> requests;

      // minimze the area where the list is locked.
      synchronized (localLockRequests)
      {
        // Copies the list under its lock, then writes the rows without holding it.
        requests = new ArrayList<LockRequest>(localLockRequests);

      }
      for (LockRequest request : requests)
      {

        java.lang.Object[] values = new java.lang.Object[6];

        values[0] = request.getRequestType().toString();
        values[1] = new Date(request.getStartTimestamp()); // requested;
        long endTimestamp = request.getEndTimestamp();
        // An endTimestamp of 0 means the request is still pending, so Fulfilled is null and
        // Duration is 0. Otherwise the duration is end minus start; for example, 1250 - 1000 gives
        // 250 ms.
        if (endTimestamp > 0)
        {
          values[2] = new Date(endTimestamp); // fulfilled;
          values[3] = request.getEndTimestamp() - request.getStartTimestamp(); // durationMSec;
        }
        else
        {
          values[2] = null; // no endTimestamp;
          values[3] = 0; // no endTimestamp;
        }
        values[4] = request.getThreadId(); // thread ID
        values[5] = request.getThreadName(); // thread Name
        fetch.row(values);
      }
    }
  }

  /**
   * Builds a host target ID from the given host name, looks it up without filtering, and returns
   * that host's HostCredsPrivMon credentials. It returns null when no such host target exists, and
   * a null host name is rejected.
   */
  public Credential getOnHostcreds(String onHost)
  {

    GeneralUtils.checkNullArg(onHost, "missing onHost");
    TargetInstance hostImpl = TargetManager.getInstance().getTargetNoFiltering(TargetID.generateID("host", onHost));
    if (hostImpl == null)
    {
      return null;
    }
    Credential creds = hostImpl.getCredentials("HostCredsPrivMon");
    return creds;

  }

  /**
   * True exactly when getOnHostCreds finds credentials, so a local target always gives false.
   */
  public boolean hasOnHostCreds(TargetInstance targetInstance)
  {
    return getOnHostCreds(targetInstance) != null;
  }

  /**
   * Returns null for a target that is not remote. A remote host target uses its own
   * HostCredsPrivMon credentials; any other remote target uses those of the host named by
   * getOnHost.
   */
  public Credential getOnHostCreds(TargetInstance targetInstance)
  {

    GeneralUtils.checkNullArg(targetInstance, "missing targetInstance");
    if (!targetInstance.isRemote())
    {
      return null;
    }

    Credential creds = null;

    TargetInstanceImpl target = (TargetInstanceImpl) targetInstance;

    String targetType = targetInstance.getType().getName();

    if (!targetType.equals("host"))
    {
      creds = getOnHostcreds(targetInstance.getOnHost());
    }
    else
    {
      creds = target.getCredentials("HostCredsPrivMon"); // for Host, onHost creds are it's own creds

    }
    return creds;
  }

  static
  {
    mapOperations.put(OperationType.LOAD_TARGET_STATIC, TargetEvent.Operation.LOAD_TARGET);
    mapOperations.put(OperationType.LOAD_TARGET_DYNAMIC, TargetEvent.Operation.LOAD_TARGET);
    mapOperations.put(OperationType.ADD_TARGET, TargetEvent.Operation.SAVE_TARGET);
    mapOperations.put(OperationType.RECALC_TARGET, TargetEvent.Operation.RECALC_TARGET);
    mapOperations.put(OperationType.RETRY_TARGET, TargetEvent.Operation.RECALC_TARGET);
    mapOperations.put(OperationType.SAVE_TARGET_DEPENDENT, TargetEvent.Operation.SAVE_TARGET);
    mapOperations.put(OperationType.SAVE_TARGET_NEW_ASSOC, TargetEvent.Operation.SAVE_TARGET);
  }

  /**
   * Keeps all AddTargetResult state in a wrapped AddTargetResultImpl and adds only the key rows
   * and the skipped count. Every broken, instance, id and error getter and setter forwards to that
   * wrapped object.
   */
  public static class ComputeCorrKeysResultImpl implements
                                                ComputeCorrKeysResult
  {
    private AddTargetResultImpl addResults;

    private List<String[]>      corrKeys;

    private int                 skippedRows;

    /**
     * The given result is shared, not copied, so setters here write through to it; a null argument
     * makes the first forwarded call throw NullPointerException.
     */
    public ComputeCorrKeysResultImpl(AddTargetResultImpl addResults)
    {
      super();
      this.addResults = addResults;
    }

    /**
     * Starts with a fresh, empty result: no error, broken code 0, no instance.
     */
    public ComputeCorrKeysResultImpl()
    {
      super();
      this.addResults = new AddTargetResultImpl();
    }

    public void setCorrelationKeys(List<String[]> results)
    {
      this.corrKeys = results;
    }

    @Override
    public List<String[]> getCorrelationKeys()
    {
      return corrKeys;
    }

    @Override
    public int getSkippedRows()
    {
      return skippedRows;
    }

    public void setSkippedRows(int skippedRows)
    {
      this.skippedRows = skippedRows;
    }

    @Override
    public int getBrokenCode()
    {
      return addResults.getBrokenCode();
    }

    @Override
    public String getBrokenReason()
    {
      return addResults.getBrokenReason();
    }

    @Override
    public TargetInstance getInstance()
    {
      return addResults.getInstance();
    }

    @Override
    public TargetID getID()
    {
      return addResults.getID();
    }

    @Override
    public Exception getError()
    {
      return addResults.getError();
    }

    /**
     * Goes through the wrapped setter, so the same masking applies.
     */
    public void setBrokenCode(int brokenCode)
    {
      addResults.setBrokenCode(brokenCode);
    }

    public void setBrokenReason(String brokenReason)
    {
      addResults.setBrokenReason(brokenReason);
    }

    public void setInstance(TargetInstance instance)
    {
      addResults.setInstance(instance);
    }

    public void setError(Exception error)
    {
      addResults.setError(error);
    }

    public void setId(TargetID id)
    {
      addResults.setId(id);
    }

    /**
     * Joins only the parts that differ from their defaults, separated by ", ". For example, with
     * no error, broken code 0, null keys and 3 skipped rows the text is "Skipped: 3"; with
     * everything at its default it is the empty string. The instance and id are never printed.
     */
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      if (getError() != null)
      {
        sb.append("Error: ");
        sb.append(getError().toString());
      }

      if (getBrokenCode() != 0)
      {
        if (sb.length() > 0)
        {
          sb.append(", ");
        }
        sb.append("Broken: ");
        sb.append(getBrokenCode());
      }

      if (getCorrelationKeys() != null)
      {
        if (sb.length() > 0)
        {
          sb.append(", ");
        }
        sb.append("Keys: ");
        sb.append(StringUtils.printListOfArrays(getCorrelationKeys()));
      }

      if (getSkippedRows() != 0)
      {
        if (sb.length() > 0)
        {
          sb.append(", ");
        }
        sb.append("Skipped: ");
        sb.append(getSkippedRows());
      }

      return sb.toString();
    }

  }

  /**
   * A non-static inner class, so each call reads the enclosing manager's fields at that moment
   * rather than a copy.
   */
  private class TMAdministrationImpl implements TMAdministration
  {
    @Override
    public void doTargetCleanup()
    {
      targetsCleanupHandler.doCleanup();
    }

    @Override
    public int getNumberOfSessions()
    {
      return sessions.size();
    }

    @Override
    public int getNumberOfSnapshots()
    {
      return snapshots.size();
    }

    @Override
    public boolean isSessionActive(String sessId)
    {
      return sessions.containsKey(sessId);
    }

    @Override
    public int getNumberOfTargetsForCleanup()
    {
      return targetsCleanupHandler.getNumberTargetsToClean();
    }
  }

  /**
   * Static, so it holds no manager reference; it keeps only the session id and resolves the
   * manager through getInstance when the cleanup runs.
   */
  public static class EndSessionCleanupAction implements AbstractTemplateTask.CleanupAction
  {
    private String sessId;

    public EndSessionCleanupAction(String sessId)
    {
      super();
      this.sessId = sessId;
    }

    @Override
    public void doCleanup()
    {
      getInstance().endSession(sessId);
    }

    @Override
    public String toString()
    {
      return "EndSessionCleanupAction [sessId=" + sessId + "]";
    }

    @Override
    public String getName()
    {
      return "End session [" + sessId +"]";
    }
    
    
  }
}
