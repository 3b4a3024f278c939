/*
 * A protocol server of an HTTP exchange: the headers come from its protocol, and the terminus of
 * the request it serves is set before onServiceProtocol runs.
 */
package oracle.sysman.gcagent.comm.agent.http;

import oracle.sysman.gcagent.comm.agent.AgentTerminus;
import oracle.sysman.gcagent.comm.agent.ProtocolServer;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

public abstract class HTTPProtocolServer implements ProtocolServer
{
  protected final HTTPProtocol m_protocol;

  protected AgentTerminus m_terminus;

  protected HTTPProtocolServer(HTTPProtocol protocol)
  {
    m_protocol = protocol;
  }

  public HTTPProtocol getProtocol()
  {
    return m_protocol;
  }

  public void setTerminus(AgentTerminus terminus)
  {
    m_terminus = terminus;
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
}
