/*
 * The agent's named task executors. Each one is started with its pool size and handed out by
 * getExecutor; a new start replaces the executor of that name.
 */
package oracle.sysman.gcagent.task.executor;

import java.util.EnumMap;
import java.util.Map;

public enum TaskExecutors
{
  DYNAMIC_PROPS("DynamicProps"),
  DYNAMIC_PROPS2("DynamicProps2"),
  ONDEMAND("OnDemand"),
  REMOTECACHE_OPS("RemoteCacheOps"),
  DISPATCH("Dispatch");

  private static final Map<TaskExecutors, TaskExecutor> executors = new EnumMap<TaskExecutors, TaskExecutor>(TaskExecutors.class);

  private final String name;

  private TaskExecutors(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Starts this executor with the given number of threads.
   */
  public void start(int poolSize)
  {
    TaskExecutor old;
    synchronized (executors)
    {
      old = executors.put(this, new TaskExecutor(name, poolSize));
    }
    if (old != null)
      old.shutdown();
  }

  /**
   * Stops this executor: its queued and running tasks are cancelled.
   */
  public void shutdown()
  {
    TaskExecutor old;
    synchronized (executors)
    {
      old = executors.remove(this);
    }
    if (old != null)
      old.shutdown();
  }

  /**
   * The executor of the given name; an executor that was not started yet runs with one thread.
   */
  public static TaskExecutor getExecutor(TaskExecutors id)
  {
    synchronized (executors)
    {
      TaskExecutor executor = executors.get(id);
      if (executor == null)
      {
        executor = new TaskExecutor(id.getName(), 1);
        executors.put(id, executor);
      }
      return executor;
    }
  }
}
