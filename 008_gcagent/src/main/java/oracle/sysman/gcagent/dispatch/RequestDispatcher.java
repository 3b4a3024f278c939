/*
 * Runs the requests of a request envelope for a client: each request is executed in turn and its
 * response goes back through the terminus as a response packet, after the protocol's reply
 * headers; the reply is committed once all are written.
 */
package oracle.sysman.gcagent.dispatch;

import java.io.IOException;

import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.gcagent.comm.agent.AgentTerminus;
import oracle.sysman.gcagent.comm.agent.ProtocolServer;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMRequestEnvelope;
import oracle.sysman.gcagent.cxl.streams.TMResponsePacket;

public class RequestDispatcher
{
  public static RequestDispatcher getInstance()
  {
    return s_instance;
  }

  public void dispatchRequests(TMRequestEnvelope requests, AgentTerminus terminus, ProtocolServer protocolServer)
    throws TMCommException, InterruptedException
  {
    terminus.setReplyHeaders(protocolServer);
    try {
      for (TMRequest request : requests)
      {
        if (Thread.interrupted())
          throw new InterruptedException();
        terminus.getPacketSource().putPacket((byte)0, new TMResponsePacket(request.execute()));
      }
      terminus.commitReply();
    }
    catch (IOException x) {
      throw new CommIOException("unable to send the response", x);
    }
  }

  private static final RequestDispatcher s_instance = new RequestDispatcher();
}
