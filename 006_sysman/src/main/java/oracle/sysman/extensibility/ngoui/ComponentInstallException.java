/*
 * An install of a component cannot go on, e.g. because an input file or directory is missing.
 */
package oracle.sysman.extensibility.ngoui;

public class ComponentInstallException extends RuntimeException
{
  public ComponentInstallException(String message)
  {
    super(message);
  }
}
