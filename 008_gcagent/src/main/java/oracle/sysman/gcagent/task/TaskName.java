/*
 * The name of a task: getTaskName is the text that logs and the task lists show.
 */
package oracle.sysman.gcagent.task;

public abstract class TaskName
{
  public abstract String getTaskName();

  @Override
  public String toString()
  {
    return getTaskName();
  }
}
