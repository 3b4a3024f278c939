/*
 * Adapts one servlet request/response pair to the agent's terminus contract. It lazily creates the
 * request input stream, a response output stream backed by a per-thread buffer, and the packet
 * sink and source layered on them. It also copies protocol headers in both directions and maps
 * agent exceptions and errors to HTTP error statuses, with an optional error-data header.
 * Construction reads the Jetty connection bound to the current thread and suspends its endpoint's
 * idle timeout; commitReply flushes the reply and then restores that timeout. So a terminus is
 * built per request on the thread serving it, and commitReply is called once the reply is written.
 * The read metric, host lookup cache and response buffers are static and shared by all termini.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.net.ssl.SSLSession;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.emSDK.agent.client.exception.TMInternalError;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.IDCollisionException;
import oracle.sysman.emSDK.agent.comm.exception.KeyMismatchException;
import oracle.sysman.emSDK.agent.comm.exception.OverloadedException;
import oracle.sysman.emSDK.agent.comm.exception.RequestInProgressException;
import oracle.sysman.emSDK.agent.comm.exception.UnsupportedVersionException;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.agent.AgentTerminus;
import oracle.sysman.gcagent.comm.agent.ProtocolServer;
import oracle.sysman.gcagent.comm.protocol.TMClientProtocol;
import oracle.sysman.gcagent.comm.streams.PacketSink;
import oracle.sysman.gcagent.comm.streams.PacketSource;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.comm.HostLookupCache;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.streams.TrackingInputStream;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.tmmain.diag.DiagManager;
import oracle.sysman.gcagent.tmmain.lifecycle.AgentLifecycleError;
import oracle.sysman.gcagent.util.qa.QALogging;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.IdleTimeout;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.HttpConnection;

/**
 * An AgentTerminus implementation for HTTP servers using a servlet.
 */
public class HTTPAgentTerminus implements AgentTerminus
{
  /**
   * A helper class to suspend/resume idle timeout checks to
   * prevent them from triggering when we are not actually idle (e.g., when waiting
   * for client requests to be delivered).
   */
  private static class IdleTimeoutTracker
  {
    /**
     * Captures the endpoint's configured delay once, so restoreIdleTimeout can put back exactly
     * that value after suspendIdleTimeout has set it to zero.
     */
    IdleTimeoutTracker(IdleTimeout idleTimeout)
    {
      assert idleTimeout != null;
      m_idleTimeout = idleTimeout;
      m_idleTimeoutDelay = idleTimeout.getIdleTimeout();
    }

    void suspendIdleTimeout()
    {
      if (s_log.isDebugEnabled())
      {
        s_log.debug(String.format("EndPoint: %s having its idle timeout (%d ms) temporarily suspended",
                                  m_idleTimeout, m_idleTimeoutDelay));
      }
      m_idleTimeout.setIdleTimeout(0); // disables idle timeout checks
    }

    void restoreIdleTimeout()
    {
      if (s_log.isDebugEnabled())
      {
        s_log.debug(String.format("EndPoint: %s having its idle timeout restored (to %d ms)",
                                  m_idleTimeout, m_idleTimeoutDelay));
      }
      // Reapplies the delay captured at construction; calling it without a prior suspend just sets
      // the same value again.
      m_idleTimeout.setIdleTimeout(m_idleTimeoutDelay);
    }

    private final IdleTimeout m_idleTimeout;
    private final long m_idleTimeoutDelay;
  }

