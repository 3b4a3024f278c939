/*
 * Serves agent lifecycle requests, namely status and stop, as a Jetty handler. Each HTTP request
 * gets a terminus and a protocol server, which reads the headers, checks the agent key under
 * HTTPS, reads one request envelope and dispatches it. A thread partition of two slots, registered
 * on construction, bounds concurrent lifecycle work. enterLifecycleRequest and
 * exitLifecycleRequest, synchronized on the handler, take and release a slot around dispatch and
 * allow only one stop request at a time. Failures become HTTP errors through the terminus, and the
 * request is always marked handled.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.IOException;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.emSDK.agent.client.exception.TMInternalError;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.emSDK.agent.comm.exception.KeyMismatchException;
import oracle.sysman.emSDK.agent.comm.exception.OverloadedException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.comm.ProtocolException;
import oracle.sysman.gcagent.comm.TMMessage;
import oracle.sysman.gcagent.comm.protocol.TMClientProtocol;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.cxl.StatusAgentRequest;
import oracle.sysman.gcagent.cxl.StopAgentRequest;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMRequestEnvelope;
import oracle.sysman.gcagent.cxl.streams.TMRequestEnvelopePacket;
import oracle.sysman.gcagent.dispatch.RequestDispatcher;
import oracle.sysman.gcagent.tmmain.AgentStatus;
import oracle.sysman.gcagent.tmmain.TMMain;
import oracle.sysman.gcagent.tmmain.lifecycle.AgentLifecycleError;
import oracle.sysman.gcagent.util.clients.emdctlj.EmdCtlStatusSubsystems;
import oracle.sysman.gcagent.util.resource.PartitionedResource;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Graceful;

/**
 * Handle HTTP lifecycle requests via a {@link LifecycleProtocolServer}
 *
 */
public class HTTPLifecycleHandler extends AbstractHandler implements Graceful
{
  /**
   * A handler for lifecycle requests; registers the lifecycle thread partition.
   */
  HTTPLifecycleHandler()
  {
    // LIFECYCLE_PARTITION is an instance field, so each handler instance registers its own
    // partition with the listener's thread pool resource.
    HTTPListener.getInstance().getThreadPoolResource().addPartition(LIFECYCLE_PARTITION);
  }

