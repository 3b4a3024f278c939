/*
 * Serves the agent's protocol requests (the welcome page at "/", the ping at /emd/main/ping, the
 * clients' request envelopes POSTed to /emd/main/): the
 * first protocol server factory that recognizes the request makes the server of the exchange,
 * which runs over an HTTPAgentTerminus of the request. A request no factory recognizes is left to
 * the next handler. Each request takes a thread of the listener's REQUEST_PARTITION while it runs;
 * with none left it is answered 503.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.client.exception.TMInternalError;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;
import oracle.sysman.gcagent.tmmain.lifecycle.AgentLifecycleError;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.resource.PartitionedResource;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class HTTPRequestHandler extends AbstractHandler
{
  private static final Logger logger = LoggingManager.getLogger(HTTPRequestHandler.class);

  /**
   * A request of the agent's command line client that the agent rejects; its message goes back
   * to the client as the error data.
   */
  public static class EmdctlRequestException extends ProtocolException
  {
    private static final long serialVersionUID = 1L;

    public EmdctlRequestException(Message message)
    {
      super(message);
    }
  }

  static final int MINIMUM_REQUEST_LIMIT = 1;

  public final PartitionedResource.Partition REQUEST_PARTITION = new PartitionedResource.Partition("HTTPRequestHandler", MINIMUM_REQUEST_LIMIT);

  private final List<HTTPProtocolServerFactory> factories = Arrays.asList(AgentWelcomeProtocolServer.getProtocolServerFactory(),
                                                                          AgentPingProtocolServer.getProtocolServerFactory(),
                                                                          new TMRequestProtocolServer.Factory());

  HTTPRequestHandler(PartitionedResource threads)
  {
    threads.addPartition(REQUEST_PARTITION);
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    HTTPProtocolServerFactory factory = null;
    HTTPProtocol protocol = null;
    try
    {
      for (HTTPProtocolServerFactory f : factories)
      {
        protocol = f.identifyProtocol(request);
        if (protocol != null)
        {
          factory = f;
          break;
        }
      }
    }
    catch (TMCommException | IllegalArgumentException e)
    {
      // a method no protocol knows: not one of these requests
      protocol = null;
    }
    if (protocol == null)
      return;

    baseRequest.setHandled(true);
    HTTPListener listener = HTTPListener.getInstance();
    HTTPAgentTerminus terminus = new HTTPAgentTerminus(request, response);
    if (!listener.isRequestHandlerOpen())
    {
      terminus.signalError(new AgentLifecycleError("Agent is not open."));
      return;
    }
    PartitionedResource threads = listener.getThreadPoolResource();
    try
    {
      threads.allocateFrom(REQUEST_PARTITION);
    }
    catch (PartitionedResource.NoMoreException nmx)
    {
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, nmx.getMessage());
      return;
    }
    try
    {
      if (logger.isDebugEnabled())
        terminus.dumpRequest();
      HTTPProtocolServer server = factory.newInstance(protocol);
      server.setTerminus(terminus);
      server.onServiceProtocol();
    }
    catch (ProtocolException px)
    {
      terminus.signalException(px);
    }
    catch (TMCommException tmcx)
    {
      terminus.signalException(tmcx);
    }
    catch (TMInternalError tmie)
    {
      terminus.signalError(tmie);
    }
    catch (Error e)
    {
      terminus.signalError(e);
    }
    catch (RuntimeException e)
    {
      terminus.signalError(new TMInternalError(TMInternalError.Tier.AGENT, e));
    }
    finally
    {
      threads.deallocateTo(REQUEST_PARTITION);
    }
  }
}
