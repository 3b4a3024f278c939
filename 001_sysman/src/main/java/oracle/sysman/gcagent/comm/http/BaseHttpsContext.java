/*
 * Prepares and checks HTTPS on an HTTPClient connection. The constructor decides from the URL
 * scheme whether TLS applies and, if so, builds the trust manager from the key store once.
 * setupConnection must run before the connection is used: it installs a socket factory from the
 * subclass's SSLContext. verifyConnection runs after the handshake, logs session details, and
 * matches the server certificate's subject CN against the URL host and then against an optional
 * alternate hostname. For a plain http URL, both methods do nothing.
 */
package oracle.sysman.gcagent.comm.http;

import java.net.URL;
import java.security.KeyStore;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.security.cert.X509Certificate;

import oracle.sysman.common.ssl.KeyStoreX509TrustManager;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.gcagent.common.StringUtils;

/**
 * Base implementation of <code>ClientHttpsContext</code>. Subclass only needs
 * to implement <code>logger</code> and <code>getSSLContext</code>. Override
 * <code>newTrustManager</code> for custom trust manager.
 *
 */
public abstract class BaseHttpsContext implements ClientHttpsContext {

  protected final URL m_url;
  protected final boolean m_isHTTPS;

  protected final TrustManager m_trustManager;

  /** the remote hostname to bypass NAT to compare with the cert DN CN:
      can be faked, default to null to check against the hostname in the URL */
  protected final String remoteHostname;

  public BaseHttpsContext(URL url, KeyStore keyStore) throws Exception {
    this(url, keyStore, null);
  }

  protected BaseHttpsContext(URL url, KeyStore keyStore, String remoteHostname) throws Exception {
    m_url = url;
    // Only the exact scheme "https" enables TLS. For any other scheme the trust manager stays null
    // and both setup and verification are skipped.
    m_isHTTPS = "https".equals(url.getProtocol());
    // newTrustManager is called from the constructor, so a subclass override runs before that
    // subclass's own fields are initialised.
    m_trustManager = m_isHTTPS ? newTrustManager(keyStore) : null;
    this.remoteHostname = remoteHostname;
  }

  @Override
  public void setupConnection(HTTPClient.HTTPConnection conn) throws Exception {
    if (m_isHTTPS) {
      SSLContext ctx = getSSLContext();
      // Passing null key managers means no client certificate is offered, and a null random source
      // selects the default one.
      ctx.init(null, new TrustManager[] {m_trustManager}, null);
      conn.setSSLSocketFactory(ctx.getSocketFactory());
    }
  }

  @Override
  public void verifyConnection(HTTPClient.HTTPConnection conn) throws SSLPeerUnverifiedException, SSLHandshakeException {
    verifyConnection(conn, false);
  }

  public void verifyConnection(HTTPClient.HTTPConnection conn, boolean disableCNCheck) throws SSLPeerUnverifiedException, SSLHandshakeException {
    if (m_isHTTPS) {
      SSLSession session = conn.getSSLSession();

      String peerHost = session.getPeerHost();
      // A missing peer host is recorded rather than thrown. It surfaces only if fetching the
      // certificate chain also fails, with that failure as its cause; otherwise it is dropped.
      SSLHandshakeException sslhsx = null;
      if (StringUtils.isEmpty(peerHost)) {
        sslhsx = new SSLHandshakeException("handshake has no peer");
      }

      Logger log = logger();
      if (log.isDebugEnabled()) {
        log.debug(String.format("client SSL session negotiated with %s:%d, using prototocol %s and ciphersuite %s", peerHost, session.getPeerPort(),
            session.getProtocol(), session.getCipherSuite()));
      }

      if (log.isTraceEnabled()) {
        log.trace("SSL Packet Buffer Size: " + session.getPacketBufferSize());
        log.trace("SSL Application Buffer Size: " + session.getApplicationBufferSize());
      }

      // When disableCNCheck is true, only the logging above runs and no certificate or hostname
      // check takes place.
      if (!disableCNCheck) {
        String urlHostname = m_url.getHost();
        if (urlHostname == null) {
          throw new SSLPeerUnverifiedException("Missing hostname in server URL " + m_url.toString());
        }
        // dnHasCommonName ignores case, so lowering the host only changes the text of the error
        // messages.
        urlHostname = urlHostname.toLowerCase();

        X509Certificate[] peerCerts = null;
        try {
          peerCerts = session.getPeerCertificateChain();
        } catch (SSLPeerUnverifiedException sslpux) {
          if (sslhsx != null) {
            sslhsx.initCause(sslpux);
            throw sslhsx;
          }
          throw sslpux;
        }

        if (peerCerts == null || peerCerts.length == 0) {
          throw new SSLPeerUnverifiedException("Empty certificate chain from " + m_url.toString());
        }

        // Only the leaf certificate at index 0 is checked. Its subject name string is parsed as an
        // LDAP name.
        String certDN = peerCerts[0].getSubjectDN().getName();
        if (!dnHasCommonName(certDN, urlHostname)) {
          // Example: URL host "hosta", subject "CN=hostb, O=x" and remoteHostname "hostb". The
          // first match fails, the second succeeds, and no exception is thrown.
          if (remoteHostname == null) {
            throw new SSLPeerUnverifiedException("failed to match hostname " + urlHostname + " with certificate DN " + certDN);
          }

          if (!dnHasCommonName(certDN, remoteHostname)) {
            throw new SSLPeerUnverifiedException("failed to match hostname " + remoteHostname + " with certificate DN " + certDN + " Check NAT setup");
          }
        }
      }
    }
  }

  /**
   * Returns true if any RDN of type cn, in any position and ignoring case, equals the hostname. A
   * wildcard value such as "*.x" is compared literally, and an unparseable DN yields false, which
   * the caller turns into SSLPeerUnverifiedException.
   */
  private static boolean dnHasCommonName(String dn, String hostname) {
    try {
      for (Rdn rdn : new LdapName(dn).getRdns()) {
        if ("cn".equalsIgnoreCase(rdn.getType()) && hostname.equalsIgnoreCase(String.valueOf(rdn.getValue()))) {
          return true;
        }
      }
    } catch (InvalidNameException e) {
      return false;
    }
    return false;
  }

  protected abstract Logger logger();

  /**
   * This hook is called only for https URLs. The default validates peers against the entries of
   * the given key store.
   */
  protected TrustManager newTrustManager(KeyStore keyStore) throws Exception {
    return new KeyStoreX509TrustManager(keyStore);
  }

  /**
   * The returned context need not be initialised, because setupConnection calls init on it each
   * time before taking its socket factory.
   */
  protected abstract SSLContext getSSLContext() throws Exception;
}
