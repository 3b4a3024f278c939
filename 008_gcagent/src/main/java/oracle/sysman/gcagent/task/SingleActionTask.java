/*
 * A task that runs one Action. Its action future completes with the action's result, so a
 * caller can wait for the action itself; cancelling the task cancels the action.
 */
package oracle.sysman.gcagent.task;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class SingleActionTask<T> extends Task<T> implements Cancellable
{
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
    super(name);
    this.action = action;
    this.noIncident = noIncident;
    this.actionFuture = new FutureTask<T>(new Callable<T>()
    {
      @Override
      public T call() throws Exception
      {
        return action.call();
      }
    });
  }

  public FutureTask<T> getActionFuture()
  {
    return actionFuture;
  }

  public boolean isNoIncident()
  {
    return noIncident;
  }

  @Override
  protected T execute() throws Exception
  {
    actionFuture.run();
    try
    {
      return actionFuture.get();
    }
    catch (java.util.concurrent.ExecutionException e)
    {
      Throwable cause = e.getCause();
      if (cause instanceof Exception)
        throw (Exception) cause;
      throw (Error) cause;
    }
  }

  @Override
  public boolean cancel()
  {
    boolean ret = action.cancel();
    actionFuture.cancel(action.isInterruptible());
    return ret;
  }
}
