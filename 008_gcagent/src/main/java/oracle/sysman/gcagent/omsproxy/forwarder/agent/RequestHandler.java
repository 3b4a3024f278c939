/*
 * What the gateway agent does with the requests of one endpoint that a gateway proxy forwards:
 * process a request (or a streamed one, whose body is read from the stream) and give the
 * response to send back, or stop the processing of a request the proxy has given up on.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.agent;

import java.io.InputStream;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Request;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Response;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.StreamingRequest;

public interface RequestHandler
{
	/** Processes the request that came through the proxy of the target. */
	Response process(Request request, TargetID targetId) throws Exception;

	/** Processes the streamed request; its body is read from the stream. */
	Response process(StreamingRequest request, InputStream body, TargetID targetId);

	/** Stops the processing of the request the message names. */
	void terminate(Request message, TargetID targetId) throws Exception;

	/** Whether the handler takes streamed requests. */
	boolean isSupportStreaming();
}
