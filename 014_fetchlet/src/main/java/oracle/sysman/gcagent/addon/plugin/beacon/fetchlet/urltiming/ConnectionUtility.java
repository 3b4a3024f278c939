/*
 * The fetchlet's HTTP transport over HTTPClient (HTTPClient:HTTPClient). Connections and responses
 * are handed out as ids: a connection per protocol/host/port of a play, with HTTPClient's own
 * redirect handling taken off (the fetchlet follows and times each redirect itself) and no user
 * prompts, its cookies and authorizations kept in the play's Context; a response whose status,
 * headers and body are read through its id until removeResponse releases it.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import HTTPClient.AuthorizationInfo;
import HTTPClient.Cookie;
import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

public class ConnectionUtility
{
	private static final Logger g_logger = LoggerFactory.getLogger(URLTimingFetchlet.CATEGORY_NAME);
	
	/**
	 * A connection and the number of requests sent on it so far.
	 */
	private static class ConnectionEntry
	{
		private HTTPConnection connection;
		private int requests;
		
		private ConnectionEntry(HTTPConnection connection) {
			this.connection = connection;
		}
	}
	
	/**
	 * A response, the stream its body is read from, whether a first byte was read on its own, and
	 * how many new connections it took.
	 */
	private static class ResponseEntry
	{
		private HTTPResponse response;
		private InputStream body;
		private boolean firstByteRead;
		private int numConnections;
		
		private ResponseEntry(HTTPResponse response, int numConnections) {
			this.response = response;
			this.numConnections = numConnections;
		}
	}
	
	/**
	 * Outcome of readBytes: SUCCESS or FAIL, the bytes read and how many.
	 */
	public static class ReadBytesResult
	{
		private int result;
		private byte[] rawBytes;
		private int bytesRead;
		
		private ReadBytesResult(int result, byte[] rawBytes, int bytesRead) {
			this.result = result;
			this.rawBytes = rawBytes;
			this.bytesRead = bytesRead;
		}
		
		public int getResult() {
			return result;
		}
		
		public byte[] getRawBytes() {
			return rawBytes;
		}
		
		public int getBytesRead() {
			return bytesRead;
		}
	}
	
	private static final AtomicLong s_nextId = new AtomicLong();
	private static final Map<String, ConnectionEntry> s_connections = new ConcurrentHashMap<String, ConnectionEntry>();
	private static final Map<String, ResponseEntry> s_responses = new ConcurrentHashMap<String, ResponseEntry>();
	
	/**
	 * Makes the certificates of the key store at certLoc the trusted ones of this JVM's default SSL
	 * context (nothing when certLoc is null).
	 */
	public static void initSocketFactories(String certLoc) throws IOException, GeneralSecurityException {
		if (certLoc == null) {
			return;
		}
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream in = new FileInputStream(certLoc);
		try {
			trustStore.load(in, null);
		} finally {
			in.close();
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		SSLContext.setDefault(context);
	}
	
	/**
	 * A new connection whose cookies and authorizations belong to the given context; null when
	 * HTTPClient does not serve the protocol.
	 */
	public static String createConnection(String protocol, String host, int port, Object context) {
		try {
			HTTPConnection connection = new HTTPConnection(protocol, host, port);
			connection.setContext(context);
			connection.setAllowUserInteraction(false);
			connection.removeModule(Class.forName("HTTPClient.RedirectionModule"));
			String connectionId = "conn" + s_nextId.incrementAndGet();
			s_connections.put(connectionId, new ConnectionEntry(connection));
			return connectionId;
		} catch (IOException e) {
			g_logger.warn(String.format("createConnection: %s://%s:%d: %s", protocol, host, port, e));
		} catch (ClassNotFoundException e) {
			g_logger.error("createConnection: HTTPClient has no redirection module.", e);
		}
		return null;
	}
	
	public static void removeConnection(String connectionId) {
		ConnectionEntry entry = s_connections.remove(connectionId);
		if (entry != null) {
			entry.connection.stop();
		}
	}
	
	/**
	 * HTTPClient has one timeout (ms) for connecting and reading; the read timeout is taken, as
	 * the fetchlet checks the connect time against its own timeout.
	 */
	public static void setTimeout(String connectionId, int readTimeout, int connectionTimeout) {
		s_connections.get(connectionId).connection.setTimeout(readTimeout);
	}
	
	/** Sends through the proxy, or directly when host is null. */
	public static void setProxy(String connectionId, String host, int port) {
		s_connections.get(connectionId).connection.setCurrentProxy(host, port);
	}
	
	public static void addCookie(String name, String value, String host, Object context) {
		CookieModule.addCookie(new Cookie(name, value, host, "/", null, false), context);
	}
	
	public static void discardCookies(Object context) {
		CookieModule.discardAllCookies(context);
	}
	
	public static void addBasicAuthorization(String host, int port, String realm, String user, String password, Object context) {
		AuthorizationInfo.addBasicAuthorization(host, port, realm, user, password, context);
	}
	
	/**
	 * Sends the request (GET, HEAD or POST with the given body) and gives the id of its response.
	 */
	public static String sendRequest(String connectionId, String uri, String method, String postData,
			ArrayList<HTTPHeader> headers) throws IOException, ModuleException {
		ConnectionEntry entry = s_connections.get(connectionId);
		HTTPClient.NVPair[] pairs = new HTTPClient.NVPair[(headers == null) ? 0 : headers.size()];
		for (int i = 0; i < pairs.length; i++) {
			pairs[i] = new HTTPClient.NVPair(headers.get(i).getHeaderName(), headers.get(i).getHeaderValue());
		}
		HTTPResponse response;
		if ("GET".equals(method)) {
			response = entry.connection.Get(uri, (String) null, pairs);
		} else if ("HEAD".equals(method)) {
			response = entry.connection.Head(uri, (String) null, pairs);
		} else {
			response = entry.connection.Post(uri, (postData == null) ? "" : postData, pairs);
		}
		String respId = "resp" + s_nextId.incrementAndGet();
		s_responses.put(respId, new ResponseEntry(response, (entry.requests++ == 0) ? 1 : 0));
		return respId;
	}
	
	/** 1 when the response came on a newly opened connection, else 0. */
	public static int getNumConnections(String respId) {
		return s_responses.get(respId).numConnections;
	}
	
	public static int getResponseCode(String respId) throws IOException, ModuleException {
		return s_responses.get(respId).response.getStatusCode();
	}
	
	public static String getResponseCodeDescription(String respId, int maxLength) throws IOException, ModuleException {
		return StringData.truncate(s_responses.get(respId).response.getReasonLine(), maxLength);
	}
	
	public static String getHeader(String respId, String name) throws IOException, ModuleException {
		return s_responses.get(respId).response.getHeader(name);
	}
	
	/** The response headers as "Name: value" lines. */
	public static String getResponseHeaders(String respId) throws IOException, ModuleException {
		HTTPResponse response = s_responses.get(respId).response;
		StringBuilder sb = new StringBuilder();
		for (Enumeration<?> names = response.listHeaders(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			sb.append(name).append(": ").append(response.getHeader(name)).append("\r\n");
		}
		return sb.toString();
	}
	
	private static InputStream body(ResponseEntry entry) throws IOException, ModuleException {
		if (entry.body == null) {
			entry.body = entry.response.getInputStream();
		}
		return entry.body;
	}
	
	/**
	 * Reads up to max bytes of the body. When a first byte was read by an earlier call, firstByte
	 * (that byte) leads the bytes read and counts towards max, so the result is the body from its
	 * start.
	 */
	public static ReadBytesResult readBytes(String respId, int max, byte firstByte) throws IOException, ModuleException {
		ResponseEntry entry = s_responses.get(respId);
		if (entry == null || max < 1) {
			return new ReadBytesResult(URLTimingFetchlet.FAIL, null, 0);
		}
		InputStream in = body(entry);
		byte[] buffer = new byte[Math.min(max, 65536)];
		int count = 0;
		if (entry.firstByteRead) {
			buffer[count++] = firstByte;
		}
		int n;
		while (count < max && (n = in.read(buffer, count, Math.min(buffer.length, max) - count)) > 0) {
			count += n;
			if (count == buffer.length && count < max) {
				buffer = Arrays.copyOf(buffer, Math.min(max, buffer.length * 2));
			}
		}
		if (!entry.firstByteRead && count > 0) {
			entry.firstByteRead = true;
		}
		return new ReadBytesResult(URLTimingFetchlet.SUCCESS, Arrays.copyOf(buffer, count), count);
	}
	
	/** Reads the rest of the body in chunks of the given size and gives its length. */
	public static int readElement(String respId, int chunkSize) throws IOException, ModuleException {
		InputStream in = body(s_responses.get(respId));
		byte[] chunk = new byte[chunkSize];
		int total = 0;
		int n;
		while ((n = in.read(chunk)) > 0) {
			total += n;
		}
		return total;
	}
	
	/** Releases the response; the rest of its body is discarded. */
	public static void removeResponse(String respId) {
		ResponseEntry entry = s_responses.remove(respId);
		if (entry != null && entry.body != null) {
			try {
				entry.body.close();
			} catch (IOException e) {
				g_logger.debug("removeResponse: " + e);
			}
		}
	}
}
