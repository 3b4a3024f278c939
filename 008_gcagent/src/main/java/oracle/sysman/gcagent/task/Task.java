/*
 * A named piece of work run by a task executor. run calls preRun, then execute, then postRun (also
 * when execute fails), with the task's future registered as the current task of the running
 * thread.
 */
package oracle.sysman.gcagent.task;

public abstract class Task<T>
{
  private final String name;

  protected Task(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  protected void preRun()
  {
  }

  protected void postRun()
  {
  }

  protected abstract T execute() throws Exception;

  /**
   * Runs the task on the calling thread, on behalf of the given future.
   */
  public T run(TaskFuture<T> future) throws Exception
  {
    CurrentTask.push(future);
    try
    {
      preRun();
      try
      {
        return execute();
      }
      finally
      {
        postRun();
      }
    }
    finally
    {
      CurrentTask.pop();
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + " [" + name + "]";
  }
}
