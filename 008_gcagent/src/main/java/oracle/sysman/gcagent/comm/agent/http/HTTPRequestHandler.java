/*
 * Serves the agent's main HTTP requests (the welcome page at the root, /emd/main/ping): it asks
 * each protocol server factory in turn whether it knows the request, takes a slot of its thread
 * partition, and lets the protocol server that the factory makes serve the request through an
 * HTTP terminus. Failures become HTTP errors through the terminus; a request that no factory
 * knows gets 404.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.IOException;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.emSDK.agent.client.exception.TMInternalError;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.OverloadedException;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.common.comm.http.HTTPProtocol;
import oracle.sysman.gcagent.tmmain.lifecycle.AgentLifecycleError;
import oracle.sysman.gcagent.util.resource.PartitionedResource;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Graceful;

public class HTTPRequestHandler extends AbstractHandler implements Graceful
{
  /**
   * A request from emdctl that the agent cannot take; its message also goes back as error data.
   */
  public static class EmdctlRequestException extends ProtocolException
  {
    public EmdctlRequestException(String message)
    {
      super(message);
    }
  }

  /**
   * A handler for the main requests; registers the request thread partition.
   */
  HTTPRequestHandler()
  {
    HTTPListener.getInstance().getThreadPoolResource().addPartition(REQUEST_PARTITION);
  }

  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    HTTPListener listener = HTTPListener.getInstance();
    HTTPAgentTerminus terminus = new HTTPAgentTerminus(request, response);
    try
    {
      if (!listener.isRequestHandlerOpen())
        throw new AgentLifecycleError("Agent is not open.");
      HTTPProtocolServer server = null;
      for (HTTPProtocolServerFactory factory : m_factories)
      {
        HTTPProtocol protocol = factory.identifyProtocol(request);
        if (protocol != null)
        {
          server = factory.newInstance(protocol);
          break;
        }
      }
      if (server == null)
      {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + target);
        return;
      }
      PartitionedResource threads = listener.getThreadPoolResource();
      try { threads.allocateFrom(REQUEST_PARTITION); }
      catch (PartitionedResource.NoMoreException nmx)
      {
        throw new OverloadedException(nmx.getInUse());
      }
      try
      {
        server.setTerminus(terminus);
        server.onServiceProtocol();
      }
      finally
      {
        threads.deallocateTo(REQUEST_PARTITION);
      }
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
    catch (RuntimeException rx)
    {
      terminus.signalError(new TMInternalError(TMInternalError.Tier.AGENT, rx));
    }
    catch (Error e)
    {
      terminus.signalError(e);
    }
    finally
    {
      baseRequest.setHandled(true);
    }
  }

  public Future<Void> shutdown()
  {
    return HTTPListener.getInstance().getShutdownFuture();
  }

  /**
   * The threads reserved for the main requests (the DHTML files count against them as well).
   */
  final PartitionedResource.Partition REQUEST_PARTITION =
    new PartitionedResource.Partition("RequestHandler", MINIMUM_REQUEST_LIMIT);

  private final HTTPProtocolServerFactory[] m_factories = new HTTPProtocolServerFactory[] {
    AgentWelcomeProtocolServer.getProtocolServerFactory(),
    AgentPingProtocolServer.getProtocolServerFactory()
  };

  /**
   * The URI of the main requests
   */
  public static final String MAIN_URI = "/emd/main";
  /**
   * Size of the thread partition reserved for the main requests
   */
  static final int MINIMUM_REQUEST_LIMIT = 2;
}
