/*
 * Thrown inside a task that was cancelled; it carries the reasons of the cancellation (for
 * example a TaskTimeoutException), so code can tell a timeout from other cancels.
 */
package oracle.sysman.gcagent.task;

import java.util.ArrayList;
import java.util.List;

public class TaskCancelledError extends Error
{
  private static final long serialVersionUID = 1L;

  private final List<Throwable> reasons = new ArrayList<Throwable>();

  public TaskCancelledError(String message, Throwable... reasons)
  {
    super(message);
    for (Throwable reason : reasons)
      this.reasons.add(reason);
  }

  /**
   * The reasons of the given type, in the order they were given.
   */
  public <T extends Throwable> List<T> getReasons(Class<T> type)
  {
    List<T> ret = new ArrayList<T>();
    for (Throwable reason : reasons)
    {
      if (type.isInstance(reason))
        ret.add(type.cast(reason));
    }
    return ret;
  }
}
