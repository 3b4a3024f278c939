/*
 * A key or trust store credential: the store file, its type and its password.
 */
package oracle.sysman.emInternalSDK.muws.common.api.credential;

import java.util.Properties;

public class StoreCredential extends QueryCredential
{
  public StoreCredential(String credentialName, String credentialType, Properties properties)
  {
    super(credentialName, credentialType, properties);
  }

  public String getLocation()
  {
    return get("Location", "StoreLocation");
  }

  public String getType()
  {
    return get("Type", "StoreType");
  }

  public String getPassword()
  {
    return get("Password", "StorePassword");
  }
}