  /**
   * Create a new agent terminus
   * @param request the request
   * @param response the response
   */
  public HTTPAgentTerminus(HttpServletRequest request, HttpServletResponse response)
  {
    // Both arguments are mandatory; everything below, including the encoding setup and the
    // idle-timeout handling, works on them directly.
    if (request == null)
      throw new IllegalArgumentException("request == null");
    if (response == null)
      throw new IllegalArgumentException("response == null");

    if (s_log.isDebugEnabled())
    {
      s_log.debug(String.format("Client Host Name: %s", request.getHeader("X-Client-Host")));

      String remoteHost = request.getRemoteHost();
      try {
        // The reverse lookup goes through the shared cache so repeated requests from one client
        // avoid repeated DNS work; a lookup failure is only traced and never stops construction.
        String remoteHostName = s_hostLookupCache.lookupHostName(remoteHost);
        s_log.debug(String.format("HTTP Remote Host Name: %s", remoteHostName));
      }
      catch (UnknownHostException uhx)
      {
        if (s_log.isTraceEnabled())
          s_log.trace(String.format("unable to lookup host of %s: %s", remoteHost, uhx.getMessage()));
      }
    }

    m_request = request;
    try {
      // The servlet API only applies this encoding if it is set before the body or parameters are
      // read. Every JVM supports UTF-8, so the checked exception is rethrown unchecked rather than
      // declared.
      m_request.setCharacterEncoding("UTF-8");
    }
    catch (UnsupportedEncodingException x) {
      throw new IllegalStateException(x);
    }

    m_response = response;
    m_response.setCharacterEncoding("UTF-8");

    // idle timeout checks are suspended while the request is serviced and
    // restored when the reply is committed
    final EndPoint ep = HttpConnection.getCurrentConnection().getEndPoint();

    Logger qaLogger = QALogging.getQALogger("HTTPAgentTerminus.SSLConnection");
    // SSL session details go to the QA logger only for requests whose context path starts with
    // "/emd/main", while the class logger reports them for any request when debug is on.
    boolean isClientRequest = request.getContextPath().startsWith("/emd/main");

    if (((isClientRequest && qaLogger.isDebugEnabled()) || s_log.isDebugEnabled())
        && ep instanceof SslConnection.DecryptedEndPoint)
    {
        SslConnection.DecryptedEndPoint dep = (SslConnection.DecryptedEndPoint)ep;
        SSLSession           session = dep.getSslConnection().getSSLEngine().getSession();

        String msg = String.format("server SSL session negotiated with %s:%d,"
                                   + " using protocol %s and ciphersuite %s", session.getPeerHost(),
                                   session.getPeerPort(),
                                   session.getProtocol(),
                                   session.getCipherSuite());

        if (isClientRequest && qaLogger.isDebugEnabled())
        {
            qaLogger.debug(msg);
        }

        if (s_log.isDebugEnabled())
        {
            s_log.debug(msg);
        }
    }

    // Only endpoints that implement IdleTimeout can be suspended; otherwise m_itot stays null,
    // commitReply skips the restore, and the timeout stays active for this request.
    if (ep instanceof IdleTimeout)
    {
      m_itot = new IdleTimeoutTracker((IdleTimeout)ep);
      m_itot.suspendIdleTimeout();
    }
    else
      s_log.warn(String.format("EndPoint: %s prevents active idle timeout management", ep));
  }

  /**
   * Get the packet sink.
   * @return the packet sink
   * @throws IOException on IO failure while reading
   */
  public PacketSink getPacketSink() throws IOException
  {
    // Built once over getInputStream, so every packet read for this request uses the same request
    // stream.
    if (m_packetSink == null)
      m_packetSink = new PacketSink(getInputStream());

    return m_packetSink;
  }

  /**
   * Reports the end of server (agent) reads and read failures, with the
   * length of time reads take, to the server read metric.
   */
  public static class InputStreamTracker implements TrackingInputStream.EOSListener
  {
    /**
     * The read timeout is only passed through to onIOX so the metric can report it beside a
     * failure.
     */
    public InputStreamTracker(long readTimeout)
    {
      m_readTimeout = readTimeout;
    }

    public void onEOS(long totalBytes, long totalTime)
    {
      // Both callbacks feed the single static server read metric, so figures from all requests
      // accumulate in one place.
      s_serverReadMetric.onEOS(totalBytes, totalTime);
    }

    public void onIOX(IOException x, long lastTime, long totalBytes, long totalTime)
    {
      s_serverReadMetric.onIOX(Thread.currentThread().getName(), x, lastTime, m_readTimeout,
                               totalBytes, totalTime);
    }

    private long m_readTimeout;
  }

  /**
   * Get the input stream from the client.
   * @return the input stream
   * @throws IOException on IO failure
   */
  public InputStream getInputStream() throws IOException
  {
    // Cached because the servlet input stream is fetched once per request and reused by the packet
    // sink.
    if (m_requestIS == null)
      m_requestIS = m_request.getInputStream();

    return m_requestIS;
  }

  /**
   * Get the packet source.
   * @return the packet source
   * @throws IOException on IO failure
   */
  public PacketSource getPacketSource() throws IOException
  {
    // Layered on getOutputStream so packets pass through the thread-local buffer; once created,
    // later calls, including getPacketSource(os), return this same instance.
    if (m_packetSource == null)
      m_packetSource = new PacketSource(getOutputStream());

    return m_packetSource;
  }

  /**
   * Get the packet source with a specified output stream.
   * The output stream is used only when first called.
   * @param os the output stream
   * @return the packet source
   * @throws IOException on IO failure
   */
  public PacketSource getPacketSource(OutputStream os) throws IOException
  {
    // If a packet source already exists, os is ignored. If this call comes first, later
    // getPacketSource() calls return a source over os rather than over the response stream.
    if (m_packetSource == null)
      m_packetSource = new PacketSource(os);

    return m_packetSource;
  }

