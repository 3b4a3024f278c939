/*
 * Raised when a AuthorizationGrantType value is not one the REST client knows.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.auth.token;

public class AuthorizationGrantTypeNotSupportedException extends Exception
{
  public AuthorizationGrantTypeNotSupportedException(String value)
  {
    super("AuthorizationGrantType not supported: " + value);
  }
}
