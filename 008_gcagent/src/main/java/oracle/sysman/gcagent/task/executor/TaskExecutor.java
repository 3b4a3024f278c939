/*
 * Runs tasks on a fixed pool of daemon threads. submit hands back the task's future and calls the
 * notifier once the task has ended; cancelAll cancels the queued and running tasks.
 */
package oracle.sysman.gcagent.task.executor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.sysman.gcagent.task.CurrentTask;
import oracle.sysman.gcagent.task.Task;
import oracle.sysman.gcagent.task.TaskFuture;
import oracle.sysman.gcagent.task.TaskManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Runs tasks on a fixed pool of daemon threads and keeps each submitted task's future in two sets,
 * queued and running, both guarded by this executor's monitor. submit wraps a task in a Future
 * whose body makes that future the current task, records the run's time in the task's account and
 * logs a failure if asked. The Future moves itself from queued to running when a thread takes it,
 * and its done hook tells the notifier. cancelAll, getRunningTasks and shutdown work from copies
 * of these sets taken under the lock.
 */
public class TaskExecutor
{
  private static final Logger logger = LoggingManager.getLogger(TaskExecutor.class);

  private final String name;

  private final ThreadPoolExecutor pool;

  /**
   * Futures submitted but not yet taken by a thread, in submit order; a future leaves this set in
   * run or, when it is cancelled first, in done.
   */
  private final Set<Future<?>> queued = new LinkedHashSet<Future<?>>();

  /**
   * Futures whose run is in progress; cancelAll cancels these after the queued ones.
   */
  private final Set<Future<?>> running = new LinkedHashSet<Future<?>>();

  /**
   * The future of one submitted task; cancelling it also cancels the task's own work.
   */
  private class Future<T> extends FutureTask<T> implements TaskFuture<T>
  {
    private final Task<T> task;

    private final TaskNotifier<T> notifier;

    Future(final Task<T> task, TaskNotifier<T> notifier, Callable<T> body)
    {
      super(body);
      this.task = task;
      this.notifier = notifier;
    }

    /**
     * Set just before the body runs, so it stays null while the future waits; the body reads it to
     * time the run.
     */
    private volatile Date beginTime;

    @Override
    public Task<T> getTask()
    {
      return task;
    }

    @Override
    public String getName()
    {
      return String.valueOf(task.getName());
    }

    @Override
    public Date getBeginTime()
    {
      return beginTime;
    }

    @Override
    public void run()
    {
      synchronized (TaskExecutor.this)
      {
        // Both moves happen under one lock, so a snapshot never sees this future in both sets at
        // once.
        queued.remove(this);
        running.add(this);
      }
      beginTime = new Date();
      try
      {
        // A future cancelled while queued still gets here when a pool thread takes it;
        // FutureTask.run then does nothing, and done was already called by the cancel.
        super.run();
      }
      finally
      {
        synchronized (TaskExecutor.this)
        {
          running.remove(this);
        }
      }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
      // The task's own cancel is called first and whatever the future's state, so work the task
      // does apart from this thread is told to stop too.
      task.cancel();
      return super.cancel(mayInterruptIfRunning);
    }

    @Override
    protected void done()
    {
      synchronized (TaskExecutor.this)
      {
        // Drops a future that was cancelled before a thread took it; for one that ran, run already
        // removed it.
        queued.remove(this);
      }
      if (notifier != null)
      {
        // A failing notifier is caught and logged, so its exception never leaves done.
        try
        {
          notifier.endExecute(task);
        }
        catch (Throwable e)
        {
          logger.error("Notifier of task " + task.getName() + " failed", e);
        }
      }
    }

    @Override
    public String toString()
    {
      return task.toString();
    }
  }

  public TaskExecutor(String name, int poolSize)
  {
    this.name = name;
    final AtomicInteger count = new AtomicInteger();
    // Core and maximum size are equal, so the pool grows to poolSize threads and no further, and
    // the unbounded queue holds the rest. Threads are named after the executor with a running
    // count, e.g. DynamicProps-1.
    pool = new ThreadPoolExecutor(poolSize, poolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
      Thread t = new Thread(r, name + "-" + count.incrementAndGet());
      t.setDaemon(true);
      return t;
    });
  }

  /**
   * Queues the task; the notifier (may be null) is told when it has ended.
   * 
   * @param logFailure true to log a failure of the task here
   */
  public <T> TaskFuture<T> submit(final Task<T> task, TaskNotifier<T> notifier, final boolean logFailure)
  {
    // The body needs its own future to push as the current task and to read the begin time, but
    // the future is built from the body, so a one-slot array carries it in; it is filled before
    // execute, so before the body can run.
    final Future<?>[] self = new Future<?>[1];
    Future<T> future = new Future<T>(task, notifier, new Callable<T>()
    {
      @Override
      public T call() throws Exception
      {
        CurrentTask.push(self[0]);
        try
        {
          return task.call();
        }
        catch (Exception e)
        {
          if (logFailure)
            logger.error("Task " + task.getName() + " failed", e);
          // Rethrown so the future completes with the failure and get reports it.
          throw e;
        }
        finally
        {
          CurrentTask.pop();
          // The time runs from beginTime, set in run, to the end of the body, so queue wait is
          // left out; e.g. begun at 1000 ms and ended at 1450 ms records 450 ms.
          if (task.getName() != null && self[0].getBeginTime() != null)
            TaskManager.INSTANCE.accountOf(task.getName())
                .recordExecution(System.currentTimeMillis() - self[0].getBeginTime().getTime());
        }
      }
    });
    self[0] = future;
    synchronized (this)
    {
      // Added before execute, so run, which removes it, cannot come before the add and leave a
      // stale entry.
      queued.add(future);
    }
    pool.execute(future);
    return future;
  }

  /**
   * Cancels every queued and running task.
   */
  public void cancelAll(boolean mayInterruptIfRunning)
  {
    // Copies are taken because cancel calls done, which changes queued under the same lock; queued
    // goes first, so a future moving to running between the copies is still in the first.
    for (Future<?> future : snapshot(queued))
      future.cancel(mayInterruptIfRunning);
    for (Future<?> future : snapshot(running))
      future.cancel(mayInterruptIfRunning);
  }

  private synchronized Collection<Future<?>> snapshot(Set<Future<?>> set)
  {
    return new ArrayList<Future<?>>(set);
  }

  public Collection<TaskFuture<?>> getRunningTasks()
  {
    return new ArrayList<TaskFuture<?>>(snapshot(running));
  }

  public int getMaximumPoolSize()
  {
    return pool.getMaximumPoolSize();
  }

  public synchronized int getActiveTasks()
  {
    return running.size();
  }

  /**
   * Cancels what is queued and running and lets the threads end.
   */
  public void shutdown()
  {
    cancelAll(true);
    // Queued futures stay in the pool's queue as cancelled ones and are run out as no-ops before
    // the threads end.
    pool.shutdown();
  }

  public synchronized int getQueuedTasksCount()
  {
    return queued.size();
  }

  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return "TaskExecutor [" + name + "]";
  }

  /**
   * Queues the task with no notifier; a failure of the task is logged here.
   */
  public <T> TaskFuture<T> submit(Task<T> task)
  {
    return submit(task, null, true);
  }
}
