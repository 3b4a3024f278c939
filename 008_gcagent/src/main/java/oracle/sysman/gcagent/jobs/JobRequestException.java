/*
 * A job request that cannot be run, streamed or aborted as asked.
 */
package oracle.sysman.gcagent.jobs;

public class JobRequestException extends Exception
{
  private static final long serialVersionUID = 1L;

  public JobRequestException(String message)
  {
    super(message);
  }

  public JobRequestException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
