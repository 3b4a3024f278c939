/*
 * HTTP authentication schemes the REST client can answer a server with.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.auth;

public enum HTTPAuthScheme
{
  BASIC, DIGEST;

  /** By name in any case, with or without an _AUTHENTICATION suffix; null when unknown. */
  public static HTTPAuthScheme get(String name)
  {
    if (name == null)
      return null;
    String key = name.trim().toUpperCase().replace("_AUTHENTICATION", "");
    for (HTTPAuthScheme scheme : values())
      if (scheme.name().equals(key))
        return scheme;
    return null;
  }
}
