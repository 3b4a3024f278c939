/*
 * A plug-in's discovery directory, whose content goes to the remote hosts the plug-in discovers
 * targets on.
 */
package oracle.sysman.gcagent.metadata;

public class DiscoveryRoot
{
  private final String root;

  public DiscoveryRoot(String root)
  {
    this.root = root;
  }

  public String getRoot()
  {
    return root;
  }
}
