/*
 * The ways an access token is obtained from a token service.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.auth.token;

public enum AuthorizationGrantType
{
  OAUTH2_CLIENT_CREDENTIALS_GRANT,
  OAUTH2_RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT,
  OAUTH2_JWT_BEARER_GRANT,
  ORACLE_NIMBULA_AUTHORIZATION_GRANT,
  ORACLE_IDC_TOKEN_AUTHORIZATION_GRANT,
  WEB_SESSION_AUTHENTICATION;

  /**
   * The trimmed name is compared with each constant's name ignoring case, so "
   * oauth2_jwt_bearer_grant " finds OAUTH2_JWT_BEARER_GRANT.
   */
  public static AuthorizationGrantType get(String name) throws AuthorizationGrantTypeNotSupportedException
  {
    for (AuthorizationGrantType type : values())
      if (name != null && type.name().equalsIgnoreCase(name.trim()))
        return type;
    // A null name matches nothing and also ends here, so unlike ParameterStyle.get this lookup
    // never returns null.
    throw new AuthorizationGrantTypeNotSupportedException(name);
  }
}