  /**
   * A buffered output stream whose buffer is shared per thread rather than
   * allocated per instance.
   */
  private class SharedBufferOutputStream extends BufferedOutputStream
  {
    /**
     * Wrap the given output stream in the thread-local buffer.
     *
     * @param out  the underlying output stream to wrap
     */
    public SharedBufferOutputStream(OutputStream out)
    {
      // The superclass allocates a throwaway 8-byte buffer, which is then replaced by this
      // thread's buffer, sized by _httpResponseBufferSize (default 8 × 1024 = 8192 bytes). Because
      // that buffer belongs to the thread, only one such stream per thread may hold unflushed data
      // at a time.
      super(out, 8);

      buf = s_buf.get();
      if (s_log.isDebugEnabled())
        s_log.debug("overriding the buffer with a thread local copy (size: "  + buf.length + "b)");
    }
  }

  /**
   * Get the output stream to the client.
   * @return the output stream
   * @throws IOException on IO failure
   */
  public OutputStream getOutputStream() throws IOException
  {
    // Created once per terminus; its buffered data reaches the client only when commitReply
    // flushes it or the buffer fills.
    if (m_responseOS == null)
      m_responseOS = new SharedBufferOutputStream(m_response.getOutputStream());

    return m_responseOS;
  }

  /**
   * Check if the server considers the request a high-priority request.
   * @return {@code true} if it is, {@code false} if not
   */
  public boolean isPriority()
  {
    // True only when Client-Priority is exactly "high", compared case-sensitively; a missing
    // header gives false.
    return "high".equals(m_request.getHeader("Client-Priority"));
  }

  /**
   * Determine if a given agent key matches the one presented in the request
   * @param key -- the agent key proffered
   * @return -- {@code true} if the keys match, {@code false} otherwise
   */
  public boolean matchesAgentKey(String key)
  {
    // The key argument must not be null. A request without the header simply yields false.
    return key.equals(m_request.getHeader(AGENT_KEY_HEADER));
  }

  /**
   * Retrieve HTTP request headers and transfer their values into the
   * ProtocolServer based upon their declaration as simple protocol headers
   * associated with a given service.
   * @param protocolServer the protocol server for implementing the service
   * @throws IOException on IO failure while reading headers
   * @throws ProtocolException if a required header is not present
   */
  public void getMessageHeaders(ProtocolServer protocolServer)
    throws IOException, ProtocolException
  {
    // get any message headers
    ProtocolHeader[] requestHeaders = protocolServer.getRequestHeaders();
    // A non-empty header value is handed to the protocol server. A missing or empty value fails
    // only if the header is mandatory and either the listener runs HTTPS or the header is not
    // secure-only. For example, an absent mandatory secure-only header over plain HTTP is skipped
    // without error.
    for (ProtocolHeader requestHeader : requestHeaders)
    {
      String headerValue = m_request.getHeader(requestHeader.getHeaderName());
      if (headerValue != null && headerValue.length() != 0)
        protocolServer.setRequestHeaderValue(requestHeader, headerValue);
      else if (!requestHeader.isOptional()
               && (isSecure() || !requestHeader.isSecureOnly()))
      {
        throw new ProtocolException(new HardcodedMessage("unspecified request header {0}",
                                                         new Object[] { requestHeader.getHeaderName() }));
      }
    }
  }

  /**
   * Transmit HTTP response headers as simple protocol headers based on the
   * service implemented by the ProtocolServer.
   * @param protocolServer the protocol server for implementing the service
   * @throws ProtocolException on protocol implementation failures
   */
  public void setReplyHeaders(ProtocolServer protocolServer) throws ProtocolException
  {
    ProtocolHeader[] responseHeaders = protocolServer.getResponseHeaders();
    for (ProtocolHeader responseHeader : responseHeaders)
    {
      String headerValue = protocolServer.getResponseHeaderValue(responseHeader);
      // Empty or null values are left off the response. Only a mandatory header raises
      // ProtocolException, and any headers already added before it stay on the response.
      if (StringUtils.isEmpty(headerValue))
      {
        if (!responseHeader.isOptional())
          throw new ProtocolException(new HardcodedMessage("unspecified response header {0}",
                                                           new Object[] { responseHeader.getHeaderName() }));
      }
      else
        m_response.addHeader(responseHeader.getHeaderName(), headerValue);
    }
  }

