/*
 * Runs the requests of a request envelope for a client: each request is dispatched in turn, through
 * its action (dispatch.cxl.<name>Action for cxl.<name>Request) when it has one, else through its
 * own execute, and its response goes back through the terminus as a response packet, after the
 * protocol's reply headers; the reply is committed once all are written.
 */
package oracle.sysman.gcagent.dispatch;

import java.io.IOException;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.gcagent.comm.agent.AgentTerminus;
import oracle.sysman.gcagent.comm.agent.ProtocolServer;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMRequestEnvelope;
import oracle.sysman.gcagent.cxl.TMResponse;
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
    Coordinator coordinator = new Coordinator(terminus);
    try {
      for (TMRequest request : requests)
      {
        if (Thread.interrupted())
          throw new InterruptedException();
        coordinator.dispatch(request);
      }
      terminus.commitReply();
    }
    catch (IOException x) {
      throw new CommIOException("unable to send the response", x);
    }
  }

  /** The coordinator of one envelope: it sends each response as a packet through the terminus. */
  static class Coordinator implements DispatchCoordinator, DispatchCoordinator.Callback
  {
    Coordinator(AgentTerminus terminus)
    {
      m_terminus = terminus;
    }

    @SuppressWarnings("unchecked")
    void dispatch(TMRequest request) throws TMCommException, IOException
    {
      String name = request.getClass().getSimpleName();
      Class<?> actionClass;
      try {
        actionClass = Class.forName(ACTION_PACKAGE + name.substring(0, name.length() - "Request".length()) + "Action");
      }
      catch (ClassNotFoundException cnfx) {
        m_terminus.getPacketSource().putPacket((byte)0, new TMResponsePacket(request.execute()));
        return;
      }
      try {
        ((ProcessAbortableRequestAction<TMRequest>)actionClass.getDeclaredConstructor().newInstance()).call(request, this);
      }
      catch (ReflectiveOperationException rox) {
        throw new IllegalStateException("unable to create the action of " + name, rox);
      }
    }

    public void reportResponse(TMRequest request, TMResponse response) throws IOException
    {
      m_terminus.getPacketSource().putPacket((byte)0, new TMResponsePacket(response));
    }

    public void reportException(TMRequest request, TMExchangeException tmxx) throws IOException
    {
      m_terminus.getPacketSource().putPacket((byte)0, new TMResponsePacket(tmxx));
    }

    private final AgentTerminus m_terminus;
  }

  private static final String ACTION_PACKAGE = "oracle.sysman.gcagent.dispatch.cxl.";

  private static final RequestDispatcher s_instance = new RequestDispatcher();
}
