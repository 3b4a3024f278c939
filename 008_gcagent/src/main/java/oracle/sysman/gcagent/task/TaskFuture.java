/*
 * The handle of a submitted task: a Future over its result that also names the task and tells
 * when it began to run (null while it waits).
 */
package oracle.sysman.gcagent.task;

import java.util.Date;
import java.util.concurrent.Future;

public interface TaskFuture<T> extends Future<T>
{
  Task<T> getTask();

  String getName();

  Date getBeginTime();
}
