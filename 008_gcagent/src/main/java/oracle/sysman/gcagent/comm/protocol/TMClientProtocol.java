/*
 * The protocol by which a client (such as emdctl) posts a request envelope to the agent and reads
 * the reply packets. Over HTTPS the client must send the agent key; an error reply may carry data
 * for the client's recovery in the error-data header. One shared instance.
 */
package oracle.sysman.gcagent.comm.protocol;

import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

public class TMClientProtocol extends HTTPProtocol
{
  /** The agent key; mandatory over HTTPS only. */
  public static final ProtocolHeader AGENT_KEY_HEADER = new ProtocolHeader("X-ORCL-EMAK", false, true);

  /** Data for the client's recovery, sent with an error reply. */
  public static final ProtocolHeader ERRORDATA_HEADER = new ProtocolHeader("X-ORCL-EMED", true);

  public static TMClientProtocol getInstance()
  {
    return s_instance;
  }

  public HTTPMethod getRequestMethod()
  {
    return HTTPMethod.POST;
  }

  public ProtocolHeader[] getRequestHeaders()
  {
    return new ProtocolHeader[] { AGENT_KEY_HEADER };
  }

  public ProtocolParameter[] getRequestParameters()
  {
    return new ProtocolParameter[0];
  }

  public boolean hasRequestContent()
  {
    return true;
  }

  public ProtocolHeader[] getResponseHeaders()
  {
    return new ProtocolHeader[] { ERRORDATA_HEADER };
  }

  public boolean hasResponseContent()
  {
    return true;
  }

  private TMClientProtocol()
  {
  }

  private static final TMClientProtocol s_instance = new TMClientProtocol();
}
