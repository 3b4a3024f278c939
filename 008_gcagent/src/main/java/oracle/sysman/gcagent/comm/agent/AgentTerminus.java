/*
 * The agent's end of one client exchange: the request and reply streams, the packet sink and
 * source over them, the exchange of protocol headers, and the error replies.
 */
package oracle.sysman.gcagent.comm.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.streams.PacketSink;
import oracle.sysman.gcagent.comm.streams.PacketSource;

public interface AgentTerminus
{
  PacketSink getPacketSink() throws IOException;

  InputStream getInputStream() throws IOException;

  PacketSource getPacketSource() throws IOException;

  OutputStream getOutputStream() throws IOException;

  boolean matchesAgentKey(String key);

  void getMessageHeaders(ProtocolServer protocolServer) throws IOException, ProtocolException;

  void setReplyHeaders(ProtocolServer protocolServer) throws ProtocolException;

  void signalException(TMCommException tmcx);

  void signalError(Error e);

  void commitReply() throws IOException;
}
