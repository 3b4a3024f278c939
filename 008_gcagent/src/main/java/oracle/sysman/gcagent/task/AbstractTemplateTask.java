/*
 * A system task whose work is its run method. A task may have a timeout; cleanup actions it is
 * given run after each run, whether the run succeeded or not. Cancelling it interrupts nothing:
 * run checks isCancelled where it can stop.
 */
package oracle.sysman.gcagent.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.tmmain.execution.LongOpManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public abstract class AbstractTemplateTask implements Task<Void>
{
  private static final Logger logger = LoggingManager.getLogger(AbstractTemplateTask.class);

  /**
   * Something the task must undo when it ends, whether it succeeded or not.
   */
  public interface CleanupAction
  {
    void doCleanup();

    String getName();
  }

  private final TaskName name;

  private long timeoutMillis = -1;

  private volatile boolean cancelled;

  private final List<CleanupAction> cleanupActions = new ArrayList<CleanupAction>();

  protected AbstractTemplateTask(TaskName name)
  {
    this.name = name;
  }

  public abstract void run();

  public void setTimeout(long timeout, TimeUnit units)
  {
    timeoutMillis = units.toMillis(timeout);
  }

  public synchronized void addCleanupAction(CleanupAction action)
  {
    cleanupActions.add(action);
  }

  public boolean isCancelled()
  {
    return cancelled;
  }

  @Override
  public Void call() throws Exception
  {
    try
    {
      run();
    }
    finally
    {
      List<CleanupAction> actions;
      synchronized (this)
      {
        actions = new ArrayList<CleanupAction>(cleanupActions);
        cleanupActions.clear();
      }
      for (CleanupAction action : actions)
      {
        try
        {
          action.doCleanup();
        }
        catch (RuntimeException e)
        {
          logger.error("Cleanup action " + action.getName() + " of task " + name + " failed", e);
        }
      }
    }
    return null;
  }

  @Override
  public boolean cancel()
  {
    cancelled = true;
    return true;
  }

  @Override
  public Long getTimeout(TimeUnit unit)
  {
    return (timeoutMillis < 0) ? null : unit.convert(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  @Override
  public int getTotalSteps()
  {
    return 1;
  }

  @Override
  public LongOpManager.LONGOP_CATEGORY getTaskCategory()
  {
    return LongOpManager.LONGOP_CATEGORY.SYSTEM_TASK;
  }

  @Override
  public TaskName getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + " [" + name + "]";
  }
}
