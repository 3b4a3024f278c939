/*
 * Keeps the agent's target instances in reference-counted snapshots and records named associations
 * between targets. Sessions hold a SessionRef that points at one Snapshot, so a session keeps
 * seeing the map it was given while a fresh copy becomes the current snapshot. The inner
 * association handler indexes every association by its source target and by its destination
 * target, and mirrors graph-eligible ones into an AssociationGraph. Implicit associations are also
 * listed under an originator, so they can all be dropped when that originator goes away. Three
 * internal metrics report the handler's maps and graph.
 */
package oracle.sysman.gcagent.metadata;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.impl.AssociationHandler;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * The target manager is a singleton which is responsible for creating and looking up targets from the agent meta-data.
 * Targets are kept in snapshots. A session stays bound to the snapshot it was attached to, even if the current
 * snapshot is replaced later; a snapshot that is no longer the current one is dropped once its last session detaches.
 */
public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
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
   * A session's handle on its snapshot, with its own reference count kept separately from the
   * snapshot's count.
   */
  private static class SessionRef
  {
    private int               refCount;
    private Snapshot          snapshot;
    private long              timestamp;
    private String            description;

    public SessionRef(Snapshot snapshot, String description)
    {
      // The creation time is taken here and never updated, even when the snapshot is swapped
      // later.
      setSnapshot(snapshot);
      this.timestamp = System.currentTimeMillis();
      this.description = description;
    }

    public void setDescription(String desc)
    {
      description = desc;
    }

    /**
     * Lets a session be moved to another snapshot; this does not change either snapshot's
     * reference count.
     */
    public void setSnapshot(Snapshot snapshot)
    {
      this.snapshot = snapshot;
    }

    public String toString()
    {
      return "SessionRef (" + description + ") [timestamp=" + timestamp + ", refCount=" + refCount + ", snapshot=" + snapshot + "]";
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
   * Result of a target operation: the target id and, if it failed, the exception.
   */
  private static class TargetResultImpl implements TargetResult
  {
    private Exception error;
    private TargetID  id;

    public TargetResultImpl()
    {
    }
    public Exception getError()
    {
      return error;
    }
    public void setError(Exception error)
    {
      this.error = error;
    }
    public void setId(TargetID id)
    {
      this.id = id;
    }
    public TargetID getID()
    {
      return id;
    }
    public String toString()
    {
      return "TargetResultImpl [id=" + id + ", error=" + error + "]";
    }
  }
  
  private static class AddTargetResultImpl extends TargetResultImpl implements AddTargetResult
  {
    private int             brokenCode;
    private String          brokenReason;
    private TargetInstance  instance;
    
    public AddTargetResultImpl()
    {
    }
    public int getBrokenCode()
    {
      return brokenCode;
    }
    public void setBrokenCode(int brokenCode)
    {
      // Stores the value from TargetBroken.maskExternalCode, so getBrokenCode may return something
      // different from what was passed in.
      this.brokenCode = TargetBroken.maskExternalCode(brokenCode);
    }
    public String getBrokenReason()
    {
      return brokenReason;
    }
    public void setBrokenReason(String brokenReason)
    {
      this.brokenReason = brokenReason;
    }
    public TargetInstance getInstance()
    {
      return instance;
    }
    public void setInstance(TargetInstance instance)
    {
      this.instance = instance;
    }
    public String toString()
    {
      return "AddTargetResultImpl [instance=" + instance + ", brokenCode=" + brokenCode + ", brokenReason=" + brokenReason + ", getError()=" + getError() + ", getID()=" + getID() + "]";
    }
  }

  /**
   * Placeholder instance whose equals and hashCode throw IllegalStateException, so it cannot be
   * compared or used as a hash key; only toString works, for logging.
   */
  private static class BlankTargetInstance extends TargetInstanceImpl
  {

    public BlankTargetInstance() throws MetaDataProcessingException
    {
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
   * Declared before the singleton so it is already set when the constructor's Snapshot logs
   * through it.
   */
  private static Logger                      logger                              = LoggingManager.getLogger(TargetManager.class);

  /**
   * Eager singleton, built during class initialization.
   */
  private static final TargetManager         instance                            = new TargetManager();

  // Snapshots of targets; each session is backed by one of them
  private HashSet<Snapshot>                  snapshots                           = new HashSet<Snapshot>();
  /**
   * Starts as an empty snapshot that is already in the pool through its constructor.
   */
  private Snapshot                           currentSnapshot                     = new Snapshot();

}
