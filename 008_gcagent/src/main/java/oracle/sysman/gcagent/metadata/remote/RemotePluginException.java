/*
 * A failure about a plug-in that the agent monitors remote hosts with, e.g. no remote monitoring
 * spec for the plug-in an execution spec refers to (NoSuchRemotePluginException).
 */
package oracle.sysman.gcagent.metadata.remote;

public class RemotePluginException extends Exception
{
  private static final long serialVersionUID = 1L;

  public RemotePluginException(String message)
  {
    super(message);
  }

  public static class NoSuchRemotePluginException extends RemotePluginException
  {
    private static final long serialVersionUID = 1L;

    public NoSuchRemotePluginException(String message)
    {
      super(message);
    }
  }
}
