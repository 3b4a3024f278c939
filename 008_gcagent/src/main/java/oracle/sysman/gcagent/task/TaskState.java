/*
 * Per-thread state of the running task: whether interrupts are held back (a cancel that arrives
 * meanwhile is delivered on resume) and whether the task computes dynamic properties.
 */
package oracle.sysman.gcagent.task;

public class TaskState
{
  private static final ThreadLocal<int[]> suspended = ThreadLocal.withInitial(() -> new int[] { 0, 0 });

  private static final ThreadLocal<Boolean> dynamicPropsTask = ThreadLocal.withInitial(() -> Boolean.FALSE);

  /**
   * Holds back interrupts of the current thread until the matching resumeInterrupts; calls nest.
   */
  public static void suspendInterrupts()
  {
    int[] state = suspended.get();
    if (state[0]++ == 0 && Thread.interrupted())
      state[1] = 1;
  }

  /**
   * Ends one suspendInterrupts; the outermost one re-raises an interrupt that came meanwhile.
   */
  public static void resumeInterrupts()
  {
    int[] state = suspended.get();
    if (state[0] > 0 && --state[0] == 0)
    {
      if (state[1] == 1 || Thread.interrupted())
        Thread.currentThread().interrupt();
      state[1] = 0;
    }
  }

  public static void setDynamicPropsTask()
  {
    dynamicPropsTask.set(Boolean.TRUE);
  }

  public static boolean isDynamicPropsTask()
  {
    return dynamicPropsTask.get();
  }
}
