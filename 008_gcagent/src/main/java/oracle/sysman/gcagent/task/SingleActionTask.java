/*
 * A task that runs one Action: call runs preRun, then the action, then postRun (also when the
 * action fails); run does so as the current task on an executor's thread, logging a failure. Its
 * action future completes with the action's result, so a caller can wait for the action itself;
 * cancelling the task cancels the action.
 */
package oracle.sysman.gcagent.task;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.tmmain.execution.LongOpManager;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class SingleActionTask<T> implements Task<T>, Runnable
{
  private final TaskName name;

  private final Action<T> action;

  private final boolean noIncident;

  private final FutureTask<T> actionFuture;

  public SingleActionTask(String name, Action<T> action)
  {
    this(name, action, false);
  }

  /**
   * @param noIncident true when a failure of the action is only logged, not raised as an incident
   */
  public SingleActionTask(String name, final Action<T> action, boolean noIncident)
  {
    this.name = SimpleTaskName.generateTaskName(name);
    this.action = action;
    this.noIncident = noIncident;
    this.actionFuture = new ActionFuture();
  }

  /** The action's future; when the task runs through run, it is the current task's future. */
  private class ActionFuture extends FutureTask<T> implements TaskFuture<T>
  {
    private volatile Date beginTime;

    ActionFuture()
    {
      super(action::call);
    }

    @Override
    public void run()
    {
      beginTime = new Date();
      super.run();
    }

    @Override
    public Task<T> getTask()
    {
      return SingleActionTask.this;
    }

    @Override
    public String getName()
    {
      return String.valueOf(name);
    }

    @Override
    public Date getBeginTime()
    {
      return beginTime;
    }
  }

  public FutureTask<T> getActionFuture()
  {
    return actionFuture;
  }

  public boolean isNoIncident()
  {
    return noIncident;
  }

  protected void preRun()
  {
  }

  protected void postRun()
  {
  }

  @Override
  public T call() throws Exception
  {
    preRun();
    try
    {
      actionFuture.run();
      return actionFuture.get();
    }
    catch (ExecutionException e)
    {
      Throwable cause = e.getCause();
      if (cause instanceof Exception)
        throw (Exception) cause;
      throw (Error) cause;
    }
    finally
    {
      postRun();
    }
  }

  /** Runs the task, as the current task, on an executor's thread; a failure is logged. */
  @Override
  public void run()
  {
    CurrentTask.push((ActionFuture) actionFuture);
    try
    {
      call();
    }
    catch (Exception x)
    {
      LoggingManager.getLogger(SingleActionTask.class).error(name + " failed", x);
    }
    finally
    {
      CurrentTask.pop();
    }
  }

  @Override
  public boolean cancel()
  {
    boolean ret = action.cancel();
    actionFuture.cancel(action.isInterruptible());
    return ret;
  }

  @Override
  public Long getTimeout(TimeUnit unit)
  {
    return null;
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
