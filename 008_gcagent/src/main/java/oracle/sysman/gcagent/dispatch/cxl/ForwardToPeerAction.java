/*
 * Forwards a request to a peer agent over the agent's own client protocol: the forwarded request
 * goes in a request envelope packet to the peer agent's URL (its id), the peer's response packet
 * is read back within the request's peer read timeout. A failure the peer reports is thrown as it
 * came; not reaching the peer is a communication failure.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.gcagent.comm.streams.PacketSink;
import oracle.sysman.gcagent.comm.streams.PacketSource;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.cxl.TMRequestEnvelope;
import oracle.sysman.gcagent.cxl.TMResponse;
import oracle.sysman.gcagent.cxl.streams.TMForwardingRequest;
import oracle.sysman.gcagent.cxl.streams.TMRequestEnvelopePacket;
import oracle.sysman.gcagent.cxl.streams.TMResponsePacket;
import oracle.sysman.gcagent.dispatch.DispatchCoordinator;
import oracle.sysman.gcagent.dispatch.TMForwardingAction;

public final class ForwardToPeerAction
{
  private ForwardToPeerAction()
  {
  }

  /** A request that sets no peer read timeout gets the action's default. */
  public static void adjustPeerTimeouts(TMForwardingRequest request, TMForwardingAction action)
  {
    if (request.getPeerReadTimeout() <= 0)
      request.setPeerReadTimeout(action.getDefaultPeerReadTimeout(request));
  }

  /** The peer's response to the forwarded request; null when the peer answered with no response. */
  public static TMResponse forwardRequest(TMForwardingRequest request, DispatchCoordinator.Callback callbacks)
    throws TMCommException, TMExchangeException
  {
    Serializable response;
    try
    {
      HttpURLConnection connection = (HttpURLConnection)new URL(request.getPeerAgentId()).openConnection();
      connection.setReadTimeout(request.getPeerReadTimeout());
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      new PacketSource(connection.getOutputStream())
        .putPacket((byte)0, new TMRequestEnvelopePacket(new TMRequestEnvelope(request.getForwardedRequest())));
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new CommIOException(new HardcodedMessage("the peer agent refused the request: {0} {1}",
                                                       connection.getResponseCode(), connection.getResponseMessage()));
      try (InputStream in = connection.getInputStream())
      {
        TMResponsePacket packet = new PacketSink(in).getNextPacket((byte)0, TMResponsePacket.class);
        response = (packet == null) ? null : packet.getResponse();
      }
    }
    catch (IOException iox)
    {
      throw new CommIOException(new HardcodedMessage("unable to forward the request to {0}", request.getPeerAgentId()), iox);
    }
    if (response instanceof TMExchangeException)
      throw (TMExchangeException)response;
    return (response instanceof TMResponse) ? (TMResponse)response : null;
  }
}
