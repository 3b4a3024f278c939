/*
 * Raised when an operation names a target that the agent does not have.
 */
package oracle.sysman.emSDK.agent;

public class NoSuchTargetException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final TargetID targetId;

  public NoSuchTargetException(TargetID targetId)
  {
    super(String.valueOf(targetId));
    this.targetId = targetId;
  }

  public TargetID getTargetID()
  {
    return targetId;
  }
}
