/*
 * A request whose body follows in StreamingBlock messages with the same id, the last one EOF.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import java.util.Map;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

public class StreamingRequest extends Request
{
	public StreamingRequest(EndPoint endPoint, int channel, Map<String, String> headers, byte[] body)
	{
		super(endPoint, channel, headers, body);
	}

	@Override
	public MessageType getType()
	{
		return MessageType.SREQ;
	}
}
