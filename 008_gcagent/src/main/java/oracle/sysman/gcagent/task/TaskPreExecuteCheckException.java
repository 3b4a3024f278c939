/*
 * Thrown by a task that finds, before it runs, that it cannot run (its target is broken, its
 * metric is gone).
 */
package oracle.sysman.gcagent.task;

public class TaskPreExecuteCheckException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TaskPreExecuteCheckException(String message)
  {
    super(message);
  }
}
