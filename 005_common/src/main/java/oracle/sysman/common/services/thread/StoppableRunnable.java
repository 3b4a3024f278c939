/*
 * A task for a thread of its own that can be asked to stop: doRun does the work and checks
 * isStopping; stop sets the flag and interrupts the thread running it.
 */
package oracle.sysman.common.services.thread;

public abstract class StoppableRunnable implements Runnable
{
  private volatile boolean stopping;
  private volatile Thread runner;

  protected abstract void doRun();

  public final void run()
  {
    runner = Thread.currentThread();
    try
    {
      doRun();
    }
    finally
    {
      runner = null;
    }
  }

  /** Runs this on a new thread of the ThreadService, under the name. */
  public void start(String name)
  {
    ThreadService.getInstance().newThread(this, name).start();
  }

  public void stop()
  {
    stopping = true;
    customStop();
    Thread thread = runner;
    if (thread != null && thread != Thread.currentThread())
      thread.interrupt();
  }

  public boolean isStopping()
  {
    return stopping;
  }

  public boolean isRunning()
  {
    return runner != null;
  }

  /** "name: " of this task, to begin its log lines with. */
  protected String getIdentityStr()
  {
    return toString() + ": ";
  }

  /** What stop does besides setting the flag and interrupting; nothing unless a task adds it. */
  protected void customStop()
  {
  }
}
