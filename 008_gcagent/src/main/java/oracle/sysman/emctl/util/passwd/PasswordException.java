/*
 * Raised when a password cannot be read from the user.
 */
package oracle.sysman.emctl.util.passwd;

public class PasswordException extends Exception
{
  public PasswordException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
