/*
 * Raised when a target definition or type metadata breaks a rule (a missing required property or association name).
 */
package oracle.sysman.gcagent.metadata;

public class InvalidMetadataException extends MetaDataProcessingException
{
  private static final long serialVersionUID = 1L;

  public InvalidMetadataException(String message)
  {
    super(message);
  }

  public InvalidMetadataException(Throwable cause)
  {
    super(cause.toString(), cause);
  }
}
