/*
 * A server of the client protocol (TMClientProtocol): it keeps the request's header values, the
 * agent key among them, and the reply's header values, and checks the agent key that the client
 * sent against the listener's. Subclasses serve the request.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.util.HashMap;
import java.util.Map;

import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.protocol.TMClientProtocol;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;

public abstract class TMClientProtocolServer extends HTTPProtocolServer
{
  protected TMClientProtocolServer(TMClientProtocol protocol)
  {
    super(protocol);
  }

  /**
   * Whether the agent key the client sent matches the listener's; null when the client sent none.
   */
  public Boolean matchesAgentKey()
  {
    String key = m_requestHeaders.get(TMClientProtocol.AGENT_KEY_HEADER);
    if (key == null)
      return null;
    return Boolean.valueOf(key.equals(HTTPListener.getInstance().getAgentKey()));
  }

  public String getRequestHeaderValue(ProtocolHeader header) throws ProtocolException
  {
    checkHeader(getRequestHeaders(), header);
    return m_requestHeaders.get(header);
  }

  public void setRequestHeaderValue(ProtocolHeader header, String value) throws ProtocolException
  {
    checkHeader(getRequestHeaders(), header);
    m_requestHeaders.put(header, value);
  }

  public String getResponseHeaderValue(ProtocolHeader header) throws ProtocolException
  {
    checkHeader(getResponseHeaders(), header);
    return m_responseHeaders.get(header);
  }

  public void setResponseHeaderValue(ProtocolHeader header, String value) throws ProtocolException
  {
    checkHeader(getResponseHeaders(), header);
    m_responseHeaders.put(header, value);
  }

  public String getRequestParameterValue(ProtocolParameter parameter) throws ProtocolException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported parameter: {0}", new Object[] { parameter.getParameterName() }));
  }

  public void setRequestParameterValue(ProtocolParameter parameter, String value) throws ProtocolException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported parameter: {0}", new Object[] { parameter.getParameterName() }));
  }

  private static void checkHeader(ProtocolHeader[] headers, ProtocolHeader header) throws ProtocolException
  {
    if (!ProtocolHeader.contains(headers, header))
      throw new ProtocolException(new HardcodedMessage("unsupported header: {0}", new Object[] { header.getHeaderName() }));
  }

  private final Map<ProtocolHeader, String> m_requestHeaders = new HashMap<ProtocolHeader, String>();
  private final Map<ProtocolHeader, String> m_responseHeaders = new HashMap<ProtocolHeader, String>();
}
