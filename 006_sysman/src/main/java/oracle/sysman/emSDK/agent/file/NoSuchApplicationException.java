/*
 * Raised when a file operation names an application that has no area on the agent.
 */
package oracle.sysman.emSDK.agent.file;

public class NoSuchApplicationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public NoSuchApplicationException(String applicationId)
  {
    super("No such application: " + applicationId);
  }
}
