/*
 * The state of one play of a transaction: its request, the context variables (constants, captured
 * values, recorded hidden form values and session parameters), the connections to each
 * protocol/host/port with the cookies and authorizations that belong to this play only, the
 * elements cached so far and the diagnostic log. delete closes the connections and forgets the
 * cookies.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

public class Context
{
	private static final Logger g_logger = LoggerFactory.getLogger(URLTimingFetchlet.CATEGORY_NAME);
	
	private static final Pattern VARIABLE_REF = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final Pattern PARAMETER = Pattern.compile("([^?&=;]+)=([^&;#]*)");
	
	/**
	 * A connection handed out by getConnection: its ConnectionUtility id (null when it could not be
	 * made) and whether it was made by this call.
	 */
	public static class ConnectionData
	{
		private String connectionId;
		private boolean isNew;
		
		private ConnectionData(String connectionId, boolean isNew) {
			this.connectionId = connectionId;
			this.isNew = isNew;
		}
		
		public String getConnectionId() {
			return connectionId;
		}
		
		public boolean isNew() {
			return isNew;
		}
	}
	
	private Request request;
	private DiagnosticLog diagnosticLog;
	private HashMap<String, String> variables = new HashMap<String, String>();
	private HashMap<String, String> connections = new HashMap<String, String>();
	private HashSet<String> cache = new HashSet<String>();
	
	public Context(Request request) {
		this.request = request;
	}
	
	public Request getRequest() {
		return request;
	}
	
	public DiagnosticLog getDiagnosticLog() {
		return diagnosticLog;
	}
	
	public void setDiagnosticLog(DiagnosticLog diagnosticLog) {
		this.diagnosticLog = diagnosticLog;
	}
	
	public int setVariableValue(String name, String value) {
		if (name == null) {
			return URLTimingFetchlet.FAIL;
		}
		variables.put(name, value);
		return URLTimingFetchlet.SUCCESS;
	}
	
	public String getVariableValue(String name) {
		return variables.get(name);
	}
	
	/**
	 * The step's URL with its ${name} references replaced and its query parameters given the values
	 * recorded for them; null for no step.
	 */
	public String getURL(StepDefinition step) {
		if (step == null || step.getURL() == null) {
			return null;
		}
		String url = substituteVariables(step.getURL());
		int query = url.indexOf('?');
		if (query < 0) {
			return url;
		}
		return url.substring(0, query + 1) + substituteParameters(url.substring(query + 1), step.getStepIndex());
	}
	
	/**
	 * The step's post data with its ${name} references replaced and its parameters given the values
	 * recorded for them (hidden form values, session parameters); null when it has none.
	 */
	public String getPostData(StepDefinition step) {
		if (step.getPostData() == null) {
			return null;
		}
		return substituteParameters(substituteVariables(step.getPostData()), step.getStepIndex());
	}
	
	private String substituteVariables(String text) {
		Matcher m = VARIABLE_REF.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Gives the n-th parameter of a name the value recorded for it for this step, else the session
	 * value recorded for the name; parameters without a recorded value stay as they are.
	 */
	private String substituteParameters(String text, int stepIndex) {
		HashMap<String, Integer> occurrences = new HashMap<String, Integer>();
		Matcher m = PARAMETER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			int index = occurrences.containsKey(name) ? occurrences.get(name) + 1 : 0;
			occurrences.put(name, index);
			String value = variables.get(Request.generateInternalVRefName(name, index, stepIndex));
			if (value == null) {
				value = variables.get(Request.generateInternalVRefName(name, 0, 0));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(name + "=" + (value != null ? value : m.group(2))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	public int getTimeout() {
		return request.getTimeout();
	}
	
	public int getConnectionTimeout() {
		return request.getConnectionTimeout();
	}
	
	public int getReadTimeout() {
		return request.getReadTimeout();
	}
	
	public boolean useCache() {
		return request.useCache();
	}
	
	public boolean isCached(String url) {
		return cache.contains(url);
	}
	
	public void addToCache(String url) {
		cache.add(url);
	}
	
	public boolean enableSlmMessageIdHeader() {
		return request.enableSlmMessageIdHeader();
	}
	
	public ProxyInfo getProxyInfo() {
		return request.getProxyInfo();
	}
	
	public boolean useProxy() {
		return request.getProxyInfo() != null;
	}
	
	/**
	 * The connection of this play to the protocol, host and port, made on first use.
	 */
	public ConnectionData getConnection(String protocol, String host, int port) {
		String key = protocol + "://" + host + ":" + port;
		String connectionId = connections.get(key);
		if (connectionId != null) {
			return new ConnectionData(connectionId, false);
		}
		connectionId = ConnectionUtility.createConnection(protocol, host, port, this);
		if (connectionId != null) {
			connections.put(key, connectionId);
		}
		return new ConnectionData(connectionId, true);
	}
	
	public int setInitialCookies(String host, ArrayList<NVPair> cookies) {
		for (NVPair cookie : cookies) {
			ConnectionUtility.addCookie(cookie.getName(), cookie.getValue(), host, this);
		}
		return URLTimingFetchlet.SUCCESS;
	}
	
	/**
	 * Registers basic authentication for the host and port (the uri is not needed: the
	 * authorization is found by its realm); nothing when there is none.
	 */
	public int setAuthInfo(String host, int port, String uri, AuthenticationInfo authInfo) {
		return setAuthInfo(host, port, authInfo);
	}
	
	public int setAuthInfo(String host, int port, AuthenticationInfo authInfo) {
		if (authInfo == null || authInfo.getUser() == null) {
			return URLTimingFetchlet.SUCCESS;
		}
		if (host == null || authInfo.getRealm() == null) {
			g_logger.warn("setAuthInfo: authentication needs a host and a realm.");
			return URLTimingFetchlet.FAIL;
		}
		ConnectionUtility.addBasicAuthorization(host, port, authInfo.getRealm(), authInfo.getUser(), authInfo.getPassword(), this);
		return URLTimingFetchlet.SUCCESS;
	}
	
	public void delete() {
		for (String connectionId : connections.values()) {
			ConnectionUtility.removeConnection(connectionId);
		}
		connections.clear();
		ConnectionUtility.discardCookies(this);
		variables.clear();
		cache.clear();
	}
}
