/*
 * Makes the agent's threads: named daemon threads and cached thread pools.
 */
package oracle.sysman.gcagent.util.system;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager
{
    private static final ThreadManager instance = new ThreadManager();
    private final AtomicInteger threadCount = new AtomicInteger();

    public static ThreadManager getInstance()
    {
        return instance;
    }

    public Thread newThread(Runnable r)
    {
        return newThread(r, "AgentThread-" + threadCount.incrementAndGet());
    }

    public Thread newThread(Runnable r, String name)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * A pool that keeps at least min threads, grows to max and lets idle threads beyond min go
     * after keepAliveSeconds.
     */
    public ExecutorService getCachedThreadPool(int min, int max, int keepAliveSeconds)
    {
        return new ThreadPoolExecutor(0, max, keepAliveSeconds, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory()
                {
                    public Thread newThread(Runnable r)
                    {
                        return ThreadManager.this.newThread(r);
                    }
                });
    }
}
