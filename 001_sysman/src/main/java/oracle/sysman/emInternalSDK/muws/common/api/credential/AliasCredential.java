/*
 * A user name (alias) and password credential.
 */
package oracle.sysman.emInternalSDK.muws.common.api.credential;

import java.util.Properties;

public class AliasCredential extends QueryCredential
{
  public AliasCredential(String credentialName, String credentialType, Properties properties)
  {
    super(credentialName, credentialType, properties);
  }

  public String getAlias()
  {
    // Takes the first of Alias, UserName and username that has a value, so Alias wins when several
    // are set; null when none is.
    return get("Alias", "UserName", "username");
  }

  public String getPassword()
  {
    // Password is tried before password; null when neither property has a value.
    return get("Password", "password");
  }
}
