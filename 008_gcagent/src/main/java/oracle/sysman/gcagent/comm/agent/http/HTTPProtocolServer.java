/*
 * A protocol server for one HTTP protocol: the headers it exchanges are the protocol's own.
 */
package oracle.sysman.gcagent.comm.agent.http;

import oracle.sysman.gcagent.comm.agent.ProtocolServer;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

public abstract class HTTPProtocolServer extends ProtocolServer
{
  protected HTTPProtocolServer(HTTPProtocol protocol)
  {
    m_protocol = protocol;
  }

  public HTTPProtocol getProtocol()
  {
    return m_protocol;
  }

  @Override
  public ProtocolHeader[] getRequestHeaders()
  {
    return m_protocol.getRequestHeaders();
  }

  @Override
  public ProtocolHeader[] getResponseHeaders()
  {
    return m_protocol.getResponseHeaders();
  }

  protected final HTTPProtocol m_protocol;
}
