/*
 * The agent's side of one protocol: it names the headers each side sends, takes the request's
 * header and parameter values, gives the reply's, and serves the request through its terminus.
 */
package oracle.sysman.gcagent.comm.agent;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;

public abstract class ProtocolServer
{
  public abstract ProtocolHeader[] getRequestHeaders();

  public abstract ProtocolHeader[] getResponseHeaders();

  public abstract String getRequestHeaderValue(ProtocolHeader header) throws ProtocolException;

  public abstract void setRequestHeaderValue(ProtocolHeader header, String value) throws ProtocolException;

  public abstract String getRequestParameterValue(ProtocolParameter parameter) throws ProtocolException;

  public abstract void setRequestParameterValue(ProtocolParameter parameter, String value) throws ProtocolException;

  public abstract String getResponseHeaderValue(ProtocolHeader header) throws ProtocolException;

  public abstract void setResponseHeaderValue(ProtocolHeader header, String value) throws ProtocolException;

  /**
   * Serves the request: reads it through the terminus and writes the reply.
   */
  public abstract void onServiceProtocol() throws TMCommException, ProtocolException;

  public void setTerminus(AgentTerminus terminus)
  {
    m_terminus = terminus;
  }

  protected AgentTerminus m_terminus;
}
