/*
 * Serves the client protocol's requests that are not lifecycle requests: a POST of a request
 * envelope packet to /emd/main/. It checks the agent key under HTTPS, reads the envelope and hands
 * it to the request dispatcher, which answers each request with a response packet. Lifecycle
 * requests (status, stop) are refused here: they go to HTTPLifecycleHandler's URI.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.emSDK.agent.comm.exception.KeyMismatchException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.protocol.TMClientProtocol;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.comm.http.HTTPMethod;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;
import oracle.sysman.gcagent.cxl.StatusAgentRequest;
import oracle.sysman.gcagent.cxl.StopAgentRequest;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.streams.TMRequestEnvelopePacket;
import oracle.sysman.gcagent.dispatch.RequestDispatcher;

/**
 * Each request gets its own instance from Factory, so the request and response header maps are
 * never shared between requests.
 */
public class TMRequestProtocolServer extends TMClientProtocolServer
{
  public static class Factory implements HTTPProtocolServerFactory
  {
    public HTTPProtocol identifyProtocol(HttpServletRequest request) throws TMCommException
    {
      // Matches only when the method is POST and context path plus path info is exactly
      // "/emd/main/"; a request without path info concatenates "null" and never matches, and null
      // lets another factory claim the request.
      if (HTTPMethod.POST.equals(HTTPMethod.valueOf(request.getMethod()))
          && "/emd/main/".equals(request.getContextPath() + request.getPathInfo()))
        return TMClientProtocol.getInstance();
      return null;
    }

    public boolean servesProtocol(HTTPProtocol protocol)
    {
      return TMClientProtocol.getInstance().equals(protocol);
    }

    public HTTPProtocolServer newInstance(HTTPProtocol protocol) throws ProtocolException
    {
      // The protocol argument is not used; every call makes a fresh server.
      return new TMRequestProtocolServer();
    }
  }

  public TMRequestProtocolServer()
  {
    super(TMClientProtocol.getInstance());
  }

  public void onServiceProtocol() throws TMCommException, ProtocolException
  {
    TMRequestEnvelopePacket packet;
    try
    {
      // The request headers have to be read first, because matchesAgentKey looks the key up in the
      // headers stored by this call.
      m_terminus.getMessageHeaders(this);
      // Under HTTPS a missing key (null) is refused just like a wrong one; over plain HTTP no key
      // is checked at all.
      if (HTTPListener.getInstance().isHTTPS() && !Boolean.TRUE.equals(matchesAgentKey()))
        throw new KeyMismatchException();
      // The envelope is the first packet, with id 0; null means the stream ended before any packet
      // arrived.
      packet = m_terminus.getPacketSink().getNextPacket((byte)0, TMRequestEnvelopePacket.class);
    }
    catch (IOException iox)
    {
      throw new CommIOException(new HardcodedMessage("unable to read the request envelope"), iox);
    }
    if (packet == null)
      throw new CommIOException(new HardcodedMessage("request envelope is null"));
    // Every request in the envelope is checked before dispatching, so a single status or stop
    // request refuses the whole envelope and none of its requests runs.
    for (TMRequest request : packet.getEnvelope())
      if (request instanceof StatusAgentRequest || request instanceof StopAgentRequest)
        throw new ProtocolException(new HardcodedMessage("lifecycle requests go to {0}", HTTPLifecycleHandler.LIFECYCLE_URI));
    try
    {
      RequestDispatcher.getInstance().dispatchRequests(packet.getEnvelope(), m_terminus, this);
    }
    catch (InterruptedException ix)
    {
      // An interrupted dispatch sets the thread's interrupt flag again and returns normally
      // instead of throwing.
      Thread.currentThread().interrupt();
    }
  }
}
