/*
 * Where an access token travels on a request: in an HTTP header or in a cookie.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.auth.token;

public enum TokenCarrier
{
  HEADER, COOKIE;

  /** By name in any case; no value means HEADER. */
  public static TokenCarrier get(String name) throws TokenCarrierNotSupportedException
  {
    if (name == null || name.trim().length() == 0)
      return HEADER;
    for (TokenCarrier carrier : values())
      if (carrier.name().equalsIgnoreCase(name.trim()))
        return carrier;
    throw new TokenCarrierNotSupportedException(name);
  }
}
