/*
 * Raised when metric metadata cannot be built or written.
 */
package oracle.sysman.gcagent.addon.cli.muws.util.metadata;

public class MetadataException extends Exception
{
  public MetadataException(String message)
  {
    super(message);
  }

  public MetadataException(Throwable cause)
  {
    super(cause);
  }
}
