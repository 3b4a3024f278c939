/*
 * The agent's end of a client connection: the request and response streams, the transfer of
 * protocol headers between the connection and a protocol server, and the reporting of failures
 * to the client.
 */
package oracle.sysman.gcagent.comm.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.sysman.emSDK.agent.client.exception.TMInternalError;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.streams.PacketSink;
import oracle.sysman.gcagent.comm.streams.PacketSource;

public interface AgentTerminus
{
  InputStream getInputStream() throws IOException;

  PacketSink getPacketSink() throws IOException;

  PacketSource getPacketSource() throws IOException;

  OutputStream getOutputStream() throws IOException;

  /**
   * Hands the request's headers to the protocol server.
   */
  void getMessageHeaders(ProtocolServer protocolServer) throws IOException, ProtocolException;

  /**
   * Puts the protocol server's response headers on the response.
   */
  void setReplyHeaders(ProtocolServer protocolServer) throws ProtocolException;

  void commitReply() throws IOException;

  void signalException(TMCommException tmcx);

  void signalException(ProtocolException px);

  void signalError(TMInternalError tmie);

  void signalError(Error e);
}
