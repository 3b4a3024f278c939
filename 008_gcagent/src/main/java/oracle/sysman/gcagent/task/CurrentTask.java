/*
 * Tracks the tasks running on the current thread: a task that runs another one inline pushes it
 * on top, so getFuture(0) is the innermost task and getFuture(1) the one that started it.
 */
package oracle.sysman.gcagent.task;

import java.util.ArrayList;
import java.util.List;

public class CurrentTask
{
  private static final ThreadLocal<List<TaskFuture<?>>> running = new ThreadLocal<List<TaskFuture<?>>>()
  {
    @Override
    protected List<TaskFuture<?>> initialValue()
    {
      return new ArrayList<TaskFuture<?>>();
    }
  };

  /**
   * The future of the task depth levels below the innermost running one, or null.
   */
  public static TaskFuture<?> getFuture(int depth)
  {
    List<TaskFuture<?>> stack = running.get();
    int index = stack.size() - 1 - depth;
    return (index >= 0) ? stack.get(index) : null;
  }

  /** The future of the innermost running task, or null. */
  public static TaskFuture<?> getFuture()
  {
    return getFuture(0);
  }

  /**
   * Called by the executor before it runs a task; pop after it.
   */
  public static void push(TaskFuture<?> future)
  {
    running.get().add(future);
  }

  public static void pop()
  {
    List<TaskFuture<?>> stack = running.get();
    if (!stack.isEmpty())
      stack.remove(stack.size() - 1);
  }
}
