package oracle.sysman.gcagent.ping;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.gcagent.comm.http.HTTPResponse;
import oracle.sysman.gcagent.comm.http.OMSConnection;
import oracle.sysman.gcagent.common.ExceptionUtils;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Represents the response to a ping
 */
public class PingResponse
{
	// well known values used in the response
	public static final String SHUTDOWN = "SHUTDOWN";
	public static final String UNKNOWN_TZ = "UNK_TZ"; // unknown TZ
	// common failure values
	static final String KEY_MISMATCH = "KEY_MISMATCH";
	static final String INTERNAL_ERROR = "INTERNAL_ERROR";

	private HTTPResponse hResponse;

	/**
	 * Construct an instance of object from an HTTP response
	 *
	 * @param hResponse the HTTP response returned from the OMS on the ping transaction
	 */
	public PingResponse(HTTPResponse hResponse)
	{
		this.hResponse = hResponse;
	}

	/**
	 * Get the response code received from the OMS
	 *
	 * @return the response code
	 */
	public int getResponseCode()
			throws TMCommException
	{
		try
		{
			return this.hResponse.getStatusCode();
		}
		catch (IOException iox)
		{
			throw new CommIOException(new HardcodedMessage("failed to read status code in ping HTTP response"), iox);
		}
	}

	/**
	 * Extracts the ping status message and when useful (depending upon content of
	 * the ping response), returns it so the caller can use.
	 * <p/>
	 * It is useful when the agent is blocked; the status text then includes the
	 * failure reason, if there is one.
	 * <p/>
	 * In other cases, return null.
	 *
	 * @return status message when useful; null, otherwise.
	 */
	public String getPingStatusMessage()
			throws TMCommException
	{
		if ("AGENT-BLOCK".equals(getReposRs()))
		{
			StringBuilder statusMessage = new StringBuilder("The agent is blocked by the OMS.");
			String reasonBlocked = this.getBlockedReason();
			if (!StringUtils.isEmpty(reasonBlocked))
				statusMessage.append(' ').append(reasonBlocked);
			return statusMessage.toString();
		}

		return null;
	}

	/**
	 * Returns the HTTP message text.
	 *
	 * @return the response message
	 */
	public String getResponseMessage()
			throws TMCommException
	{
		try
		{
			return this.hResponse.getStatusReason();
		}
		catch (IOException iox)
		{
			throw new CommIOException(new HardcodedMessage("failed to read status message in ping HTTP response"), iox);
		}
	}

	/**
	 * Get the agent ID of the agent sending the ping
	 *
	 * @return the agent ID recognized by OMS
	 */
	public String getReposId()
			throws TMCommException
	{
		return getHeaderValue("X-ORCL-EMID");
	}

	/**
	 * Read the response status value found in the repository transaction response.
	 *
	 * @return the status value received
	 */
	public String getReposRs()
			throws TMCommException
	{
		return getHeaderValue("X-ORCL-EMRS");
	}

	/**
	 * Get the notification for the agent
	 * <p/>
	 * If this value represents a number, it may specify an interval, in seconds,
	 * for ping transactions between agent and OMS
	 *
	 * @return text value received as the notification
	 */
	public String getNotification()
			throws TMCommException
	{
		return getHeaderValue("EM_PING_NOTIF_RESPONSE");
	}

	/**
	 * Extracts the server version
	 *
	 * @return the OMS version
	 */
	public String getServerVersion()
			throws TMCommException
	{
		return getHeaderValue("X-ORCL-EMSV");
	}

	/**
	 * Extracts the server character set
	 *
	 * @return the OMS character set
	 */
	public String getServerCharset()
			throws TMCommException
	{
		return getHeaderValue("REPO_NLS_LANG");
	}

	/**
	 * Returns the mode of the OMS
	 *
	 * @return true = internal repository, false = external repository
	 */
	public boolean getReposMode()
			throws TMCommException
	{
		return "1".equals(getHeaderValue("X-ORCL-EMIR"));
	}

	/**
	 * Returns the failure reason
	 *
	 * @return the FAILURE_REASON header value (e.g. "KEY_MISMATCH" or "INTERNAL_ERROR"), or null
	 */
	public String getFailureReason()
			throws TMCommException
	{
		return getHeaderValue("FAILURE_REASON");
	}

	/**
	 * For debugging purposes, this returns back the processing time (in milliseconds) it took the repository to process the request
	 *
	 * @return processing time in milliseconds
	 */
	public long getReposProcessingTime()
			throws TMCommException
	{
		String processingTime = getHeaderValue("EM_PROCESSING_TIME");

		if (processingTime == null)
			return 0;

		return Long.parseLong(processingTime);
	}

