/*
 * Makes the agent's threads: named daemon threads, all with the agent's uncaught-exception
 * handler once one is set, and cached thread pools built from them. It is the agent's thread
 * factory for ThreadService.
 */
package oracle.sysman.gcagent.util.system;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager implements ThreadFactory
{
    private static final ThreadManager instance = new ThreadManager();
    private final AtomicInteger threadCount = new AtomicInteger();
    private volatile Thread.UncaughtExceptionHandler exceptionHandler;

    public static ThreadManager getInstance()
    {
        return instance;
    }

    /** The handler every thread made from now on gets. */
    public void setExceptionHandler(Thread.UncaughtExceptionHandler handler)
    {
        this.exceptionHandler = handler;
    }

    public Thread newThread(Runnable r)
    {
        return newThread(r, "AgentThread-" + threadCount.incrementAndGet());
    }

    public Thread newThread(Runnable r, String name)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        if (exceptionHandler != null)
            t.setUncaughtExceptionHandler(exceptionHandler);
        return t;
    }

    /**
     * A pool that keeps at least min threads, grows to max and lets idle threads beyond min go
     * after keepAliveSeconds.
     */
    public ExecutorService getCachedThreadPool(int min, int max, int keepAliveSeconds)
    {
        return new ThreadPoolExecutor(min, max, keepAliveSeconds, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), this);
    }
}
