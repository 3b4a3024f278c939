/*
 * Raised when a WADL document cannot be read or is not a valid WADL application.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.wadl;

public class WadlParsingException extends Exception
{
  public WadlParsingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
