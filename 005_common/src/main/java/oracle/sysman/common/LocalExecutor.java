/*
 * Runs a list of tasks in parallel on threads of its own (one per task, up to the number of
 * processors) and, when asked, waits until all are done. A task that fails is logged; the tasks
 * record their own results.
 */
package oracle.sysman.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.common.services.thread.ThreadService;

public class LocalExecutor<T>
{
  private static final Logger logger = Logger.getLogger(LocalExecutor.class.getName());

  private final List<Callable<T>> tasks;

  public LocalExecutor(Collection<Callable<T>> tasks)
  {
    this.tasks = new ArrayList<Callable<T>>(tasks);
  }

  /** Starts the tasks; with waitForCompletion returns only once every task has ended. */
  public void executeTasks(boolean waitForCompletion)
      throws InterruptedException
  {
    final ConcurrentLinkedQueue<Callable<T>> queue = new ConcurrentLinkedQueue<Callable<T>>(tasks);
    int threads = Math.max(1, Math.min(tasks.size(), Runtime.getRuntime().availableProcessors()));
    final CountDownLatch done = new CountDownLatch(threads);
    for (int i = 0; i < threads; i++)
    {
      ThreadService.getInstance().newThread(new Runnable()
      {
        public void run()
        {
          try
          {
            Callable<T> task;
            while ((task = queue.poll()) != null)
            {
              try
              {
                task.call();
              }
              catch (Exception e)
              {
                logger.log(Level.WARNING, "Local task failed", e);
              }
            }
          }
          finally
          {
            done.countDown();
          }
        }
      }, "LocalExecutor-" + i).start();
    }
    if (waitForCompletion)
      done.await();
  }
}
