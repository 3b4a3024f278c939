/*
 * Keeps the target manager's bookkeeping: cached target type metadata, named sessions pointing at
 * snapshots, the live snapshots with one marked current, targets queued for or undergoing cleanup,
 * in-progress target operations and pending retries. Each nested metric projection reads one of
 * these collections under a monitor and writes one row per element through a FetchWriter, giving a
 * diagnostic table per collection. AssociationGraph wraps a directed acyclic graph of target IDs
 * whose edges carry association names. SessionRef, TargetCleanupInfo and BlankTargetInstance hold
 * per-session, per-cleanup and placeholder data for the collections above.
 */
package oracle.sysman.gcagent.metadata;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.gcagent.common.DirectedAcyclicGraph;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.GraphException;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;

/**
 * The metrics below lock sessions when reading snapshots, currentSnapshot and
 * targetsCleanupHandler, targetOperationMap for operations, targetRetryMap plus each retry object
 * for retries, and targetTypeMDRecords for type records. Code that changes these collections under
 * some other lock can let a fetch see half-updated state or fail with
 * ConcurrentModificationException.
 */
public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
	/**
   * Local cache for available metadata files.
   */
  private Map<String, TargetTypeMDRecord> targetTypeMDRecords = new HashMap<String, TargetTypeMDRecord>();



  /**
   * Has no locking of its own, so its count and snapshot must be changed under an outside lock.
   * The sessions metric reads them while holding the sessions monitor.
   */
  private static class SessionRef
  {
    private int refCount;
    private Snapshot snapshot;
    /**
     * Set once in the constructor from System.currentTimeMillis(). setSnapshot and setDescription
     * leave it alone, so it records when the session was created, not when it last changed.
     */
    private long timestamp;
    private String description;

    public SessionRef(Snapshot snapshot, String description)
    {
      setSnapshot(snapshot);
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

    public String toString()
    {
      return "SessionRef (" + description + ") [" + "timestamp=" + timestamp + ", refCount=" + refCount + ", snapshot=" + snapshot + "]";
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

    /**
     * The count starts at zero and is just the balance of addRef over removeRef calls. Nothing
     * here bounds it or reacts when it reaches zero, so removeRef on a fresh session gives -1.
     */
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
   * List of all the sessions opened by agent subsystems.
   */
  private Map<String, SessionRef> sessions = new LinkedHashMap<String, SessionRef>();

  /**
   * List of live snapshots.
   */
  private HashSet<Snapshot> snapshots = new HashSet<Snapshot>();

    
  /**
   * The current snapshot.
   */
  private Snapshot currentSnapshot = new Snapshot();

  /**
   * Tracks the targets waiting for cleanup and in cleanup.
   */
  private TargetsCleanupHandler targetsCleanupHandler = new TargetsCleanupHandler();

  /**
   * Placeholder target instance; it must never be compared or hashed.
   */
  private static class BlankTargetInstance extends TargetInstanceImpl
  {
    /**
     * Built through the TargetInstanceImpl no-argument constructor and carries no target data of
     * its own.
     */
    public BlankTargetInstance() throws MetaDataProcessingException
    {
      super();
    }

    /**
     * Throws on any comparison, so the placeholder must never be looked up with equals. The
     * snapshots metric tests for it with instanceof instead.
     */
    @Override
    public boolean equals(java.lang.Object other)
    {
      throw new IllegalStateException();
    }

    /**
     * Throws like equals does, so using the placeholder as a key in a HashMap or HashSet fails at
     * once with IllegalStateException.
     */
    @Override
    public int hashCode()
    {
      throw new IllegalStateException();
    }

    /**
     * Returns fixed text so printing or logging a map that holds the placeholder as a value still
     * works, even though equals and hashCode throw.
     */
    @Override
    public String toString()
    {
      return "BlankTargetInstance";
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

  private enum InitializationMode
  {
    UNINITIALIZED, REGULAR, READONLY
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
   * Metric that prints the information that TM has for a target that needs cleanup.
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

    /**
     * Supplies the handler's entries for targets still queued for cleanup.
     */
    @Override
    protected Collection<TargetCleanupInfo> getCleanupInfos()
    {
      return targetsCleanupHandler.getInfoForTargetsToClean();
    }
  }
  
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

    /**
     * Supplies the handler's history list, so the same six columns describe past cleanups,
     * including how often each one was blocked.
     */
    @Override
    protected Collection<TargetCleanupInfo> getCleanupInfos()
    {
      return targetsCleanupHandler.getTargetsCleanupHistory();
    }
  }
  
  /**
   * List of all the targets operation in progress.
   */
  private Map<TargetID, TargetOperation> targetOperationMap = new HashMap<TargetID, TargetOperation>();
  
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
  
  /**
   * List of targets that should be retried.
   */
  private Map<TargetID, RetryTargetDynProps> targetRetryMap = new HashMap<TargetID, RetryTargetDynProps>();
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

}
