/*
 * A failure of an examan step (a remote command, a stored file) that the caller reports as an
 * examan message or an error document.
 */
package oracle.sysman.gcagent.addon.examan;

public class ExamanException extends Exception {
  private static final long serialVersionUID = 1L;

  public ExamanException(String message) {
    super(message);
  }

  public ExamanException(String message, Throwable cause) {
    super(message, cause);
  }
}
