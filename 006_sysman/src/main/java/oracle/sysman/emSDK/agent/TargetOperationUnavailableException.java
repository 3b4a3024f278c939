/*
 * Raised when a target operation cannot run now (the target manager is shut down, or another
 * operation on the targets is still pending).
 */
package oracle.sysman.emSDK.agent;

public class TargetOperationUnavailableException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TargetOperationUnavailableException(String message)
  {
    super(message);
  }
}
