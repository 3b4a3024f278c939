/*
 * Asks the management server's /empbs/genwallet page which port takes secure uploads. The page
 * answers with securePort=<port> lines; getSecurePortForReturn gives that port, or -1 when the
 * page answers without one. A server that cannot be reached, or that answers with an error
 * status, makes it throw. With validateCert false an https server's certificate is taken as it
 * is, since the agent does not yet hold the server's trust store when it asks.
 */
package oracle.sysman.agent.installer;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class GetSecPort {
  private final String url;
  private final boolean validateCert;

  public GetSecPort(String url, boolean validateCert) {
    this.url = url;
    this.validateCert = validateCert;
  }

  public int getSecurePortForReturn() throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(10000);
    if (conn instanceof HttpsURLConnection && !validateCert) {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManager[] { new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      } }, null);
      ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
      ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
    }
    try {
      int status = conn.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK)
        throw new Exception(url + " answered with status " + status);
      Properties answer = new Properties();
      try (InputStream in = conn.getInputStream()) {
        answer.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
      }
      try {
        return Integer.parseInt(answer.getProperty("securePort", "-1").trim());
      } catch (NumberFormatException e) {
        return -1;
      }
    } finally {
      conn.disconnect();
    }
  }
}
