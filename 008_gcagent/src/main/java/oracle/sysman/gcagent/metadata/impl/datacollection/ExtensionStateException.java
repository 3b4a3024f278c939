/*
 * A metric extension cannot be deployed, undeployed, attached or detached in the state it is in.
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
