/*
 * A message of the pipe between the forwarder proxy and the agent: an id that ties a response,
 * block or termination to its request, headers and a body.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import java.util.Map;

import oracle.sysman.gcagent.common.msgserializer.Message;
import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

public abstract class BaseMessage implements Message<MessageType>
{
	private String id;
	private Map<String, String> headers;
	private byte[] body;

	protected BaseMessage(Map<String, String> headers, byte[] body)
	{
		this.headers = headers;
		this.body = body;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public byte[] getBody()
	{
		return body;
	}

	@Override
	public String toString()
	{
		return getType() + "[id=" + id + ", headers=" + headers + ", bodyLength=" + (body == null ? -1 : body.length) + "]";
	}
}
