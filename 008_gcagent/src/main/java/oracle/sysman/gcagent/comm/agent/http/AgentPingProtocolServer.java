/*
 * Serves the agent ping endpoint over HTTP. The nested Factory claims GET requests whose context
 * path plus path info is /emd/main/ping and creates a server for AgentPingProtocol.
 * onServiceProtocol checks the agent key on an HTTPS listener, passes this server to the terminus
 * to process the request headers, then to set the reply headers, and commits a reply with no body.
 * The only request header it acts on is the ping-health flag. That flag is stored here and decides
 * whether the health headers are answered. Reading request headers, reading or writing parameters
 * and setting response headers are all refused.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.agent.client.TMVersion;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.emSDK.agent.comm.exception.KeyMismatchException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.protocol.AgentPingProtocol;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;
import oracle.sysman.gcagent.ping.PingManager;

/**
 * The HTTP protocol handler for requests received from the ping protocol described by
 * {@link oracle.sysman.gcagent.comm.protocol.AgentPingProtocol}.
 */
public class AgentPingProtocolServer
  extends HTTPProtocolServer
{
  /**
   * Factory class to identify and assign requests to the appropriate protocol server instances.
   */
  public static class Factory
    implements HTTPProtocolServerFactory
  {
    @Override
    public HTTPProtocol identifyProtocol(HttpServletRequest request)
      throws TMCommException
    {
      // The full path is built by concatenating the two parts, for example "/emd" plus
      // "/main/ping". A null path info becomes the text "null" and never matches. Returning null
      // leaves the request for another factory.
      if ( HTTPMethod.GET.equals(HTTPMethod.valueOf(request.getMethod()))
           && "/emd/main/ping".equals(request.getContextPath() + request.getPathInfo()) )
      {
        return AgentPingProtocol.getInstance();
      }
      return null;
    }

    @Override
    public boolean servesProtocol(HTTPProtocol protocol)
    {
      return AgentPingProtocol.getInstance().equals(protocol);
    }

    @Override
    public HTTPProtocolServer newInstance(HTTPProtocol protocol)
      throws ProtocolException
    {
      return new AgentPingProtocolServer(protocol);
    }
  }

  /**
   * Obtain the factory for use with other protocol servers.
   * @return the factory
   */
  public static HTTPProtocolServerFactory getProtocolServerFactory()
  {
    // Each call returns a new Factory.
    return new Factory();
  }

  /**
   * Instantiate a protocol server.
   * @param protocol by which to identify this protocol server
   */
  protected AgentPingProtocolServer(HTTPProtocol protocol)
  {
    super(protocol);
  }

  @Override
  public String getRequestHeaderValue(ProtocolHeader header)
    throws ProtocolException
  {
    // Request header values are never readable from this server.
    throw new ProtocolException(new HardcodedMessage("unsupported header: {0}", new Object[] { header.getHeaderName() }));
  }

  @Override
  public void setRequestHeaderValue(ProtocolHeader header, String value)
    throws ProtocolException
  {
    if ( AgentPingProtocol.PING_HEALTH_HEADER.equals(header) ) {
      // Boolean.parseBoolean gives true only for "true" in any case; null or any other text
      // disables health reporting. The flag must be set before the response headers are read for
      // the health headers to be answered.
      m_reportingPingHealth = Boolean.parseBoolean(value);
    }
    else if ( !ProtocolHeader.contains(getRequestHeaders(), header) ) {
      throw new ProtocolException(new HardcodedMessage("unsupported header: {0}", new Object[] { header.getHeaderName() }));
    }
  }

  @Override
  public String getRequestParameterValue(ProtocolParameter parameter)
    throws ProtocolException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported parameter: {0}", new Object[] { parameter.getParameterName() }));
  }

  @Override
  public void setRequestParameterValue(ProtocolParameter parameter, String value)
    throws ProtocolException
  {
    throw new ProtocolException(new HardcodedMessage("unsupported parameter: {0}", new Object[] { parameter.getParameterName() }));
  }

  @Override
  public String getResponseHeaderValue(ProtocolHeader header)
    throws ProtocolException
  {
    // The version, time, time zone and idle-timeout headers are checked first, so they are
    // answered whether or not health reporting is on.
    if ( AgentPingProtocol.SERVER_VERSION_HEADER.equals(header) ) {
      return SERVER_VERSION;
    }
    else if ( AgentPingProtocol.PROTOCOL_VERSION_HEADER.equals(header) ) {
      return TMVersion.print(TMVersion.getLatest());
    }
    else if ( AgentPingProtocol.COMPLETION_TIME_HEADER.equals(header) ) {
      // A new formatter is built on each call because SimpleDateFormat is not safe to share
      // between threads. GMT makes the value independent of the agent's zone, which is reported
      // separately.
      final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
      df.setTimeZone(TimeZone.getTimeZone("GMT"));
      return df.format(new Date());
    }
    else if ( AgentPingProtocol.AGENT_TIMEZONE_HEADER.equals(header) ) {
      return TimeZone.getDefault().getID();
    }
    else if ( AgentPingProtocol.AGENT_IDLE_TIMEOUT.equals(header) ) {
      return ((Integer)ClientConfigComponent.PROPERTY_TIMEOUT.get()).toString();
    }
    else if ( m_reportingPingHealth ) {
      final PingManager pingMgr = PingManager.getInstance();
      if ( AgentPingProtocol.PING_HEALTH_STATUS_HEADER.equals(header) ) {
        final PingManager.AttemptState status = pingMgr.getLatestAttemptStatus();
        if ( status != null ) {
          return status.name();
        }
      }
      else if ( AgentPingProtocol.PING_HEALTH_EXCEPTION_HEADER.equals(header) ) {
        return pingMgr.getLastErrorMessage();
      }
      else if ( AgentPingProtocol.PING_HEALTH_LASTATTEMPT_HEADER.equals(header) ) {
        final Date lastAttempt = pingMgr.getLastPingTime();
        if ( lastAttempt != null ) {
          return Long.toString(lastAttempt.getTime());
        }
      }
      else if ( AgentPingProtocol.PING_HEALTH_NEXTATTEMPT_HEADER.equals(header) ) {
        final Date nextAttempt = pingMgr.getTimestampFile().getNextTime();
        if ( nextAttempt != null ) {
          return Long.toString(nextAttempt.getTime());
        }
      }
    }
    else if ( !ProtocolHeader.contains(getResponseHeaders(), header) ) {
      throw new ProtocolException(new HardcodedMessage("unsupported header: {0}", new Object[] { header.getHeaderName() }));
    }

    // Reached when a health value is absent, such as no attempt status yet, and for declared
    // headers that have no value here.
    return null;
  }

  @Override
  public void setResponseHeaderValue(ProtocolHeader header, String value)
    throws ProtocolException
  {
    // Every response header value is computed by getResponseHeaderValue, so none can be set from
    // outside.
    throw new ProtocolException(new HardcodedMessage("all response headers are read-only"));
  }

  @Override
  public void onServiceProtocol()
    throws TMCommException, ProtocolException
  {
    // The assert only runs with assertions enabled; otherwise a terminus of the wrong type fails
    // at the cast on the next line.
    assert m_terminus instanceof HTTPAgentTerminus;
    final HTTPAgentTerminus httpTerminus = (HTTPAgentTerminus)m_terminus;

    // if the agent is using HTTPS, ensure that the AGENT_KEY of the client matches the listener
    final HTTPListener listener = HTTPListener.getInstance();
    // On HTTPS the key is compared before any header is processed, so a request with a mismatched
    // key gets no reply headers.
    if ( listener.isHTTPS() ) {
      if ( !httpTerminus.matchesAgentKey(listener.getAgentKey()) ) {
        throw new KeyMismatchException();
      }
    }

    // process message headers
    try {
      m_terminus.getMessageHeaders(this);
    }
    catch ( IOException iox ) {
      throw new CommIOException(new HardcodedMessage("unable to process message headers"), iox);
    }

    // respond to the ping request
    // for AgentPingProtocol, there's no message body, send reply headers and done
    try {
      // The reply headers must be set before the reply is committed, because the response carries
      // nothing else.
      m_terminus.setReplyHeaders(this);
      m_terminus.commitReply();
    }
    catch ( IOException x ) {
      throw new CommIOException(new HardcodedMessage("ping response"), x);
    }

  }

  /**
   * Defaults to false, so the health headers stay unanswered unless the request header turns them
   * on.
   */
  private boolean m_reportingPingHealth;

  /**
   * Returned as the server version response header.
   */
  private static final String SERVER_VERSION = "13.2.0.0.0";

}
