/*
 * The protocol of the agent's welcome page: a GET of the root, answered with an HTML page and no
 * headers of its own. One shared instance.
 */
package oracle.sysman.gcagent.comm.protocol;

import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

public class AgentWelcomeProtocol extends HTTPProtocol
{
  public static AgentWelcomeProtocol getInstance()
  {
    return s_instance;
  }

  public HTTPMethod getRequestMethod()
  {
    return HTTPMethod.GET;
  }

  public ProtocolHeader[] getRequestHeaders()
  {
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
    return true;
  }

  private AgentWelcomeProtocol()
  {
  }

  private static final AgentWelcomeProtocol s_instance = new AgentWelcomeProtocol();
}
