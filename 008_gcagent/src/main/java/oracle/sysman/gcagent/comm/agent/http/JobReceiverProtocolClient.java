/*
 * The agent's client of the management server's job receiver (JobReceiverProtocol, at
 * REPOSITORY_URL's host on /empbs/job): each message of an asynchronous job step (its output, its
 * exit status, an error) or of the agent's job system (startup) is one POST whose headers say the
 * step, the message's sequence number and type; the receiver answers EM_JOB_NOTIF_RESPONSE.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.emSDK.agent.comm.protocol.JobReceiverProtocol;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.http.HTTPResponse;
import oracle.sysman.gcagent.comm.http.OMSConnection;
import oracle.sysman.gcagent.comm.protocol.ProtocolClient;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.util.config.ConfigManager;

/**
 * Holds only static members: the nested Request that describes one message, and send, which posts
 * a Request to the receiver and turns any failed answer into an IOException.
 */
public class JobReceiverProtocolClient
{
  /** One message to the job receiver. */
  public static class Request implements ProtocolClient<HTTPMethod>
  {
    /**
     * The step id is kept only in its header, as a decimal string, while the sequence number and
     * message type are also kept in fields for the getters; the message type goes out as its enum
     * constant's name.
     */
    public Request(long stepId, int sequenceNumber, JobReceiverProtocol.MessageType messageType, byte[] content)
    {
      m_sequenceNumber = sequenceNumber;
      m_messageType = messageType;
      // A null content becomes an empty array, so the content stream and both length methods
      // always have an array to work on; such a message is sent with a body of length 0.
      m_content = (content == null) ? new byte[0] : content;
      // Both agent URL headers get the same local EMD URL read from ConfigManager when the message
      // is built.
      String emdURL = ConfigManager.getInstance().getLocalEMDURL();
      m_headers.put(JobReceiverProtocol.AGENTURL_HEADER, emdURL);
      m_headers.put(JobReceiverProtocol.EMDURL_HEADER, emdURL);
      m_headers.put(JobReceiverProtocol.STEPID_HEADER, Long.toString(stepId));
      m_headers.put(JobReceiverProtocol.SEQUENCENUMBER_HEADER, Integer.toString(sequenceNumber));
      m_headers.put(JobReceiverProtocol.MESSAGETYPE_HEADER, messageType.name());
    }

    public int getSequenceNumber()
    {
      return m_sequenceNumber;
    }

    public JobReceiverProtocol.MessageType getMessageType()
    {
      return m_messageType;
    }

    public HTTPMethod getRequestMethod()
    {
      return s_protocol.getRequestMethod();
    }

    public String getRequestHeaderValue(ProtocolHeader header)
    {
      // Gives null for any header that was never set.
      return m_headers.get(header);
    }

    public void setRequestHeaderValue(ProtocolHeader header, String value)
    {
      // Takes any header without checking it against the protocol's list, and a header set here is
      // then also returned by getRequestHeaders.
      m_headers.put(header, value);
    }

    /** The headers this message has: the protocol's and the statistics (lifespan, output volume). */
    public ProtocolHeader[] getRequestHeaders()
    {
      // Lists the keys of the header map, in HashMap order rather than in the order they were put,
      // and includes any header added after construction.
      return m_headers.keySet().toArray(new ProtocolHeader[0]);
    }

    public String getRequestParameterValue(ProtocolParameter parameter)
    {
      // Values of parameters are never kept, so this is null for every parameter, including those
      // named by getRequestParameters.
      return null;
    }

    public void setRequestParameterValue(ProtocolParameter parameter, String value) throws ProtocolException
    {
      throw new ProtocolException(new HardcodedMessage("unsupported parameter: {0}", parameter.getParameterName()));
    }

    public ProtocolParameter[] getRequestParameters()
    {
      return s_protocol.getRequestParameters();
    }

    public boolean appendParametersOnPost()
    {
      // True puts the parameters in the URL even though the message is a POST.
      return true;
    }

    public boolean hasRequestContent()
    {
      return s_protocol.hasRequestContent();
    }

    public InputStream getRequestContentInputStream()
    {
      // Each call opens a new stream at the start of the same array, so the body can be read again
      // if the transport asks twice.
      return new ByteArrayInputStream(m_content);
    }

    public boolean isRequestContentLengthKnown()
    {
      return true;
    }

    public int getRequestContentLength()
    {
      return m_content.length;
    }

    /** The content's length; what the job step's statistics count. */
    public int getContentLength()
    {
      return m_content.length;
    }

    public String getResponseHeaderValue(ProtocolHeader header)
    {
      // Filled by the connection through setResponseHeaderValue while it reads the answer; send
      // reads the notification status from here.
      return m_responseHeaders.get(header);
    }

    public void setResponseHeaderValue(ProtocolHeader header, String value)
    {
      m_responseHeaders.put(header, value);
    }

    public ProtocolHeader[] getResponseHeaders()
    {
      return s_protocol.getResponseHeaders();
    }

    public boolean hasResponseContent()
    {
      return s_protocol.hasResponseContent();
    }

    private final int m_sequenceNumber;
    private final JobReceiverProtocol.MessageType m_messageType;
    private final byte[] m_content;
    /**
     * Request headers set by the constructor and by setRequestHeaderValue; response headers are
     * kept apart in the next map.
     */
    private final Map<ProtocolHeader, String> m_headers = new HashMap<ProtocolHeader, String>();
    private final Map<ProtocolHeader, String> m_responseHeaders = new HashMap<ProtocolHeader, String>();
  }

  /**
   * Sends the message; an answer other than 200 with SUCCESS is a failure whose text is the
   * receiver's status.
   */
  public static void send(Request request) throws IOException
  {
    // Because the path starts with a slash, it replaces the configured URL's whole path while
    // keeping that URL's scheme, host and port.
    URL url = new URL(ClientConfigComponent.getInstance().getURL(), JOB_RECEIVER_PATH);
    HTTPResponse response;
    try
    {
      response = new OMSConnection(url).send(request);
    }
    catch (ProtocolException px)
    {
      // A protocol failure is rethrown as an IOException with the same message and the original as
      // its cause, so callers handle a single exception type.
      throw new IOException(px.getMessage(), px);
    }
    // The status is null when the receiver sent no such header, and a null status fails the check
    // below.
    String status = request.getResponseHeaderValue(JobReceiverProtocol.NOTIFICATIONSTATUS_HEADER);
    // Both checks must pass: a 200 without the success status fails too, for example with the text
    // "job receiver answered 200 null" when the header is missing.
    if (response.getStatusCode() != 200 || !JobReceiverProtocol.NOTIFICATIONSTATUS_SUCCESS.equals(status))
      throw new IOException("job receiver answered " + response.getStatusCode() + " " + status);
  }

  private static final String JOB_RECEIVER_PATH = "/empbs/job";

  /**
   * Shared instance that supplies the method, the parameter list, the response header list and
   * both content flags to every Request.
   */
  private static final JobReceiverProtocol s_protocol = JobReceiverProtocol.getInstance();
}
