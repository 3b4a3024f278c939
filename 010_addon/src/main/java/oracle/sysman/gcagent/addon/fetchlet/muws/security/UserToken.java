/*
 * Security context of a request made as a user: the user name and password with the policy that
 * sends them (basic, digest or a web service policy), over SSL settings when the service is
 * https.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.security;

import java.util.Map;

import oracle.sysman.emInternalSDK.muws.common.api.credential.AliasCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.StoreCredential;

public class UserToken extends SSLToken
{
  /** Context names of the user name and password. */
  public static final String[] USER_PROPERTIES = { "csf-key", "username", "password" };

  private final AliasCredential user;

  public UserToken(WebServiceClientPolicy policy, AliasCredential user, StoreCredential trustStore,
                   StoreCredential keyStore, boolean trustServerCert)
  {
    super(policy, trustStore, keyStore, trustServerCert);
    this.user = user;
  }

  public String getUserName()
  {
    return user.getAlias();
  }

  public String getPassword()
  {
    return user.getPassword();
  }

  @Override
  public void bind(Map<String, Object> ctx) throws Exception
  {
    super.bind(ctx);
    bindAliasCredential(ctx, USER_PROPERTIES, user);
  }
}