  /**
   * Handle a (lifecycle) request
   * @param target The target of the request - either a URI or a name.
   * @param baseRequest The original unwrapped request object.
   * @param request The request
   * @param response The response
   * @throws IOException on IO failure
   * @throws ServletException on servlet failure
   */
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    // Built before the try so every failure path below can report through the same terminus.
    HTTPAgentTerminus terminus = new HTTPAgentTerminus(request, response);
    try
    {
      new LifecycleProtocolServer(terminus).onServiceProtocol();
    }
    catch (TMCommException tmcx)
    {
      logError(tmcx);
      terminus.signalException(tmcx);
    }
    catch (RuntimeException rx)
    {
      // A TMInternalError keeps its own tier, which decides between 406 and 500; any other runtime
      // exception is wrapped as agent-tier and so yields 500.
      TMInternalError tmix = null;
      if (rx instanceof TMInternalError)
        tmix = (TMInternalError)rx;
      else
        tmix = new TMInternalError(TMInternalError.Tier.AGENT, rx);
      terminus.signalError(tmix);
    }
    // may come from our lower level
    catch (Error tmie)
    {
      // Errors are routed to signalError(Error); for example, a second concurrent stop request
      // raises AgentLifecycleError and is answered with 410.
      terminus.signalError(tmie);
    }
    finally
    {
      ((Request)request).setHandled(true);
    }
  }

  /**
   * Protocol server implementation
   */
  public class LifecycleProtocolServer extends TMClientProtocolServer
  {
    public LifecycleProtocolServer(HTTPAgentTerminus terminus)
    {
      super(TMClientProtocol.getInstance());
      setTerminus(terminus);
    }

    /**
     * The steps run in a fixed order: headers, then the key check, then the envelope read, then
     * entry, dispatch and exit. A failure at any step before entry leaves no slot taken.
     */
    public void onServiceProtocol() throws TMCommException, ProtocolException
    {
      // get any message headers
      try { m_terminus.getMessageHeaders(this); }
      catch (IOException iox)
      {
        throw new CommIOException(new HardcodedMessage("unable to read message headers"), iox);
      }

      // validate the key for https
      if (HTTPListener.getInstance().isHTTPS())
      {
        // Under HTTPS a null or false match result raises KeyMismatchException, which handle turns
        // into status 451.
        Boolean keyMatches = matchesAgentKey();
        if (keyMatches == null || !keyMatches.booleanValue())
          throw new KeyMismatchException();
      }

      TMRequest request = null;
      TMRequestEnvelope requests;
      Object executionId = null;

      try
      {
        TMRequestEnvelopePacket packet =
          m_terminus.getPacketSink().getNextPacket((byte)0, TMRequestEnvelopePacket.class);
        // A missing envelope ends the request quietly only once agent shutdown has started;
        // otherwise it is treated as a communication failure.
        if (packet == null) {
          if (TMMain.getInstance().isShutdownStarted()) {
            s_log.warn("request envelope is null. Agent is shutting down");
            return;
          }
          else {
            s_log.warn("request envelope is null.");
            throw new CommIOException(new HardcodedMessage("request envelope is null"));
          }
        }
        requests = packet.getEnvelope();
      }
      catch (IOException x)
      {
        throw new CommIOException("unable to read request envelope", x);
      }

      // Entry stays outside the try, so a rejected entry (overload, bundled requests or a second
      // stop) never reaches exitLifecycleRequest and never releases a slot it did not take.
      request = enterLifecycleRequest(requests);
      try
      {
        executionId = requests.getExecutionId();
        // dispatch requests
        RequestDispatcher.getInstance().dispatchRequests(requests, m_terminus, this);
      }
      catch (InterruptedException ix)
      {
        // An interrupted dispatch returns normally; the finally clause still releases the slot.
        s_log.warn("The dispatch thread was interrupted for a lifecycle request", ix);
        return;
      }
      catch (RuntimeException rx)
      {
        s_log.error(String.format("agent raised internal error on request %s", executionId));
        throw rx;
      }
      catch (AgentLifecycleError ale)
      {
        // Caught before the generic Error clause so lifecycle errors propagate without the
        // internal-error log line.
        throw ale;
      }
      catch (Error e)
      {
        s_log.error(String.format("agent suffered internal error on request %s", executionId));
        throw e;
      }
      finally
      {
        exitLifecycleRequest(request);
      }
    }
  }

  public void setShutdown(boolean shutdown)
  {
    // nothing to do; shutdown() supplies the shutdown future
  }

  public Future<Void> shutdown()
  {
    // Shutdown completion is tied to the listener's shutdown future rather than to any state kept
    // in this handler.
    return HTTPListener.getInstance().getShutdownFuture();
  }

  /**
   * Allow an instance of this handler to enter the lifecycle request flow safely
   * @param requests the request envelope from the client
   * @return the single lifecycle request of the envelope
   */
  private synchronized TMRequest enterLifecycleRequest(TMRequestEnvelope requests) throws TMCommException
  {
    // Exactly one message is allowed per envelope. Agent-status requests and stop requests take
    // their slot through takeAllocation, which has no overload path. Other status types need a
    // free slot from allocateFrom, or are refused with OverloadedException carrying the in-use
    // count, which yields 503. A stop request is admitted only while no other stop is recorded.
    if (requests.size() == 1)
    {
      PartitionedResource threads = HTTPListener.getInstance().getThreadPoolResource();
      TMMessage message = (TMMessage)requests.iterator().next();
      if (message instanceof StatusAgentRequest)
      {
        StatusAgentRequest request = (StatusAgentRequest)message;
        EmdCtlStatusSubsystems statusType = request.getStatusReqPayload().getType();
        // status of the agent must be privileged (don't count against the connection limit)
        if (statusType == EmdCtlStatusSubsystems.AGENT)
        {
          threads.takeAllocation(LIFECYCLE_PARTITION);
          return request;
        }
        try { threads.allocateFrom(LIFECYCLE_PARTITION); return request; }
        catch (PartitionedResource.NoMoreException nmx)
        {
          throw new OverloadedException(nmx.getInUse());
        }
      }
      else if (message instanceof StopAgentRequest)
      {
        StopAgentRequest request = (StopAgentRequest)message;
        if (m_stopRequest == null)
        {
          // there can be only one stop request at a time
          m_stopRequest = request;
          threads.takeAllocation(LIFECYCLE_PARTITION);
          return request;
        }
        else
          throw new AgentLifecycleError("The agent is stopping.");
      }
      else
        throw new ProtocolException("non-lifecycle request");
    }
    else
      throw new ProtocolException("lifecycle requests cannot be bundled");
  }

  /**
   * Allow an instance of this handler to exit the lifecycle request flow safely
   * @param request the request returned on entry
   */
  private synchronized void exitLifecycleRequest(TMRequest request)
  {
    // Only the recorded stop request clears m_stopRequest and tells the listener the stop response
    // was sent. Every exit, stop or not, returns one slot to the partition, matching the
    // allocation made on entry.
    if (m_stopRequest != null && m_stopRequest == request)
    {
      m_stopRequest = null;
      // signal that the stop response has been sent
      HTTPListener.getInstance().setStopResponseSent();
    }
    HTTPListener.getInstance().getThreadPoolResource().deallocateTo(LIFECYCLE_PARTITION);
  }

  /**
   * Log the error depending upon agent status
   * @param cause -- the cause
   */
  private void logError(Throwable cause)
  {
    // During shutdown, communication failures are expected, so they are logged at debug instead of
    // error.
    if (AgentStatus.SHUTTING_DOWN == AgentStatus.getCurrentStatus())
      s_log.debug(cause.getMessage(), cause);
    else
      s_log.error(cause.getMessage(), cause);
  }

  /**
   * Holds MINIMUM_REQUEST_LIMIT (2) slots for lifecycle requests.
   */
  private final PartitionedResource.Partition LIFECYCLE_PARTITION =
    new PartitionedResource.Partition("LifecycleRequestHandler", MINIMUM_REQUEST_LIMIT);
  /**
   * Non-null while a stop request is in flight; read and written only inside the synchronized
   * entry and exit methods.
   */
  private StopAgentRequest                    m_stopRequest;

  private static final Logger s_log = LoggerFactory.getLogger(HTTPLifecycleHandler.class);

  /**
   * The URI of lifecycle requests
   */
  public static final String LIFECYCLE_URI          = "/emd/lifecycle/main/";
  /**
   * Size of the thread partition for servicing lifecycle requests
   */
  static final           int                 MINIMUM_REQUEST_LIMIT = 2;
}
