/*
 * A request that the proxy took from an agent for one endpoint, on one of its channels, to be
 * handled by the agent that runs the proxy.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import java.util.Map;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

public class Request extends BaseMessage
{
	private final EndPoint endPoint;
	private final int channel;
	/** Set only by the entity requests. */
	protected String entityId;

	public Request(EndPoint endPoint, int channel, Map<String, String> headers, byte[] body)
	{
		super(headers, body);
		this.endPoint = endPoint;
		this.channel = channel;
	}

	public EndPoint getEndPoint()
	{
		return endPoint;
	}

	public int getChannel()
	{
		return channel;
	}

	public String getEntityId()
	{
		return entityId;
	}

	public MessageType getType()
	{
		return MessageType.REQ;
	}

	@Override
	public String toString()
	{
		return super.toString() + "[endPoint=" + endPoint + ", channel=" + channel
				+ (entityId == null ? "" : ", entityId=" + entityId) + "]";
	}
}
