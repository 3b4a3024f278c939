/*
 * Raised when a target names a target type whose metadata the agent has not loaded.
 */
package oracle.sysman.emSDK.agent;

public class NoSuchTargetTypeException extends Exception
{
  private static final long serialVersionUID = 1L;

  public NoSuchTargetTypeException(String targetTypeName)
  {
    super("Unknown target type: " + targetTypeName);
  }
}
