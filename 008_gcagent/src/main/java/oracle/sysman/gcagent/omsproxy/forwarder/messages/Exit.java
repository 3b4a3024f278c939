/*
 * Sent by the agent when it closes the connection: the proxy shuts down.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

public class Exit extends BaseMessage
{
	public Exit()
	{
		super(null, null);
	}

	public MessageType getType()
	{
		return MessageType.EXIT;
	}
}
