/*
 * Credential types of the web service fetchlets, and the typing of the agent's credentials by
 * them: an agent credential whose type names one of these becomes that kind of credential.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.security.credential;

import java.util.HashMap;
import java.util.Map;

import oracle.sysman.emInternalSDK.muws.common.api.credential.AliasCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.CSFKeyCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.SecretKeyCredential;
import oracle.sysman.emInternalSDK.muws.common.api.credential.StoreCredential;
import oracle.sysman.emSDK.agent.credential.Credential;

public class FetchletCredentialConstants
{
  public enum CredentialType
  {
    AliasCredential, StoreCredential, SecretKeyCredential, CSFKeyCredential
  }

  /**
   * The credentials by set name, each typed by its credential type (a type without one of these
   * names is taken as a user name and password); typed ones stay as they are.
   */
  public static Map<String, Credential> toQueryCredentials(Map<String, Credential> credentials)
  {
    Map<String, Credential> typed = new HashMap<String, Credential>();
    if (credentials == null)
      return typed;
    for (Map.Entry<String, Credential> entry : credentials.entrySet())
    {
      Credential cred = entry.getValue();
      String type = cred.getCredentialType() == null ? "" : cred.getCredentialType();
      if (cred instanceof oracle.sysman.emInternalSDK.muws.common.api.credential.QueryCredential)
        typed.put(entry.getKey(), cred);
      else if (type.equalsIgnoreCase(CredentialType.StoreCredential.name()))
        typed.put(entry.getKey(), new StoreCredential(cred.getCredentialName(), type, cred.getProperties()));
      else if (type.equalsIgnoreCase(CredentialType.SecretKeyCredential.name()))
        typed.put(entry.getKey(), new SecretKeyCredential(cred.getCredentialName(), type, cred.getProperties()));
      else if (type.equalsIgnoreCase(CredentialType.CSFKeyCredential.name()))
        typed.put(entry.getKey(), new CSFKeyCredential(cred.getCredentialName(), type, cred.getProperties()));
      else
        typed.put(entry.getKey(), new AliasCredential(cred.getCredentialName(), type, cred.getProperties()));
    }
    return typed;
  }
}
