/*
 * The agent's HTTP server, a component of the agent's lifecycle. At startup it serves on the port
 * of EMD_URL (emd.properties), over HTTPS when EMD_URL is https (with the PKCS12 keystore
 * ewallet.p12 of the wallet directory emdWalletDest, whose password is the agent key): the welcome
 * page at "/" and the agent's protocols at /emd/main
 * (HTTPRequestHandler), the long poll of watching clients at /emd/persistence/main/, and the
 * DHTML recorder files below "/". At the normal shutdown it closes the request handlers, ends the
 * pending long polls with SHUTDOWN, and stops the server; a stop request that is being answered
 * is given up to _httpStopTimeout ms to send its reply.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.comm.agent.PacketIOMetrics;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.task.executor.TaskExecutors;
import oracle.sysman.gcagent.tmmain.AgentStatus;
import oracle.sysman.gcagent.tmmain.lifecycle.AgentStartupException;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.resource.PartitionedResource;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class HTTPListener extends TMComponent
{
  private static final Logger logger = LoggingManager.getLogger(HTTPListener.class);

  /** The step of STARTUP_P1 that starts the server. */
  public static final int START = 1;

  /** The step of SHUTDOWN_NORMAL that stops it. */
  public static final int STOP = 1;

  /** Threads of the server that serve requests. */
  static final ConfigProperty<Integer> MAX_THREADS = Config.newIntProperty("_httpMaxThreads", 40);

  /** The directory of the agent's wallet (keystore). */
  static final ConfigProperty<String> WALLET_DEST = Config.newStringProperty("emdWalletDest", null);

  /** The agent key that HTTPS requests must carry. */
  static final ConfigProperty<String> AGENT_KEY = Config.newStringProperty("_agentKey", "");

  /** Milliseconds the stop waits for the replies in progress (the stop request's). */
  static final ConfigProperty<Integer> STOP_TIMEOUT = Config.newIntProperty("_httpStopTimeout", 10000);

  private static final HTTPListener s_instance = new HTTPListener();

  private Server server;

  private PartitionedResource threadPoolResource;

  /** Counts the packets the handlers read and write. */
  private final PacketIOMetrics packetIOMetrics = new PacketIOMetrics();

  private HTTPRequestHandler requestHandler;

  private HTTPAgentPersistenceHandler persistenceHandler;

  private volatile boolean open;

  private volatile boolean https;

  private volatile boolean stopResponseSent;

  private volatile boolean stopRequested;

  private volatile CompletableFuture<Void> shutdownFuture = new CompletableFuture<Void>();

  public static HTTPListener getInstance()
  {
    return s_instance;
  }

  private HTTPListener()
  {
    super(TMComponentSvc.CompId.HTTP_LISTENER);
  }

  @Override
  public void tmNotifier(TMComponentSvc.TMState state, int stepid) throws Exception
  {
    switch (state)
    {
      case STARTUP_P1:
        start();
        break;
      case SHUTDOWN_NORMAL:
      case SHUTDOWN_ABORT:
        stop();
        break;
      default:
        break;
    }
  }

  /**
   * Starts serving on the host and port of EMD_URL.
   */
  public synchronized void start() throws Exception
  {
    String emdUrl = ConfigManager.getInstance().getLocalEMDURL();
    if (emdUrl == null)
      throw new AgentStartupException("EMD_URL is not set in emd.properties");
    URL url;
    try
    {
      url = new URL(emdUrl);
    }
    catch (MalformedURLException e)
    {
      throw new AgentStartupException("EMD_URL is not a URL: " + emdUrl);
    }
    https = "https".equalsIgnoreCase(url.getProtocol());

    int maxThreads = MAX_THREADS.get();
    QueuedThreadPool pool = new QueuedThreadPool(maxThreads);
    pool.setName("HTTPListener");
    pool.setDaemon(true);
    server = new Server(pool);
    ServerConnector connector = https ? new ServerConnector(server, sslContextFactory()) : new ServerConnector(server);
    connector.setHost(url.getHost());
    connector.setPort(url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
    connector.setIdleTimeout(ClientConfigComponent.PROPERTY_TIMEOUT.get());
    server.addConnector(connector);

    // The connector's acceptor and selector threads take some of the pool.
    threadPoolResource = new PartitionedResource("HTTP threads", Math.max(1, maxThreads - 8));
    requestHandler = new HTTPRequestHandler(threadPoolResource);
    persistenceHandler = new HTTPAgentPersistenceHandler();
    // each request dispatched runs as a task, on as many threads as serve requests
    TaskExecutors.DISPATCH.start(maxThreads);

    HandlerList root = new HandlerList();
    root.setHandlers(new Handler[] { requestHandler, new DHTMLRequestHandler() });
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    contexts.setHandlers(new Handler[] { context("/", root), context("/emd/main", requestHandler),
                                         context("/emd/persistence/main", persistenceHandler),
                                         context(HTTPLifecycleHandler.LIFECYCLE_URI, new HTTPLifecycleHandler()) });
    server.setHandler(contexts);
    server.setStopTimeout(STOP_TIMEOUT.get());

    shutdownFuture = new CompletableFuture<Void>();
    stopResponseSent = false;
    stopRequested = false;
    packetIOMetrics.install();
    InternalMetrics.getInstance().createInternalMetric(packetIOMetrics.getPacketTypeIOMetric());
    InternalMetrics.getInstance().createInternalMetric(packetIOMetrics.getPacketIOSummaryMetric());
    InternalMetrics.getInstance().createInternalMetric(HTTPAgentTerminus.getServerReadMetric());
    server.start();
    open = true;
    logger.info("HTTP listener started at " + emdUrl);
  }

  /**
   * The keys of the HTTPS connector: the keystore ewallet.p12 of the wallet directory, opened with
   * the agent key.
   */
  private SslContextFactory sslContextFactory() throws AgentStartupException
  {
    String walletDir = WALLET_DEST.get();
    if (walletDir == null)
      walletDir = FileUtils.connect(SystemProperties.getStateDir(), "sysman", "config", "server");
    File keystore = new File(walletDir, "ewallet.p12");
    if (!keystore.isFile())
      throw new AgentStartupException("EMD_URL is https but there is no keystore " + keystore);
    SslContextFactory factory = new SslContextFactory();
    factory.setKeyStorePath(keystore.getPath());
    factory.setKeyStoreType("PKCS12");
    factory.setKeyStorePassword(getAgentKey());
    return factory;
  }

  private static ContextHandler context(String path, Handler handler)
  {
    ContextHandler context = new ContextHandler(path);
    context.setAllowNullPathInfo(true);
    context.setHandler(handler);
    return context;
  }

  /**
   * Closes the request handlers, lets the pending long polls answer SHUTDOWN, and stops the
   * server.
   */
  public synchronized void stop() throws Exception
  {
    if (server == null)
      return;
    open = false;
    persistenceHandler.setShutdown(true);
    // a stop request's reply completes the future when it is sent
    if (!stopRequested)
      shutdownFuture.complete(null);
    server.stop();
    TaskExecutors.DISPATCH.shutdown();
    server = null;
    logger.info("HTTP listener stopped");
  }

  public boolean isRequestHandlerOpen()
  {
    return open;
  }

  public PartitionedResource getThreadPoolResource()
  {
    return threadPoolResource;
  }

  public HTTPRequestHandler getRequestHandler()
  {
    return requestHandler;
  }

  /**
   * Done once the listener has started stopping, or, when a stop request is answered, once its
   * reply went out; the handlers give it to the server's graceful stop.
   */
  public Future<Void> getShutdownFuture()
  {
    return shutdownFuture;
  }

  public boolean isHTTPS()
  {
    return https;
  }

  public String getAgentKey()
  {
    return AGENT_KEY.get();
  }

  /**
   * Records that a stop request is being answered: the stop waits for its reply.
   */
  public void setStopRequested()
  {
    stopRequested = true;
  }

  /**
   * Records that the answer to a stop request went out; the server may stop now.
   */
  public void setStopResponseSent()
  {
    stopResponseSent = true;
    shutdownFuture.complete(null);
  }

  public boolean isStopResponseSent()
  {
    return stopResponseSent;
  }

  /**
   * True while the agent stops; failures of requests cut short by the stop are expected then.
   */
  public boolean checkCurrentStopAction()
  {
    return !open || AgentStatus.getCurrentStatus() == AgentStatus.SHUTTING_DOWN;
  }
}
