/*
 * What the token cache keeps for a target: the query properties of the token request, the hash
 * of the credentials the token was got with and the access token itself (null until first got).
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.auth.token;

import java.util.Properties;

import oracle.sysman.emInternalSDK.webservices.rs.api.auth.token.AccessToken;

public class AuthTokenData
{
  private final Properties queryProperties;
  private int credentialHash;
  private AccessToken token;

  public AuthTokenData(Properties queryProperties, int credentialHash, AccessToken token)
  {
    this.queryProperties = queryProperties;
    this.credentialHash = credentialHash;
    this.token = token;
  }

  public Properties getQueryProperties() { return queryProperties; }
  public int getCredentialHash() { return credentialHash; }
  public void setCredentialHash(int credentialHash) { this.credentialHash = credentialHash; }
  public AccessToken getToken() { return token; }
  public void setToken(AccessToken token) { this.token = token; }
}
