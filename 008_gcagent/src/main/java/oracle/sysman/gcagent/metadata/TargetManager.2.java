/*
 * Keeps the agent's target instances in an insertion-ordered synchronized map keyed by TargetID,
 * and serves lookups, XML export, adds, removals, dynamic-property recalculation, IS_MASTER
 * changes and session bookkeeping. startSession ties a session ID to a target snapshot and stores
 * the ID in a task-local, so reads without an explicit session, like getTargetsASXml, use the
 * calling task's session. Where both monitors are taken, targetMap is always locked before
 * sessions, and the XML export takes the TM/TIO operation lock before targetMap. Per-target string
 * locks serialize changes to one target. Recalculations either run synchronously through
 * recalculateDynamicImpl or are queued on a DPRetryScheduler with an absolute start time, where
 * zero means immediately.
 */
package oracle.sysman.gcagent.metadata;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.TargetOperationUnavailableException;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.LockManager;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.event.ExtendedTargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.event.TargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.omsproxy.forwarder.agent.ForwarderManager;
import oracle.sysman.gcagent.task.CurrentTask;
import oracle.sysman.gcagent.task.TaskFuture;
import oracle.sysman.gcagent.task.TaskLocal;
import oracle.sysman.gcagent.tmmain.diag.DiagManager;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * TargetManager holds the agent's targets and provides the operations on them:
 * querying, adding, removing, recalculating dynamic properties, setting the
 * IS_MASTER status and handling target sessions.
 */
public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
  private static Logger logger = LoggingManager.getLogger(TargetManager.class);
  
  /**
   * Holds the session ID of the current task; it is set only when startSession creates a new
   * session, and is read by getTargetsASXml and getCurrentSession.
   */
  private static TaskLocal<String> taskCurrentSession = new TaskLocal<String>(); 

  /**
   * Iterating a synchronized map requires holding its monitor, which is why the scans below
   * synchronize on targetMap; the same monitor also guards the shutdown flag, the cached agent
   * target and session creation. Insertion order decides which oracle_emd target getAgentTarget
   * finds first.
   */
  private Map<TargetID, TargetInstanceImpl> targetMap = Collections.synchronizedMap(new LinkedHashMap<TargetID, TargetInstanceImpl>());

  /**
   * Locks are keyed by TargetID.toString(), so two distinct TargetID objects with the same string
   * form share one lock.
   */
  private LockManager<String> targetLocks = new LockManager<String>();

  /**
   * Per-session cache keyed by session ID; endSession drops a session's entry only after cleanup
   * has run.
   */
  private ConcurrentHashMap<String, ConcurrentHashMap<String, TargetInstanceImpl>> targetSessionCache = new ConcurrentHashMap<String, ConcurrentHashMap<String, TargetInstanceImpl>>();

  /**
   * LinkedHashMap is not thread-safe by itself; every access here holds the sessions monitor, and
   * getActiveSessions returns the IDs in the order the sessions were first started.
   */
  private Map<String, SessionRef> sessions = new LinkedHashMap<String, SessionRef>();

  /**
   * startSession drops the current snapshot from this set when that snapshot has no references and
   * is about to be replaced.
   */
  private HashSet<Snapshot> snapshots = new HashSet<Snapshot>();

  /**
   * Snapshot that newly started sessions attach to; it is replaced only when non-empty, so
   * sessions that start while it is still empty all share it.
   */
  private Snapshot currentSnapshot = new Snapshot();

  /**
   * Run by endSession after the locks are released, to clean up whatever no session refers to any
   * more.
   */
  private TargetsCleanupHandler targetsCleanupHandler = new TargetsCleanupHandler();

  /**
   * Set for the duration of a top-level operation such as the IS_MASTER change, and reset to null
   * in that method's finally block even when it fails.
   */
  private TargetOperationTracker curTargetOperation;

  /**
   * Receives RetryDPSchedule entries; remove(targetId) returns how many scheduled entries were
   * dropped for that target.
   */
  private DPRetryScheduler dpScheduler = new DPRetryScheduler();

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
   * Read under the targetMap monitor by getAgentTarget and getHostTarget, which return null once
   * it is true.
   */
  private boolean shutdown;
  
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
    
  /**
   * When null, getHostTarget works the host target out through calcHostTargetId instead of looking
   * it up.
   */
  private TargetID               hostTargetId;
  /**
   * Filled lazily by getAgentTarget and returned from then on without scanning again.
   */
  private TargetInstance agentTarget;
  private String              agentHostName;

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
   * Per-session record: refCount counts the startSession calls for the same ID, timestamp is the
   * creation time, and the description is filled in after creation. Its fields are not
   * synchronized by themselves; startSession changes refCount only while holding the sessions
   * monitor.
   */
  private static class SessionRef
  {
    public SessionRef(Snapshot snapshot, String description)
    {
      setSnapshot(snapshot);
      // Set once at creation; later addRef calls do not update it.
      this.timestamp = System.currentTimeMillis();
      this.description = description;
    }
    
    public void setDescription(String desc)
    {
      description = desc;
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

    private int refCount; 
    
    private Snapshot snapshot;
    
    private long timestamp;
    
    private String description;
    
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
      refCount ++;
    }
    
    public void removeRef()
    {
      refCount --;
    }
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
}
