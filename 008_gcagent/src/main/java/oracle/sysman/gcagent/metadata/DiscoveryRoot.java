/*
 * A directory a plug-in names as a root of its discovery scripts, which the remote cache copies
 * to a remotely monitored host.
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
