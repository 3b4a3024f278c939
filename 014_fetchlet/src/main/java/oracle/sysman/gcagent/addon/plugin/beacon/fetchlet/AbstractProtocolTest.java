/*
 * Base of the beacon's protocol tests (e.g. XMPP): a test logs in to a service the way a user
 * would and times each step. This class reads the request properties that every test shares, holds
 * the socket to the service with its reader and writer (plain, or upgraded to TLS), and gives the
 * texts of the tests' message bundle. Request properties: host, port, username, password, timeout
 * (seconds, 30 if not given), secure_connection_mode (PLAIN or TLS, PLAIN if not given),
 * BeaconName, TxnName and AgentHome.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public abstract class AbstractProtocolTest
{
  private static final String BUNDLE = "oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.ProtocolTestMsg";

  private final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);
  private String host = null;
  private int port = 0;
  private String userName = null;
  private String password = null;
  private int timeout = 30000;
  private String secureConnectionMode = "PLAIN";
  private String beaconName = null;
  private String txnName = null;
  private String agentHome = null;
  private Socket socket = null;
  private BufferedReader socketReader = null;
  private BufferedWriter socketWriter = null;

  protected AbstractProtocolTest(Properties request)
  {
  }

  /**
   * Checks the request and fails with the first of its faults; throws with the result the
   * fetchlet reports.
   */
  public abstract void validateRequest(Properties request) throws ProtocolTestException;

  /**
   * Runs the test; gives status (1 passed, 0 failed), the total time, the step times and a message.
   */
  public abstract Object[] executeTest(Properties request) throws ProtocolTestException;

  /** Opens the connection to the service; gives the time it took. */
  protected abstract long openConnection() throws ProtocolTestException;

  /** Reads the shared request properties; host, port and username are required. */
  protected void validateAndInit(Properties request) throws ProtocolTestException
  {
    host = required(request, "host");
    String portText = required(request, "port");
    userName = required(request, "username");
    password = request.getProperty("password", "");
    try {
      port = Integer.parseInt(portText.trim());
      String timeoutText = request.getProperty("timeout");
      if (timeoutText != null) {
        timeout = Integer.parseInt(timeoutText.trim()) * 1000;
      }
    } catch (NumberFormatException e) {
      throw new ProtocolTestException("INVALID_NUMBER", new String[] {e.getMessage()}, e, bundle);
    }
    secureConnectionMode = request.getProperty("secure_connection_mode", "PLAIN").trim().toUpperCase();
    beaconName = request.getProperty("BeaconName", "");
    txnName = request.getProperty("TxnName", "");
    agentHome = request.getProperty("AgentHome", "");
  }

  private String required(Properties request, String name) throws ProtocolTestException
  {
    String value = request.getProperty(name);
    if (value == null || value.trim().length() == 0) {
      throw new ProtocolTestException("MISSING_PROPERTY", new String[] {name}, null, bundle);
    }
    return value.trim();
  }

  /** Closes the connection and forgets it. */
  protected void cleanup()
  {
    try {
      if (socketReader instanceof CustomBufferedReader) {
        ((CustomBufferedReader) socketReader).close(false);
      }
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      // closing a connection that is already gone
    }
    socket = null;
    socketReader = null;
    socketWriter = null;
  }

  /** Opens the TCP connection to host and port. */
  protected void getSocketConnection() throws ProtocolTestException
  {
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), timeout);
      socket.setSoTimeout(timeout);
      openStreams();
    } catch (IOException e) {
      throw new ProtocolTestException("CONNECTION_FAILED", new String[] {host, String.valueOf(port),
                                      ProtocolTestUtils.getExceptionMessage(e)}, e, bundle);
    }
  }

  /** Upgrades the open connection to TLS; the server's certificate must name serverName. */
  protected void getTLSSocketConnection(String serverName) throws ProtocolTestException
  {
    try {
      SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
        .createSocket(socket, serverName, port, true);
      SSLParameters params = tls.getSSLParameters();
      params.setEndpointIdentificationAlgorithm("HTTPS");
      tls.setSSLParameters(params);
      tls.startHandshake();
      socket = tls;
      openStreams();
    } catch (IOException e) {
      throw new ProtocolTestException("TLS_CONNECTION_FAILED", new String[] {host, String.valueOf(port),
                                      ProtocolTestUtils.getExceptionMessage(e)}, e, bundle);
    }
  }

  private void openStreams() throws IOException
  {
    socketReader = new CustomBufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8), timeout);
    socketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
  }

  protected void setSocketTimeout(int millis) throws ProtocolTestException
  {
    try {
      socket.setSoTimeout(millis);
    } catch (IOException e) {
      throw new ProtocolTestException(ProtocolTestUtils.getExceptionMessage(e), e);
    }
  }

  protected BufferedReader getSocketReader()
  {
    return socketReader;
  }

  protected BufferedWriter getSocketWriter()
  {
    return socketWriter;
  }

  protected ResourceBundle getBundle()
  {
    return bundle;
  }

  protected String getBundleMessage(String key, Object[] args)
  {
    return ProtocolTestException.bundleMessage(key, args, bundle);
  }

  protected String getUserName()
  {
    return userName;
  }

  protected String getPassword()
  {
    return password;
  }

  /** The time a step may take, in milliseconds. */
  protected int getTimeout()
  {
    return timeout;
  }

  protected String getSecureConnectionMode()
  {
    return secureConnectionMode;
  }

  protected void setSecureConnectionMode(String mode)
  {
    secureConnectionMode = mode;
  }

  protected String getBeaconName()
  {
    return beaconName;
  }

  protected String getTxnName()
  {
    return txnName;
  }

  protected String getAgentHome()
  {
    return agentHome;
  }
}
