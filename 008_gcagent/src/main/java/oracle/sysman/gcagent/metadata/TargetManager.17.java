/*
 * Coordinates work on monitored targets: it records the operation running on each target, replays
 * dynamic-property recalculations at planned times on a background thread, publishes diagnostic
 * metrics, and looks up host credentials for remote targets. A RetryDPSchedule goes to
 * dpScheduler.schedule, which queues it by due time and starts the worker thread on first use. The
 * thread waits until the head entry is due, then executeRetry takes the targets write lock and
 * gathers every other entry that is due. executeRecalc then drops targets that already have a
 * recalculation or dynamic load in targetOperationMap and passes the rest to
 * recalculateDynamicImpl. The queue is guarded by its own monitor, the scheduler flags by the
 * scheduler's monitor, and each entry's state by the entry itself.
 */
package oracle.sysman.gcagent.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.offline.Offlineable;
import oracle.sysman.gcagent.metadata.impl.TargetInstanceImpl;
import oracle.sysman.gcagent.metadata.targetevent.TargetEventManager;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentProgress;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.system.ThreadManager;

public class TargetManager extends TMComponent implements Offlineable, TMComponentProgress
{

  private static Logger logger = LoggingManager.getLogger(TargetManager.class);

  /**
   * Holds the operation currently running on each target. executeRecalc reads it while holding the
   * write lock, and skips any target whose entry is RECALC_TARGET or LOAD_TARGET_DYNAMIC.
   */
  private Map<TargetID, TargetOperation> targetOperationMap = new HashMap<TargetID, TargetOperation>();

  /**
   * The one scheduler instance. Its worker thread is not created here but on the first call to
   * schedule.
   */
  private DPRetryScheduler dpScheduler = new DPRetryScheduler();

  /**
   * Kinds of per-target operation. Of these, the shown code checks only RECALC_TARGET and
   * LOAD_TARGET_DYNAMIC, when it prunes recalculation batches.
   */
  public enum OperationType
  {
    LOAD_TARGET_STATIC, LOAD_TARGET_DYNAMIC, ADD_TARGET, RECALC_TARGET, SAVE_TARGET_DEPENDENT, SAVE_TARGET_NEW_ASSOC, RETRY_TARGET
  }

  /**
   * Lifecycle of a queued entry. schedule moves NEW to SCHEDULED; executeRetry's drain loop sets
   * EXECUTE or NOT_EXECUTED; cancel sets CANCELLED unless the entry is already EXECUTE.
   */
  private enum RetryDPScheduleState
  {
    NEW, SCHEDULED, EXECUTE, CANCELLED, NOT_EXECUTED
  }


  /**
   * Flags that every recalculation request carries, and that executeRecalc copies onto the pruned
   * operations it builds.
   */
  private static class BaseRecalcOperation
  {
    private boolean externalRecalc;
    private boolean retry;

    public BaseRecalcOperation(boolean externalRecalc, boolean retry)
    {
      this.externalRecalc = externalRecalc;
      this.retry = retry;
    }

    public boolean isExternalRecalc()
    {
      return externalRecalc;
    }

    /**
     * @return <code>true</code> indicates this dynamic properties recalculation
     *         op is running because of retry logic.
     */
    public boolean isRetry()
    {
      return retry;
    }
  }


  /**
   * One recalculation request covering a group of targets. The varargs array is stored as given,
   * so if a caller passes an array and changes it later, the change shows through getTargetIds.
   */
  private static class RecalcOperation extends BaseRecalcOperation
  {
    private TargetID[] targetIds;

    /**
     * @param externalRecalc true if the recalculation was requested by an external
     *                       component.
     */
    public RecalcOperation(boolean externalRecalc, boolean retry, TargetID... targetIds)
    {
      super(externalRecalc, retry);
      this.targetIds = targetIds;
    }

    public TargetID[] getTargetIds()
    {
      return targetIds;
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + " [" + getDesc() + "]";
    }

