/*
 * The agent's end of a connection to another agent's client protocol (a peer agent): the request
 * goes as packets (PacketSource) in the POST's body, the reply (checkReply: 200) is read as packets
 * (PacketSink).
 * Once the reply has been read, the exchange disconnects, unless the caller still consumes the
 * reply's stream (preventCloseWhileConsumingStream): then the stream is closed where its reading
 * ends (OperationOutputAttachment), or the caller disconnects.
 */
package oracle.sysman.gcagent.comm.oms.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.gcagent.comm.streams.PacketSink;
import oracle.sysman.gcagent.comm.streams.PacketSource;
import oracle.sysman.gcagent.common.HardcodedMessage;

public class HTTPClientTerminus
{
  public HTTPClientTerminus(URL url, int readTimeout) throws IOException
  {
    m_connection = (HttpURLConnection)url.openConnection();
    m_connection.setReadTimeout(readTimeout);
    m_connection.setRequestMethod("POST");
    m_connection.setDoOutput(true);
    m_connection.setChunkedStreamingMode(0);
    m_connection.connect();
    m_connected = true;
  }

  public PacketSource getPacketSource() throws IOException
  {
    if (m_packetSource == null)
      m_packetSource = new PacketSource(m_connection.getOutputStream());
    return m_packetSource;
  }

  /** A reply other than 200 is a communication failure. */
  public void checkReply() throws IOException, CommIOException
  {
    if (m_connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      throw new CommIOException(new HardcodedMessage("the peer agent refused the request: {0} {1}",
                                                     m_connection.getResponseCode(), m_connection.getResponseMessage()));
  }

  public PacketSink getPacketSink() throws IOException
  {
    if (m_packetSink == null)
      m_packetSink = new PacketSink(m_connection.getInputStream());
    return m_packetSink;
  }

  public void preventCloseWhileConsumingStream()
  {
    m_keptOpen = true;
  }

  /** Ends the exchange after its reply was read, unless its stream is still consumed. */
  public void closeExchange()
  {
    if (!m_keptOpen)
      disconnect();
  }

  public boolean isConnected()
  {
    return m_connected;
  }

  public void disconnect()
  {
    m_connected = false;
    m_connection.disconnect();
  }

  private final HttpURLConnection m_connection;
  private PacketSource m_packetSource;
  private PacketSink m_packetSink;
  private boolean m_keptOpen;
  private boolean m_connected;
}
