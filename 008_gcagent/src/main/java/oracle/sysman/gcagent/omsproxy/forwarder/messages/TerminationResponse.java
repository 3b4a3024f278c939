/*
 * Tells the proxy that the request with the same id ended without a response.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

public class TerminationResponse extends Response
{
	public TerminationResponse()
	{
		super(null, null);
	}

	@Override
	public MessageType getType()
	{
		return MessageType.TRESP;
	}
}
