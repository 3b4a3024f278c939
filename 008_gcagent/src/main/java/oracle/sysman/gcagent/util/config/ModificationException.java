/*
 * A change to the agent configuration could not be made or written to its file.
 */
package oracle.sysman.gcagent.util.config;

public class ModificationException extends Exception
{
  public ModificationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
