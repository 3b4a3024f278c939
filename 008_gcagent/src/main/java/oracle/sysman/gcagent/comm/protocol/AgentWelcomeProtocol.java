/*
 * A GET of the agent's root URL, answered with the welcome page; no headers either way.
 */
package oracle.sysman.gcagent.comm.protocol;

import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

/**
 * Describes the welcome page exchange: a GET with no headers or parameters either way, one shared
 * instance, and a body only in the answer.
 */
public class AgentWelcomeProtocol extends HTTPProtocol
{
  private static final AgentWelcomeProtocol s_instance = new AgentWelcomeProtocol();

  public static AgentWelcomeProtocol getInstance()
  {
    return s_instance;
  }

  private AgentWelcomeProtocol()
  {
  }

  public HTTPMethod getRequestMethod()
  {
    return HTTPMethod.GET;
  }

  public ProtocolHeader[] getRequestHeaders()
  {
    // Empty, so no request header belongs to this protocol.
    return new ProtocolHeader[0];
  }

  public ProtocolParameter[] getRequestParameters()
  {
    return new ProtocolParameter[0];
  }

  public boolean hasRequestContent()
  {
    return false;
  }

  public ProtocolHeader[] getResponseHeaders()
  {
    return new ProtocolHeader[0];
  }

  public boolean hasResponseContent()
  {
    // True because the welcome page is the answer's body, the only thing the answer carries.
    return true;
  }
}
