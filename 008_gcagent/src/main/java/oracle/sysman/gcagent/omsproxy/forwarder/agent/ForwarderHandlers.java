/*
 * The request handlers of the gateway agent's endpoints. An OMS handler sends the request that a
 * proxy forwarded to the management server (the scheme, host and port of REPOSITORY_URL with the
 * request's own path, query and method, its headers without the proxy's X-EM-HTTP-* ones) and
 * gives back the server's reply (over TLS with the agent's HTTPS context for an https URL); a failure becomes an error response (X-EM-ERROR-RESPONSE).
 * The JVMD handler relays to the JVM diagnostics engine. It also keeps, per target, the recent
 * white list violations that the internal metric shows.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.agent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.common.FixedHashMap;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.comm.agent.http.ClientConfigComponent;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Request;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Response;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.StreamingRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.proxy.BaseEndpointHandler;
import oracle.sysman.gcagent.omsproxy.forwarder.util.WebUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class ForwarderHandlers {
	private static final Logger logger = LoggingManager.getLogger(ForwarderHandlers.class);

	/** How many recent violations are kept per target. */
	public static final ConfigProperty<Integer> forwarderWLViolationsDumpSize = Config.newIntProperty(
			"_forwarderWLViolationsDumpSize", 20);

	private static final String HEADER_PREFIX_PROXY = "X-EM-HTTP-";

	private static volatile Map<TargetID, FixedHashMap<String, String>> violationsMap = new ConcurrentHashMap<TargetID, FixedHashMap<String, String>>();

	/** Starts an empty record of white list violations. */
	public static void initWLViolationDumps() {
		violationsMap = new ConcurrentHashMap<TargetID, FixedHashMap<String, String>>();
	}

	/** Drops the target's recorded violations, as for a new connection of the target. */
	public static void resetCounter(TargetID targetId) {
		violationsMap.remove(targetId);
	}

	public static Map<TargetID, FixedHashMap<String, String>> getViolationsMap() {
		return violationsMap;
	}

	/**
	 * Sends a forwarded request on to the management server.
	 */
	public abstract static class OmsRequestHandler implements RequestHandler {
		public Response process(Request request, TargetID targetId) throws Exception {
			return forward(request, request.getBody(), targetId);
		}

		/** A request that cannot be read or forwarded gets no response (null), and is logged. */
		public Response process(StreamingRequest request, InputStream body, TargetID targetId) {
			try {
				return forward(request, body.readAllBytes(), targetId);
			} catch (Exception e) {
				logger.error("Cannot forward the streaming request [" + request + "] for [" + targetId + "]", e);
				return null;
			}
		}

		/** A forwarded request runs to its end; there is nothing to stop. */
		public void terminate(Request message, TargetID targetId) {
		}

		public boolean isSupportStreaming() {
			return true;
		}

		private Response forward(Request request, byte[] body, TargetID targetId) {
			Map<String, String> headers = request.getHeaders();
			try {
				URL repos = ClientConfigComponent.getInstance().getURL();
				String uri = headers.get(BaseEndpointHandler.HEADER_HTTP_REQURI);
				String query = headers.get(BaseEndpointHandler.HEADER_HTTP_QRYSTR);
				String url = new URL(repos.getProtocol(), repos.getHost(), repos.getPort(), uri == null ? repos.getPath() : uri)
						+ (query == null ? "" : "?" + query);
				Map<String, String> omsHeaders = new HashMap<String, String>();
				for (Map.Entry<String, String> header : headers.entrySet()) {
					String name = header.getKey();
					if (name != null && !name.toUpperCase().startsWith(HEADER_PREFIX_PROXY)
							&& !name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-Length")) {
						omsHeaders.put(name, header.getValue());
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Forwarding " + request + " of " + targetId + " to " + url);
				}
				URLConnection conn = WebUtils.getConnection(url, omsHeaders,
						ClientConfigComponent.getInstance().getHttpsContext().getSocketFactory());
				byte[] reply = WebUtils.fetchUrl(conn, body, headers.get(BaseEndpointHandler.HEADER_HTTP_METHOD));
				return new Response(WebUtils.getResponseHeaders(conn), reply);
			} catch (IOException | RuntimeException e) {
				logger.warn("Failed to forward " + request + " of " + targetId + ": " + e);
				return JvmdForwarderHandler.getErrorResponse(String.valueOf(e.getMessage()));
			}
		}
	}

	public static class PingRequestHandler extends OmsRequestHandler {
	}

	public static class UploadRequestHandler extends OmsRequestHandler {
	}

	public static class JobRequestHandler extends OmsRequestHandler {
	}

	/**
	 * Relays to the JVM diagnostics engine.
	 */
	public static class JvmdRequestHandler implements RequestHandler {
		public Response process(Request request, TargetID targetId) {
			return JvmdForwarderHandler.getResponse(request, targetId);
		}

		public Response process(StreamingRequest request, InputStream body, TargetID targetId) {
			return JvmdForwarderHandler.getResponse(request, targetId);
		}

		public void terminate(Request message, TargetID targetId) {
		}

		public boolean isSupportStreaming() {
			return false;
		}
	}
}
