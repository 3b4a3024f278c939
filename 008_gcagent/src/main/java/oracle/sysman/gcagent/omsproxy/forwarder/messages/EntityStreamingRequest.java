/*
 * A streaming request for one entity of an endpoint.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import java.util.Map;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

/**
 * A streaming request aimed at one entity of an endpoint: the constructor stores the entity id in
 * the field Request leaves to subclasses, and the ESREQ type distinguishes it from a plain
 * streaming request.
 */
public class EntityStreamingRequest extends StreamingRequest
{
	public EntityStreamingRequest(EndPoint endPoint, String entityId, int channel, Map<String, String> headers, byte[] body)
	{
		super(endPoint, channel, headers, body);
		this.entityId = entityId;
	}

	@Override
	public MessageType getType()
	{
		return MessageType.ESREQ;
	}
}
