/*
 * The unit of work a task runs: call computes the result; isInterruptible tells whether the
 * thread running it may be interrupted when the task is cancelled.
 */
package oracle.sysman.gcagent.task;

public interface Action<T> extends Cancellable
{
  T call() throws Exception;

  boolean isInterruptible();
}
