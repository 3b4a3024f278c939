/*
 * Raised when an operation names a plug-in that the agent does not have.
 */
package oracle.sysman.emSDK.agent;

public class NoSuchPluginException extends Exception
{
  private static final long serialVersionUID = 1L;

  public NoSuchPluginException(String pluginId)
  {
    super("No such plug-in: " + pluginId);
  }
}
