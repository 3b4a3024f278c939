/*
 * A task that runs the parts of one piece of work (e.g. the metrics of one collection) inline on
 * its own thread; the parts find the task that runs them here.
 */
package oracle.sysman.gcagent.task;

public class CompositeTask
{
  private CompositeTask()
  {
  }

  /**
   * The future of the task running on the current thread, which runs the caller as one of its
   * parts; null when the caller is not run by a task.
   */
  public static TaskFuture<?> getCompositeParentTaskFuture()
  {
    return CurrentTask.getFuture(0);
  }
}
