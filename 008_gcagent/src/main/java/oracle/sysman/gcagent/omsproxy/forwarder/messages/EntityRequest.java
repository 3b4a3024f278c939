/*
 * A request for one entity (e.g. one target) of an endpoint.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import java.util.Map;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

public class EntityRequest extends Request
{
	public EntityRequest(EndPoint endPoint, String entityId, int channel, Map<String, String> headers, byte[] body)
	{
		super(endPoint, channel, headers, body);
		this.entityId = entityId;
	}

	@Override
	public MessageType getType()
	{
		return MessageType.EREQ;
	}
}
