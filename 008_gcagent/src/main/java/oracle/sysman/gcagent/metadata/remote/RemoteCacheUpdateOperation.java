/*
 * The updater of the remote caches: operations submitted for a cache host wait in a queue; the
 * updater thread takes each, lists its local sources and runs a RemoteCacheUpdaterTask for it on
 * the REMOTECACHE_OPS executor, which pushes the content and commits the operation. An operation
 * already contained in one waiting for the same host is not queued again. The internal metric
 * RemoteCacheUpdateOperation shows the waiting operations.
 */
package oracle.sysman.gcagent.metadata.remote;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.task.executor.TaskExecutors;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.remote.RemoteCache;
import oracle.sysman.gcagent.util.remote.RemoteCacheManager;
import oracle.sysman.gcagent.util.remote.RemoteCacheOperation;
import oracle.sysman.gcagent.util.remote.RemoteCacheSourceListing;
import oracle.sysman.gcagent.util.system.ThreadManager;

/**
 * Singleton with a FIFO queue of host and operation entries and one daemon consumer thread. The
 * queue list is both the data and the monitor: submit appends and notifies, while the updater
 * waits while it is empty and takes the head. Nothing is processed until startUpdater runs, which
 * also registers this object as the RemoteCacheManager's submitter; stopUpdater unregisters it and
 * interrupts the thread, leaving waiting entries in the queue for a later start. Failures before a
 * task reaches the executor are committed to the operation with the exception.
 */
public class RemoteCacheUpdateOperation implements RemoteCacheManager.HostOperationSubmitter
{
  /** Minutes an updater task may run. */
  private static final ConfigProperty<Long> REMOTE_CACHE_UPDATE_TIMEOUT = Config.newLongProperty("_remoteCacheUpdateTaskTimeout", 5L);

  private static final Logger logger = LoggingManager.getLogger(RemoteCacheUpdateOperation.class);

  private static final RemoteCacheUpdateOperation instance = new RemoteCacheUpdateOperation();

  private static class Entry
  {
    final String host;
    final RemoteCacheOperation operation;

    Entry(String host, RemoteCacheOperation operation)
    {
      this.host = host;
      this.operation = operation;
    }
  }

  /**
   * Guarded by its own monitor, not by this object's, so submit never contends with startUpdater
   * or stopUpdater.
   */
  private final LinkedList<Entry> queue = new LinkedList<Entry>();

  /**
   * Guarded by this object's monitor through startUpdater and stopUpdater; null while no updater
   * runs.
   */
  private Thread updater;

  public static RemoteCacheUpdateOperation getInstance()
  {
    return instance;
  }

  private RemoteCacheUpdateOperation()
  {
  }

  /**
   * Queues the operation for the cache of the host and returns the operation to wait on: the one
   * already waiting when that contains it.
   */
  public RemoteCacheOperation submit(String host, RemoteCacheOperation operation)
  {
    synchronized (queue)
    {
      // Only entries still waiting are matched; one the updater has already taken can no longer
      // absorb a new operation, so the new one is queued separately.
      for (Entry entry : queue)
      {
        if (entry.host.equals(host) && entry.operation.isContained(operation))
          return entry.operation;
      }
      queue.addLast(new Entry(host, operation));
      // Wakes the updater if it is blocked in queue.wait.
      queue.notifyAll();
    }
    return operation;
  }

  public synchronized void startUpdater()
  {
    // A second start while running is a no-op, so there is at most one consumer thread.
    if (updater != null)
      return;
    updater = ThreadManager.getInstance().newThread(new Runnable() {
      public void run()
      {
        runUpdater();
      }
    }, "RemoteCacheUpdater");
    // Daemon, so the updater does not keep the JVM alive.
    updater.setDaemon(true);
    updater.start();
    // Registered after the thread has started, so operations routed here by the manager find a
    // running consumer.
    RemoteCacheManager.getInstance().setOperationSubmitter(this);
  }

  public synchronized void stopUpdater()
  {
    if (updater != null)
    {
      // Unregistered first so the manager stops routing new operations here; the interrupt ends
      // the loop at its next wait or loop check.
      RemoteCacheManager.getInstance().setOperationSubmitter(null);
      updater.interrupt();
      updater = null;
    }
  }

  private void runUpdater()
  {
    while (!Thread.currentThread().isInterrupted())
    {
      Entry entry;
      synchronized (queue)
      {
        while (queue.isEmpty())
        {
          try
          {
            queue.wait();
          }
          catch (InterruptedException e)
          {
            // An interrupt while waiting ends the thread at once; entries still queued remain for
            // a future updater.
            return;
          }
        }
        // Removed under the lock before processing, so submit can no longer merge into it and the
        // metric no longer lists it.
        entry = queue.removeFirst();
      }
      // This work runs outside the queue lock, so submitters are not blocked while sources are
      // listed.
      try
      {
        RemoteCache cache = RemoteCacheManager.getInstance().getRemoteCache(entry.host);
        if (cache == null)
          throw new IllegalStateException("No remote cache for host " + entry.host);
        List<RemoteCacheSourceListing> sources = RemoteCacheManager.getInstance().buildSourceContent(cache, entry.operation, false);
        // The timeout is read for each task, in minutes (default 5).
        RemoteCacheUpdaterTask task = new RemoteCacheUpdaterTask(entry.operation.getName(),
          REMOTE_CACHE_UPDATE_TIMEOUT.get(), TimeUnit.MINUTES, entry.operation, sources, entry.host);
        // The updater moves on to the next entry without waiting for this task to finish.
        TaskExecutors.getExecutor(TaskExecutors.REMOTECACHE_OPS).submit(task, null, true);
      }
      catch (Exception e)
      {
        logger.warn("Cannot update the remote cache of " + entry.host + " for " + entry.operation + ": " + e);
        // Committing with the exception completes the operation as failed instead of leaving it
        // uncommitted.
        entry.operation.commitOperation(e);
      }
    }
  }

  List<String[]> getQueued()
  {
    List<String[]> rows = new ArrayList<String[]>();
    // The rows are copied under the lock, so the metric never iterates the live list.
    synchronized (queue)
    {
      for (Entry entry : queue)
        rows.add(new String[] { entry.host, entry.operation.toString() });
    }
    return rows;
  }

  public static class RemoteCacheUpdateOperationMetric extends MetricProjection
  {
    private final MetricColDefn[] columns =
    { new MetricColDefn("CacheHost", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("Operation", ColTypes.COLTYPES.STRING_TYPE.getInstance()) };

    public String metricName()
    {
      return "RemoteCacheUpdateOperation";
    }

    public String metricComment()
    {
      return "Remote cache operations waiting for the updater";
    }

    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    public void metricValues(FetchWriter fetch)
    {
      // One row per waiting entry, in queue order; operations the updater has already taken are
      // not shown.
      for (String[] row : getInstance().getQueued())
        fetch.row(row);
    }
  }
}
