/*
 * The agent's answer to the request with the same id: the headers and body that the proxy returns
 * to the requesting agent.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import java.util.Map;

import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

public class Response extends BaseMessage
{
	public Response(Map<String, String> headers, byte[] body)
	{
		super(headers, body);
	}

	public MessageType getType()
	{
		return MessageType.RESP;
	}
}
