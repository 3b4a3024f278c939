/*
 * Told by a task executor when a task it ran has ended (normally, with an error, or cancelled).
 */
package oracle.sysman.gcagent.task.executor;

import oracle.sysman.gcagent.task.Task;

public interface TaskNotifier<T>
{
  void endExecute(Task<T> task);
}
