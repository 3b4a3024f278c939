/*
 * Keeps reference-counted sessions, each holding a snapshot, and a queue of targets waiting for
 * cleanup. A target's cleanup is held back while any session still holds the target. doCleanup
 * works in two phases: first, with the locks held, it moves every target no session holds into a
 * ready map; then it sends the notifications one at a time with the locks released. Locks are
 * always taken in the same order: the sessions map first, then targetsToClean, which also guards
 * the other cleanup state. An upload listener turns dynamic-property upload results into saved
 * properties or target events. SessionBasedTask wraps a task run in a start/end of the current
 * session.
 */
package oracle.sysman.gcagent.metadata;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLStreamException;

import oracle.sysman.common.DumpFilesManager;
import oracle.sysman.common.FixedHashMap;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.TargetOperationUnavailableException;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.config.TimeConfigProperty;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.impl.UploadedPropertiesHandler;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.SingleActionTask;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.upload.event.UploadAdapter;
import oracle.sysman.gcagent.upload.event.UploadEvent;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.xml.XMLDump;

public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
  private static Logger logger =
    LoggingManager.getLogger(TargetManager.class);

  /**
   * Sessions older than this (default 72 hours) are forcibly ended by cleanOldSessions; a setting
   * of zero or less turns that sweep off.
   */
  public final static TimeConfigProperty tmMaxSessionAge =
    Config.newTimeProperty("_tmMaxSessionAge", TimeUnit.HOURS, 72L);

  /**
   * Capacity of the cleanup history; zero or less leaves cleanupHistory null, so no history is
   * kept at all.
   */
  public final static ConfigProperty<Integer> cleanupHistorySize =
    Config.newIntProperty("_cleanupHistorySize", 200);

  /**
   * How long a target may wait, still blocked, in targetsToClean (default 60 minutes) before a
   * refused add of the same ID writes a cleanup dump.
   */
  public final static TimeConfigProperty tmMaxTimeInCleanup =
    Config.newTimeProperty("_tmMaxTimeInCleanup", TimeUnit.MINUTES, 60L);

  /**
   * Upper bound on cleanup dump files, clamped to at least zero at startup; runtime changes reach
   * the DumpFilesManager through a change listener.
   */
  public final static ConfigProperty<Integer> tmMaxNumberOfCleanupDumpFiles =
    Config.newIntProperty("_tmMaxNumberOfCleanupDumpFiles", 5);

  public final static ConfigProperty<Integer> tmNumberOfProtectedCleanupDumpFiles =
    Config.newIntProperty("_tmNumberOfProtectedCleanupDumpFiles", 2);

  private final static TargetManager instance = new TargetManager();

  /**
   * Sessions keyed by id in insertion order; its monitor is the outer lock for all cleanup state,
   * taken before targetsToClean wherever both are locked.
   */
  private Map<String, SessionRef> sessions = new LinkedHashMap<String, SessionRef>();

  /**
   * One session's record: the snapshot it sees, a creation time used for the age sweep, a
   * reference count and a description for logs. The counter methods do no locking of their own.
   */
  private static class SessionRef
  {
    private int refCount;
    private Snapshot snapshot;
    private long timestamp;
    private String description;

    public SessionRef(Snapshot snapshot, String description)
    {
      setSnapshot(snapshot);
      // Set only here, so a session's age counts from creation; later addRef calls do not refresh
      // it.
      timestamp = System.currentTimeMillis();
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

    /**
     * Override method inherited from Object
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
      return "SessionRef ("+description+") [timestamp=" + timestamp + ", refCount="
          + refCount + ", snapshot=" + snapshot + "]";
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
      refCount++;
    }

    public void removeRef()
    {
      refCount--;
    }
  }

  /**
   * Per-target cleanup record: sentToCleanup is stamped when queued, cleanupStarted stays 0 until
   * doCleanup moves the target to the ready map, and handleAddTarget reads that 0 as "still
   * blocked".
   */
  private static class TargetCleanupInfo
  {
    private TargetInstance target;
    private long sentToCleanup;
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
     * Recording a reason also increments blockedCleanup, so the counter equals the number of
     * reasons recorded.
     */
    public void setLastBlockingReason(String reason)
    {
      blockedCleanup++;
      lastBlockingReason = reason;
    }

    public void setCleanupStarted(long cleanupStarted)
    {
      this.cleanupStarted = cleanupStarted;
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

  /**
   * Runs its action inside whichever session is current when preRun executes: preRun starts that
   * session and postRun ends it. With no current session, neither call is made.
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

      // Setup session
      TargetManager manager = TargetManager.getInstance();
      // Kept in a field so postRun ends the same session that preRun started, even if the current
      // session changes during the run.
      sessionId = manager.getCurrentSession();
      if (sessionId != null)
        manager.startSession(sessionId);
      else
      {
        if (logger.isDebugEnabled())
          logger.debug("No current session when setup " + this.getClass().getSimpleName());
      }
    }

    @Override
    protected void postRun()
    {
      // Only a session that preRun actually started is ended, and this happens before the
      // superclass postRun.
      if (sessionId != null)
      {
        TargetManager.getInstance().endSession(sessionId);
      }

      super.postRun();
    }

  }

  private enum RetryDPScheduleState
  {
    NEW, SCHEDULED, EXECUTE, CANCELLED, NOT_EXECUTED
  };

}