	/**
	 * Returns the OMS URL sent in the EMS_URL header.
	 *
	 * @return the EMS_URL header value
	 */
	public String getEmsUrl()
			throws TMCommException
	{
		return getHeaderValue("EMS_URL");
	}

	//-------------------------------------------
	// Specialty queries
	//-------------------------------------------

	/**
	 * Generally, this attempts to get the ping interval via the EM_PING_NOTIF_RESPONSE
	 * header. If that header holds no number, the interval is 3 minutes (in seconds)
	 * when the agent is blocked and -1 otherwise.
	 *
	 * @return the interval, presumably, in seconds; -1 if none is known
	 */
	public int getPingInterval()
			throws TMCommException
	{
		int interval = -1;
		if (this.isAgentBlocked())
		{
			interval = (int) TimeUnit.SECONDS.convert(3, TimeUnit.MINUTES);
		}

		String notification = getNotification();

		if (!StringUtils.isEmpty(notification))
		{
			try
			{
				interval = Integer.parseInt(notification);
			}
			catch (NumberFormatException nfx)
			{
				s_log.warn(String.format("improper ping interval (%s: %s)", "EM_PING_NOTIF_RESPONSE", notification));
			}
		}

		return interval;
	}

	/**
	 * Gather all of the headers and their values into a <key, value> Map
	 *
	 * @return titled collection of the header key: values
	 */
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> headerMap = new HashMap<String, String>();

		for (String headerName : hResponse.getHeaderNames())
		{
			try
			{
				headerMap.put(headerName, hResponse.getHeaderValue(headerName));
			}
			catch (Exception x)
			{
				s_log.warn(String.format("unable to get header value for %s", headerName), x);
			}
		}

		return headerMap;
	}

	/**
	 * Query if the OMS is unavailable
	 *
	 * @return true if the OMS request failed because of an overloaded or unavailable OMS
	 */
	boolean isOMSUnavailable()
			throws TMCommException
	{
		try
		{
			return OMSConnection.isOMSUnavailable(this.hResponse);
		}
		catch (IOException iox)
		{
			throw new CommIOException(new HardcodedMessage("exception determining OMS availability"), iox);
		}
	}

	/**
	 * Determine if this ping response status is OMS Lock
	 *
	 * @param conn OMSConnection this ping came through
	 * @return true if the response indicates that the OMS is locked
	 */
	boolean isOMSLocked(OMSConnection conn)
			throws TMCommException
	{
		try
		{
			return conn.isOMSLocked(this.hResponse);
		}
		catch (IOException iox)
		{
			throw new CommIOException(new HardcodedMessage("exception determining whether OMS is locked"), iox);
		}
	}

	/**
	 * The agent is blocked when the X-ORCL-EMRS header value is "AGENT-BLOCK".
	 * <p/>
	 * The reason should be in the FAILURE_REASON header value.
	 *
	 * @return true if the agent is blocked; false otherwise or if the status cannot be read
	 */
	boolean isAgentBlocked()
	{
		boolean blocked = false;
		try
		{
			blocked = "AGENT-BLOCK".equals(this.getReposRs());
		}
		catch (Exception x)
		{
			s_log.warn(String.format("unable to read ping response-status%n%s", ExceptionUtils.stackedMessageForLog(x)));
		}
		return blocked;
	}

	/**
	 * Get the reason why the agent is blocked from the OMS perspective.
	 * This returns the value from the FAILURE_REASON header.
	 *
	 * @return the failure reason value or null if it cannot be found.
	 */
	String getBlockedReason()
	{
		assert isAgentBlocked();

		try
		{
			return this.getFailureReason();
		}
		catch (TMCommException tmxx)
		{
			if (s_log.isDebugEnabled())
				s_log.debug("unable to get failure reason", tmxx);
		}
		return null;
	}

	/**
	 * Gets the value of the indicated header from the HTTPResponse
	 * Wraps IOException in CommIOException.
	 *
	 * @param headerName name of header
	 * @return value of header
	 * @throws TMCommException when HTTPResponse throws IOException.
	 */
	private String getHeaderValue(String headerName)
			throws TMCommException
	{
		try
		{
			return this.hResponse.getHeaderValue(headerName);
		}
		catch (IOException iox)
		{
			throw new CommIOException(new HardcodedMessage("exception getting value of header {0}", headerName), iox);
		}
	}

	private static final Logger s_log = LoggingManager.getLogger(PingResponse.class);
}
