/*
 * Raised when a representation's media type cannot be handled.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api;

public class MediaTypeNotSupported extends Exception
{
  public MediaTypeNotSupported(String mediaType)
  {
    super("Media type not supported: " + mediaType);
  }
}
