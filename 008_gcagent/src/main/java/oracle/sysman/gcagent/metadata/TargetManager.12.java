/*
 * Keeps the current instance of each monitored target and runs operations that compute a target's
 * dynamic properties. After an operation runs, the code stores the result in the shared target
 * map, notifies listeners, uploads target info and starts collections. A TargetOperation registers
 * itself by target ID in targetOperationMap when it is constructed and removes itself in
 * complete(). LoadTargetDynamicAction wraps one operation as a cancellable task whose call()
 * executes it, swaps the new instance into targetMap, sends pre- and post-upload notifications and
 * always completes the operation. RetryTargetDynProps counts dynamic-property retries for one
 * target and queues each retry on dpScheduler with a randomized delay.
 */
package oracle.sysman.gcagent.metadata;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbDynamicProperties;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.event.TargetModifyEvent;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.TargetTypeImpl;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.Cancellable;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.tmmain.policy.Policy;
import oracle.sysman.gcagent.tmmain.policy.PolicyManager;
import oracle.sysman.gcagent.util.diag.DiagEventsManager;
import oracle.sysman.gcagent.util.diag.DiagFactsManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;

public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
  public enum OperationType
  {
    /**
     * RECALC_TARGET and SAVE_TARGET_DEPENDENT are the only kinds for which a NoChangeException in
     * call() skips notification and upload.
     */
    LOAD_TARGET_STATIC, LOAD_TARGET_DYNAMIC, ADD_TARGET, RECALC_TARGET, SAVE_TARGET_DEPENDENT, SAVE_TARGET_NEW_ASSOC, RETRY_TARGET;
  }

  private static Logger logger = LoggingManager.getLogger(TargetManager.class);
  private static final Logger qaLoggerDynamicPropertiesRetries = QALogging.getQALogger("DynamicProperties.Retry");

  /**
   * When true, LoadTargetDynamicOperation.postExecute returns before starting any collection.
   */
  public static final ConfigProperty<Boolean> disableCollections =  Config.newBooleanProperty("disableCollections", false);
  /**
   * Retry limit read by RetryTargetDynProps, which clamps it to the range 0 to 25.
   */
  public static final ConfigProperty<Integer> propDynamicPropReComputeMaxTries =  Config.newIntProperty("dynamicPropReComputeMaxTries", 4);
  /**
   * Base retry delay in seconds; scheduleNext shortens it by a random 0 to 49 percent, so the
   * default 120 yields a delay from 61 to 120 seconds.
   */
  public static final ConfigProperty<Integer> propDynamicPropReComputeInterval =  Config.newIntProperty("dynamicPropReComputeInterval", 120);

  /**
   * When true, a NoChangeException no longer suppresses events and upload for recalculation
   * operations.
   */
  public static final ConfigProperty<Boolean> disableOptNoChangeDP =  Config.newBooleanProperty("_disableOptNoChangeDP", false);

  /**
   * Synchronized and insertion-ordered, keyed by target ID; call() compares the entry here against
   * operation.getOldTarget() before replacing it.
   */
  private Map<TargetID, TargetInstanceImpl> targetMap = Collections.synchronizedMap(new LinkedHashMap<TargetID, TargetInstanceImpl>());

  /**
   * One entry per target ID, so a later operation for the same ID overwrites the earlier entry;
   * the TargetOperation constructor locks the map itself while adding.
   */
  private Map<TargetID, TargetOperation> targetOperationMap = new HashMap<TargetID, TargetOperation>();
  /**
   * Read by the TargetOperation constructor, which copies it to a local before checking it and
   * logs a warning when it is null.
   */
  private TargetOperationTracker curTargetOperation;
  /**
   * Receives the RetryDPSchedule objects created by RetryTargetDynProps.scheduleNext.
   */
  private DPRetryScheduler dpScheduler = new DPRetryScheduler();

  /**
   * Maps an operation kind to the event operation passed to TargetEvent and TargetModifyEvent; a
   * kind with no entry yields null from get().
   */
  private static final Map<OperationType, TargetEvent.Operation> mapOperations;
  static
  {
    mapOperations = new HashMap<OperationType, TargetEvent.Operation>();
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

}
