/*
 * Security policies a web service metric can use: none, HTTP basic or digest authentication, or
 * a web service security policy (named "policy:<uri>").
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.security;

public enum WebServiceClientPolicy
{
  NONE("NONE"),
  BASIC_AUTHENTICATION("BASIC"),
  DIGEST_AUTHENTICATION("DIGEST"),
  USERNAME_TOKEN("policy:oracle/wss_username_token_client_policy"),
  HTTP_TOKEN("policy:oracle/wss_http_token_client_policy");

  private final String name;

  WebServiceClientPolicy(String name)
  {
    this.name = name;
  }

  /** By its name or constant in any case; no value means NONE, an unknown one null. */
  public static WebServiceClientPolicy get(String policy)
  {
    if (policy == null || policy.trim().length() == 0)
      return NONE;
    for (WebServiceClientPolicy p : values())
      if (p.name.equalsIgnoreCase(policy.trim()) || p.name().equalsIgnoreCase(policy.trim()))
        return p;
    return null;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
