/*
 * The handle of a submitted task: a Future over its result that also names the task.
 */
package oracle.sysman.gcagent.task;

import java.util.concurrent.Future;

public interface TaskFuture<T> extends Future<T>
{
  Task<T> getTask();
}
