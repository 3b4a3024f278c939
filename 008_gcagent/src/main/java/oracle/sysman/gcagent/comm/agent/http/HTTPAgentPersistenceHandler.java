/*
 * Answers agent persistence polls: a GET is held open for the wait time the caller asks for, then
 * answered with headers giving the agent's status and the current time. handle takes a slot from
 * this handler's own reserved partition of the listener's thread pool, records the handling thread
 * in a shared holder, checks the method and the EMD URL the caller sent, and sleeps. setShutdown
 * sets a shared flag and interrupts the recorded thread, so a poll in progress ends early with
 * status SHUTDOWN. The flag and the thread holder are static, so every instance shares one flag
 * and one recorded thread.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.IOException;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.comm.protocol.AgentPersistenceProtocol;
import oracle.sysman.gcagent.common.Holder;
import oracle.sysman.gcagent.common.ThreadUtils;
import oracle.sysman.gcagent.util.resource.PartitionedResource;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Graceful;

/**
 * <pre>
 * Agent persistence request handler running on agent side that
 * holds each request for the requested wait time and then
 * replies with the agent status.
 * </pre>
 */

public class HTTPAgentPersistenceHandler extends AbstractHandler implements Graceful
{
  /**
   * Persistence URI handled by this HTTP handler
   */
  public static final String PERSISTENCE_URI = "/emd/persistence/main/";

  /**
   * The agent's configured EMD_URL, compared with the one sent in the request.
   */
  static final ConfigProperty<String> EMD_URL = Config.newStringProperty("EMD_URL", null);

  /**
   * Object of AgentPersistenceProtocol that reads the request headers
   * and sets the response headers
   */
  private static final AgentPersistenceProtocol persistenceProtocol = new AgentPersistenceProtocol();

  /**
   * Stores the thread that is handling the agent persistence request. When a request is received it sleeps for some time.
   * This member stores reference to the thread so that {@link #setShutdown(boolean)} can interrupt it
   */
  private static Holder<Thread> dispatchedThread = new Holder<Thread>();

  /**
   * To indicate if shutdown request is received.
   */
  private static Holder<Boolean> shutdownRequested = new Holder<Boolean> ( Boolean.valueOf(false) );

  /**
   * Minimum number of requests that must be reserved for agent persistence
   */
  static final int MINIMUM_REQUEST_LIMIT = 1;

  /**
   * <pre>
   * Implementation of org.eclipse.jetty.server.handler.AbstractHandler's handle() method. The request
   * headers are processed and validated, the request is held for the requested wait time (or less if
   * shutdown is requested) and the response headers are set with the agent status.
   * </pre>
   *
   * @param target - The target of the request - either a URI or a name.
   * @param baseRequest -The original unwrapped request object
   * @param request - The request either as the Request object or a wrapper of that request.
   * @param response - The response as the Response object or a wrapper of that response.
   * @throws IOException - If the response cannot be written.
   * @throws ServletException - As declared by the handler interface.
   */
  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException,
      ServletException
  {
    // Stays null unless a slot was taken from the thread pool resource, so the finally block can
    // tell whether to give one back.
    PartitionedResource threads = null;
    // Stays ALIVE unless the shutdown flag is seen before or after the sleep.
    AgentPersistenceProtocol.STATUS status = AgentPersistenceProtocol.STATUS.ALIVE;
    int waitTime;
    String emdUrl;
    try {
      threads = HTTPListener.getInstance().getThreadPoolResource();
      try {
        threads.allocateFrom(AGENT_PERSISTENCE_PARTITION);
      }
      catch (PartitionedResource.NoMoreException nmx) {
        // Do not allocate threads from other pool.
        threads = null;
        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, new Error(nmx.getMessage()).getLocalizedMessage());
        // Exhaustion is answered with 412 Precondition Failed and the exception's message, not
        // 503.
        return;
      }

      // Store the thread that processes the request.
      // When shutdown request is received...this request will be interrupted
      dispatchedThread.set(Thread.currentThread());

      // This check runs after allocation and thread recording, so a rejected non-GET request still
      // goes through the same finally cleanup.
      if (!request.getMethod().equals("GET")) {
        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, new Error("Protocol violation").getLocalizedMessage());
        return;
      }

