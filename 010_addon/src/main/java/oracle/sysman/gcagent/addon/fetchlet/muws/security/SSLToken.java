/*
 * Security context of a request over SSL: the trust store and key store credentials, and whether
 * the server's certificate is trusted as it is.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.security;

import java.util.Map;

import oracle.sysman.emInternalSDK.muws.common.api.credential.StoreCredential;

public class SSLToken extends SecurityToken
{
  private final StoreCredential trustStore;
  private final StoreCredential keyStore;
  private final boolean trustServerCert;

  public SSLToken(WebServiceClientPolicy policy, StoreCredential trustStore, StoreCredential keyStore,
                  boolean trustServerCert)
  {
    setSecurityPolicy(policy);
    this.trustStore = trustStore;
    this.keyStore = keyStore;
    this.trustServerCert = trustServerCert;
  }

  public boolean isTrustServerCertForSSL()
  {
    return trustServerCert;
  }

  public boolean isTrustStoreCredentialProvided()
  {
    return trustStore != null;
  }

  public String getTrustStoreLocation()
  {
    return trustStore == null ? null : trustStore.getLocation();
  }

  public boolean isKeyStoreCredentialProvided()
  {
    return keyStore != null;
  }

  public String getKeyStoreLocation()
  {
    return keyStore == null ? null : keyStore.getLocation();
  }

  /** Binds the security parameters and the stores' settings into the request context. */
  @Override
  public void bind(Map<String, Object> ctx) throws Exception
  {
    bindSecurityParameters(ctx);
    bindStoreContext(ctx, true, trustStore);
    bindStoreContext(ctx, false, keyStore);
  }
}
