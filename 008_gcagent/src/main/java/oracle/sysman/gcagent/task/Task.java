/*
 * A unit of work the agent's task executors run: call does the work; a task can be cancelled,
 * tells how long it may run (null: no limit), how many steps it has, the kind of long operation
 * it is, and its name.
 */
package oracle.sysman.gcagent.task;

import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.tmmain.execution.LongOpManager;

public interface Task<T> extends Cancellable
{
  T call() throws Exception;

  /**
   * The time the task may run, in the given unit, or null when it has no limit.
   */
  Long getTimeout(TimeUnit unit);

  int getTotalSteps();

  LongOpManager.LONGOP_CATEGORY getTaskCategory();

  TaskName getName();
}
