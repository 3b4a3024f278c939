/*
 * Keeps the agent's single store of monitored target instances and target types: the current
 * target instance set, per-type metadata records, in-flight target operations, dynamic-property
 * retries and an optional history of lock requests. Listeners registered in initDependedListeners
 * feed new target type definitions and newly loaded target instance sets into the manager, and
 * configuration listeners stop or restart collections and resize the lock history. When a new
 * instance set is adopted, updateTargetsXML fills in a missing agent token, encrypts plain and
 * credential properties and persists the set unless in read-only mode, then swaps the in-memory
 * set in every case. Saved target operations load dynamic information, copy broken state into an
 * add-target result, start collections for new targets and queue post-save actions. Most methods
 * lock the map or list they touch rather than the manager itself.
 */
package oracle.sysman.gcagent.metadata;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.NamedRunnable;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.healthmon.HealthMonitor;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbCredential;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbProperty;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTargets;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbDynamicProperties;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbTargetMetadata;
import oracle.sysman.gcagent.metadata.event.MetaDataEvent;
import oracle.sysman.gcagent.metadata.event.MetaDataListener;
import oracle.sysman.gcagent.metadata.impl.JaxbUtils;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.tmmain.TMMain;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.tmmain.policy.Policy;
import oracle.sysman.gcagent.tmmain.policy.PolicyManager;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.util.crypt.CryptUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * A single instance is created when the class is initialized and held in the static field
 * instance, so every field below is effectively shared by all callers.
 */
public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress {

  /*
   * The logger
   */
  private static Logger logger = LoggingManager.getLogger(TargetManager.class);

  /**
   * Defaults to false; DisableCollectionsChangeListener reacts to its transitions, and
   * SavedTargetOperation.postExecute will not start collections for new targets while it is true.
   */
  public static final ConfigProperty<Boolean> disableCollections = Config.newBooleanProperty("disableCollections",
      false);

  /**
   * When true, shouldLoadDPFromCache returns false no matter how recent the last heart beat or how
   * the agent last exited.
   */
  public static final ConfigProperty<Boolean> disableLoadDPFromCache = Config.newBooleanProperty(
      "_disableLoadDPFromCache", false);

  /**
   * Checked only when the last exit was normal or no exit entry exists; an abnormal exit still
   * allows loading from the cache.
   */
  public static final ConfigProperty<Boolean> disableLoadDPFromCacheNormal = Config.newBooleanProperty(
      "_disableLoadDPFromCacheNormal", false);

  /**
   * Seconds, converted to milliseconds in shouldLoadDPFromCache; the default 600 gives a window of
   * 600000 ms, so a heart beat state recorded 9 minutes ago qualifies and one recorded 11 minutes
   * ago does not.
   */
  public static final ConfigProperty<Integer> timeFromLastDownToloadDPFromCacheInSec = Config.newIntProperty(
      "_timeFromLastDownToloadDPFromCacheInSec", 600);

  /**
   * Size of the lock request history; the change listener drops the history entirely for values of
   * zero or less and otherwise rebuilds it with the newest entries.
   */
  public static final ConfigProperty<Integer> lockRequestsHistSize = Config.newIntProperty("_lockRequestsHistSize",
      500);

  /*
   * The unique target manager instance
   */
  private static final TargetManager instance = new TargetManager();

  /*
   * A map of target operations which are currently in progress. This map is cleared at the end of a target operation.
   */
  private Map<TargetID, TargetOperation> targetOperationMap = new HashMap<TargetID, TargetOperation>();

  /*
   * A map of ongoing dynamic property load retries
   */
  private Map<TargetID, RetryTargetDynProps> targetRetryMap = new HashMap<TargetID, RetryTargetDynProps>();

  /*
   * Map of target type metadata records.
   */
  private Map<String, TargetTypeMDRecord> targetTypeMDRecords = new HashMap<String, TargetTypeMDRecord>();

  /**
   * Null until an instance set is loaded, which makes validateTargetInstances throw
   * PersistException; updateTargetsXML replaces it in its finally block even when persisting
   * fails.
   */
  private JaxbTargetsWrapper targetInstances;

  /**
   * Read by getDynPropsForRetryHandler so that a missing retry object returns null instead of
   * throwing.
   */
  private boolean shutdown;

  /**
   * While false, validateTargetInstances rejects callers with MetadataLoadingException.
   */
  private boolean targetsInitialized;

  /**
   * May be null when the history size is zero or less; it is replaced as a whole by the size
   * listener and is locked on the list object itself.
   */
  private LinkedList<LockRequest> lockRequests;

  /*
   * An implementation of the AddTargetResult interface.
   */
  private static class AddTargetResultImpl extends TargetResultImpl implements AddTargetResult {
    /**
     * Holds the value already passed through TargetBroken.maskExternalCode, never the raw code
     * given to the setter.
     */
    private int brokenCode;
    private String brokenReason;
    private TargetInstance instance;

    public AddTargetResultImpl() {
    }

    @Override
    public int getBrokenCode() {
      return brokenCode;
    }

    public void setBrokenCode(int brokenCode) {
      // getBrokenCode therefore returns the masked code, so callers comparing against raw codes
      // must mask first.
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

  /*
   * The types of target operations
   */
  public enum OperationType {
    /**
     * Only LOAD_TARGET_DYNAMIC lets shouldLoadDPFromCache take dynamic properties from the cache;
     * every other type always skips it.
     */
    LOAD_TARGET_STATIC, LOAD_TARGET_DYNAMIC,
    ADD_TARGET, RECALC_TARGET, SAVE_TARGET_DEPENDENT, SAVE_TARGET_NEW_ASSOC, RETRY_TARGET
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
}
