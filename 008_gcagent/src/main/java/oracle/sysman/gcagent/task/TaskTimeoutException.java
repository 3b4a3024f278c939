/*
 * Raised when a task ran longer than it was allowed to.
 */
package oracle.sysman.gcagent.task;

public class TaskTimeoutException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TaskTimeoutException(String message)
  {
    super(message);
  }
}
