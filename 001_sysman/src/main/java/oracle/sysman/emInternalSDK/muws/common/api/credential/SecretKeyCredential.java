/*
 * A shared secret key credential.
 */
package oracle.sysman.emInternalSDK.muws.common.api.credential;

import java.util.Properties;

public class SecretKeyCredential extends QueryCredential
{
  public SecretKeyCredential(String credentialName, String credentialType, Properties properties)
  {
    super(credentialName, credentialType, properties);
  }

  public String getKey()
  {
    // Key is tried before SecretKey; the result is null when neither property has a value.
    return get("Key", "SecretKey");
  }
}
