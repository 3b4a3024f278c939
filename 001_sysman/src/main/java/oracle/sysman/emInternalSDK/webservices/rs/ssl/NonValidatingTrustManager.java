/*
 * Trusts every server certificate: used only when a metric says to trust the server's
 * certificate as it is.
 */
package oracle.sysman.emInternalSDK.webservices.rs.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class NonValidatingTrustManager implements X509TrustManager
{
  public void checkClientTrusted(X509Certificate[] chain, String authType)
  {
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType)
  {
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    return new X509Certificate[0];
  }
}
