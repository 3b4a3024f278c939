/*
 * Holds the request and response state of one upload POST, answering the generic ProtocolClient
 * calls that a transport uses to build the request and record the reply. Request parameters come
 * from the channel, stream id, tracking key and compression flag given to the constructor or
 * setters, while the lists of allowed headers and parameters come from the shared UploadProtocol
 * instance. The transport reads request values and the content stream, then pushes each response
 * header through setResponseHeaderValue; typed getters such as getNotificationValue read those
 * stored values afterwards. close releases the content stream, so the stream belongs to this
 * object once handed over.
 */
package oracle.sysman.gcagent.upload;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import oracle.sysman.emSDK.agent.comm.protocol.UploadProtocol;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.agent.http.HTTPListener;
import oracle.sysman.gcagent.comm.protocol.ProtocolClient;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.comm.ProtocolParameter;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.upload.UploadChannel.UPLOADCHANNEL;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class UploadProtocolClient implements ProtocolClient<HTTPMethod>, Closeable
{
	/**
	 * One protocol description shared by every client; all header checks and the header and
	 * parameter lists come from it.
	 */
	private static final UploadProtocol s_protocol = UploadProtocol.getInstance();
	private static final Logger s_log = LoggingManager.getLogger(UploadProtocolClient.class);

	/**
	 * When non-null, this replaces UploadManager.emdURL as the value of the EMD URL request
	 * parameter.
	 */
	private String forwarderAgentUrl;
	private String agentKey;

	// request values
	private UPLOADCHANNEL m_uploadChannel;
	private int m_streamId;
	private String m_trackingKey;
	private InputStream m_uploadContent;
	/**
	 * A value of -1 means the length is unknown; isRequestContentLengthKnown tests for a
	 * non-negative value.
	 */
	private int m_uploadLength;

	// response values
	private String m_uploadNotification;
	private String m_uploadPostLoadId;
	private String m_uploadProcessingTime;
	private String m_backoff_reason;
	private String m_configErrors;
	private String m_alert_error_info;
	/**
	 * Sent as the UPLOAD_COMPRESSED parameter in the text form "true" or "false".
	 */
	private boolean m_compressed;

	public void setForwarderAgentUrl(String url)
	{
		this.forwarderAgentUrl=url;
	}

	public void setAgentKeyHeader(String key){
		this.agentKey=key;
	}

	/**
	 * Leaves the channel and content null and the length at 0, which isRequestContentLengthKnown
	 * reports as a known length of zero until setRequestContentLength changes it.
	 */
	public UploadProtocolClient()
	{
	}

	public UploadProtocolClient(UPLOADCHANNEL uploadChannel, int streamId, String trackingKey, InputStream content, long length, boolean compressed)
	{
		m_uploadChannel = uploadChannel;
		m_streamId = streamId;
		m_trackingKey = trackingKey;
		m_uploadContent = content;
		// Lengths that fit in an int are kept; for example 3000000000 exceeds Integer.MAX_VALUE
		// (2147483647) and becomes -1, so the transport treats the length as unknown.
		m_uploadLength = length <= (long) Integer.MAX_VALUE ? (int) length : (-1);
		m_compressed = compressed;
	}

	@Override
	public HTTPMethod getRequestMethod()
	{
		return (HTTPMethod.POST);
	}

	@Override
	public String getRequestHeaderValue(ProtocolHeader header) throws ProtocolException
	{
		// Rejects any header not in the protocol's request list before looking for a value.
		if (!isHeaderSupported(header, true)) {
			throw new ProtocolException(new HardcodedMessage("request header {0} is not supported", new Object[] { header.getHeaderName() }));
		}

		if (UploadProtocol.AGENT_KEY_HEADER.equals(header)) {
			if (this.agentKey!=null)
				return this.agentKey;

			return HTTPListener.getInstance().getAgentKey();
		}
		else if (UploadProtocol.AGENT_URL_HEADER.equals(header)) {
			return UploadManager.emdURL;
		}
		// A supported header with no value mapping yields an empty string rather than null.
		return "";
	}

	@Override
	public void setRequestHeaderValue(ProtocolHeader header, String value) throws ProtocolException
	{
		// The value is only checked against the supported list and is not stored;
		// getRequestHeaderValue still takes its answers from setAgentKeyHeader, HTTPListener and
		// UploadManager.
		if (!isHeaderSupported(header, true)) {
			throw new ProtocolException(new HardcodedMessage("request header {0} is not supported", new Object[] { header.getHeaderName() }));
		}
	}

	@Override
	public ProtocolHeader[] getRequestHeaders()
	{
		return (s_protocol.getRequestHeaders());
	}

	@Override
	public String getRequestParameterValue(ProtocolParameter parameter) throws ProtocolException
	{
		if (UploadProtocol.UPLOAD_TYPE_PARAM.equals(parameter)) {
			return (m_uploadChannel.getUploadType());
		}
		else if (UploadProtocol.EMD_URL_PARAM.equals(parameter)) {
			// The forwarder URL, when set, takes precedence over the manager-wide URL.
			if (this.forwarderAgentUrl!=null)
				return this.forwarderAgentUrl;

			return UploadManager.emdURL;
		}
		else if (UploadProtocol.STREAM_ID_PARAM.equals(parameter)) {
			// The stream id is sent as decimal text, so 2 becomes "2".
			return (Integer.toString(m_streamId));
		}
		else if (UploadProtocol.TRACKING_KEY_PARAM.equals(parameter)) {
			return (m_trackingKey);
		}
		else if (UploadProtocol.AGENT_VERSION_PARAM.equals(parameter)) {
			return "13.2.0.0.0";
		}
		else if (UploadProtocol.UPLOAD_COMPRESSED.equals(parameter)) {
			return Boolean.toString(m_compressed);
		}

		// Parameters that are in the protocol list but matched by none of the branches above also
		// end here.
		throw new ProtocolException(new HardcodedMessage("request parameter {0} is not supported", new Object[] { parameter.getParameterName() }));
	}

	@Override
	public void setRequestParameterValue(ProtocolParameter parameter, String value) throws ProtocolException
	{
		// Static parameters are logged and ignored instead of rejected, so a caller setting them
		// does not fail.
		if (UploadProtocol.EMD_URL_PARAM.equals(parameter) || UploadProtocol.AGENT_VERSION_PARAM.equals(parameter)) {
			// these parameters are static and cannot be set
			s_log.warn("attempting to set static request parameter " + parameter.getParameterName());
			return;
		}
		else if (UploadProtocol.UPLOAD_TYPE_PARAM.equals(parameter)) {
			m_uploadChannel = UPLOADCHANNEL.getChannelByUploadType(value);
		}
		else if (UploadProtocol.STREAM_ID_PARAM.equals(parameter)) {
			// Non-numeric text throws NumberFormatException rather than ProtocolException.
			m_streamId = Integer.parseInt(value);
		}
		else if (UploadProtocol.TRACKING_KEY_PARAM.equals(parameter)) {
			m_trackingKey = value;
		}
		else if (UploadProtocol.UPLOAD_COMPRESSED.equals(parameter)){
			// Any value other than "true" (ignoring case) sets the flag to false.
			m_compressed = Boolean.parseBoolean(value);
		}
		else
			throw new ProtocolException(new HardcodedMessage("request parameter {0} is not supported", new Object[] { parameter.getParameterName() }));
	}

	@Override
	public ProtocolParameter[] getRequestParameters()
	{
		return (s_protocol.getRequestParameters());
	}

	@Override
	public boolean appendParametersOnPost()
	{
		// Tells the transport to append the request parameters to the request even though the
		// method is POST.
		return (true);
	}

	@Override
	public boolean hasRequestContent()
	{
		return (true);
	}

	public InputStream getRequestContentInputStream()
	{
		return (m_uploadContent);
	}

	public void setRequestContentInputStream(InputStream is)
	{
		m_uploadContent = is;
	}

	public boolean isRequestContentLengthKnown()
	{
		return (m_uploadLength >= 0L);
	}

	public int getRequestContentLength()
	{
		return m_uploadLength;
	}

	public void setRequestContentLength(int length)
	{
		m_uploadLength = length;
	}

	@Override
	public String getResponseHeaderValue(ProtocolHeader header) throws ProtocolException
	{
		// Validation uses the response header list, not the request list.
		if (!isHeaderSupported(header, false)) {
			throw new ProtocolException(new HardcodedMessage("response header {0} is not supported", new Object[] { header.getHeaderName() }));
		}

		if (UploadProtocol.UPLOAD_NOTIFICATION.equals(header)) {
			return (m_uploadNotification);
		}
		else if (UploadProtocol.UPLOAD_POST_LOAD.equals(header)) {
			return (m_uploadPostLoadId);
		}
		else if (UploadProtocol.UPLOAD_PROCESSING_TIME.equals(header)) {
			return m_uploadProcessingTime;
		}
		else if (UploadProtocol.UPLOAD_BACKOFF_REASON.equals(header)) {
			return m_backoff_reason;
		}
		else if (UploadProtocol.UPLOAD_ALERT_ERROR_INFO.equals(header)) {
			return m_alert_error_info;
		}
		else if (UploadProtocol.UPLOAD_NOTIF_CONFIG_ERRORS.equals(header)) {
			return m_configErrors;
		}
		// Headers that are mapped but never received return null here, while supported unmapped
		// ones return "".
		return "";
	}

	@Override
	public void setResponseHeaderValue(ProtocolHeader header, String value) throws ProtocolException
	{
		if (!isHeaderSupported(header, false)) {
			throw new ProtocolException(new HardcodedMessage("response header {0} is not supported", new Object[] { header.getHeaderName() }));
		}

		// Supported headers with no matching field fall through every branch and are dropped.
		if (UploadProtocol.UPLOAD_NOTIFICATION.equals(header)) {
			m_uploadNotification = value;
		}
		else if (UploadProtocol.UPLOAD_POST_LOAD.equals(header)) {
			m_uploadPostLoadId = value;
		}
		else if (UploadProtocol.UPLOAD_PROCESSING_TIME.equals(header)) {
			m_uploadProcessingTime = value;
		}
		else if (UploadProtocol.UPLOAD_BACKOFF_REASON.equals(header)) {
			m_backoff_reason = value;
		}
		else if (UploadProtocol.UPLOAD_NOTIF_CONFIG_ERRORS.equals(header)) {
			m_configErrors = value;
		}
		else if (UploadProtocol.UPLOAD_ALERT_ERROR_INFO.equals(header)) {
			m_alert_error_info = value;
		}
	}

	@Override
	public ProtocolHeader[] getResponseHeaders()
	{
		return (s_protocol.getResponseHeaders());
	}

	@Override
	public boolean hasResponseContent()
	{
		// No response body is expected; everything the reply carries arrives in headers.
		return (false);
	}

	/**
	 * These typed getters log and return null when the header lookup fails, and also return null
	 * when the header was never set.
	 */
	public String getNotificationValue()
	{
		String str;
		try {
			str = getResponseHeaderValue(UploadProtocol.UPLOAD_NOTIFICATION);
		}
		catch (ProtocolException px) {
			s_log.error("unable to retrieve upload notification", px);
			str = null;
		}
		return (str);
	}

	public String getBackOffReason()
	{
		String str;
		try {
			str = getResponseHeaderValue(UploadProtocol.UPLOAD_BACKOFF_REASON);
		}
		catch (ProtocolException px) {
			s_log.error("unable to retrieve backoff reason", px);
			str = null;
		}
		return str;
	}

	public String getConfigErrors()
	{
		String str;
		try {
			str = getResponseHeaderValue(UploadProtocol.UPLOAD_NOTIF_CONFIG_ERRORS);
		}
		catch (ProtocolException px) {
			s_log.error("unable to retrieve upload config errors", px);
			str = null;
		}
		return str;
	}

	public String getAlertUploadInfo(){
		String str;
		try {
			str = getResponseHeaderValue(UploadProtocol.UPLOAD_ALERT_ERROR_INFO);
		}
		catch (ProtocolException px) {
			s_log.error("unable to retrieve alert upload info reason", px);
			str = null;
		}
		return str;
	}

	public Long getUploadProcessingTimeValue()
	{
		// parse the long value from the header string value
		try {
			String tim = getResponseHeaderValue(UploadProtocol.UPLOAD_PROCESSING_TIME);
			if (tim == null)
				return null;

			try {
				// For example "250" yields 250, while "250ms" fails parsing, is logged, and yields
				// null.
				return Long.parseLong(tim);
			}
			catch (NumberFormatException nfe) {
				s_log.error("UploadProcessingTime header specified but incorrect format: " + tim, nfe);
				return null;
			}
		}
		catch (ProtocolException px) {
			s_log.error("unable to retrieve upload processing time", px);
			return null;
		}
	}

	public String getPostLoadId()
	{
		// the header value is returned as is, without parsing it to a numeric id
		String id;
		try {
			id = getResponseHeaderValue(UploadProtocol.UPLOAD_POST_LOAD);
		}
		catch (ProtocolException px) {
			s_log.error("unable to retrieve upload post load", px);
			return (null);
		}
		return (id);
	}

	public void close() throws IOException
	{
		// Releases the stream given to the constructor or setRequestContentInputStream.
		FileUtils.safeClose(m_uploadContent);
	}

	protected boolean isHeaderSupported(ProtocolHeader header, boolean forRequest)
	{
		boolean supported = false;
		if (header != null) {
			// Picks the request or response list by direction and scans it linearly; a null header
			// is never supported.
			for (ProtocolHeader supportedHeader : forRequest ? getRequestHeaders() : getResponseHeaders()) {
				if (header.equals(supportedHeader)) {
					supported = true;
					break;
				}
			}
		}
		return (supported);
	}
}
