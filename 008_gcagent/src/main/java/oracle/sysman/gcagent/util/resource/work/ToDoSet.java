/*
 * A set of pieces of work still to be done (e.g. the jobs the agent runs). setAllDone names a
 * routine to run once the set is empty (at once when it is empty already) and can prohibit new
 * work from then on, so that a shutdown can wait for the work in hand without new work coming in.
 */
package oracle.sysman.gcagent.util.resource.work;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class ToDoSet<E>
{
  private static final Logger logger = LoggingManager.getLogger(ToDoSet.class);

  private final Set<E> work = new LinkedHashSet<E>();
  private Callable<Void> onAllDone;
  private boolean newWorkProhibited;

  /**
   * Thrown by add once new work is prohibited.
   */
  public static class NewWorkProhibitedException extends IllegalStateException
  {
    private static final long serialVersionUID = 1L;

    public NewWorkProhibitedException(String message)
    {
      super(message);
    }
  }

  public synchronized boolean add(E item)
  {
    if (newWorkProhibited)
      throw new NewWorkProhibitedException("No new work accepted: " + item);
    return work.add(item);
  }

  public synchronized boolean contains(E item)
  {
    return work.contains(item);
  }

  public synchronized int size()
  {
    return work.size();
  }

  /**
   * Removes a piece of work; the last one done runs the routine of setAllDone.
   */
  public boolean remove(E item)
  {
    Callable<Void> routine = null;
    boolean removed;
    synchronized (this)
    {
      removed = work.remove(item);
      if (removed && work.isEmpty())
      {
        routine = onAllDone;
        onAllDone = null;
      }
    }
    run(routine);
    return removed;
  }

  /**
   * Runs the routine once no work is left; with prohibitNewWork, add refuses work from now on.
   */
  public void setAllDone(Callable<Void> routine, boolean prohibitNewWork)
  {
    synchronized (this)
    {
      newWorkProhibited |= prohibitNewWork;
      if (!work.isEmpty())
      {
        onAllDone = routine;
        return;
      }
    }
    run(routine);
  }

  private void run(Callable<Void> routine)
  {
    if (routine == null)
      return;
    try
    {
      routine.call();
    }
    catch (Exception e)
    {
      logger.warn("All-done routine " + routine + " failed", e);
    }
  }

  @Override
  public synchronized String toString()
  {
    return work.toString();
  }
}
