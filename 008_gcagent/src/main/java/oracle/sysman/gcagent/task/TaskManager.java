/*
 * The agent's records of its tasks, by task name: the account of each task's runs (made on first
 * use) and the suspension records of tasks that may be suspended.
 */
package oracle.sysman.gcagent.task;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public enum TaskManager
{
  INSTANCE;

  private final ConcurrentMap<String, TaskAccount> accounts = new ConcurrentHashMap<String, TaskAccount>();
  private final ConcurrentMap<String, TaskSuspension> suspensions = new ConcurrentHashMap<String, TaskSuspension>();

  /** The account of the task's runs. */
  public TaskAccount accountOf(TaskName taskName)
  {
    return accounts.computeIfAbsent(taskName.getTaskName(), TaskAccount::new);
  }

  /**
   * The suspension record of the task; with create, one is made when there is none, else null is
   * returned for a task that never had one.
   */
  public TaskSuspension getSuspensionRecord(TaskName taskName, boolean create)
  {
    if (create)
      return suspensions.computeIfAbsent(taskName.getTaskName(), n -> new TaskSuspension());
    return suspensions.get(taskName.getTaskName());
  }
}
