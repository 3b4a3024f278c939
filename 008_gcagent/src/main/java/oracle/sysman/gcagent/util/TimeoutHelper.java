/*
 * Runs an action on a thread of its own (named after the helper) and waits for it at most the
 * given time: execute returns the action's result, rethrows its failure, or throws a
 * TimeoutException when the time is up. A timed-out action goes on running, unless the helper was
 * made to interrupt it.
 */
package oracle.sysman.gcagent.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.util.system.ThreadManager;

public abstract class TimeoutHelper
{
  private final String name;
  private final long timeoutInMs;
  private final boolean interruptOnTimeout;

  public TimeoutHelper(String name, long timeoutInMs, boolean interruptOnTimeout)
  {
    this.name = name;
    this.timeoutInMs = timeoutInMs;
    this.interruptOnTimeout = interruptOnTimeout;
  }

  protected abstract Object executeAction() throws Exception;

  public Object execute() throws Exception
  {
    final CountDownLatch latch = new CountDownLatch(1);
    final Object[] result = new Object[1];
    final Throwable[] error = new Throwable[1];
    Thread thread = ThreadManager.getInstance().newThread(new Runnable()
    {
      public void run()
      {
        try
        {
          result[0] = executeAction();
        }
        catch (Throwable e)
        {
          error[0] = e;
        }
        finally
        {
          latch.countDown();
        }
      }
    }, name);
    thread.start();
    if (!latch.await(timeoutInMs, TimeUnit.MILLISECONDS))
    {
      if (interruptOnTimeout)
        thread.interrupt();
      throw new TimeoutException(name + " did not end within " + timeoutInMs + " ms");
    }
    if (error[0] instanceof Exception)
      throw (Exception) error[0];
    if (error[0] != null)
      throw (Error) error[0];
    return result[0];
  }
}
