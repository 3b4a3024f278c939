/*
 * The agent's control client: sends one lifecycle request (status or stop) to the agent of a state
 * directory and prints the agent's answer. Usage: EmdCtl status agent | EmdCtl stop agent, with the
 * state directory in EMSTATE (system property or environment). The request goes as a request
 * envelope packet to EMD_URL's /emd/lifecycle/main/, with the agent key (_agentKey) over HTTPS,
 * trusting the agent's own key store (ewallet.p12 of emdWalletDest, as the listener has it); a stop then waits until the agent no longer answers. Exit code 0 on
 * success, 1 when the agent refused or could not be reached, 2 on wrong usage.
 */
package oracle.sysman.gcagent.util.clients.emdctlj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.sysman.gcagent.comm.agent.http.HTTPLifecycleHandler;
import oracle.sysman.gcagent.comm.protocol.TMClientProtocol;
import oracle.sysman.gcagent.comm.streams.PacketSink;
import oracle.sysman.gcagent.comm.streams.PacketSource;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.cxl.StatusAgentRequest;
import oracle.sysman.gcagent.cxl.StopAgentRequest;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMRequestEnvelope;
import oracle.sysman.gcagent.cxl.streams.TMRequestEnvelopePacket;
import oracle.sysman.gcagent.cxl.streams.TMResponsePacket;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;

public class EmdCtl
{
  public static void main(String[] args) throws Exception
  {
    System.exit(run(args));
  }

  /**
   * Runs one command and returns the exit code.
   */
  public static int run(String[] args) throws Exception
  {
    if (args.length != 2 || !"agent".equals(args[1]) || !("status".equals(args[0]) || "stop".equals(args[0])))
    {
      System.err.println("usage: EmdCtl status agent | EmdCtl stop agent   (state directory in EMSTATE)");
      return 2;
    }
    boolean stop = "stop".equals(args[0]);
    ConfigManager config = ConfigManager.getInstance();
    try {
      config.loadDefault();
    }
    catch (FileNotFoundException x) {
      System.err.println(x.getMessage());
      return 1;
    }
    URL emdURL = new URL(config.getLocalEMDURL());
    TMRequest request = stop ? new StopAgentRequest() : new StatusAgentRequest(EmdCtlStatusSubsystems.AGENT);

    HttpURLConnection connection;
    try {
      connection = open(new URL(emdURL, HTTPLifecycleHandler.LIFECYCLE_URI), config);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      new PacketSource(connection.getOutputStream())
        .putPacket((byte)0, new TMRequestEnvelopePacket(new TMRequestEnvelope(request)));
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        String data = connection.getHeaderField(TMClientProtocol.ERRORDATA_HEADER.getHeaderName());
        System.err.println("The agent refused the request: " + connection.getResponseCode() + " "
                           + connection.getResponseMessage() + ((data == null) ? "" : " (" + data + ")"));
        return 1;
      }
    }
    catch (ConnectException x) {
      System.err.println("Agent is not running at " + emdURL);
      return 1;
    }
    try (InputStream in = connection.getInputStream())
    {
      TMResponsePacket response = new PacketSink(in).getNextPacket((byte)0, TMResponsePacket.class);
      System.out.println((response == null) ? "" : response.getResponse());
    }
    if (stop)
    {
      // the agent answers before it stops: wait until it no longer takes connections
      for (int i = 0; i < STOP_WAIT_SECONDS * 2; i++)
      {
        HttpURLConnection poll = null;
        try {
          poll = open(emdURL, config);
          poll.getResponseCode();
        }
        catch (ConnectException x) {
          System.out.println("Agent is stopped");
          return 0;
        }
        finally {
          if (poll != null)
            poll.disconnect();
        }
        Thread.sleep(500);
      }
      System.err.println("Agent did not stop within " + STOP_WAIT_SECONDS + " seconds");
      return 1;
    }
    return 0;
  }

  /**
   * A connection to the agent; over HTTPS it sends the agent key and trusts the agent's key store.
   */
  private static HttpURLConnection open(URL url, ConfigManager config) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    if (connection instanceof HttpsURLConnection)
    {
      String agentKey = config.getProperty("_agentKey", "");
      String walletDir = config.getProperty("emdWalletDest",
                                            FileUtils.connect(SystemProperties.getStateDir(), "sysman", "config", "server"));
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(new File(walletDir, "ewallet.p12")))
      {
        keyStore.load(in, agentKey.toCharArray());
      }
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(keyStore);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, trust.getTrustManagers(), null);
      ((HttpsURLConnection)connection).setSSLSocketFactory(context.getSocketFactory());
      connection.setRequestProperty(TMClientProtocol.AGENT_KEY_HEADER.getHeaderName(), agentKey);
    }
    return connection;
  }

  private static final int STOP_WAIT_SECONDS = 60;
}
