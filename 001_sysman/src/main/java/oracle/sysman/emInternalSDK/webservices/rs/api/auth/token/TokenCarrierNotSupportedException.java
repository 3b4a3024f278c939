/*
 * Raised when a TokenCarrier value is not one the REST client knows.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.auth.token;

public class TokenCarrierNotSupportedException extends Exception
{
  public TokenCarrierNotSupportedException(String value)
  {
    super("TokenCarrier not supported: " + value);
  }
}