      // Obtain the request headers
      persistenceProtocol.processRequestHeaders(request);

      // Get the wait time sent in the request and grab the emdUrl
      // and validate it against the configured emdUrl
      waitTime = (persistenceProtocol.getWaitTime()) * 1000; // in millis
      emdUrl = persistenceProtocol.getEmdURL();
      // Calls equals on the configured value, so the URL in the request must match it exactly,
      // including case; a missing URL in the request fails the comparison and gets 412.
      if (!EMD_URL.get().equals(emdUrl)) {
        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, new Error("Protocol violation").getLocalizedMessage());
        return;
      }

      // Check if shutdown is requested
      if (shutdownRequested.get()) {
        // A poll that arrives after shutdown is flagged skips the hold and is answered at once
        // with SHUTDOWN.
        waitTime = 0;
        status = AgentPersistenceProtocol.STATUS.SHUTDOWN;
      }

      // With a requested wait of 30 seconds, waitTime is 30000 and the thread sleeps 30000 ms
      // unless interrupted.
      try {
        // Sleep for wait time
        Thread.sleep(waitTime);
      }
      catch (InterruptedException e) {
        // Check if shutdown is requested
        if (shutdownRequested.get()) {
          // An interrupt without the shutdown flag leaves the status ALIVE and still sends the
          // response early; the thread's interrupted status is not restored.
          status = AgentPersistenceProtocol.STATUS.SHUTDOWN;
        }
      }

      // Set response headers and send the response
      persistenceProtocol.setResponseHeaders(response, status.name(), System.currentTimeMillis());

    }
    finally {
      ((Request) request).setHandled(true);
      // Clearing the holder tells setShutdown that no poll is in progress, so it skips both the
      // interrupt and the pause.
      dispatchedThread.set(null);
      if (threads != null) {
        threads.deallocateTo(AGENT_PERSISTENCE_PARTITION);
      }
    }

  }

  /**
   * Marks shutdown as requested and interrupts the thread currently holding a persistence request, if any.
   */
  public void setShutdown(boolean shutdown)
  {
    // Request for shutdown is received
    if (shutdown && !shutdownRequested.get()) {
      // Only the first call with true does anything, and the flag is never reset. Setting it
      // before reading the thread means a poll that starts after this point sees the flag and
      // returns at once rather than sleeping.
      shutdownRequested.set(true);
      Thread handlingThread = dispatchedThread.get();
      if (handlingThread != null) {
        // Interrupt the dispatched thread that is sleeping...
        handlingThread.interrupt();

        // Wait for some time so that the request is allowed to finish.
        // The thread might already have completed the request
        // in those cases dispatched thread will be null and the
        // logic here does not come into consideration.
        try {
          // The 2000 ms pause gives the interrupted poll time to write its SHUTDOWN response; an
          // interrupt of the calling thread only cuts the pause short.
          ThreadUtils.sleep(2000L);
        }
        catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Hands back the listener's shared shutdown future, the same one DHTMLRequestHandler returns.
   */
  public Future<Void> shutdown()
  {
    return HTTPListener.getInstance().getShutdownFuture();
  }

  /**
   * Creates the handler and adds its partition to the listener's thread pool resource.
   */
  HTTPAgentPersistenceHandler()
  {
    // Add the Agent Persistence Request Handler Partition
    HTTPListener.getInstance().getThreadPoolResource().addPartition(AGENT_PERSISTENCE_PARTITION);
  }

  /**
   * Agent Persistence Request Partition that provides Agent persistence request handler with it's reserved resources
   */
  private final PartitionedResource.Partition AGENT_PERSISTENCE_PARTITION = new PartitionedResource.Partition("LifecycleRequestHandler", MINIMUM_REQUEST_LIMIT);

}
