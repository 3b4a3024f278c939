/*
 * Keeps the agent's monitored targets in an insertion-ordered, synchronized map and saves target
 * definitions in two stages. The static stage loads each target, puts new ones into the map and
 * then re-applies the association handler's current associations to every known target. Targets
 * whose associations changed get an extra save operation. The dynamic stage hands the saved
 * targets to the dynamic-property executors. Writers take a fair lock, and each lock request is
 * optionally recorded for metrics; the operations in process are cleared only once the lock is
 * fully released. Helper methods check and normalize JAXB target definitions before they are used.
 */
package oracle.sysman.gcagent.metadata;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import oracle.sysman.emSDK.agent.DuplicateTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbAssocTargetInstance;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbCompositeMembership;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbCredential;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbMember;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbMemberOf;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbProperty;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.metadata.impl.JaxbUtils;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.task.executor.TaskExecutors;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Manages the targets monitored by the agent.
 */
public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
  /**
   * Shared empty array for toArray; the list copies into a new array of the right type whenever it
   * has elements.
   */
  private static final TargetOperation[] EMPTY_OPER_ARRAY = new TargetOperation[0];

  private static Logger logger = LoggingManager.getLogger(TargetManager.class);

  /**
   * Pool size for each of the two dynamic-property executors, default 10; startDynPropTaskExecuter
   * caps it at 1000.
   */
  public static final ConfigProperty<Integer> propComputeParallelization = Config.newIntProperty("propComputeParallelization", 10);

  /*
   * The targets managed by the target manager, mapped by TargetID.
   */
  private Map<TargetID, TargetInstanceImpl> targetMap = Collections.synchronizedMap(new LinkedHashMap<TargetID, TargetInstanceImpl>());

  /**
   * Pending and past cleanups of targets; a target that is added again is taken off its pending
   * list, and the cleanup metrics read from it.
   */
  private TargetsCleanupHandler targetsCleanupHandler = new TargetsCleanupHandler();

  // The target operations in process, by target ID.
  private Map<TargetID, TargetOperation> targetOperationMap = new HashMap<TargetID, TargetOperation>();

  /**
   * Holds the associations per target ID; the static save removes implicit associations for
   * changed definitions and copies the current associations onto target instances.
   */
  private TargetAssociationHandler       associationHandler = new TargetAssociationHandler();

  /**
   * Checked by every save loop, which throws IllegalStateException once it is set; unlockTargets
   * also returns early while it is set.
   */
  private boolean                        shutdown;

  /**
   * Fair mode (true) hands the lock to waiting threads in arrival order; being reentrant,
   * unlockTargets has to test isLocked before clearing operations.
   */
  private ReentrantLock                  targetsWriteLock   = new ReentrantLock(true);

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
   * Recorded lock requests; when the field is null nothing is recorded. The list also serves as
   * the monitor for adding requests and stamping their end.
   */
  private LinkedList<LockRequest> lockRequests;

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
   * Why a target operation was created; the save methods check ADD_TARGET for events, and the
   * association pass creates SAVE_TARGET_NEW_ASSOC operations.
   */
  public static enum OperationType
  {
    LOAD_TARGET_STATIC, LOAD_TARGET_DYNAMIC,
    ADD_TARGET, RECALC_TARGET,
    SAVE_TARGET_DEPENDENT, SAVE_TARGET_NEW_ASSOC,
    RETRY_TARGET;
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
}
