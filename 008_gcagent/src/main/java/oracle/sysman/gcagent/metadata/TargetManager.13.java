/*
 * Keeps the agent's map of target instances and schedules dynamic-property computation for a batch
 * of target operations on a dedicated task executor. DynamicPropertiesComputer copies the relevant
 * part of the association graph into a private sub-graph and submits one task for each target that
 * has nothing pending ahead of it. When a task ends, its notifier removes that target from the
 * sub-graph and submits whatever has become independent. This repeats until the sub-graph is empty
 * or the shared time budget runs out. Progress is shown through trackers: the manager's current
 * operation tracker gets a child tracker that counts active and finished targets and renders a
 * nested text description. SessionBasedTask makes each task run inside the manager's current
 * session.
 */
package oracle.sysman.gcagent.metadata;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.SingleActionTask;
import oracle.sysman.gcagent.task.Task;
import oracle.sysman.gcagent.task.TaskFuture;
import oracle.sysman.gcagent.task.executor.TaskExecutor;
import oracle.sysman.gcagent.task.executor.TaskExecutors;
import oracle.sysman.gcagent.task.executor.TaskNotifier;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.util.diag.DiagEventsManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;

public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{
  /**
   * Shared zero-length array passed to toArray, so that toArray sizes and allocates the result
   * array itself; nothing ever writes into it.
   */
  private static final TargetOperation[] EMPTY_OPER_ARRAY = new TargetOperation[0];

  private static Logger logger = LoggingManager.getLogger(TargetManager.class);

  protected static Logger qaLoggerComputeDPForNoParents = QALogging.getQALogger("DynamicProperties.computeDPForNoParents");

  public static final ConfigProperty<Boolean> disableGlobalTOForDP = Config.newBooleanProperty("_disableGlobalTOForDP", false);

  /**
   * Insertion-ordered map wrapped by Collections.synchronizedMap, so single calls are locked but
   * iterating it still needs a lock on the map.
   */
  private Map<TargetID, TargetInstanceImpl> targetMap = Collections.synchronizedMap(new LinkedHashMap<TargetID, TargetInstanceImpl>());

  /**
   * Tracker of the running operation; the DynamicPropertiesComputer constructor refuses to run
   * when this is null and attaches its own tracker as the child.
   */
  private TargetOperationTracker curTargetOperation;

  public enum OperationType
  {
    LOAD_TARGET_STATIC,
    LOAD_TARGET_DYNAMIC,
    ADD_TARGET,
    RECALC_TARGET,
    SAVE_TARGET_DEPENDENT,
    SAVE_TARGET_NEW_ASSOC,
    RETRY_TARGET
  }

  /**
   * Task that joins the manager's current session for the duration of its run.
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
      TargetManager manager = TargetManager.getInstance();
      // The session is read when the task starts running, not when it is built, so a task that
      // waited in the queue joins whichever session is current at run time.
      sessionId = manager.getCurrentSession();
      // With no session, sessionId stays null, so postRun also skips endSession.
      if (sessionId != null)
      {
        manager.startSession(sessionId);
      }
      else if (logger.isDebugEnabled())
      {
        logger.debug("No current session when setup " + getClass().getSimpleName());
      }
    }


    @Override
    protected void postRun()
    {
      // Ends only a session that preRun started, which keeps startSession and endSession paired
      // per task.
      if (sessionId != null)
      {
        TargetManager.getInstance().endSession(sessionId);
      }
      super.postRun();
    }
  }

  /**
   * Evaluates the dynamic properties of a set of targets. A target's task is submitted once the targets it depends on in the
   * association graph have been processed.
   */
  private class DynamicPropertiesComputer
  {
    /**
     * Sub-graph holding only the targets to process and their copied parents; it shrinks as tasks
     * end, and empty means all work is done. Access is locked on the graph itself.
     */
    private AssociationGraph graph;

    /**
     * Filled by the constructor from the given operations and later by createOperation for targets
     * that were pulled into the graph without an operation.
     */
    private Map<TargetID, TargetOperation> operationMap = new HashMap<TargetID, TargetOperation>();

    /**
     * Futures by target, in submission order, locked on the map itself; the key check in
     * submitTasks uses it to keep a target from being submitted twice.
     */
    private Map<TargetID, TaskFuture<Void>> submited = new LinkedHashMap<TargetID, TaskFuture<Void>>();

    TaskExecutor executor;

    /**
     * Volatile because the waiting thread sets it while executor threads read it through the end
     * notifiers.
     */
    private volatile boolean aborted;

    /**
     * Sequence number that only tags this computer's log messages.
     */
    private int counter;

    private TargetActiveOperationsTracker tracker;

    private TargetOperationTracker parentTracker;


    /**
     * Builds the graph of targets whose dynamic properties are to be computed.
     * 
     * @param assocGraph the total graph of targets - including the ones that need to be processed
     * @param operations the operations whose targets are to be processed
     * @param testTargets whether the operations are for test targets
     */
    public DynamicPropertiesComputer(AssociationGraph assocGraph, List<TargetOperation> operations, boolean testTargets)
    {
      if (logger.isTraceEnabled())
      {
        logger.trace("Dynamic properties computer for: " + StringUtils.join(operations));
      }
      executor = TaskExecutors.getExecutor(TaskExecutors.DYNAMIC_PROPS);
      // Refuses an executor that reports no worker capacity before any graph or tracker is built.
      if (executor.getMaximumPoolSize() <= 0)
      {
        throw new IllegalStateException("Bad maximum pool size (" + executor.getMaximumPoolSize() + ") for " + executor);
      }
      counter = nextDPComputerCounter();
      if (logger.isDebugEnabled())
      {
        logger.debug("DynamicPropertiesComputer was created for " + operations.size() + " operations, counter=" + counter);
      }
      graph = new AssociationGraph();

      for (TargetOperation operation : operations)
      {
        TargetID targetId = operation.getID();
        // Registered before the sub-graph is built, so getOperation later finds the caller's
        // operation instead of creating a new one.
        operationMap.put(targetId, operation); 
        TargetInstance curTargetInst = getTargetNoFiltering(targetId, null);
        // The looked-up instance is used without a null check, so every given operation must name
        // a known target.
        TargetProperties curTargetProps = curTargetInst.getProperties();
        String dpAssocTargetCompute = null;
        if (curTargetProps != null)
        {
          // Chooses the parents to include: empty or "ALL" takes all parents, "NONE" takes none,
          // and anything else is a comma-separated type list. For example, "host,db" gives the set
          // {host, db}. Only the whole value is trimmed, so entries keep any spaces around the
          // commas.
          String propVal = curTargetProps.getPropertyValue("dpAssocTargetCompute");
          if(!StringUtils.isEmpty(propVal))
          {
            propVal = propVal.trim();
            dpAssocTargetCompute = propVal;
          }
        }
        boolean computeDpForAllParents = false;
        boolean computeDpForNoParents = false;
        boolean computeDpForSomeParents = false;
        Set<String> targetTypesForDpParents = null;
        
        // Test targets, and targets missing from the full graph, enter the sub-graph alone,
        // whatever the property says.
        if (testTargets || !assocGraph.containTarget(targetId) )
        {
          computeDpForNoParents = true;
        }
        else
        {
          if(StringUtils.isEmpty(dpAssocTargetCompute))
          {
            computeDpForAllParents = true;
          }
          else if(dpAssocTargetCompute.equals("ALL"))
          {
            computeDpForAllParents = true;
          }
          else if(dpAssocTargetCompute.equals("NONE"))
          {
            computeDpForNoParents = true;
          }
          else if(!StringUtils.isEmpty(dpAssocTargetCompute))
          {
            computeDpForSomeParents = true;
            targetTypesForDpParents = new HashSet<String>(Arrays.asList(dpAssocTargetCompute.split(",")));
          }
        }
        if(computeDpForAllParents)
        {
          // Copies the target and its parents from the full graph, so their links decide the order
          // in which tasks are submitted.
          assocGraph.copyParentsToGraph(graph, targetId);
        }
        else if(computeDpForNoParents)
        {
          graph.addTargetIfNeeded(targetId);
          qaLoggerComputeDPForNoParents.debug("Not computing DP for child targets for target: " + targetId.getName() + " of type: " 
                                              + targetId.getTypeName());
        }
        else if(computeDpForSomeParents)
        {
          assocGraph.copySelectParentsToGraph(graph, targetId, targetTypesForDpParents);
        }
      }
      // The tracker total is the sub-graph size, copied parents included. For example, two
      // operations with one distinct parent each give a total of 4.
      parentTracker = curTargetOperation;
      {
        if (parentTracker == null)
        {
          throw new IllegalStateException("curTargetOperation is Null");
        }
        tracker = new TargetActiveOperationsTracker(graph.getSize(), "Compute Dynamic Properties", "DPC");
        parentTracker.setChildOPeration(tracker);
      }
      if (logger.isTraceEnabled())
      {
        logger.trace("Dynamic properties computer graph:\n" + graph);
      }
    }


    public void evaluateDynamicProperties() throws TimeoutException
    {
      // Computed from the full sub-graph before anything runs, so the budget covers the whole
      // batch.
      int timeoutInSec = calculateTimeout();

      if (logger.isDebugEnabled())
      {
        logger.debug("Waiting for dynamic properties operation to finish (" + timeoutInSec + " seconds, counter=" + counter + ")");
      }
      submitTasks();
      try
      {
        // A timeout or any other failure while waiting is caught here and only sets aborted, which
        // stops further submissions from the end notifiers. Tasks already running continue.
        waitForFuturesToFinish(timeoutInSec);
      }
      catch (Exception e)
      {
        aborted = true;
      }
      finally
      {
        synchronized (this)
        {
          // Marks every known operation complete, including operations created for pulled-in
          // targets and operations that never ran. It locks this object because submitTasks holds
          // the same lock while it adds to operationMap.
          markOperationsComplete(operationMap.values().toArray(EMPTY_OPER_ARRAY));
        }
      }
    }


    private void waitForFuturesToFinish(int timeoutInSec) throws TimeoutException
    {
      // One start time for the whole wait, so the budget is shared. For example, with 30 s, a
      // first future that takes 12 s leaves at most 18 s for the rest.
      long startTime = System.currentTimeMillis();
      for (;;)
      {
        TaskFuture<Void> handle = null;
        // Rescans on every round because the end notifiers keep adding new futures while this
        // thread waits.
        synchronized (submited)
        {
          for (TaskFuture<Void> curHandle : submited.values())
          {
            if (!curHandle.isDone() && !curHandle.isCancelled())
            {
              handle = curHandle;
              break;
            }
          }
        }
        if (handle == null)
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("No more handles, finished waiting (counter=" + counter + ")");
          }
          break;
        }
        try
        {
          if (timeoutInSec > 0)
          {
            // Integer division truncates the elapsed time to whole seconds, so 2999 ms counts as 2
            // s.
            long timeout = timeoutInSec - (System.currentTimeMillis() - startTime) / 1000;
            // A spent budget leaves the loop, and evaluateDynamicProperties catches it.
            if (timeout <= 0)
              throw new TimeoutException();
            if (logger.isDebugEnabled())
            {
              logger.debug("Waiting on future " + handle.getName() + " (" + handle + ") to finish for: " + timeout + " seconds (counter=" + counter
                  + ")");
            }
            // When the global timeout is disabled, Integer.MAX_VALUE seconds still takes this
            // timed path.
            handle.get(timeout, TimeUnit.SECONDS);
          }
          else
          {
            if (logger.isDebugEnabled())
            {
              logger.debug("Waiting on future " + handle.getName() + " (" + handle + ") to finish (no timeout) (counter=" + counter + ")");
            }
            handle.get();
          }
          if (logger.isDebugEnabled())
          {
            logger.debug("Waiting on future " + handle.getName() + " (" + handle + ") is done (counter=" + counter + ")");
          }
        }
        catch (InterruptedException e)
        {
          logger.debug("Execution of: " + handle + " was interrupted (counter=" + counter + ")", e);
        }
        catch (ExecutionException e)
        {
          logger.debug("Execution error for: " + handle + " (counter=" + counter + ")", e);
        }
        catch (CancellationException e)
        {
          logger.debug("operation cancelled while waiting " + handle + " (counter=" + counter + ")", e);
        }
      }
    }


    /**
     * Locked on this object because both the waiting thread and every task's end notifier call it;
     * this keeps two callers from submitting the same sink.
     */
    private synchronized void submitTasks()
    {
      if (logger.isTraceEnabled())
      {
        logger.trace("submitTasks: maxPoolSize=" + executor.getMaximumPoolSize() + ", active=" + executor.getActiveTasks() + ", queued="
            + executor.getQueuedTasksCount() + ", aborted=" + aborted + " (counter=" + counter + ")");
      }
      // Submits nothing while the executor still has queued tasks. The next task to finish calls
      // this again and retries.
      if (!aborted && executor.getQueuedTasksCount() <= 0)
      {
        List<TargetID> sinks;
        synchronized (graph)
        {
          sinks = graph.getIndependentTargets();
        }
        if (logger.isTraceEnabled())
        {
          logger.trace("SubmitTasks current sink list: " + StringUtils.join(sinks));
        }
        for (TargetID sink : sinks)
        {
          if (aborted)
            return;
          // A sink stays in the graph until its task ends, so it shows up again on later calls and
          // must be skipped once submitted.
          if (!submited.containsKey(sink))
          {
            // A sink that has no operation (a copied parent) gets one built through
            // createOperation.
            TargetOperation operation = getOperation(sink);
            // A target with no instance gets no task and stays in the graph; it is looked up again
            // on each call.
            if (operation != null)
            {
              submitTask(operation);
            }
          }
        }
        // An empty graph means every task's notifier has removed its target, so the child tracker
        // is detached and the parent's description stops listing it.
        if (graph.getSize() == 0)
        {
          DiagEventsManager.getInstance().checkEvent("TM_EndCurOper", "OPER_ID", tracker.getOperId(), "OPER_DESC", tracker.getOperationDesc());
          parentTracker.resetChildOperation();

          if (logger.isDebugEnabled())
          {
            TargetOperationTracker localCurTargetOperation = curTargetOperation; // Take a thread safe copy
            if (localCurTargetOperation == null)
            {
              logger.debug("Current operation is null at the end of DP execution (counter=" + counter + ")");
            }
            else if (localCurTargetOperation != parentTracker)
            {
              logger.debug("Current operation (" + localCurTargetOperation.getOperId() + ") is different than the expected parent ("
                  + parentTracker.getOperId() + ") at the end of DP execution (counter=" + counter + ")");
            }
          }
        }
      }
    }


    private TargetOperation getOperation(TargetID targetId)
    {
      TargetOperation result = operationMap.get(targetId);
      if (result == null)
      {
        result = createOperation(targetId);
      }
      return result;
    }


    /**
     * Builds a recalculation for a target that entered the graph only as a dependency. Its static
     * part is saved first, and the operation is stored so that later lookups and the final
     * markOperationsComplete include it.
     */
    private TargetOperation createOperation(TargetID id)
    {
      TargetInstanceImpl oldTarget = (TargetInstanceImpl) targetMap.get(id);
      if (oldTarget != null)
      {
        SavedTargetOperation savedTarget = new SavedTargetOperation(id, oldTarget.getInstance(), oldTarget, true, null,
            OperationType.SAVE_TARGET_DEPENDENT);
        logger.info("Recalculation target [" + id + "] dynamic properties because of dependent target change");
        TargetEventManager.getInstance().addEvent(id, TargetEventManager.LEVEL.INFO, "TE31");
        saveTargetsStatic(Collections.singletonList(savedTarget), true, false);
        operationMap.put(id, savedTarget);
        return savedTarget;
      }
      else if (logger.isDebugEnabled())
      {
        logger.debug("Couldn't find target instance for [" + id + "] when trying to create an operation for it (counter=" + counter + ")");
      }
      return null;
    }


    private void submitTask(final TargetOperation operation)
    {
      final TargetInstanceImpl target = operation.getNewTarget();
      // A missing new target means nothing is submitted or recorded in submited for this
      // operation.
      if (target == null)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Skipping submission of operation " + operation + " as target is null (target=" + target + ", counter=" + counter + ")");
        }
        return;
      }
      LoadTargetDynamicAction action = new LoadTargetDynamicAction(operation);
      SessionBasedTask calcTargetTask = new SessionBasedTask("CDynamic:" + operation.getID(), action);
      if (logger.isDebugEnabled())
      {
        logger.debug("Submiting DP task " + calcTargetTask + " (counter=" + counter + ")");
      }

      // The notifier removes the finished target before calling submitTasks, so targets that were
      // waiting on it already count as independent on that call.
      TaskFuture<Void> handle = executor.submit(calcTargetTask, new TaskNotifier<Void>()
      {
        @Override
        public void endExecute(Task<Void> task)
        {
          synchronized (graph)
          {
            graph.removeTarget(operation.getID());
          }
          tracker.removeActiveOperation(operation);
          submitTasks();
        }
      }, false);

      synchronized (submited)
      {
        // Recording the future is what makes submitTasks skip this target from now on.
        submited.put(operation.getID(), handle);
        tracker.addActiveOperation(operation);
      }
      if (logger.isTraceEnabled())
      {
        logger.trace("Submited a DYNAMIC_PROPS task: " + calcTargetTask.getName());
      }
    }


    /**
     * Sums the per-type load timeouts over all sub-graph targets on top of a 5 s base; a target of
     * unknown type adds 1 s. For example, two targets of a 10 s type plus one unknown give
     * 5+10+10+1=26.
     */
    private int calculateTimeout()
    {
      if (disableGlobalTOForDP.get())
      {
        return Integer.MAX_VALUE;
      }

      int timeoutInSec = 5;
      for (TargetID targetId : graph.getTargets())
      {
        TargetType type = getTargetType(targetId.getTypeName());
        if (type != null)
        {
          timeoutInSec += type.getDynamicPropsLoadTimeout();
        }
        else
        {
          timeoutInSec += 1;
        }
      }
      return timeoutInSec;
    }
  }

  /**
   * Progress counter for one operation; a child tracker links a nested sub-operation, and
   * descriptions follow that chain.
   */
  private static class TargetOperationTracker
  {
    private static final String OPERATION_TRACKER_FORMAT = "%1$s (total operations: %2$d, finished: %3$d)";

    private static final String OPERATION_TRACKER_FORMAT_WITH_ACTIVE = "%1$s (total operations: %2$d, active: %3$d, finished: %4$d)";

    private static final int NA_NUMBER_ACTIVE = -1;

    /**
     * Shared by all trackers, so ids are numbered in creation order across every base, for example
     * DPC7.
     */
    private static int count = 0;

    private int totalOperationNum;

    private String operationDesc;

    private int numFinished;

    private String operId;

    private TargetOperationTracker child;


    public TargetOperationTracker(int totalOperationNum, String operationDesc, String idBase)
    {
      this.totalOperationNum = totalOperationNum;
      this.operationDesc = operationDesc;
      // A null base falls back to the "ID" prefix.
      this.operId = idBase == null ? "ID" + (++count) : idBase + (++count);
    }


    public String getOperId()
    {
      return operId;
    }


    public int getTotalOperationNum()
    {
      return totalOperationNum;
    }


    public int getNumFinished()
    {
      return numFinished;
    }


    public synchronized void setChildOPeration(TargetOperationTracker child)
    {
      this.child = child;
    }


    public synchronized void resetChildOperation()
    {
      setChildOPeration(null);
    }


    public synchronized void reportOperFinished()
    {
      numFinished++;
    }


    public String getOperationDesc()
    {
      return getOperationDescImpl(0);
    }


    @Override
    public String toString()
    {
      return "Operation [operId=" + operId + ", operationDesc=" + operationDesc + ", totalOperationNum=" + totalOperationNum + ", numFinished="
          + numFinished + ", child=" + child + "]";
    }


    /**
     * Walks the child chain recursively, putting each child on a new line with an indent of
     * level*2 characters, so deeper children sit further right.
     */
    protected String getOperationDescImpl(int level)
    {
      String desc = computeSelfDesc();
      // Local copy because resetChildOperation may clear the field between the null check and its
      // use.
      TargetOperationTracker localChild = child;
      if (localChild != null)
      {
        level++;
        String indent = StringUtils.rpad(null, level * 2, '-') + "> ";
        desc += StringUtils.NL + indent + localChild.getOperationDescImpl(level);
      }
      return desc;
    }


    protected String computeSelfDesc()
    {
      String desc;
      int numActiveOperations = getNumActiveOperations();
      // A negative count selects the format without the active column. The base class gives 1 when
      // it has a child and -1 when it has none. The subclass gives a set size, which is never
      // negative.
      if (numActiveOperations >= 0)
      {
        desc = String.format(OPERATION_TRACKER_FORMAT_WITH_ACTIVE, operationDesc, totalOperationNum, numActiveOperations, numFinished);
      }
      else
      {
        desc = String.format(OPERATION_TRACKER_FORMAT, operationDesc, totalOperationNum, numFinished);
      }
      return desc;
    }


    protected synchronized int getNumActiveOperations()
    {
      if (child != null)
      {
        return 1;
      }
      return NA_NUMBER_ACTIVE;
    }
  }

  static class TargetActiveOperationsTracker extends TargetOperationTracker
  {
    private static final String ACTIVE_OPERATION_FORMAT = "\t%1$s - %2$s running for %3$d seconds";

    /**
     * Locked on the set itself; getActiveOperations returns this same set, not a copy.
     */
    private Set<TargetOperation> activeOperations = new HashSet<TargetManager.TargetOperation>();


    public TargetActiveOperationsTracker(int totalOperationNum, String operationDesc, String idBase)
    {
      super(totalOperationNum, operationDesc, idBase);
    }


    public Set<TargetOperation> getActiveOperations()
    {
      return activeOperations;
    }


    @Override
    protected int getNumActiveOperations()
    {
      return activeOperations.size();
    }


    public void addActiveOperation(TargetOperation operation)
    {
      synchronized (activeOperations)
      {
        activeOperations.add(operation);
      }
    }


    public void removeActiveOperation(TargetOperation operation)
    {
      synchronized (activeOperations)
      {
        activeOperations.remove(operation);
        // The finished count rises even when the operation was not in the set.
        reportOperFinished();
      }
    }


    @Override
    protected String computeSelfDesc()
    {
      StringBuilder builder = new StringBuilder(super.computeSelfDesc());
      // The set lock is held for both the listing and the executor dump, so additions and removals
      // wait until the text is built.
      synchronized (activeOperations)
      {
        builder.append(StringUtils.NL);
        builder.append(StringUtils.NL);
        builder.append("Current target operations in progress");
        builder.append(StringUtils.NL);
        builder.append("-------------------------------------");
        builder.append(StringUtils.NL);

        for (TargetOperation targetOperation : activeOperations)
        {
          // Each line shows the target id, the operation name and its duration in seconds.
          builder.append(String.format(ACTIVE_OPERATION_FORMAT, targetOperation.getID(), targetOperation.getName(), targetOperation.getDuration()));
          builder.append(StringUtils.NL);
        }

        dumpDPExecutor(builder);
      }
      return builder.toString();
    }


    private void dumpDPExecutor(StringBuilder builder)
    {
      // Lists the tasks this executor reports as running, with each task's begin time, below the
      // operation list.
      TaskExecutor dpExecutor = TaskExecutors.getExecutor(TaskExecutors.DYNAMIC_PROPS2);
      Collection<TaskFuture<?>> runningTasks = dpExecutor.getRunningTasks();
      builder.append(StringUtils.NL);
      builder.append("Dynamic property executor tasks running");
      builder.append(StringUtils.NL);
      builder.append("------------------------------");
      builder.append(StringUtils.NL);
      dumpTasks(builder, runningTasks);
    }


    private void dumpTasks(StringBuilder builder, Collection<TaskFuture<?>> tasks)
    {
      for (TaskFuture<?> task : tasks)
      {
        String taskName = task.getName();
        String beginTime = GeneralUtils.getTimestamp("yyyy-MM-dd HH:mm:ss z", task.getBeginTime());
        builder.append("\tTaskName = " + taskName + " submitted at " + beginTime);
        builder.append(StringUtils.NL);
      }
    }
  }
}
