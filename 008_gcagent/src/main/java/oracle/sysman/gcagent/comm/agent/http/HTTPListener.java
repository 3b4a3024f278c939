/*
 * The agent's HTTP(S) server, a component of the agent's lifecycle. At startup it runs Jetty on the
 * host and port of EMD_URL (HTTPS when EMD_URL is https, with the key store
 * <stateDir>/sysman/config/server/keystore.p12 whose password is the agent key) and mounts the
 * main request handler at / and /emd/main, the lifecycle handler at /emd/lifecycle/main, the
 * persistence handler at /emd/persistence/main and the DHTML file handler at /emd/dhtml. A thread
 * pool resource, partitioned among the handlers, bounds the requests each may serve at once.
 * At shutdown it closes the handlers, ends the persistence polls and stops Jetty gracefully: a
 * stop request that is being answered is given time to send its reply.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.io.File;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.comm.agent.PacketIOMetrics;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.resource.PartitionedResource;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class HTTPListener extends TMComponent
{
  /** Startup step: starts the server. */
  public static final int START = 0;
  /** Shutdown step: stops the server. */
  public static final int STOP = 1;

  /** The agent key that HTTPS clients must present. */
  static final ConfigProperty<String> AGENT_KEY = Config.newStringProperty("agentKey", null);
  /** Requests the handlers may serve at once. */
  static final ConfigProperty<Integer> MAX_REQUESTS = Config.newIntProperty("_httpMaxRequests", 25);
  /** Milliseconds a stop waits for replies in progress. */
  static final ConfigProperty<Integer> STOP_TIMEOUT = Config.newIntProperty("_httpStopTimeout", 10000);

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
    if (state == TMComponentSvc.TMState.STARTUP_P1 && stepid == START)
      start();
    else if (state == TMComponentSvc.TMState.SHUTDOWN_NORMAL && stepid == STOP)
      stop();
  }

  /**
   * Starts Jetty on EMD_URL's host and port with the agent's handlers.
   */
  public synchronized void start() throws Exception
  {
    URL url = new URL(ConfigManager.getInstance().getLocalEMDURL());
    m_https = "https".equalsIgnoreCase(url.getProtocol());
    m_stopping = false;
    m_stopRequested = false;
    m_shutdownFuture = new CompletableFuture<Void>();
    m_threads = new PartitionedResource(MAX_REQUESTS.get());
    m_packetIOMetrics.install();

    QueuedThreadPool threadPool = new QueuedThreadPool(MAX_REQUESTS.get() + JETTY_THREADS);
    threadPool.setName("HTTPListener");
    Server server = new Server(threadPool);

    HttpConfiguration config = new HttpConfiguration();
    ServerConnector connector;
    if (m_https)
    {
      SslContextFactory sslContextFactory = new SslContextFactory();
      sslContextFactory.setKeyStorePath(FileUtils.connect(SystemProperties.getStateDir(), "sysman", "config",
                                                          "server", "keystore.p12"));
      sslContextFactory.setKeyStoreType("PKCS12");
      sslContextFactory.setKeyStorePassword(getAgentKey());
      config.addCustomizer(new SecureRequestCustomizer());
      config.setSecureScheme("https");
      config.setSecurePort(url.getPort());
      connector = new ServerConnector(server, sslContextFactory,
                                      new ConnectionFactory[] { new HttpConnectionFactory(config) });
    }
    else
      connector = new ServerConnector(server, new ConnectionFactory[] { new HttpConnectionFactory(config) });
    connector.setHost(url.getHost());
    connector.setPort(url.getPort());
    connector.setReuseAddress(true);
    connector.setIdleTimeout(ClientConfigComponent.PROPERTY_TIMEOUT.get() * 1000L);
    server.addConnector(connector);

    m_requestHandler = new HTTPRequestHandler();
    m_persistenceHandler = new HTTPAgentPersistenceHandler();
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    contexts.setHandlers(new Handler[] {
      context("/", m_requestHandler),
      context(HTTPRequestHandler.MAIN_URI, m_requestHandler),
      context(HTTPLifecycleHandler.LIFECYCLE_URI, new HTTPLifecycleHandler()),
      context(HTTPAgentPersistenceHandler.PERSISTENCE_URI, m_persistenceHandler),
      context(DHTML_URI, new DHTMLRequestHandler())
    });
    server.setHandler(contexts);
    server.setStopTimeout(STOP_TIMEOUT.get());
    server.start();
    m_server = server;
    m_open = true;
    s_log.info("HTTP listener started at " + url);
  }

  /**
   * Closes the handlers, ends the persistence polls and stops Jetty; a stop request in progress
   * gets its reply out first.
   */
  public synchronized void stop() throws Exception
  {
    Server server = m_server;
    if (server == null)
      return;
    m_open = false;
    m_stopping = true;
    // wakes the persistence polls so they answer SHUTDOWN before the server goes
    m_persistenceHandler.setShutdown(true);
    if (!m_stopRequested)
      m_shutdownFuture.complete(null);
    server.stop();
    m_server = null;
    s_log.info("HTTP listener stopped");
  }

  private static ContextHandler context(String path, Handler handler)
  {
    ContextHandler context = new ContextHandler(path);
    context.setHandler(handler);
    return context;
  }

  /** True while the handlers take requests: from the end of start to the beginning of stop. */
  public boolean isRequestHandlerOpen()
  {
    return m_open;
  }

  public PartitionedResource getThreadPoolResource()
  {
    return m_threads;
  }

  public HTTPRequestHandler getRequestHandler()
  {
    return m_requestHandler;
  }

  /** Completes when the server may stop: at once, or once a stop request's reply is sent. */
  public Future<Void> getShutdownFuture()
  {
    return m_shutdownFuture;
  }

  public boolean isHTTPS()
  {
    return m_https;
  }

  public String getAgentKey()
  {
    return AGENT_KEY.get();
  }

  /** A stop request is being served: stop waits for its reply. */
  public void setStopRequested()
  {
    m_stopRequested = true;
  }

  /** The reply to the stop request is sent: the server may stop now. */
  public void setStopResponseSent()
  {
    m_shutdownFuture.complete(null);
  }

  /** True while the server is stopping, when failures to send replies are to be expected. */
  public boolean checkCurrentStopAction()
  {
    return m_stopping;
  }

  /** The context of the DHTML recorder and player files */
  public static final String DHTML_URI = "/emd/dhtml";
  /** Threads Jetty takes for its acceptor and selectors, beyond those that serve requests. */
  private static final int JETTY_THREADS = 2 + Runtime.getRuntime().availableProcessors();

  private static final Logger s_log = LoggingManager.getLogger(HTTPListener.class);
  private static final HTTPListener s_instance = new HTTPListener();

  private final PacketIOMetrics m_packetIOMetrics = new PacketIOMetrics();
  private volatile Server m_server;
  private volatile boolean m_https;
  private volatile boolean m_open;
  private volatile boolean m_stopping;
  private volatile boolean m_stopRequested;
  private volatile CompletableFuture<Void> m_shutdownFuture = new CompletableFuture<Void>();
  private volatile PartitionedResource m_threads;
  private volatile HTTPRequestHandler m_requestHandler;
  private volatile HTTPAgentPersistenceHandler m_persistenceHandler;
}
