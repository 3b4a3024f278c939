/*
 * Keeps the agent's in-memory registry of target instances keyed by TargetID, along with lazily
 * parsed target types, session and snapshot references, and the host and agent targets. It applies
 * remove and recalculate requests to that registry. Batch operations take the write lock, set a
 * TargetOperationTracker in curTargetOperation and fill one result object per id, so a failure for
 * one id does not stop the rest. Removal then writes the surviving targets through
 * saveChangesToTargetsXML before unlocking. Under the targetMap and sessions monitors, removal
 * decides whether a target can be cleaned at once or must wait for the sessions and snapshots that
 * still hold it. Immediate clean notifications go out only after the lock is released.
 */
package oracle.sysman.gcagent.metadata;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.TargetOperationUnavailableException;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTargets;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbTargetMetadata;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.impl.DynamicPropertiesCache;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.TargetTypeImpl;
import oracle.sysman.gcagent.metadata.impl.UploadedPropertiesHandler;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.task.TaskLocal;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress {

    private static Logger logger = LoggingManager.getLogger(TargetManager.class);
    /**
     * Per-task current session id; checkIfTargetInSessions treats any non-null value as meaning
     * the calling task has a session open.
     */
    private static TaskLocal<String> taskCurrentSession = new TaskLocal<String>();

    /**
     * Insertion order matters because calcHostTargetId falls back to the first host-type entry in
     * iteration order. The map is synchronized per call, and compound steps in removeTarget and
     * updateTargetsMap also lock on the map itself.
     */
    private Map<TargetID, TargetInstanceImpl> targetMap = Collections.synchronizedMap(new LinkedHashMap<TargetID, TargetInstanceImpl>());//HAS TO BE ORDERED
    /**
     * Parsed types by name, filled on demand by getOrLoadType, which reads this map only while
     * holding the targetTypeMDRecords monitor.
     */
    private Map<String, TargetTypeImpl> targetTypes = new HashMap<String, TargetTypeImpl>();
    /**
     * Metadata file record per type name. A record that reports itself loaded but has no entry in
     * targetTypes makes getOrLoadType return null instead of parsing again.
     */
    private Map<String, TargetTypeMDRecord> targetTypeMDRecords = new HashMap<String, TargetTypeMDRecord>();
    /**
     * Created on the first metadata parse and reused for every later type file.
     */
    private MetadataManager.Loader targetTypesLoader;

    /**
     * Starts UNINITIALIZED; only READONLY stops saveChangesToTargetsXML from writing.
     */
    private InitializationMode initMode = InitializationMode.UNINITIALIZED;
    /**
     * Set as a side effect of calcHostTargetId and cleared when the host target is removed, so it
     * can be null between those calls.
     */
    private TargetID hostTargetId;
    /**
     * Cleared whenever a target of type oracle_emd is removed.
     */
    private TargetInstance agentTarget;
    private String agentHostName;

    /**
     * Session id to reference record. This map's monitor also guards snapshots, and removeTarget
     * takes it only after the targetMap monitor, so code holding both must keep that order.
     */
    private Map<String, SessionRef> sessions = new LinkedHashMap<String, SessionRef>();
    private HashSet<Snapshot> snapshots = new HashSet<Snapshot>();

    private TargetAssociationHandler associationHandler = new TargetAssociationHandler();
    private TargetsCleanupHandler targetsCleanupHandler = new TargetsCleanupHandler();
    /**
     * Tracker of the running batch operation; set under the write lock and either nulled or
     * restored in each operation's finally block.
     */
    private TargetOperationTracker curTargetOperation;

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
     * Recalculation result that adds the broken state and the resulting instance to the id and
     * error.
     */
    private static class AddTargetResultImpl extends TargetResultImpl implements AddTargetResult {
        private int brokenCode;
        private String brokenReason;
        private TargetInstance instance;

        public AddTargetResultImpl() {
        }
        @Override
        public int getBrokenCode() {
            return brokenCode;
        }
        /**
         * Stores the code after TargetBroken.maskExternalCode, so getBrokenCode can return a value
         * different from the one passed in.
         */
        public void setBrokenCode(final int brokenCode) {
            this.brokenCode = TargetBroken.maskExternalCode(brokenCode);
        }
        @Override
        public String getBrokenReason() {
            return brokenReason;
        }
        public void setBrokenReason(final String brokenReason) {
            this.brokenReason = brokenReason;
        }
        @Override
        public TargetInstance getInstance() {
            return instance;
        }
        public void setInstance(final TargetInstance instance) {
            this.instance = instance;
        }
        @Override
        public String toString() {
            return "AddTargetResultImpl [instance=" + instance + ", brokenCode=" + brokenCode + ", brokenReason=" + brokenReason + ", getError()=" + getError() + ", getID()=" + getID() + "]";
        }
    }

    /**
     * Reference-counted record of one session and its snapshot. The counter is a plain int with no
     * synchronization of its own, so callers must serialize addRef and removeRef.
     */
    private static class SessionRef {

        private int refCount;
        private Snapshot snapshot;
        /**
         * Creation time only; replacing the snapshot or the description does not refresh it.
         */
        private long timestamp;
        private String description;

        public SessionRef(final Snapshot snapshot, final String description) {
            setSnapshot(snapshot);
            this.timestamp = System.currentTimeMillis();
            this.description = description;
        }
        public void setDescription(final String desc) {
            this.description = desc;
        }
        public void setSnapshot(final Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public String toString() {
            return "SessionRef (" + description + ") [timestamp=" + timestamp + ", refCount=" + refCount + ", snapshot=" + snapshot + "]";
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
            refCount++;
        }

        public void removeRef() {
            refCount--;
        }
    }

    /**
     * Placeholder instance that checkIfTargetInSessions ignores when a snapshot returns it for an
     * id. equals and hashCode throw IllegalStateException, so it must never be compared for
     * equality or used as a key or element of a hash-based collection.
     */
    private static class BlankTargetInstance extends TargetInstanceImpl {

        public BlankTargetInstance() throws MetaDataProcessingException {
            super();
        }

        @Override
        public boolean equals(final Object other) {
            throw new IllegalStateException();
        }

        @Override
        public int hashCode() {
            throw new IllegalStateException();
        }

        @Override
        public String toString() {
            return "BlankTargetInstance";
        }
    }

    /**
     * recalculateDynamicImpl tags each saved operation RETRY_TARGET when its RecalcOperation is a
     * retry, and RECALC_TARGET otherwise.
     */
    public static enum OperationType {
        LOAD_TARGET_STATIC, LOAD_TARGET_DYNAMIC, ADD_TARGET, RECALC_TARGET, SAVE_TARGET_DEPENDENT, SAVE_TARGET_NEW_ASSOC, RETRY_TARGET;
    }


    private enum InitializationMode {
        UNINITIALIZED, REGULAR, READONLY
    }

    /**
     * One recalc request: a group of target ids sharing the externalRecalc and retry flags held by
     * BaseRecalcOperation.
     */
    private static class RecalcOperation extends BaseRecalcOperation {
        private TargetID[] targetIds;

        public RecalcOperation(final boolean externalRecalc,final boolean retry,final TargetID ... targetIds) {
            super(externalRecalc,retry);
            // Keeps the varargs array itself, so later changes to a caller-supplied array show
            // through getTargetIds.
            this.targetIds = targetIds;
        }

        public TargetID[] getTargetIds() {
            return targetIds;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " [" + getDesc() + "]";
        }

        protected String getDesc() {
            return "targetIds=" + Arrays.toString(targetIds) + ", externalRecalc=" + isExternalRecalc() + ", retry=" + isRetry();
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

}
