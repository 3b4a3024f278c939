/*
 * Encodes the forwarder messages for the pipe between the proxy and the agent and decodes them
 * back. Every message is written as byte arrays: id, headers (encoded as pairs), body, then for a
 * request its endpoint, channel and entity id, for a streaming block its EOF flag and for an
 * information message its type.
 */
package oracle.sysman.gcagent.omsproxy.forwarder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.gcagent.common.PropertiesEncoderDecoder;
import oracle.sysman.gcagent.common.msgserializer.Message;
import oracle.sysman.gcagent.common.msgserializer.persister.MessagePersister;
import oracle.sysman.gcagent.common.msgserializer.persister.MessagePersisterManager;
import oracle.sysman.gcagent.common.msgserializer.persister.PersisterMessageReceiver.MalformedByteInputException;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.BaseMessage;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.EntityRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.EntityStreamingRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Exit;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Information;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Request;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Response;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.StreamingBlock;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.StreamingRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.TerminationRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.TerminationResponse;

/**
 * Each MessageType gets its own ForwarderMessagePersister, and that persister's type decides on
 * decode which message class is built from the arrays.
 */
public class PersistenceManager extends MessagePersisterManager<MessageType>
{
	public PersistenceManager()
	{
		super(MessageType.class);
		// Every enum constant is registered. A type that the decode switch does not list falls
		// into its default branch and is built as an Exit.
		for (MessageType type : MessageType.values())
			registerPersister(type, new ForwarderMessagePersister(type));
	}

	private static byte[] toBytes(String value)
	{
		// null maps to null, so a missing id, header set or entity id comes back as null and not
		// as an empty string.
		return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
	}

	private static String toString(byte[] bytes)
	{
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	private static class ForwarderMessagePersister implements MessagePersister<MessageType>
	{
		private final MessageType type;

		public ForwarderMessagePersister(MessageType type)
		{
			this.type = type;
		}

		public ArrayList<byte[]> encode(Message<MessageType> message) throws IOException
		{
			BaseMessage base = (BaseMessage) message;
			ArrayList<byte[]> arrays = new ArrayList<byte[]>();
			// Positions are fixed: 0 is the id, 1 the encoded headers and 2 the body. decode reads
			// them by these indexes.
			arrays.add(toBytes(base.getId()));
			Map<String, String> headers = base.getHeaders();
			arrays.add(toBytes(headers == null ? null : PropertiesEncoderDecoder.encodePairs(headers)));
			arrays.add(base.getBody());
			// Checked before the other kinds; every Request subclass writes the same three extra
			// arrays, at indexes 3 to 5.
			if (base instanceof Request)
			{
				Request request = (Request) base;
				arrays.add(toBytes(request.getEndPoint().name()));
				// Written as decimal text, so channel 2 becomes "2", which decodeRequest reads
				// back with Integer.parseInt.
				arrays.add(toBytes(Integer.toString(request.getChannel())));
				arrays.add(toBytes(request.getEntityId()));
			}
			else if (base instanceof StreamingBlock)
			{
				arrays.add(toBytes(Boolean.toString(((StreamingBlock) base).isEOF())));
			}
			else if (base instanceof Information)
			{
				arrays.add(toBytes(((Information) base).getInformationType().name()));
			}
			return arrays;
		}

		public Message<MessageType> decode(ArrayList<byte[]> arrays) throws IOException
		{
			// Three arrays are the least that any type carries; the type-specific indexes are only
			// checked when the switch reads them.
			if (arrays.size() < 3)
				throw new MalformedByteInputException("Too few arrays (" + arrays.size() + ") for " + type);
			String encodedHeaders = PersistenceManager.toString(arrays.get(1));
			// A null header array gives an empty map, so a decoded message never holds null
			// headers.
			Map<String, String> headers = encodedHeaders == null ? new HashMap<String, String>()
					: new HashMap<String, String>(PropertiesEncoderDecoder.decodePairs(encodedHeaders));
			byte[] body = arrays.get(2);
			BaseMessage message;
			try
			{
				switch (type)
				{
				case REQ:
				case SREQ:
				case EREQ:
				case ESREQ:
				case TREQ:
					message = decodeRequest(arrays, headers, body);
					break;
				case SBLK:
					// The id is passed here and set again after the switch, like for every other
					// type.
					message = new StreamingBlock(PersistenceManager.toString(arrays.get(0)), body,
							Boolean.parseBoolean(PersistenceManager.toString(arrays.get(3))));
					break;
				case INF:
					message = new Information(Information.TYPE.valueOf(PersistenceManager.toString(arrays.get(3))), headers);
					break;
				case RESP:
					message = new Response(headers, body);
					break;
				case TRESP:
					message = new TerminationResponse();
					break;
				default:
					message = new Exit();
					break;
				}
			}
			catch (IndexOutOfBoundsException | IllegalArgumentException e)
			{
				// Catches a missing index, an unknown endpoint or information type name from
				// valueOf, and a non-numeric channel (NumberFormatException is an
				// IllegalArgumentException), all reported as malformed input.
				throw new MalformedByteInputException("Bad " + type + " message: " + e);
			}
			// Set after construction for every type, including those whose constructors take no
			// id, such as TerminationResponse and Exit.
			message.setId(PersistenceManager.toString(arrays.get(0)));
			return message;
		}

		private BaseMessage decodeRequest(ArrayList<byte[]> arrays, Map<String, String> headers, byte[] body)
		{
			// Read for every request type, so TREQ, which keeps only the endpoint and channel,
			// still needs all six arrays.
			EndPoint endPoint = EndPoint.valueOf(PersistenceManager.toString(arrays.get(3)));
			int channel = Integer.parseInt(PersistenceManager.toString(arrays.get(4)));
			String entityId = PersistenceManager.toString(arrays.get(5));
			// REQ has no case of its own and reaches the plain Request in the default branch.
			switch (type)
			{
			case SREQ:
				return new StreamingRequest(endPoint, channel, headers, body);
			case EREQ:
				return new EntityRequest(endPoint, entityId, channel, headers, body);
			case ESREQ:
				return new EntityStreamingRequest(endPoint, entityId, channel, headers, body);
			case TREQ:
				return new TerminationRequest(endPoint, channel);
			default:
				return new Request(endPoint, channel, headers, body);
			}
		}
	}
}
