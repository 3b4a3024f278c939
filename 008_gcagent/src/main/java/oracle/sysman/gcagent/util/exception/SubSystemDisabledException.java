/*
 * Raised by a subsystem that has been disabled (for example the state manager after its
 * directory failed), so callers stop using it.
 */
package oracle.sysman.gcagent.util.exception;

public class SubSystemDisabledException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public SubSystemDisabledException(String message)
  {
    super(message);
  }
}
