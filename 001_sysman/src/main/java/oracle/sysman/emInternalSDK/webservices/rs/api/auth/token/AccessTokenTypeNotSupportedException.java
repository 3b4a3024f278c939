/*
 * Raised when a AccessTokenType value is not one the REST client knows.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.auth.token;

public class AccessTokenTypeNotSupportedException extends Exception
{
  public AccessTokenTypeNotSupportedException(String value)
  {
    super("AccessTokenType not supported: " + value);
  }
}