    /**
     * Subclasses override this to add fields, and toString picks them up without being overridden
     * itself.
     */
    protected String getDesc()
    {
      return "targetIds=" + Arrays.toString(targetIds) + ", externalRecalc=" + isExternalRecalc() + ", retry=" + isRetry();
    }
  }

  /**
   * A recalculation due at an absolute time in milliseconds, with a mutable state. compareTo
   * orders entries by that time, so the PriorityQueue head is always the earliest entry.
   */
  private static class RetryDPSchedule extends RecalcOperation implements Comparable<RetryDPSchedule>
  {

    private long schedule;
    private RetryDPScheduleState state = RetryDPScheduleState.NEW;

    /**
     *
     * @param schedule
     *          schedule execution time in milliseconds (e.g, given by
     *          {@link System#currentTimeMillis()}); a value not above zero
     *          means now.
     * @param externalRecalc
     *          true if the recalculation was requested by an external
     *          component.
     */
    public RetryDPSchedule(long schedule, boolean externalRecalc, boolean retry, TargetID... targetIds)
    {
      super(externalRecalc, retry, targetIds);
      // A non-positive time is replaced by the current clock, so the entry is due at once. For
      // example, 0 or -5 both become now.
      if (schedule <= 0)
      {
        schedule = System.currentTimeMillis();
      }
      this.schedule = schedule;
    }

    /**
     *
     * @param interval
     *          the scheduled time as an interval (e.g. 10 minutes after current
     *          time)
     * @param unit
     *          the interval unit
     * @param externalRecalc
     *          true if the recalculation was requested by an external
     *          component.
     */
    public RetryDPSchedule(long interval, TimeUnit unit, boolean externalRecalc, boolean retry, TargetID... targetIds)
    {
      super(externalRecalc, retry, targetIds);
      GeneralUtils.checkNullArg(unit, "Null TimeUnit");
      // Adds the interval, converted to milliseconds, to the current clock. For example, 10
      // MINUTES gives now + 600000. A null unit is rejected before the conversion.
      schedule = System.currentTimeMillis() + unit.toMillis(interval);
    }

