/*
 * Asks the agent to end the request with the same id, on the same endpoint and channel.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

public class TerminationRequest extends Request
{
	public TerminationRequest(EndPoint endPoint, int channel)
	{
		super(endPoint, channel, null, null);
	}

	@Override
	public MessageType getType()
	{
		return MessageType.TREQ;
	}
}
