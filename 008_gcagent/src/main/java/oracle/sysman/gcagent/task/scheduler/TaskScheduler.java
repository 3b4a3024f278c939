/*
 * Runs task factories on their schedules: a timer thread waits for each due time, then the task
 * of the factory runs on the scheduler's task executor; when it has ended, the next run is
 * planned from the schedule, so the runs of one factory never overlap.
 */
package oracle.sysman.gcagent.task.scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.task.Task;
import oracle.sysman.gcagent.task.TaskFactory;
import oracle.sysman.gcagent.task.executor.TaskExecutor;
import oracle.sysman.gcagent.task.executor.TaskNotifier;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.system.ThreadManager;

/**
 * Runs task factories on their schedules with one timer thread and a task executor. schedule wraps
 * a factory in an Entry, which plans a timer delay from Schedule.getNext; when the delay fires,
 * the entry tells the schedule of the dispatch and submits a new task with itself as notifier.
 * Only when that task has ended is the next run planned, so runs of one factory never overlap.
 * entries holds the live entries and is locked on its own; an entry's own fields are guarded by
 * the entry's monitor.
 */
public class TaskScheduler
{
  private static final Logger logger = LoggingManager.getLogger(TaskScheduler.class);

  private final String name;

  private final ScheduledExecutorService timer;

  private final TaskExecutor executor;

  private final Set<Entry<?>> entries = new LinkedHashSet<Entry<?>>();

  public TaskScheduler(String name, int poolSize)
  {
    this.name = name;
    ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(1, ThreadManager.getInstance());
    // Cancelled timer waits leave the timer's queue at once instead of staying until their due
    // time.
    stpe.setRemoveOnCancelPolicy(true);
    this.timer = stpe;
    this.executor = new TaskExecutor(name, poolSize);
  }

  public <T> ScheduledTask schedule(TaskFactory<T> factory, Schedule schedule)
  {
    Entry<T> entry = new Entry<T>(factory, schedule);
    synchronized (entries)
    {
      entries.add(entry);
    }
    // Planned after the add, so an entry whose schedule has no run is removed from entries again
    // rather than left there.
    entry.planNext();
    return entry;
  }

  public Collection<ScheduledTask> getScheduledTasks()
  {
    synchronized (entries)
    {
      return new ArrayList<ScheduledTask>(entries);
    }
  }

  public void shutdown()
  {
    for (ScheduledTask task : getScheduledTasks())
      task.cancel();
    timer.shutdownNow();
    executor.shutdown();
  }

  public String toString()
  {
    return "TaskScheduler[" + name + "]";
  }

  private class Entry<T> implements ScheduledTask, Runnable, TaskNotifier<T>
  {
    private final TaskFactory<T> factory;

    private final Schedule schedule;

    /**
     * Null once cancelled or when the schedule has no more runs; getNextScheduledTime reports it.
     */
    private Date nextRun;

    private ScheduledFuture<?> timerFuture;

    private boolean cancelled = false;

    Entry(TaskFactory<T> factory, Schedule schedule)
    {
      this.factory = factory;
      this.schedule = schedule;
    }

    private synchronized void planNext()
    {
      // Cancel wins over the schedule, so a run that ends after cancel plans nothing and the entry
      // stays removed.
      nextRun = cancelled ? null : schedule.getNext();
      if (nextRun == null)
      {
        synchronized (entries)
        {
          entries.remove(this);
        }
        return;
      }
      // A time already past runs at once: e.g. a FixedPeriodSchedule with a 60 s period whose run
      // started at t=0 and ended at t=75 s gives a next time of t=60 s, so the delay is max(0,
      // -15000) = 0.
      long delay = Math.max(0, nextRun.getTime() - System.currentTimeMillis());
      timerFuture = timer.schedule(this, delay, TimeUnit.MILLISECONDS);
    }

    public void run()
    {
      synchronized (this)
      {
        // Only this check is under the lock; a cancel that comes after it still lets this one run
        // go ahead.
        if (cancelled)
          return;
      }
      try
      {
        schedule.taskDispatched();
        executor.submit(factory.newTask(), this, true);
      }
      catch (RuntimeException e)
      {
        logger.error("Cannot run the scheduled task " + factory.getName(), e);
        // When newTask or submit throws, no notifier call will come, so the next run is planned
        // here; the schedule was already told of the dispatch, so a OneTimeSchedule ends here.
        planNext();
      }
    }

    public void endExecute(Task<T> task)
    {
      // Called from the executor's done hook, also for a failed or cancelled task, so the chain of
      // runs goes on.
      schedule.taskCompleted();
      planNext();
    }

    public String getName()
    {
      return factory.getName();
    }

    public synchronized Date getNextScheduledTime()
    {
      return nextRun;
    }

    public synchronized boolean cancel()
    {
      boolean wasCancelled = cancelled;
      cancelled = true;
      // Not interrupting: a wait that already fired has only submitted the task, which runs to its
      // end.
      if (timerFuture != null)
        timerFuture.cancel(false);
      nextRun = null;
      synchronized (entries)
      {
        entries.remove(this);
      }
      // True only on the first cancel of this entry.
      return !wasCancelled;
    }

    public String toString()
    {
      return "ScheduledTask[" + factory.getName() + ", next=" + nextRun + "]";
    }
  }
}
