/*
 * Holds the agent's global task scheduler, on which the parts of the agent put their periodic and
 * one-time tasks; it is made on first use.
 */
package oracle.sysman.gcagent.task.scheduler;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;

public class TaskSchedulerComponent
{
  private static final ConfigProperty<Integer> GLOBAL_SCHEDULER_THREADS = Config.newIntProperty("_globalSchedulerThreads", 4);

  private static final TaskSchedulerComponent instance = new TaskSchedulerComponent();

  private TaskScheduler globalTaskScheduler;

  public static TaskSchedulerComponent getInstance()
  {
    return instance;
  }

  private TaskSchedulerComponent()
  {
  }

  public synchronized TaskScheduler getGlobalTaskScheduler()
  {
    if (globalTaskScheduler == null)
      globalTaskScheduler = new TaskScheduler("GlobalScheduler", GLOBAL_SCHEDULER_THREADS.get());
    return globalTaskScheduler;
  }
}
