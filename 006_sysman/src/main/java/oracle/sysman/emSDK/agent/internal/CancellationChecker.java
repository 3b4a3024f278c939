/*
 * Lets long-running work notice that the agent cancelled the task on the current thread (a
 * collection that ran out of time). The task sets the flag for the thread that runs it;
 * checkCancellation throws the task's cancellation error once the flag is set.
 */
package oracle.sysman.emSDK.agent.internal;

public final class CancellationChecker
{
    private static final ThreadLocal<RuntimeException> s_cancelled = new ThreadLocal<RuntimeException>();

    private CancellationChecker()
    {
    }

    /** Marks the current thread's work cancelled; the next check throws the given error. */
    public static void setCancelled(RuntimeException reason)
    {
        s_cancelled.set(reason);
    }

    public static void clear()
    {
        s_cancelled.remove();
    }

    public static boolean isCancelled()
    {
        return s_cancelled.get() != null || Thread.currentThread().isInterrupted();
    }

    public static void checkCancellation()
    {
        RuntimeException reason = s_cancelled.get();
        if (reason != null)
            throw reason;
    }
}
