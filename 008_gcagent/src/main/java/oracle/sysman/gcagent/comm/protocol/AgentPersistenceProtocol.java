/*
 * The long poll of a client that watches the agent: a GET of /emd/persistence/main/ with the
 * agent's URL (emdUrl) and how long to hold the request (waitTime, in seconds); the answer, when
 * the time is up or the agent shuts down, carries the agent's status (ALIVE or SHUTDOWN) and the
 * time of the answer. One instance keeps the values of the request it read last.
 */
package oracle.sysman.gcagent.comm.protocol;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentPersistenceProtocol
{
  public static enum STATUS
  {
    ALIVE, SHUTDOWN
  }

  public static final String EMD_URL_HEADER = "emdUrl";

  public static final String WAIT_TIME_HEADER = "waitTime";

  public static final String STATUS_HEADER = "status";

  public static final String TIMESTAMP_HEADER = "timestamp";

  private volatile String emdURL;

  private volatile int waitTime;

  /**
   * Reads the agent URL and the wait time of the request; a missing or bad wait time is 0.
   */
  public void processRequestHeaders(HttpServletRequest request)
  {
    emdURL = request.getHeader(EMD_URL_HEADER);
    int wait = 0;
    try
    {
      String value = request.getHeader(WAIT_TIME_HEADER);
      if (value != null)
        wait = Math.max(0, Integer.parseInt(value.trim()));
    }
    catch (NumberFormatException e)
    {
      wait = 0;
    }
    waitTime = wait;
  }

  public int getWaitTime()
  {
    return waitTime;
  }

  public String getEmdURL()
  {
    return emdURL;
  }

  public void setResponseHeaders(HttpServletResponse response, String status, long timestamp)
  {
    response.setStatus(HttpServletResponse.SC_OK);
    response.setHeader(STATUS_HEADER, status);
    response.setHeader(TIMESTAMP_HEADER, Long.toString(timestamp));
  }
}
