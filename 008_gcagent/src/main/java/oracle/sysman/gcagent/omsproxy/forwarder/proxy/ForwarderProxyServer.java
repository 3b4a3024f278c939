package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.security.misc.Checksum;
import oracle.security.pki.OraclePKIProvider;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class ForwarderProxyServer
{
	public static final int FIVE_MINUTES_IN_MS = 300000;
	/**
	 * Steps passed to notifier
	 */
	public static final int STATIC = 0;
	public static final int DYNAMIC = 1;
	public static final int SHUTDOWN = 2;

	private static final ConfigProperty<String> REPOSITORY_URL = Config.newStringProperty("REPOSITORY_URL", null);

	public static ConfigProperty<String> forwarderProxyServerDisableEndpoint = Config.newStringProperty("_forwarderProxyServerDisableEndpoint", null);

	private static final int MIN_THREADS = 3;
	private static final int MAX_THREADS = 128;

	private static Logger logger = LoggingManager.getLogger(ForwarderProxyServer.class);
	private static ForwarderProxyServer instance = new ForwarderProxyServer();
	private Server m_server;
	private URL repositoryURL;
	private int port;

	private Map<EndPoint, EndPointState> endPointsState = new HashMap<EndPoint, EndPointState>();

	private ForwarderProxyServer()
	{
		computeEndPointDisabledState();
	}

	public static ForwarderProxyServer getInstance()
	{
		return instance;
	}

	/**
	 * Preparing for the SSL communication.
	 * Reads the wallet from the fproxy config directory.
	 * 
	 * @param server
	 * @param proxyUrl
	 * @return the SSL connector, or null if SSL could not be set up
	 */
	private ServerConnector prepareSSL(Server server, URL proxyUrl)
	{
		ServerConnector connector = null;
		File walletDir = new File(FileUtils.connect(SystemProperties.getStateDir(), "sysman", "config", "fproxy"));

		if (!walletDir.exists() || !(walletDir.isDirectory())) {
			return connector;
		}

		Properties props = new Properties();
		try {
			try (FileInputStream propStream = new FileInputStream(new File(walletDir, "repoconn.ora"))) {
				props.load(propStream);
			}
		} catch (IOException ioe) {
			new Exception("Failed to open edge server wallet", ioe).printStackTrace(System.err);
			return connector;
		}

		String encAgentKey = props.getProperty("commKey");
		String commKey = "";
		if (encAgentKey != null) {
			try {
				commKey = new String(Checksum.SHA(StringUtils.fromHex(encAgentKey), null));
			} catch (Exception x) {
				new Exception("unable to decode wallet key", x).printStackTrace(System.err);
				return connector;
			}
		}

		char[] pwd = commKey.toCharArray();

		KeyManagerFactory keyManagerFactory = null;
		try {
			Provider pkiProvider = new OraclePKIProvider();
			KeyStore keyStore = KeyStore.getInstance("PKCS12", pkiProvider);

			try (FileInputStream fis = new FileInputStream(new File(walletDir, "ewallet.p12"))) {
				keyStore.load(fis, pwd);
			}
			keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, pwd);
		} catch (Exception x) {
			new Exception("unable to load the key manager", x).printStackTrace(System.err);
			return connector;
		}

		try {
			SslContextFactory sslContextFactory = new SslContextFactory();

			SSLContext ctx = SSLContext.getInstance("SSL");
			ctx.init(keyManagerFactory.getKeyManagers(), null, null);
			sslContextFactory.setSslContext(ctx);

			// HTTPS Configuration
			HttpConfiguration https_config = new HttpConfiguration();
			https_config.addCustomizer(new SecureRequestCustomizer());
			https_config.setSecureScheme("https");
			https_config.setSecurePort(proxyUrl.getPort());

			connector = new ServerConnector(server, sslContextFactory,
					new ConnectionFactory[] { new HttpConnectionFactory(https_config) });

		} catch (Exception e) {
			new Exception("Failed to initialize SSL context", e).printStackTrace(System.err);
			return connector;
		}
		return connector;
	}

	public void notifier(int stepid) throws Exception
	{

		switch (stepid) {
		case STATIC:
			//retrieve properties
			repositoryURL = new URL(REPOSITORY_URL.get());

			break;
		case DYNAMIC:
			serverStartup();
			break;
		case SHUTDOWN:
			serverStop();
			break;
		default:
			break;
		}

	} // public void notifier(int stepid) throws Exception

	/**
	 * Called on SHUTDOWN.
	 * Stops the server and clears m_server
	 */
	private synchronized void serverStop()
	{
		Server server = m_server;
		m_server = null;
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
				logger.warn("Error while stopping " + this.getClass().getSimpleName(), e);
			}
		}
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * Starts up the jetty server
	 *  
	 * @throws Exception
	 */
	private synchronized void serverStartup() throws Exception
	{
		QueuedThreadPool threadPool = new QueuedThreadPool();
		threadPool.setName("HTTP ForwarderProxy");
		threadPool.setMinThreads(MIN_THREADS);
		threadPool.setMaxThreads(MAX_THREADS);

		m_server = new Server(threadPool); // create a server with the given thread pool
		ServletHandler handler = new ServletHandler();

		ServerConnector connector = null;
		connector = prepareSSL(m_server, repositoryURL);
		if (connector == null) { // SSL initialization has failed;
			logger.info("Starting proxy without SSL");
			connector = new ServerConnector(m_server,
					new ConnectionFactory[] { new HttpConnectionFactory(new HttpConfiguration()) });
		}

		port = repositoryURL.getPort();
		initConnector(connector, null, port, "regularConnector");
		m_server.addConnector(connector);

		handler.addServletWithMapping(ForwardingHandler.class, "/*");
		m_server.setHandler(handler);

		m_server.start();

	}

	/**
	 * Checks the configuration to figure out if an endpoint is disabled.
	 * returns true if end point is disabled.
	 * 
	 * @param endPoint 
	 * @return true if the endPoint is disabled
	 */
	private boolean checkIfEndPointIsDisabled(EndPoint endPoint)
	{
		if (endPoint == null) {
			return false;
		}
		boolean result = false;
		EndPointState state = endPointsState.get(endPoint);
		if (state != null) {
			result = state.disabled;

			// log it
			if (result) {
				synchronized (state) {
					long curTimestamp = System.currentTimeMillis();
					if (state.lastWarnTimestamp == 0
							|| (curTimestamp - state.lastWarnTimestamp) > FIVE_MINUTES_IN_MS) {
						logger.warn("Endpoint [" + endPoint.name() + "] is disabled");
						state.lastWarnTimestamp = curTimestamp;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Computes end point disabled state
	 * Uses {@link ForwarderProxyServer#forwarderProxyServerDisableEndpoint}. The list is 
	 * comma separated.
	 * 
	 */
	private void computeEndPointDisabledState()
	{
		String list = forwarderProxyServerDisableEndpoint.get();
		if (list != null) {
			String[] endPoints = list.split(",");
			for (String curEndPoint : endPoints) {
				try {
					EndPoint endPoint = EndPoint.valueOf(curEndPoint);
					EndPointState state = new EndPointState();
					state.disabled = true;
					endPointsState.put(endPoint, state);

					logger.warn("Endpoint [" + endPoint.name() + "] is disabled");
				} catch (Exception ignore) {
					// invalid endpoint was passed, ignore it
				}
			}
		}
	}

	/**
	 * Initializes connector with host, port and name
	 * 
	 * @param connector
	 * @param host
	 * @param port
	 * @param name
	 */
	private void initConnector(ServerConnector connector, String host, int port, String name)
	{
		connector.setHost(host);
		connector.setPort(port);
		connector.setReuseAddress(true);
		connector.setName(name);

		if (logger.isDebugEnabled()) {
			logger.debug("Starting up server using port " + port);
		}
	}

	/**
	 * Maps each end point to the servlet that handles it.
	 * 
	 * This enum is used by {@link ForwardingHandler} to match the request type.
	 *
	 */
	public static enum EndPointHandler
	{
		PING(EndPoint.PING, PingEndpointHandler.class), UPLOAD(EndPoint.UPLOAD, UploadEndpointHandler.class), CONTROL(
				EndPoint.CONTROL, ControlEndpointHandler.class), GENWALLET(EndPoint.GENWALLET,
						GenWalletHandler.class), DOWNLOAD_WALLET(EndPoint.DOWNLOAD_WALLET, DnldWalletHandler.class), JOB(
								EndPoint.JOB, JobEndpointHandler.class), JVMD(EndPoint.JVMD, JvmdEndpointHandler.class);

		private final EndPoint endPoint;
		private Class<? extends HttpServlet> handler;

		private EndPointHandler(EndPoint endPoint, Class<? extends HttpServlet> handler)
		{
			this.endPoint = endPoint;
			this.handler = handler;
		}

		@Override
		public String toString()
		{
			return endPoint.toString();
		}

		public EndPoint getEndPoint()
		{
			return endPoint;
		}

		public Class<? extends HttpServlet> getServletHandler()
		{
			return handler;
		}

	} // public static enum EndPointHandler

	private static class EndPointState {
		public boolean disabled;
		public long lastWarnTimestamp;
	} // private static class EndPointState 

	/**
	 * Forwarding handler that is invoked by Jetty for the incoming request
	 * 
	 * End points are matched based on the getPathInfo.
	 * 
	 * <pre>
	 * These end points are defined in {@link oracle.sysman.gcagent.omsproxy.forwarder.EndPoint} enum.
	 * </br>
	 * These end points have corresponding servlet "handlers", defined in {@link EndPointHandler}.
	 * </br>
	 * A new handler instance is created for every request.
	 * 
	 * </pre>
	 *
	 */
	public static class ForwardingHandler extends HttpServlet
	{
		/**constructor*/
		public ForwardingHandler()
		{
			if (logger.isDebugEnabled()) {
				logger.debug("Creating an instance of " + this.toString());
			}
		}

		@Override
		public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
		{
			String path = req.getPathInfo();
			// remove "/" at the end
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			for (EndPointHandler endPointHandler : EndPointHandler.values()) {
				EndPoint endPoint = endPointHandler.getEndPoint();
				if (endPoint.pathMatches(path) && endPoint.handles(req.getMethod())) {
					// check if end point is disabled
					if (getInstance().checkIfEndPointIsDisabled(endPoint)) {
						throw new ServletException("Endpoint " + endPoint.name() + " is disabled");
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Processing request for endpoint [" + endPoint.name() + "]");
					}
					try {
						HttpServlet instance = endPointHandler.getServletHandler().newInstance();
						instance.service(req, resp);
						return;
					} catch (InstantiationException e) {
						throw new ServletException(e);
					} catch (IllegalAccessException e) {
						throw new ServletException(e);
					}
				}
			}
			throw new ServletException(String.format("No valid endpoint handlers found for %s", path));
		} // public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException
	} // public static class ForwardingHandler extends HttpServlet{	

} // public class ForwarderProxyServer
