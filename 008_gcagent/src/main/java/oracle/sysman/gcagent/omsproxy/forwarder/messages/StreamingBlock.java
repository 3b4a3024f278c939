/*
 * One part of the body of the streaming request with the same id; the EOF block ends it.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.messages;

import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;

public class StreamingBlock extends BaseMessage
{
	private final boolean eof;

	public StreamingBlock(String id, byte[] body, boolean eof)
	{
		super(null, body);
		setId(id);
		this.eof = eof;
	}

	public boolean isEOF()
	{
		return eof;
	}

	public MessageType getType()
	{
		return MessageType.SBLK;
	}
}
