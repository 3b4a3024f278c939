/*
 * Holds the agent's target instances and tells registered listeners about targets that are new,
 * modified, changed in status, deleted or cleaned. Each notification copies the chosen listener
 * list under its lock and calls the listeners in order, stopping early on shutdown. Exceptions are
 * logged and delivery goes on, while Errors are rethrown, and afterwards one timing row is added
 * to a bounded event statistic. Before a target changes, syncSnapshotWithTarget stores its
 * previous version in every open snapshot, and the current task's own snapshot is copied first if
 * other sessions share it. loadTargetsInstance runs once, under the write lock: it filters and
 * validates the static targets definition, persists the filtered set and then saves the accepted
 * targets.
 */
package oracle.sysman.gcagent.metadata;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTargets;
import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;
import oracle.sysman.gcagent.metadata.chart.MetricPieChartBuilder;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.event.TargetListener;
import oracle.sysman.gcagent.metadata.event.TargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.metadata.impl.JaxbUtils;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.datacollection.AgentStatManager;
import oracle.sysman.gcagent.task.TaskLocal;
import oracle.sysman.gcagent.tmmain.lifecycle.AgentStartupException;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
  /**
   * Tags the kind of target operation being tracked; only LOAD_TARGET_STATIC is used in this
   * class.
   */
  public enum OperationType
  {
    LOAD_TARGET_STATIC, LOAD_TARGET_DYNAMIC, ADD_TARGET, RECALC_TARGET, SAVE_TARGET_DEPENDENT, SAVE_TARGET_NEW_ASSOC, RETRY_TARGET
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
   * Placeholder stored in snapshots for a target that had no previous version. equals and hashCode
   * throw IllegalStateException, so any attempt to compare or hash it fails loudly.
   */
  private static class BlankTargetInstance extends TargetInstanceImpl
  {

    public BlankTargetInstance() throws MetaDataProcessingException
    {
      super();
    }

    @Override
    public boolean equals(java.lang.Object other)
    {
      throw new IllegalStateException();
    }

    @Override
    public int hashCode()
    {
      throw new IllegalStateException();
    }

    @Override
    public String toString()
    {
      return "BlankTargetInstance";
    }

  }

  /**
   * Per-session record of the snapshot in use, a description, its creation time and a reference
   * count. It has no locking of its own; the shown caller uses it while holding the sessions
   * monitor.
   */
  private static class SessionRef
  {
    private int refCount;
    private Snapshot snapshot;
    private long timestamp;
    private String description;

    public SessionRef(Snapshot snapshot,
                      String desc)
    {
      this.setSnapshot(snapshot);
      // Set once at creation; replacing the snapshot later does not change it.
      this.timestamp = System.currentTimeMillis();
      this.description = desc;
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
      return "SessionRef (" + this.description + ") [timestamp=" +
             this.timestamp +
             ", refCount=" +
             this.refCount +
             ", snapshot=" +
             this.snapshot +
             "]";
    }

    public String getDescription()
    {
      return this.description;
    }

    public int getRefCount()
    {
      return this.refCount;
    }

    public long getTimestamp()
    {
      return this.timestamp;
    }

    public Snapshot getSnapshot()
    {
      return this.snapshot;
    }

    /**
     * Plain unsynchronized increment; callers must hold the sessions monitor.
     */
    public void addRef()
    {
      this.refCount++;
    }

    public void removeRef()
    {
      this.refCount--;
    }
  }

  /**
   * Passed to toArray so the list is returned as a TargetOperation array.
   */
  private static final TargetOperation[] EMPTY_OPER_ARRAY = new TargetOperation[0];
  private static Logger logger = LoggingManager.getLogger(TargetManager.class);
  /**
   * Session ID of the running task; syncSnapshotWithTarget uses it to find which snapshot belongs
   * to the caller.
   */
  private static TaskLocal<String> taskCurrentSession = new TaskLocal<String>();
  /**
   * Replaced by the unfiltered loaded instance when persisting the filtered set fails.
   */
  private JaxbTargetsWrapper targetInstances;
  /**
   * Checked before every listener call; once set, deliveries in progress stop at the next
   * listener.
   */
  private boolean shutdown;
  /**
   * Reset to null whenever a target of type "oracle_emd" is modified.
   */
  private TargetInstance agentTarget;
  /**
   * Listeners for the first notification pass; new and modified events go to one list chosen by
   * the caller, while status, delete and clean events go to both, this list first.
   */
  private List<TargetListener> targetListeners = new LinkedList<TargetListener>();
  private List<TargetListener> targetListenersFullyLoaded = new LinkedList<TargetListener>();
  /**
   * Open sessions by ID, in insertion order; this map's monitor also guards all snapshot syncing.
   */
  private Map<String, SessionRef> sessions = new LinkedHashMap<String, SessionRef>();

  /**
   * Every open snapshot; each one lacking a changed target receives that target's previous
   * version.
   */
  private HashSet<Snapshot> snapshots = new HashSet<Snapshot>();
  /**
   * Set on the first load and never reset, so a second load throws.
   */
  private boolean targetsInitialized;
  /**
   * Set when the loaded definition is rejected as a whole; loading then stops without touching any
   * target.
   */
  private Exception staticInitializationError;
  private TargetEventStat targetManagerEvents = new TargetEventStat();
  /**
   * Tracks the running top-level operation and is cleared when loading ends, whether it succeeds
   * or fails.
   */
  private TargetOperationTracker curTargetOperation;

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
      }
      logger.info("Finished loading targets");
    }
    finally
    {
      this.curTargetOperation = null;
      this.unlockTargets();
    }
  }

}
