/*
 * Keeps one host's remote cache fresh: while scheduled, every _remoteCacheRefreshInterval minutes
 * (default 60) its task submits a push of each plug-in the cache holds, so content that changed
 * locally or was lost on the host is sent again.
 */
package oracle.sysman.gcagent.metadata.remote;

import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.task.AbstractTemplateTask;
import oracle.sysman.gcagent.task.SimpleTaskName;
import oracle.sysman.gcagent.task.Task;
import oracle.sysman.gcagent.task.TaskFactory;
import oracle.sysman.gcagent.task.scheduler.FixedPeriodSchedule;
import oracle.sysman.gcagent.task.scheduler.ScheduledTask;
import oracle.sysman.gcagent.task.scheduler.TaskSchedulerComponent;
import oracle.sysman.gcagent.util.remote.RemoteCache;
import oracle.sysman.gcagent.util.remote.RemoteCacheManager;
import oracle.sysman.gcagent.util.remote.RemoteCacheOperation;

/**
 * Per-host TaskFactory that startScheduling registers once on the global task scheduler and
 * stopScheduling cancels. Scheduling state and lastRefresh are guarded by the factory's own
 * monitor, which the running task also takes when it records its time, so isScheduled and
 * getLastRefresh give consistent readings. Each run looks the cache up afresh, so a cache removed
 * after scheduling makes the task return without doing anything. The task only submits operations
 * and does not wait for the pushes to finish.
 */
public class RemoteCacheRefreshTaskFactory implements TaskFactory<Void>
{
  private static final ConfigProperty<Integer> REMOTE_CACHE_REFRESH_INTERVAL = Config.newIntProperty("_remoteCacheRefreshInterval", 60);

  private final String onHost;

  private ScheduledTask scheduledTask;

  /**
   * Milliseconds since the epoch when a run last finished submitting; 0 until the first run, and
   * left unchanged when a run finds no cache.
   */
  private long lastRefresh;

  public RemoteCacheRefreshTaskFactory(String onHost)
  {
    this.onHost = onHost;
  }

  public String getOnHost()
  {
    return onHost;
  }

  public synchronized long getLastRefresh()
  {
    return lastRefresh;
  }

  public synchronized boolean isScheduled()
  {
    return scheduledTask != null;
  }

  public synchronized void startScheduling()
  {
    // A second call while scheduled is a no-op, so the host never gets two refresh tasks.
    if (scheduledTask != null)
      return;
    // Zero or negative configured values are clamped to 1: 0 gives a first delay and period of 1
    // minute, 90 gives 90 minutes. The value is read only here, so a change takes effect after a
    // stop and a new start.
    long interval = Math.max(1, REMOTE_CACHE_REFRESH_INTERVAL.get());
    scheduledTask = TaskSchedulerComponent.getInstance().getGlobalTaskScheduler().schedule(this,
      new FixedPeriodSchedule(interval, interval, TimeUnit.MINUTES));
  }

  public synchronized void stopScheduling()
  {
    if (scheduledTask != null)
    {
      scheduledTask.cancel();
      // Cleared so that a later startScheduling schedules a fresh task.
      scheduledTask = null;
    }
  }

  public String getName()
  {
    return "RemoteCacheRefresh:" + onHost;
  }

  public Task<Void> newTask()
  {
    return new AbstractTemplateTask(SimpleTaskName.generateTaskName(getName())) {
      public void run()
      {
        RemoteCache cache = RemoteCacheManager.getInstance().getRemoteCache(onHost);
        if (cache == null)
          return;
        for (String[] plugin : cache.getPlugins())
        {
          // submit may hand back an operation already queued that contains this one; the result is
          // ignored because the refresh does not wait.
          RemoteCacheUpdateOperation.getInstance().submit(onHost,
            new RemoteCacheOperation.RemoteCachePluginOperation(plugin[0], plugin[1]));
        }
        // Same monitor as getLastRefresh, so readers see the latest value.
        synchronized (RemoteCacheRefreshTaskFactory.this)
        {
          lastRefresh = System.currentTimeMillis();
        }
      }
    };
  }

  public boolean systemTask()
  {
    return true;
  }

  public boolean throttlingAllowed()
  {
    return true;
  }
}
