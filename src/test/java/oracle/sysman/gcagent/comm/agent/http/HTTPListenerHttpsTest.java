/*
 * The agent's HTTP server over HTTPS, with a keystore made by keytool as the agent's setup makes
 * it: a ping carrying the agent key is answered, one without it is refused with 451 (the code
 * HTTPAgentTerminus gives a key mismatch).
 */
package oracle.sysman.gcagent.comm.agent.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Comparator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigManager;

import org.junit.jupiter.api.Test;

/**
 * Starts the agent's components over HTTPS in this JVM and pings the listener with and without the
 * agent key.
 */
public class HTTPListenerHttpsTest
{
  private static final String AGENT_KEY = "welcome1key";

  @Test
  void pingOverHttpsNeedsTheAgentKey() throws Exception
  {
    int port;
    // Opening port 0 picks a free port; the socket closes so the listener can bind it through
    // EMD_URL.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    Path stateDir = Files.createTempDirectory("httpslistener");
    TMComponentSvc components = new TMComponentSvc();
    try
    {
      Path config = Files.createDirectories(stateDir.resolve("sysman/config/server"));
      String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
      Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                                     "-storetype", "PKCS12", "-keystore", config.resolve("ewallet.p12").toString(),
                                     "-storepass", AGENT_KEY, "-keypass", AGENT_KEY, "-validity", "2").inheritIO().start();
      assertEquals(0, p.waitFor());
      // An https EMD_URL puts the listener on TLS. _agentKey is the key that requests must carry.
      Files.write(stateDir.resolve("sysman/config/emd.properties"),
                  ("EMD_URL=https://127.0.0.1:" + port + "/emd/main/\n_agentKey=" + AGENT_KEY + "\nagentStateDir=" + stateDir
                   + "\n").getBytes(StandardCharsets.UTF_8));
      // ConfigManager is loaded first. Then the components are registered, the step list is built
      // and startup phase one runs, which starts the listener.
      ConfigManager.getInstance().initialize(stateDir.toString());
      components.registerComponents();
      components.buildLifecycleStepList();
      components.notifierDriver(TMComponentSvc.TMState.STARTUP_P1, TMComponentSvc.NotifierMode.NORMAL);

      SSLContext ssl = SSLContext.getInstance("TLS");
      // This trust manager checks no certificate, so the self-signed one is accepted. The hostname
      // verifiers below likewise accept any name.
      ssl.init(null, new TrustManager[] { new X509TrustManager()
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
      } }, null);

      HttpsURLConnection withKey = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/emd/main/ping").openConnection();
      withKey.setSSLSocketFactory(ssl.getSocketFactory());
      withKey.setHostnameVerifier((host, session) -> true);
      // The agent key travels in the X-ORCL-EMAK header.
      withKey.setRequestProperty("X-ORCL-EMAK", AGENT_KEY);
      assertEquals(200, withKey.getResponseCode());
      // The 200 answer carries the agent's version in the X-ORCL-EMSV header.
      assertEquals("13.2.0.0.0", withKey.getHeaderField("X-ORCL-EMSV"));

      HttpsURLConnection withoutKey = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/emd/main/ping").openConnection();
      withoutKey.setSSLSocketFactory(ssl.getSocketFactory());
      withoutKey.setHostnameVerifier((host, session) -> true);
      // The same ping without the key header is refused with 451.
      assertEquals(451, withoutKey.getResponseCode());
    }
    finally
    {
      // Shutdown runs even after a failure. The state directory is then deleted deepest paths
      // first, so each directory is empty when it is removed.
      components.notifierDriver(TMComponentSvc.TMState.SHUTDOWN, TMComponentSvc.NotifierMode.NORMAL);
      Files.walk(stateDir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }
}
