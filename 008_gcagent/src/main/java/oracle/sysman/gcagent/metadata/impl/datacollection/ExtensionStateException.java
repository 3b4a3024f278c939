/*
 * Thrown when a metric extension is in a state that does not allow the operation (deploying one
 * that is deployed, undeploying one still attached to targets, ...).
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

public class ExtensionStateException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ExtensionStateException(String message)
  {
    super(message);
  }
}
