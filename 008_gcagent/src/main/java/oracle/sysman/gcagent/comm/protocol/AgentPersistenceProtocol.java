/*
 * The protocol of agent persistence polls: a GET of /emd/persistence/main/ that names the agent's
 * EMD URL and how many seconds the agent should hold it, answered after that time by the agent's
 * status (ALIVE, or SHUTDOWN once the agent is stopping) and the time of the answer.
 * processRequestHeaders takes the values of one request; the getters return them.
 */
package oracle.sysman.gcagent.comm.protocol;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;

public class AgentPersistenceProtocol extends HTTPProtocol
{
  public static enum STATUS
  {
    ALIVE, SHUTDOWN
  }

  public static final ProtocolHeader EMD_URL_HEADER = new ProtocolHeader("X-ORCL-EMUR");
  /** Seconds to hold the request; none means 0. */
  public static final ProtocolHeader WAIT_TIME_HEADER = new ProtocolHeader("X-ORCL-EMWT", true);
  public static final ProtocolHeader STATUS_HEADER = new ProtocolHeader("X-ORCL-EMST");
  public static final ProtocolHeader TIME_HEADER = new ProtocolHeader("X-ORCL-EMTM");

  public void processRequestHeaders(HttpServletRequest request)
  {
    m_emdURL.set(request.getHeader(EMD_URL_HEADER.getHeaderName()));
    String waitTime = request.getHeader(WAIT_TIME_HEADER.getHeaderName());
    m_waitTime.set((waitTime == null) ? 0 : Integer.parseInt(waitTime.trim()));
  }

  public int getWaitTime()
  {
    return m_waitTime.get();
  }

  public String getEmdURL()
  {
    return m_emdURL.get();
  }

  public void setResponseHeaders(HttpServletResponse response, String status, long time)
  {
    response.setHeader(STATUS_HEADER.getHeaderName(), status);
    response.setHeader(TIME_HEADER.getHeaderName(), Long.toString(time));
  }

  public HTTPMethod getRequestMethod()
  {
    return HTTPMethod.GET;
  }

  public ProtocolHeader[] getRequestHeaders()
  {
    return new ProtocolHeader[] { EMD_URL_HEADER, WAIT_TIME_HEADER };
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
    return new ProtocolHeader[] { STATUS_HEADER, TIME_HEADER };
  }

  public boolean hasResponseContent()
  {
    return false;
  }

  /** One instance serves every request, so each thread keeps the values of its own request. */
  private final ThreadLocal<String> m_emdURL = new ThreadLocal<String>();
  private final ThreadLocal<Integer> m_waitTime = ThreadLocal.withInitial(() -> 0);
}
