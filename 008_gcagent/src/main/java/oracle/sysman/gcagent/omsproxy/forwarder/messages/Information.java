/*
 * Facts the proxy sends to the agent: its configuration once it is up, its metrics now and then,
 * and control commands (the "command" header) that stop or bounce the connection.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import java.util.Map;

import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

public class Information extends BaseMessage
{
	public enum TYPE
	{
		CONFIGURATION, METRICS, CONTROL
	}

	public enum COMMAND
	{
		STOP, BOUNCE
	}

	private final TYPE informationType;

	public Information(TYPE informationType, Map<String, String> headers)
	{
		super(headers, null);
		this.informationType = informationType;
	}

	public TYPE getInformationType()
	{
		return informationType;
	}

	public MessageType getType()
	{
		return MessageType.INF;
	}
}
