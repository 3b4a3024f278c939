package oracle.sysman.gcagent.comm.agent.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.sysman.gcagent.util.clients.emdctlj.EmdCtl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The listener over HTTPS: clients must present the agent key.
 */
class HTTPSListenerTest
{
  @TempDir
  static Path tmp;
  static String base;
  static String oldState;

  @BeforeAll
  static void start() throws Exception
  {
    Path state = tmp.resolve("state");
    String emdURL = HTTPListenerTest.writeStateDir(state, "https");
    base = emdURL.substring(0, emdURL.indexOf("/emd/main/"));
    Path server = Files.createDirectories(state.resolve("sysman/config/server"));
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                                         "-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                                         "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                                         "-keystore", server.resolve("keystore.p12").toString(),
                                         "-storepass", "secretkey", "-keypass", "secretkey")
      .redirectErrorStream(true).start();
    keytool.getInputStream().readAllBytes();
    assertEquals(0, keytool.waitFor());
    oldState = System.setProperty("EMSTATE", state.toString());
    HTTPListener.getInstance().start();
  }

  @AfterAll
  static void stop() throws Exception
  {
    HTTPListener.getInstance().stop();
    if (oldState == null)
      System.clearProperty("EMSTATE");
    else
      System.setProperty("EMSTATE", oldState);
  }

  private static HttpsURLConnection open(String path) throws Exception
  {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (var in = Files.newInputStream(tmp.resolve("state/sysman/config/server/keystore.p12")))
    {
      keyStore.load(in, "secretkey".toCharArray());
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection connection = (HttpsURLConnection)new URL(base + path).openConnection();
    connection.setSSLSocketFactory(context.getSocketFactory());
    return connection;
  }

  @Test
  void pingWithTheAgentKey() throws Exception
  {
    HttpsURLConnection connection = open("/emd/main/ping");
    connection.setRequestProperty("X-ORCL-EMAK", "secretkey");
    assertEquals(200, connection.getResponseCode());
  }

  @Test
  void pingWithAWrongKeyIsAKeyMismatch() throws Exception
  {
    HttpsURLConnection connection = open("/emd/main/ping");
    connection.setRequestProperty("X-ORCL-EMAK", "otherkey");
    assertEquals(451, connection.getResponseCode());
  }

  @Test
  void statusThroughTheClientWithTheKey() throws Exception
  {
    assertEquals(0, EmdCtl.run(new String[] { "status", "agent" }));
  }
}
