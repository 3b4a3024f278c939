/*
 * A credential kept in a credential store, named by its key there.
 */
package oracle.sysman.emInternalSDK.muws.common.api.credential;

import java.util.Properties;

public class CSFKeyCredential extends QueryCredential
{
  public CSFKeyCredential(String credentialName, String credentialType, Properties properties)
  {
    super(credentialName, credentialType, properties);
  }

  public String getCSFKey()
  {
    return get("CSFKey", "Key");
  }
}
