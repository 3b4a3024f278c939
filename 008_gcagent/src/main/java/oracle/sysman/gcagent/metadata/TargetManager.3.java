/*
 * Manages the agent's monitored targets: target instances keyed by TargetID, per-type metadata
 * records, reference-counted sessions with snapshots, and target associations. Metric extension
 * calls first check that the target type, and where needed the target, exists, then pass the work
 * to MetricExtensionManager. The test and correlation-key flows add targets through
 * addTargetsImpl, run their work, and always remove those targets in a finally block. Write
 * operations take the target lock and set curTargetOperation, which the progress methods read.
 * Type versions are saved in the state store so that later runs can detect patched target types.
 */
package oracle.sysman.gcagent.metadata;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import oracle.sysman.common.LocalExecutor;
import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.NoSuchTargetTypeException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.TargetOperationUnavailableException;
import oracle.sysman.gcagent.common.PropertiesEncoderDecoder;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.event.TargetModifyEvent;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExtensionStateException;
import oracle.sysman.gcagent.metadata.impl.datacollection.MetricExtensionManager;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.target.interaction.execution.RTMCollection;
import oracle.sysman.gcagent.task.TaskLocal;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgressInfo;
import oracle.sysman.gcagent.util.diag.DiagEventsManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TargetManager  extends TMComponent implements Offlineable, TMComponentProgress {

  private static Logger logger=LoggingManager.getLogger(TargetManager.class);
  /**
   * Holds the session id for the current task; endSessionRef clears it when a session ends outside
   * cleanup.
   */
  private static TaskLocal<String> taskCurrentSession = new TaskLocal<String>();
  /**
   * Static counter shared by all instances; it only changes through nextDPComputerCounter.
   */
  private static int dpComputercounter;

  /**
   * The synchronized wrapper makes single get/put calls atomic and keeps insertion order, but
   * iterating over it still needs an external lock on the map.
   */
  private Map<TargetID, TargetInstanceImpl> targetMap = Collections.synchronizedMap(new LinkedHashMap<TargetID, TargetInstanceImpl>());
  /**
   * A plain HashMap, so readers in this class lock on the map itself before iterating over its
   * values.
   */
  private Map<String, TargetTypeMDRecord> targetTypeMDRecords = new HashMap<String, TargetTypeMDRecord>();
  private boolean shutdown;
  /**
   * Maps a session id to its reference-counted holder; when endSessionRef removes the last entry,
   * currentSnapshot is cleared.
   */
  private Map<String, SessionRef> sessions = new LinkedHashMap<String, SessionRef>();
  private Snapshot currentSnapshot = new Snapshot();
  /**
   * The source of every association query in this class, for both outgoing and incoming links.
   */
  private TargetAssociationHandler associationHandler = new TargetAssociationHandler();
  /**
   * Limited administrative access to the TargetManager singleton (for internal use only).
   */
  private final TMAdministration admin=new TMAdministrationImpl();

  /**
   * Progress getters read this into a local first, because recalculateMetrics may replace or
   * restore it at any time.
   */
  private TargetOperationTracker curTargetOperation;
  /**
   * Handed out by getTMandTIOOperLock so that callers can serialize operations on this manager and
   * its target instances with one monitor.
   */
  private java.lang.Object tmAndTioOperationLock = new java.lang.Object();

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
   * Reference-counted holder for one session's snapshot; refCount starts at zero and is driven
   * only by addRef and removeRef.
   */
  private static class SessionRef {
    private int refCount;
    private Snapshot snapshot;
    private long timestamp;
    private String description;

    public SessionRef(Snapshot snapshot,
        String description) {
      setSnapshot(snapshot);
      // Records when the holder was created; toString reports it and the class never updates it.
      timestamp = System.currentTimeMillis();
      this.description = description;

    }
    public void setDescription(String desc) {
      description = desc;
    }
    public void setSnapshot(Snapshot snapshot) {
      this.snapshot = snapshot;
    }

    @Override
    public String toString() {
      return "SessionRef (" + description + ") [timestamp=" + timestamp + ", refCount=" + refCount +", snapshot=" + snapshot
          + "]";
    }

    public String getDescription() {
      return description;
    }

    public int getRefCount() {
      return refCount;
    }
    public long getTimestamp() {
      return timestamp;
    }
    public Snapshot getSnapshot() {
      return snapshot;
    }
    public void addRef() {
      ++refCount;
    }
    public void removeRef() {
      --refCount;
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

}
