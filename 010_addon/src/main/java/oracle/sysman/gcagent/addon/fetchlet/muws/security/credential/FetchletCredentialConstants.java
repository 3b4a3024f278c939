/*
 * Credential types of the web service fetchlets: an agent credential whose type names one of
 * these is read as that kind of credential.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.security.credential;

public class FetchletCredentialConstants
{
  public enum CredentialType
  {
    AliasCredential, StoreCredential, SecretKeyCredential, CSFKeyCredential
  }
}
