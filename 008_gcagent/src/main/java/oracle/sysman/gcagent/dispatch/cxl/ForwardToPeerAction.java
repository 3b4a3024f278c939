/*
 * Forwards a request to a peer agent over the agent's own client protocol: the forwarded request
 * goes in a request envelope packet to the peer agent's URL (its id), the peer's response packet
 * is read back within the request's peer read timeout. A failure the peer reports is thrown as it
 * came; not reaching the peer is a communication failure. A caller that reads the rest of the
 * peer's reply (the response's attachment) connects itself and forwards over its terminus.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.gcagent.comm.oms.http.HTTPClientTerminus;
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

  public static HTTPClientTerminus connectToPeer(TMForwardingRequest request) throws MalformedURLException, TMCommException
  {
    URL url = new URL(request.getPeerAgentId());
    try
    {
      return new HTTPClientTerminus(url, request.getPeerReadTimeout());
    }
    catch (IOException iox)
    {
      throw new CommIOException(new HardcodedMessage("unable to connect to {0}", request.getPeerAgentId()), iox);
    }
  }

  /** The peer's response to the forwarded request; null when the peer answered with no response. */
  public static TMResponse forwardRequest(TMForwardingRequest request, DispatchCoordinator.Callback callbacks)
    throws TMCommException, TMExchangeException
  {
    HTTPClientTerminus terminus = null;
    try
    {
      terminus = connectToPeer(request);
      return forwardRequest(request, callbacks, terminus);
    }
    catch (IOException iox)
    {
      throw new CommIOException(new HardcodedMessage("unable to forward the request to {0}", request.getPeerAgentId()), iox);
    }
    finally
    {
      if (terminus != null)
        terminus.closeExchange();
    }
  }

  /** Forwards over the terminus, which stays open for the rest of the peer's reply. */
  public static TMResponse forwardRequest(TMForwardingRequest request, DispatchCoordinator.Callback callbacks,
                                          HTTPClientTerminus terminus)
    throws IOException, TMCommException, TMExchangeException
  {
    terminus.getPacketSource()
      .putPacket((byte)0, new TMRequestEnvelopePacket(new TMRequestEnvelope(request.getForwardedRequest())));
    terminus.checkReply();
    TMResponsePacket packet = terminus.getPacketSink().getNextPacket((byte)0, TMResponsePacket.class);
    Serializable response = (packet == null) ? null : packet.getResponse();
    if (response instanceof TMExchangeException)
      throw (TMExchangeException)response;
    return (response instanceof TMResponse) ? (TMResponse)response : null;
  }
}