  /**
   * Send an error response.
   * @param tmcx the exception
   */
  public void signalException(TMCommException tmcx)
  {
    // Defaults to 500 with no error data; each recognised subclass chooses its own status and the
    // value sent in the error-data header. For example, an OverloadedException reporting 3 current
    // requests yields 503 with error data "3".
    int    code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    String message = tmcx.getMessage();
    String data = null;

    if (tmcx instanceof OverloadedException)
    {
      code = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
      data = Integer.toString(((OverloadedException)tmcx).getCurrentRequests().intValue());
    }
    else if (tmcx instanceof KeyMismatchException)
    {
      code = 451;
      data = ((KeyMismatchException)tmcx).getAgentId();
    }
    else if (tmcx instanceof RequestInProgressException)
    {
      code = 409;
      data = ((RequestInProgressException)tmcx).getExecutionName();
    }
    else if (tmcx instanceof UnsupportedVersionException)
    {
      code = 452;
      data = ((UnsupportedVersionException)tmcx).getVersion();
    }
    else if (tmcx instanceof IDCollisionException)
    {
      code = 454;
      data = ((IDCollisionException)tmcx).getExecutionId();
    }
    // A failure while sending, such as an IllegalStateException from an already committed
    // response, is only logged, so signalling never throws to the caller.
    try { sendError(code, message, data); } catch (Throwable x) { logExceptionSendingError(x); }
  }

  /**
   * Send an error response.
   * @param px the exception
   */
  public void signalException(ProtocolException px)
  {
    try
    {
      // Emdctl request exceptions also send their message as error data, so the client gets it in
      // a header as well as in the status message.
      if (px instanceof HTTPRequestHandler.EmdctlRequestException)
        sendError(HttpServletResponse.SC_BAD_REQUEST, px.getMessage(), px.getMessage());
      else
        sendError(HttpServletResponse.SC_BAD_REQUEST, px.getMessage());
    }
    catch (Throwable x) { logExceptionSendingError(x); }
  }

  /**
   * Send an error response.
   * @param tmie the error
   */
  public void signalError(TMInternalError tmie)
  {
    try
    {
      // Client-tier errors map to 406 and all others to 500; only the client-facing message is
      // sent.
      int code = (TMInternalError.Tier.CLIENT.equals(tmie.getTier()))
                 ? HttpServletResponse.SC_NOT_ACCEPTABLE
                 : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      sendError(code, tmie.getMessageForClient());
    }
    catch (Throwable x) { logExceptionSendingError(x); }
  }

  /**
   * Send an error response.
   * @param e the error
   */
  public void signalError(Error e)
  {
    // Lifecycle errors yield 410 and runaway requests 453, with no diagnostics. Any other Error
    // goes to the diagnostics manager and is then reported as an agent-tier internal error through
    // signalError(TMInternalError), which gives status 500.
    if (e instanceof AgentLifecycleError)
    {
      try { sendError(HttpServletResponse.SC_GONE, e.getMessage()); }
      catch (Throwable x) { logExceptionSendingError(x); }
    }
    else if (e instanceof RunawayRequestError)
    {
      try { sendError(453, e.getMessage()); }
      catch (Throwable x) { logExceptionSendingError(x); }
    }
    else
    {
      DiagManager.getInstance().handleException(e);
      TMInternalError tmie = new TMInternalError(TMInternalError.Tier.AGENT, e);
      signalError(tmie);
    }
  }

  /**
   * Commit any buffered reply data.
   * @throws IOException on IO failure
   */
  public void commitReply() throws IOException
  {
    try {
      // Flushing pushes the thread-local buffer to the servlet stream. The finally clause restores
      // the idle timeout even when the flush fails, since the constructor left it disabled.
      getOutputStream().flush();
    }
    finally {
      if (m_itot != null)
        m_itot.restoreIdleTimeout();
    }
  }

  /**
   * Get the metric tracking HTTP read times and exceptions for the agent as a server.
   *
   * @return {@link MetricProjection} of the server read metric
   */
  public static MetricProjection getServerReadMetric()
  {
    return s_serverReadMetric;
  }

