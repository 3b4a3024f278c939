/*
 * Trusts the certificates of one trust store file (JKS or PKCS12, found from the file). A store
 * that does not exist trusts nothing.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.security.ssl;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Wraps the platform trust manager for one store file; without that file, every chain is rejected
 * and no issuers are offered.
 */
public class SSLTrustManager implements X509TrustManager
{
  private X509TrustManager trustManager;

  public SSLTrustManager(String trustStoreLocation, String password) throws Exception
  {
    File file = new File(trustStoreLocation);
    // isFile is false both for a missing path and for a directory. The early return leaves
    // trustManager null, and the check methods below treat that null as "store not found".
    if (!file.isFile())
      return;
    // Unlike SSLKeyManager, a null password is passed on as null rather than as an empty array.
    KeyStore keyStore = KeyStore.getInstance(file, password == null ? null : password.toCharArray());
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // Initialised with only the store, the factory uses every certificate in the store as a trust
    // anchor.
    factory.init(keyStore);
    for (TrustManager tm : factory.getTrustManagers())
      if (tm instanceof X509TrustManager)
        trustManager = (X509TrustManager) tm;
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    if (trustManager == null)
      throw new CertificateException("Trust store not found");
    trustManager.checkClientTrusted(chain, authType);
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    // Throwing CertificateException rejects the server's chain, so with no store file every SSL
    // connection that uses this manager fails.
    if (trustManager == null)
      throw new CertificateException("Trust store not found");
    trustManager.checkServerTrusted(chain, authType);
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    // Returns an empty array rather than null when there is no store.
    return trustManager == null ? new X509Certificate[0] : trustManager.getAcceptedIssuers();
  }
}