    /**
     * Synchronized on the entry, the same monitor that run and executeRetry hold while they read
     * its state, so a cancel either happens wholly before their check or wholly after it. A
     * cancelled entry stays in the queue until it reaches the head, where run discards it. A
     * request to cancel an entry already at EXECUTE is logged and ignored.
     */
    public synchronized void cancel()
    {
      if (state == RetryDPScheduleState.EXECUTE)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Request to cancel " + getClass().getSimpleName() + " but it is already at status " +
              RetryDPScheduleState.EXECUTE + " (" + this + ")");
        }
        return;
      }
      setState(RetryDPScheduleState.CANCELLED);
    }

    /**
     * Not synchronized. Callers that need the state and the time to agree, such as schedule and
     * run, hold the entry's monitor themselves.
     */
    public RetryDPScheduleState getState()
    {
      return state;
    }

    public synchronized void setState(RetryDPScheduleState state)
    {
      this.state = state;
    }

    @Override
    public int hashCode()
    {
      // XORs the high and low 32 bits of the time into an int. This agrees with equals, which
      // compares only the time, so two entries due in the same millisecond are equal whatever
      // their targets.
      return (int) (schedule ^ (schedule >>> 32));
    }

    @Override
    public boolean equals(java.lang.Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      RetryDPSchedule other = (RetryDPSchedule) obj;
      if (schedule != other.schedule)
        return false;
      return true;
    }

    public long getSchedule()
    {
      return schedule;
    }

    @Override
    protected String getDesc()
    {
      return super.getDesc() + ", state=" + getState() + ", schedule=" + getSchedule() + " (" + GeneralUtils.getTimestamp(schedule) + ")";
    }


    /**
     * Always true here. If it returns false, executeRetry marks the entry NOT_EXECUTED and leaves
     * it out of the batch.
     */
    public boolean preExecuteCheck()
    {
      return true;
    }

    /**
     * Always true here. When it is true, schedule posts a TE19 INFO target event for each target
     * in the entry.
     */
    public boolean publishTargetEvent()
    {
      return true;
    }

    @Override
    public int compareTo(RetryDPSchedule o)
    {
      assert (o != null);
      // Returns the difference of the due times cast to int, so the earlier entry sorts first. For
      // example, 1000 against 1500 gives -500.
      return (int) (schedule - o.schedule);
    }
  }

  /**
   * A single worker thread that sleeps on the queue monitor until the head entry is due. started
   * means a thread has been created but has not yet entered run; running is true while run is
   * active; stopped is set once by stop and never cleared. run holds queue and then an entry, and
   * executeRetry does the same, so both take the monitors in one order.
   */
  private class DPRetryScheduler implements Runnable
  {
    private PriorityQueue<RetryDPSchedule> queue = new PriorityQueue<RetryDPSchedule>();
    private boolean running;
    private boolean started;
    private boolean stopped;
    private Thread thread;

    public void schedule(RetryDPSchedule retry)
    {
      synchronized (this)
      {
        // Once the scheduler is stopped, requests are dropped without notice and the entry stays
        // NEW.
        if (stopped)
        {
          return;
        }
      }
      synchronized (retry)
      {
        // An entry can be scheduled only once. Scheduling it a second time, or after it was
        // cancelled, throws.
        if (retry.getState() != RetryDPScheduleState.NEW)
        {
          throw new IllegalStateException("The retry schedule " + retry + " is already scheduled or cancelled");
        }
        retry.setState(RetryDPScheduleState.SCHEDULED);
      }
      synchronized (this)
      {
        // Checking both flags keeps to one thread: started covers the gap between thread.start and
        // run setting running, and run clears started once it is running.
        if (!running && !started)
        {
          thread = ThreadManager.getInstance().newThread(this, getClass().getSimpleName());
          thread.start();
          started = true;
        }
      }
      synchronized (queue)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(getClass().getSimpleName() + ".schedule " + retry);
        }
        queue.offer(retry);
        // The waiting thread bases its timeout on the old head, so it is woken only when the new
        // entry becomes the head. An entry due later than the head does not change how long it
        // should wait.
        if (queue.peek() == retry)
        {
          // wake up the thread waiting on the queue
          if (logger.isDebugEnabled())
          {
            logger.debug(getClass().getSimpleName() + ".schedule head of queue was updated");
          }
          queue.notifyAll();
        }

        // The event text shows "NOW" when the due time has already passed, and the formatted due
        // time otherwise.
        String atStr = "NOW";
        if (System.currentTimeMillis() < retry.getSchedule())
        {
          atStr = GeneralUtils.getTimestamp(retry.getSchedule());
        }

        if (retry.publishTargetEvent())
        {
          TargetID[] targetIds = retry.getTargetIds();
          for (int i = 0; i < targetIds.length; i++)
          {
            TargetEventManager.getInstance().addEvent(targetIds[i], TargetEventManager.LEVEL.INFO, "TE19", atStr);
          }
        }
      }
    }

    @Override
    public void run()
    {
      synchronized (this)
      {
        running = true;
        started = false;

        if (logger.isDebugEnabled())
        {
          logger.debug(getClass().getSimpleName() + ": Started");
        }
      }

      try
      {
        // Runs until stop sets the flag. Each pass looks at the head entry again, because a wait
        // can end on a timeout, on a new head or on stop.
        while (!stopped)
        {
          try
          {
            RetryDPSchedule retry;
            boolean executeRetry;

            synchronized (queue)
            {
              while (queue.isEmpty() && !stopped)
              {
                // Waits with no time limit while the queue is empty. It is woken by notifyAll in
                // schedule or in stop.
                queue.wait();
              }
              if (stopped)
              {
                break;
              }

              // Uses peek, not poll, so the entry stays queued while the thread waits. If an
              // earlier entry arrives meanwhile, it simply becomes the head that is examined next.
              retry = queue.peek();
              if (logger.isDebugEnabled())
              {
                logger.debug(getClass().getSimpleName() + ": head=" + retry);
              }
              long currentTime;
              long executionTime;
              synchronized (retry)
              {
                if (retry.getState() == RetryDPScheduleState.CANCELLED)
                {
                  // A cancelled head is removed here and never runs. Cancelled entries further
                  // back are handled only when they reach the head.
                  queue.poll();
                  continue;
                }
                currentTime = System.currentTimeMillis();
                executionTime = retry.getSchedule();
                executeRetry = executionTime <= currentTime;
              }
              if (logger.isDebugEnabled())
              {
                logger.debug(getClass().getSimpleName() + ": currentTime=" + currentTime + ", executionTime=" + executionTime + ", executeRetry=" +
                    executeRetry + ", waitTime=" + (executionTime - currentTime));
              }

              if (!executeRetry)
              {
                // A timed wait until the head is due. For example, a head due at 10000 with the
                // clock at 9200 waits 800 ms and then loops to examine the head again.
                queue.wait(executionTime - currentTime);
              }
            }

            if (executeRetry)
            {
              // Called after the queue monitor is released, so schedule can keep adding entries
              // while the write lock is being acquired.
              executeRetry(retry);
            }
          }
          catch (InterruptedException e)
          {
            // do nothing
          }
        }
      }
      finally
      {
        // Clears running even when an Error escapes from executeRetry and ends the thread.
        synchronized (this)
        {
          running = false;

          if (logger.isDebugEnabled())
          {
            logger.debug(getClass().getSimpleName() + ": Exit");
          }
        }
      }
    }

    /**
     * Only sets the flag and wakes a thread waiting on the queue. A recalculation already in
     * progress runs to its end before the loop sees the flag, and entries still queued are left
     * where they are.
     */
    public synchronized void stop()
    {
      stopped = true;
      synchronized (queue)
      {
        queue.notifyAll();
      }
      if (logger.isDebugEnabled())
      {
        logger.debug(getClass().getSimpleName() + ": Stopped");
      }
    }

    /**
     * Removes only entries whose target array holds exactly this one id; entries that group
     * several targets are kept. Returns the number removed, and 0 for a null id. Removed entries
     * keep their current state.
     */
    public int remove(TargetID id)
    {
      if (id == null)
      {
        return 0;
      }
      int result = 0;
      synchronized (queue)
      {
        Iterator<RetryDPSchedule> itr = queue.iterator();
        while (itr.hasNext())
        {
          RetryDPSchedule entry = itr.next();
          TargetID[] targetIds = entry.getTargetIds();
          if (targetIds.length == 1 && id.equals(targetIds[0]))
          {
            itr.remove();
            ++result;
          }
        }
      }
      return result;
    }

    public Collection<RetryDPSchedule> getRetries()
    {
      synchronized (queue)
      {
        // A snapshot copy taken under the queue lock. It follows PriorityQueue iteration order,
        // which is not sorted by due time.
        return new ArrayList<RetryDPSchedule>(queue);
      }
    }

    /**
     * Holds the targets write lock for the whole batch, and in finally always clears
     * curTargetOperation and unlocks.
     */
    private void executeRetry(RetryDPSchedule retry)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(getClass().getSimpleName() + ": execute is grabbing the write lock");
      }
      lockTargetsForWrite();
      try
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(getClass().getSimpleName() + ": execute got the write lock");
        }

        // Installs a tracker for this batch as the current top-level operation. The finally block
        // resets curTargetOperation to null.
        createNewTopLevelOperation(new TargetOperationTracker(1, "Recalculate Dynamic Properties", "RDP"));

        List<RecalcOperation> recalcOPerations = new ArrayList<RecalcOperation>();

        recalcOPerations.add(retry);

        // The clock is read once, so only entries due by this moment join the batch. Entries that
        // fall due later wait for the next pass of run.
        long currentTime = System.currentTimeMillis();
        // scan the queue for other retries, whose execution time is passed
        synchronized (queue)
        {
          // The queue is ordered by time, so the drain stops at the first entry not yet due. For
          // example, with entries due at 100, 200 and 500 and the clock at 300, the first two are
          // taken and 500 stays queued.
          while (!queue.isEmpty())
          {
            RetryDPSchedule curRetry = queue.peek();
            synchronized (curRetry)
            {
              if (curRetry.getSchedule() <= currentTime)
              {
                queue.poll();
                if (curRetry.preExecuteCheck())
                {
                  recalcOPerations.add(curRetry);
                  curRetry.setState(RetryDPScheduleState.EXECUTE);
                }
                else
                {
                  curRetry.setState(RetryDPScheduleState.NOT_EXECUTED);
                }
              }
              else
              {
                break;
              }
            }
          }
        }

        executeRecalc(recalcOPerations);
      }
      finally
      {
        curTargetOperation = null;
        unlockTargets();
      }
    }

    /**
     * Prunes the batch, runs one combined recalculation and logs each failure. Exceptions are
     * swallowed so the worker thread keeps running.
     */
    private void executeRecalc(List<RecalcOperation> operations)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(getClass().getSimpleName() + ": execute operations: " + operations);
      }
      List<TargetID> allTargets = new ArrayList<TargetID>();
      try
      {
        List<RecalcOperation> operationsToRecalc = new ArrayList<RecalcOperation>(operations.size());

        for (RecalcOperation operation : operations)
        {
          List<TargetID> targetsToRecalc = new ArrayList<TargetID>();

          TargetID[] targetIds = operation.getTargetIds();
          for (int i = 0; i < targetIds.length; i++)
          {
            TargetOperation tarOperation = targetOperationMap.get(targetIds[i]);
            // A target that already has a recalculation or dynamic load in progress is skipped,
            // and the skip is logged at info level.
            if (tarOperation != null &&
                (tarOperation.getType() == OperationType.RECALC_TARGET || tarOperation.getType() == OperationType.LOAD_TARGET_DYNAMIC))
            {
              logger.info("Skipping recalculation of target [" + targetIds[i] +
                  "] as a recalculation operation for the same target is already running");
            }
            else
            {
              targetsToRecalc.add(targetIds[i]);
              allTargets.add(targetIds[i]);
            }
          }
          // An operation whose targets were all skipped is dropped. The others are rebuilt as
          // plain RecalcOperations with the surviving targets and the original flags.
          if (!targetsToRecalc.isEmpty())
          {
            TargetID[] newTargetIds = targetsToRecalc.toArray(new TargetID[targetsToRecalc.size()]);
            RecalcOperation newOperation = new RecalcOperation(operation.isExternalRecalc(), operation.isRetry(), newTargetIds);
            operationsToRecalc.add(newOperation);
          }
        }

        if (logger.isDebugEnabled())
        {
          logger.debug(getClass().getSimpleName() + ": execute operations after prune: " + operationsToRecalc);
        }
        // If every target was pruned, nothing runs, and the finally block still logs completion.
        if (operationsToRecalc.isEmpty())
        {
          return;
        }

        RecalcOperation[] ops = operationsToRecalc.toArray(new RecalcOperation[operationsToRecalc.size()]);
        AddTargetResult[] result = recalculateDynamicImpl(false, 0, ops);

        // Reports each target's result separately: a NoSuchTargetException is logged at info level
        // as a target that no longer exists, and any other error is logged as a warning.
        for (int i = 0; i < result.length; i++)
        {
          if (result[i].getError() != null)
          {
            if (result[i].getError() instanceof NoSuchTargetException)
            {
              logger.info("Recalculation of target [" + result[i].getID() + "] failed (target no longer exist)");
            }
            else
            {
              logger.warn("Recaclculation of target [" + result[i].getID() + "] failed", result[i].getError());
            }
          }
        }
      }

      catch (Throwable e)
      {
        // Errors are rethrown after logging. Because run catches only InterruptedException, an
        // Error ends the worker thread through its finally block.
        logger.warn("Recaclculation of targets [" + allTargets + "] failed", e);
        // rethrow errors
        if (e instanceof Error)
        {
          throw (Error) e;
        }
      }
      finally
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(getClass().getSimpleName() + ": execute is done");
        }
      }
    }

  }

  /**
   * Publishes one row per pending scheduler entry. The values array is filled by position to match
   * the five columns.
   */
  private class DPRetrySchedulerMetric extends MetricProjection
  {
    private final MetricColDefn[] columns =
        new MetricColDefn[] { new MetricColDefn("Schedule", ColTypes.COLTYPES.DATE_TYPE.getInstance()),
            new MetricColDefn("State", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
            new MetricColDefn("IsExternal", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()),
            new MetricColDefn("IsRetry", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()),
            new MetricColDefn("TargetIds", ColTypes.COLTYPES.TARGETID_TYPE.getInstance(), true) };

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public String metricName()
    {
      return "TM_RecalcScheduler";
    }

    @Override
    public String metricComment()
    {
      return "List pending target dynamic properties recomputation";
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // Works from a snapshot, so rows are written without holding the queue lock.
      Collection<RetryDPSchedule> retries = dpScheduler.getRetries();
      for (RetryDPSchedule retry : retries)
      {
        java.lang.Object[] values = new java.lang.Object[5];
        values[0] = new Date(retry.getSchedule());
        values[1] = retry.getState();
        values[2] = retry.isExternalRecalc();
        values[3] = retry.isRetry();
        values[4] = retry.getTargetIds();
        fetch.row(values);
      }
    }
  }

  /**
   * Cleared to null by executeRetry, in finally, while the write lock is still held.
   */
  private TargetOperationTracker curTargetOperation;

  /**
   * History of lock requests, read by LockRequestMetric. It can be null, and the list itself is
   * the monitor used when it is copied.
   */
  private LinkedList<LockRequest> lockRequests;

  /**
   * Publishes one row per target returned by getTargets when called with all three arguments null.
   */
  private class TargetRemoteMetric extends MetricProjection
  {
    private final MetricColDefn[] columns =
        new MetricColDefn[] { new MetricColDefn("TargetId", ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
            new MetricColDefn("Remote", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()),
            new MetricColDefn("RemotelyMonitored", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()), };

    @Override
    public String metricName()
    {
      return "TargetRemoteStatus";
    }

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      List<TargetInstance> targets = TargetManager.getInstance().getTargets(null, null, null);

      for (TargetInstance targetInstance : targets)
      {
        java.lang.Object[] values = new java.lang.Object[columns.length];
        values[0] = targetInstance.getID();
        values[1] = targetInstance.isRemote();
        values[2] = targetInstance.isRemotelyMonitored();
        fetch.row(values);
      }
    }

    @Override
    public String metricComment()
    {
      return "Remote status of the target";
    }
  }

  /**
   * Labels for entries in the lock history. The Type column shows them through toString.
   */
  public static enum LOCK_REQUEST_TYPE
  {
    LOCK, LOCK_WITH_WAIT, UNLOCK
  }

  /**
   * Records the request type, the calling thread and the start time when it is built, so it must
   * be created on the thread that makes the request. endTimestamp stays 0 until updateEndTimestamp
   * is called.
   */
  private static class LockRequest
  {
    private long threadId;
    private String threadName;

    private long startTimestamp; // request start time
    private LOCK_REQUEST_TYPE requestType;

    private long endTimestamp; // request end time

    public LockRequest(LOCK_REQUEST_TYPE reqeustType)
    {
      this.requestType = reqeustType;
      startTimestamp = System.currentTimeMillis();
      Thread currentThread = Thread.currentThread();

      this.threadId = currentThread.getId();
      this.threadName = currentThread.getName();
    }

    public long getThreadId()
    {
      return threadId;
    }

    public String getThreadName()
    {
      return threadName;
    }

    public long getStartTimestamp()
    {
      return startTimestamp;
    }

    public long getEndTimestamp()
    {
      return endTimestamp;
    }

    public void updateEndTimestamp()
    {
      this.endTimestamp = System.currentTimeMillis();
    }

    public LOCK_REQUEST_TYPE getRequestType()
    {
      return requestType;
    }

    @Override
    public String toString()
    {
      return "LockRequest [requestType=" + requestType + ", startTimestamp=" + startTimestamp + ", endTimestamp=" + endTimestamp + ", threadId=" +
          threadId + ", threadName=" + threadName + "]";
    }
  }

  private class LockRequestMetric extends MetricProjection
  {
    private final MetricColDefn[] columns =
        new MetricColDefn[] { new MetricColDefn("Type", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
            new MetricColDefn("Requested", ColTypes.COLTYPES.MSEC_DATE_TYPE.getInstance()),
            new MetricColDefn("Fulfilled", ColTypes.COLTYPES.MSEC_DATE_TYPE.getInstance()),
            new MetricColDefn("Duration", ColTypes.COLTYPES.INTEGER_TYPE.getInstance()),
            new MetricColDefn("ThreadID", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
            new MetricColDefn("ThreadName", ColTypes.COLTYPES.STRING_TYPE.getInstance()), };

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    @Override
    public String metricName()
    {
      return "TM_LockRequestHistory";
    }

    @Override
    public String metricComment()
    {
      return "The history of the Target Manager lock requests";
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // Reads the field once into a local, so the null check and the copy below use the same list
      // even if the field is reassigned meanwhile.
      LinkedList<LockRequest> localLockRequests = lockRequests;
      if (localLockRequests == null)
      {
        return;
      }

      List<LockRequest> requests;

      // minimze the area where the list is locked.
      synchronized (localLockRequests)
      {
        // Copies the list under its lock, then writes the rows without holding it.
        requests = new ArrayList<LockRequest>(localLockRequests);

      }
      for (LockRequest request : requests)
      {

        java.lang.Object[] values = new java.lang.Object[6];

        values[0] = request.getRequestType().toString();
        values[1] = new Date(request.getStartTimestamp()); // requested;
        long endTimestamp = request.getEndTimestamp();
        // An endTimestamp of 0 means the request is still pending, so Fulfilled is null and
        // Duration is 0. Otherwise the duration is end minus start; for example, 1250 - 1000 gives
        // 250 ms.
        if (endTimestamp > 0)
        {
          values[2] = new Date(endTimestamp); // fulfilled;
          values[3] = request.getEndTimestamp() - request.getStartTimestamp(); // durationMSec;
        }
        else
        {
          values[2] = null; // no endTimestamp;
          values[3] = 0; // no endTimestamp;
        }
        values[4] = request.getThreadId(); // thread ID
        values[5] = request.getThreadName(); // thread Name
        fetch.row(values);
      }
    }
  }

  /**
   * Builds a host target ID from the given host name, looks it up without filtering, and returns
   * that host's HostCredsPrivMon credentials. It returns null when no such host target exists, and
   * a null host name is rejected.
   */
  public Credential getOnHostcreds(String onHost)
  {

    GeneralUtils.checkNullArg(onHost, "missing onHost");
    TargetInstance hostImpl = TargetManager.getInstance().getTargetNoFiltering(TargetID.generateID("host", onHost));
    if (hostImpl == null)
    {
      return null;
    }
    Credential creds = hostImpl.getCredentials("HostCredsPrivMon");
    return creds;

  }

  /**
   * True exactly when getOnHostCreds finds credentials, so a local target always gives false.
   */
  public boolean hasOnHostCreds(TargetInstance targetInstance)
  {
    return getOnHostCreds(targetInstance) != null;
  }

  /**
   * Returns null for a target that is not remote. A remote host target uses its own
   * HostCredsPrivMon credentials; any other remote target uses those of the host named by
   * getOnHost.
   */
  public Credential getOnHostCreds(TargetInstance targetInstance)
  {

    GeneralUtils.checkNullArg(targetInstance, "missing targetInstance");
    if (!targetInstance.isRemote())
    {
      return null;
    }

    Credential creds = null;

    TargetInstanceImpl target = (TargetInstanceImpl) targetInstance;

    String targetType = targetInstance.getType().getName();

    if (!targetType.equals("host"))
    {
      creds = getOnHostcreds(targetInstance.getOnHost());
    }
    else
    {
      creds = target.getCredentials("HostCredsPrivMon"); // for Host, onHost creds are it's own creds

    }
    return creds;
  }
}
