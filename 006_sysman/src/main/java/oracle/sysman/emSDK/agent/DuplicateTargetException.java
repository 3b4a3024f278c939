/*
 * Raised when an operation names a target that the agent already has.
 */
package oracle.sysman.emSDK.agent;

public class DuplicateTargetException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final TargetID targetId;

  public DuplicateTargetException(TargetID targetId)
  {
    super(String.valueOf(targetId));
    this.targetId = targetId;
  }

  public TargetID getTargetID()
  {
    return targetId;
  }
}