  /**
   * A debugging function that dumps the content of the request (as the
   * servlet engine parses it).
   */
  void dumpRequest()
  {
    try {
      String method = m_request.getMethod();
      s_log.debug("method: " + method);

      String pathInfo = m_request.getPathInfo();
      s_log.debug("pathInfo: " + pathInfo);

      String queryString = m_request.getQueryString();
      s_log.debug("queryString: " + queryString);

      // Attributes, parameters and headers are dumped as the servlet engine parsed them. Reading
      // parameters here may consume a form-encoded body.
      for (Enumeration<String> attributeNames = m_request.getAttributeNames();
           attributeNames.hasMoreElements();)
      {
        String attributeName = attributeNames.nextElement();
        Object attributeValue = m_request.getAttribute(attributeName);
        s_log.debug("attribute: [" + attributeName + "=" + attributeValue + "]");
      }

      for (Enumeration<String> parameterNames = m_request.getParameterNames();
           parameterNames.hasMoreElements();)
      {
        String parameterName = parameterNames.nextElement();
        String parameterValue = m_request.getParameter(parameterName);
        s_log.debug("parameter: [" + parameterName + "=" + parameterValue + "]");
      }

      for (Enumeration<String> headerNames = m_request.getHeaderNames();
           headerNames.hasMoreElements();)
      {
        String headerName = headerNames.nextElement();
        String headerValue = m_request.getHeader(headerName);
        // never write the agent key to the log
        if (AGENT_KEY_HEADER.equalsIgnoreCase(headerName))
          headerValue = "****";
        s_log.debug("header: [" + headerName + "=" + headerValue + "]");
      }
    }
    catch (Throwable t)
    {
      // Any failure while dumping is logged and never propagated, so a debugging dump cannot break
      // request handling.
      s_log.error(t.getMessage(), t);
    }
  }

  /**
   * @return {@code true} if SSL, {@code false} if not
   */
  private boolean isSecure()
  {
    // Decided by the listener-wide HTTPS setting, not by this particular request's connection.
    return HTTPListener.getInstance().isHTTPS();
  }

  /**
   * Request header carrying the agent key.
   */
  private static final String AGENT_KEY_HEADER = "X-ORCL-EMAK";

  /**
   * Read only when a thread first allocates its buffer, so later changes do not resize buffers
   * that threads already hold.
   */
  private static final ConfigProperty<Integer> HTTP_RESPONSE_BUFFER_SIZE = Config.newIntProperty("_httpResponseBufferSize", 8 * 1024);
  /**
   * One buffer per thread, allocated on that thread's first SharedBufferOutputStream and reused by
   * every later response served on it.
   */
  private static ThreadLocal<byte[]> s_buf = new ThreadLocal<byte[]>()
  {
    @Override protected byte[] initialValue()
    {
      int bufferSize = HTTP_RESPONSE_BUFFER_SIZE.get();
      if (s_log.isDebugEnabled())
        s_log.debug("instantiating thread-local buffer (size: " + bufferSize + "b)");
      return new byte[bufferSize];
    }
  };

  private HttpServletRequest m_request;
  private InputStream       m_requestIS;
  private HttpServletResponse m_response;
  private OutputStream        m_responseOS;
  private IdleTimeoutTracker  m_itot;

  /**
   * Send an error response with additional error data.
   *
   * @param errorCode    the error code
   * @param errorMessage a human-readable error message
   * @param errorData    data for client recovery on package-specific errors (may be {@code null})
   * @throws IOException on IO failure while writing the error.
   */
  private void sendError(int errorCode, String errorMessage, String errorData) throws IOException
  {
    // The error-data header is added before sendError, because sendError commits the response and
    // headers added afterwards would not be sent.
    if (errorData != null)
      m_response.addHeader(TMClientProtocol.ERRORDATA_HEADER.getHeaderName(), errorData);
    m_response.sendError(errorCode, errorMessage);
  }

  /**
   * Send an error response.
   *
   * @param errorCode    the error code
   * @param errorMessage a human-readable error message
   * @throws IOException on IO failure while writing the error.
   */
  private void sendError(int errorCode, String errorMessage) throws IOException
  {
    sendError(errorCode, errorMessage, null);
  }

  private void logExceptionSendingError(Throwable t)
  {
    // While the listener is carrying out a stop action, send failures are expected and logged only
    // at debug. Otherwise an IOException is a warning and anything else is an error.
    if (!HTTPListener.getInstance().checkCurrentStopAction())
    {
      if (t instanceof IOException)
        s_log.warn("exception sending error", t);
      else
        s_log.error("exception sending error", t);
    }
    else
    {
      if (s_log.isDebugEnabled())
        s_log.debug("exception sending error", t);
    }
  }

  private PacketSink   m_packetSink;
  private PacketSource m_packetSource;

  /**
   * Tracks http read times and exceptions for the agent as a server
   */
  private static HTTPReadMetric s_serverReadMetric = new HTTPReadMetric("HttpServerReads",
                                                                        "http read times and exceptions for the agent (as a server)");
  /**
   * Cache of results for reverse-DNS lookups of clients
   */
  private static final HostLookupCache s_hostLookupCache = new HostLookupCache();

  /**
   * Our logger.
   */
  private static final Logger s_log = LoggerFactory.getLogger(HTTPAgentTerminus.class);
}
