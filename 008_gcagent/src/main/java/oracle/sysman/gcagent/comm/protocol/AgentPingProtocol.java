/*
 * A GET of /emd/main/ping, answered with headers only: the agent's version, protocol version,
 * time of the answer, time zone and idle timeout, and, when the request asks for ping health,
 * the state of the agent's heartbeat with the management server.
 */
package oracle.sysman.gcagent.comm.protocol;

import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

/**
 * Describes the ping exchange only: a GET with no content either way, one request header and nine
 * response headers, in a single shared instance.
 */
public class AgentPingProtocol extends HTTPProtocol
{
  /**
   * The only request header, with which the client asks for the heartbeat health headers in the
   * answer.
   */
  public static final ProtocolHeader PING_HEALTH_HEADER = new ProtocolHeader("X-ORCL-EMPH", true);

  public static final ProtocolHeader SERVER_VERSION_HEADER = new ProtocolHeader("X-ORCL-EMSV");

  public static final ProtocolHeader PROTOCOL_VERSION_HEADER = new ProtocolHeader("X-ORCL-EMPV");

  public static final ProtocolHeader COMPLETION_TIME_HEADER = new ProtocolHeader("X-ORCL-EMCT");

  public static final ProtocolHeader AGENT_TIMEZONE_HEADER = new ProtocolHeader("X-ORCL-EMTZ");

  public static final ProtocolHeader AGENT_IDLE_TIMEOUT = new ProtocolHeader("X-ORCL-EMIT");

  /**
   * The last four response headers give the heartbeat health: its status, the exception, and the
   * times of the last and the next attempt.
   */
  public static final ProtocolHeader PING_HEALTH_STATUS_HEADER = new ProtocolHeader("X-ORCL-EMPHS", true);

  public static final ProtocolHeader PING_HEALTH_EXCEPTION_HEADER = new ProtocolHeader("X-ORCL-EMPHE", true);

  public static final ProtocolHeader PING_HEALTH_LASTATTEMPT_HEADER = new ProtocolHeader("X-ORCL-EMPHL", true);

  public static final ProtocolHeader PING_HEALTH_NEXTATTEMPT_HEADER = new ProtocolHeader("X-ORCL-EMPHN", true);

  /**
   * Built when the class loads; the private constructor makes this the only instance.
   */
  private static final AgentPingProtocol s_instance = new AgentPingProtocol();

  public static AgentPingProtocol getInstance()
  {
    return s_instance;
  }

  private AgentPingProtocol()
  {
  }

  public HTTPMethod getRequestMethod()
  {
    return HTTPMethod.GET;
  }

  public ProtocolHeader[] getRequestHeaders()
  {
    // A new array on each call, so a caller that changes it does not change what other callers
    // see.
    return new ProtocolHeader[] { PING_HEALTH_HEADER };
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
    // The five general headers come first, then the four health headers.
    return new ProtocolHeader[] { SERVER_VERSION_HEADER, PROTOCOL_VERSION_HEADER, COMPLETION_TIME_HEADER,
                                  AGENT_TIMEZONE_HEADER, AGENT_IDLE_TIMEOUT, PING_HEALTH_STATUS_HEADER,
                                  PING_HEALTH_EXCEPTION_HEADER, PING_HEALTH_LASTATTEMPT_HEADER,
                                  PING_HEALTH_NEXTATTEMPT_HEADER };
  }

  /**
   * The answer carries no body; everything it says is in the response headers.
   */
  public boolean hasResponseContent()
  {
    return false;
  }
}
