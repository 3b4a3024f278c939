/*
 * Unchecked failure of a plug-in component install step, such as a required file that does not
 * exist.
 */
package oracle.sysman.extensibility.ngoui;

public class ComponentInstallException extends RuntimeException {
  public ComponentInstallException(String message) {
    super(message);
  }
}
