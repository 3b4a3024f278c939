/*
 * Makes the task that a scheduler runs at each due time of a schedule: its name, a new task for
 * each run, whether it is one of the agent's own (system) tasks and whether the scheduler may
 * lengthen the time between its runs under load.
 */
package oracle.sysman.gcagent.task;

public interface TaskFactory<T>
{
  String getName();

  Task<T> newTask();

  boolean systemTask();

  boolean throttlingAllowed();
}
