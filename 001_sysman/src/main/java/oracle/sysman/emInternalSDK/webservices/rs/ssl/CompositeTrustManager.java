/*
 * Trusts a certificate chain that any of several trust managers trusts.
 */
package oracle.sysman.emInternalSDK.webservices.rs.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a chain when any one of the X509 trust managers accepts it, trying them in list order;
 * the accepted issuers are the union of all managers' issuers.
 */
public class CompositeTrustManager implements X509TrustManager
{
  private final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

  /**
   * Managers that are not X509TrustManager are skipped.
   */
  public CompositeTrustManager(List<TrustManager> trustManagers)
  {
    for (TrustManager trustManager : trustManagers)
      if (trustManager instanceof X509TrustManager)
        this.trustManagers.add((X509TrustManager) trustManager);
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    // Starts with a generic exception so that an empty list still rejects; after failures, the
    // last manager's exception is thrown.
    CertificateException last = new CertificateException("No trust manager trusts the client");
    for (X509TrustManager trustManager : trustManagers)
    {
      // The first manager that accepts ends the check; later managers are not asked.
      try { trustManager.checkClientTrusted(chain, authType); return; }
      catch (CertificateException e) { last = e; }
    }
    throw last;
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    // Works as for clients: with no managers the generic exception is thrown, otherwise the last
    // failure is thrown.
    CertificateException last = new CertificateException("No trust manager trusts the server");
    for (X509TrustManager trustManager : trustManagers)
    {
      try { trustManager.checkServerTrusted(chain, authType); return; }
      catch (CertificateException e) { last = e; }
    }
    throw last;
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    // Issuers that appear in more than one manager are kept as duplicates.
    List<X509Certificate> issuers = new ArrayList<X509Certificate>();
    for (X509TrustManager trustManager : trustManagers)
      issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
    return issuers.toArray(new X509Certificate[0]);
  }
}
