/*
 * How an access token is written: as "Bearer <token>" or as the bare token.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.auth.token;

public enum AccessTokenType
{
  BEARER, PLAIN;

  /** By name in any case; no value means BEARER. */
  public static AccessTokenType get(String name) throws AccessTokenTypeNotSupportedException
  {
    if (name == null || name.trim().length() == 0)
      return BEARER;
    for (AccessTokenType type : values())
      if (type.name().equalsIgnoreCase(name.trim()))
        return type;
    throw new AccessTokenTypeNotSupportedException(name);
  }
}
