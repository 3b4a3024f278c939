/*
 * Raised when a target instance cannot be built from, or saved to, its persisted definition.
 */
package oracle.sysman.gcagent.metadata;

public class PersistException extends MetaDataProcessingException
{
  private static final long serialVersionUID = 1L;

  public PersistException(String message)
  {
    super(message);
  }
  public PersistException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public PersistException(Throwable cause)
  {
    super(cause.toString(), cause);
  }
}
