/*
 * The transaction definition and the settings of one URL timing test, read from the properties the
 * fetchlet is given. A transaction is a list of steps, step.1 to step.N (consecutive from 1):
 *   step.N.url (required; ${name} takes a context variable), step.N.name, step.N.method (GET, POST,
 *   HEAD), step.N.postData, step.N.headers ("Name: value" lines), step.N.mode (USER_ACTION,
 *   SCRIPT_REDIRECT, ONLOAD_SUBMIT are played; REDIRECT and META_REDIRECT are recorded hops the
 *   fetchlet follows by itself), step.N.successStrings / step.N.failureStrings (one a line) with
 *   step.N.successModes / step.N.failureModes (regularText or regex, comma separated),
 *   step.N.var.NAME (regular expression capturing NAME) with step.N.varMode.NAME, step.N.cookies
 *   (name=value;...), step.N.hiddenFields (form:field,field: the hidden values of that form that
 *   later steps post back), step.N.window, step.N.targetFrame, step.N.sensitive (post data names
 *   masked in the diagnostic log).
 * Transaction level: TxnName (required, key part 1), BeaconName (key part 2), serviceName, runId
 * (turns on the diagnostic log), timeout, connectionTimeout, readTimeout, retryInterval (ms),
 * numRetries, maxDownloadSize (bytes), statusComp, skipRedirects, stringValidationMode (2 or more
 * also scans contained elements), numThreads, useCache, slmMessageIdHeader, headers,
 * successStrings, failureStrings and their modes, var.NAME and varMode.NAME, constant.NAME,
 * sessionParams, ignoreHTTPErrorCodes (400-404,500), pprFrameNames, user / password / realm
 * (basic authentication of every step), proxyHost, proxyPort, proxyUser, proxyPassword, proxyRealm
 * and dontProxyFor.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

public class Request
{
	private static final Logger g_logger = LoggerFactory.getLogger(URLTimingFetchlet.REQ_CATEGORY_NAME);
	
	private static final String STEP = "step.";
	
	/**
	 * How a step came about: asked for by the user, by a script or an onload submit (played), or
	 * as a redirect that the fetchlet follows by itself (not played as a step of its own).
	 */
	public enum RequestMode { USER_ACTION, SCRIPT_REDIRECT, ONLOAD_SUBMIT, REDIRECT, META_REDIRECT }
	
	/**
	 * The steps of the transaction, in playing order.
	 */
	public static class TransactionDefinition
	{
		private StepDefinition[] steps;
		
		private TransactionDefinition(StepDefinition[] steps) {
			this.steps = steps;
		}
		
		public int getNumSteps() {
			return steps.length;
		}
		
		public StepDefinition[] getSteps() {
			return steps;
		}
	}
	
	private Properties properties;
	private String keyPart1;
	private String keyPart2;
	private String serviceName;
	private String runId;
	private TransactionDefinition transDef;
	private int timeout;
	private int connectionTimeout;
	private int readTimeout;
	private int numRetries;
	private int retryInterval;
	private int maxDownloadSize;
	private int statusComp;
	private int stringValidationMode;
	private int numThreads;
	private boolean skipRedirects;
	private boolean useCache;
	private boolean slmMessageIdHeader;
	private ArrayList<HTTPHeader> headers;
	private ArrayList<StringData> successList;
	private ArrayList<StringData> successModeList;
	private ArrayList<StringData> failureList;
	private ArrayList<StringData> failureModeList;
	private ArrayList<Variable> variables;
	private ArrayList<StringData> variablesModes;
	private ArrayList<NVPair> constants;
	private ArrayList<StringData> sessionParams;
	private ArrayList<IntegerRange> ignoreHTTPErrorCodes;
	private ArrayList<StringData> pprFrameNames;
	private ProxyInfo proxyInfo;
	private HashMap<URLData, ArrayList<StepDefinition>> urlStepMap;
	
	/**
	 * Reads the properties; FAIL (with a warning saying which) when TxnName or step.1.url is
	 * missing or a number cannot be read.
	 */
	public int init(Properties request) {
		properties = request;
		keyPart1 = request.getProperty("TxnName");
		keyPart2 = request.getProperty("BeaconName");
		serviceName = request.getProperty("serviceName");
		runId = request.getProperty("runId");
		if (keyPart1 == null || request.getProperty(STEP + "1.url") == null) {
			g_logger.warn("init: the properties TxnName and step.1.url are required.");
			return URLTimingFetchlet.FAIL;
		}
		try {
			timeout = number("timeout", 60000);
			connectionTimeout = number("connectionTimeout", timeout);
			readTimeout = number("readTimeout", timeout);
			numRetries = number("numRetries", 0);
			retryInterval = number("retryInterval", 0);
			maxDownloadSize = number("maxDownloadSize", 1048576);
			statusComp = number("statusComp", 0);
			stringValidationMode = number("stringValidationMode", 1);
			numThreads = number("numThreads", 1);
			ignoreHTTPErrorCodes = ranges(request.getProperty("ignoreHTTPErrorCodes"));
			if (request.getProperty("proxyHost") != null) {
				proxyInfo = new ProxyInfo(request.getProperty("proxyHost"), number("proxyPort", 80),
						new AuthenticationInfo(request.getProperty("proxyRealm"), request.getProperty("proxyUser"), request.getProperty("proxyPassword")),
						strings(request.getProperty("dontProxyFor")));
			}
		} catch (NumberFormatException e) {
			g_logger.warn("init: a number cannot be read: " + e.getMessage());
			return URLTimingFetchlet.FAIL;
		}
		skipRedirects = Boolean.parseBoolean(request.getProperty("skipRedirects"));
		useCache = Boolean.parseBoolean(request.getProperty("useCache", "true"));
		slmMessageIdHeader = Boolean.parseBoolean(request.getProperty("slmMessageIdHeader"));
		headers = headers(request.getProperty("headers"));
		successList = lines(request.getProperty("successStrings"));
		successModeList = modes(request.getProperty("successModes"));
		failureList = lines(request.getProperty("failureStrings"));
		failureModeList = modes(request.getProperty("failureModes"));
		variables = new ArrayList<Variable>();
		variablesModes = new ArrayList<StringData>();
		readVariables("", variables, variablesModes);
		constants = new ArrayList<NVPair>();
		for (String name : names("constant.")) {
			constants.add(new NVPair(name, request.getProperty("constant." + name)));
		}
		sessionParams = modes(request.getProperty("sessionParams"));
		pprFrameNames = modes(request.getProperty("pprFrameNames"));
		
		ArrayList<StepDefinition> steps = new ArrayList<StepDefinition>();
		urlStepMap = new HashMap<URLData, ArrayList<StepDefinition>>();
		for (int n = 1; request.getProperty(STEP + n + ".url") != null; n++) {
			StepDefinition step = readStep(STEP + n + ".", steps.size());
			if (step == null) {
				return URLTimingFetchlet.FAIL;
			}
			steps.add(step);
			if (step.getStepIndex() > 0) {
				URLData url = new URLData(step.getURL());
				if (!urlStepMapContains(url, urlStepMap, this)) {
					urlStepMap.put(url, new ArrayList<StepDefinition>());
				}
				urlStepMapGet(url, urlStepMap, this).add(step);
			}
		}
		transDef = new TransactionDefinition(steps.toArray(new StepDefinition[steps.size()]));
		return URLTimingFetchlet.SUCCESS;
	}
	
	private StepDefinition readStep(String prefix, int index) {
		StepDefinition step = new StepDefinition(null, properties.getProperty(prefix + "url"));
		step.setStepIndex(index);
		step.setStepName(properties.getProperty(prefix + "name", "Step " + (index + 1)));
		String method = properties.getProperty(prefix + "method", "GET");
		step.setMethod("GET".equalsIgnoreCase(method) ? 0 : ("HEAD".equalsIgnoreCase(method) ? 2 : 1));
		step.setPostData(properties.getProperty(prefix + "postData"));
		try {
			step.setRequestMode(RequestMode.valueOf(properties.getProperty(prefix + "mode", "USER_ACTION")));
			step.setWindowId(Integer.parseInt(properties.getProperty(prefix + "window", "0")));
		} catch (IllegalArgumentException e) {
			g_logger.warn(String.format("init: %smode or %swindow cannot be read.", prefix, prefix));
			return null;
		}
		step.setHeaders(headers(properties.getProperty(prefix + "headers")));
		step.setSuccessList(lines(properties.getProperty(prefix + "successStrings")), modes(properties.getProperty(prefix + "successModes")));
		step.setFailureList(lines(properties.getProperty(prefix + "failureStrings")), modes(properties.getProperty(prefix + "failureModes")));
		ArrayList<Variable> stepVariables = new ArrayList<Variable>();
		ArrayList<StringData> stepModes = new ArrayList<StringData>();
		readVariables(prefix, stepVariables, stepModes);
		step.setVariables(stepVariables, stepModes);
		String cookies = properties.getProperty(prefix + "cookies");
		if (cookies != null) {
			ArrayList<NVPair> list = new ArrayList<NVPair>();
			for (String cookie : cookies.split(";")) {
				int eq = cookie.indexOf('=');
				if (eq > 0) {
					list.add(new NVPair(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim()));
				}
			}
			step.setInitialCookies(list);
		}
		String hidden = properties.getProperty(prefix + "hiddenFields");
		if (hidden != null) {
			int colon = hidden.indexOf(':');
			HTMLForm form = new HTMLForm(colon > 0 ? hidden.substring(0, colon) : null, URLTimingFetchlet.UTF8, URLTimingFetchlet.UTF8);
			for (String field : strings(hidden.substring(colon + 1))) {
				form.getFields().add(new FormField(field, null));
			}
			step.setHiddenInputHintForm(form);
		}
		if (properties.getProperty("user") != null) {
			step.setAuthenticationInfo(new AuthenticationInfo(properties.getProperty("realm"), properties.getProperty("user"), properties.getProperty("password")));
		}
		step.setTargetFrame(properties.getProperty(prefix + "targetFrame"));
		step.setSensitiveList(modes(properties.getProperty(prefix + "sensitive")));
		return step;
	}
	
	private int number(String name, int defaultValue) {
		String value = properties.getProperty(name);
		return (value == null) ? defaultValue : Integer.parseInt(value.trim());
	}
	
	/** The NAME parts of the properties prefix + NAME, sorted. */
	private TreeSet<String> names(String prefix) {
		TreeSet<String> names = new TreeSet<String>();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				names.add(key.substring(prefix.length()));
			}
		}
		return names;
	}
	
	private void readVariables(String prefix, ArrayList<Variable> list, ArrayList<StringData> modes) {
		for (String name : names(prefix + "var.")) {
			list.add(new Variable(name, properties.getProperty(prefix + "var." + name)));
			modes.add(new StringData(properties.getProperty(prefix + "varMode." + name, URLTimingFetchlet.URL_ENCODE), URLTimingFetchlet.UTF8));
		}
	}
	
	private static ArrayList<String> strings(String value) {
		if (value == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String item : value.split(",")) {
			if (item.trim().length() > 0) {
				list.add(item.trim());
			}
		}
		return list;
	}
	
	/** Comma separated names or modes; null when not given. */
	private static ArrayList<StringData> modes(String value) {
		ArrayList<String> items = strings(value);
		if (items == null) {
			return null;
		}
		ArrayList<StringData> list = new ArrayList<StringData>();
		for (String item : items) {
			list.add(new StringData(item, URLTimingFetchlet.UTF8));
		}
		return list;
	}
	
	/** Strings one a line; null when not given. */
	private static ArrayList<StringData> lines(String value) {
		if (value == null) {
			return null;
		}
		ArrayList<StringData> list = new ArrayList<StringData>();
		for (String line : value.split("\r?\n")) {
			if (line.length() > 0) {
				list.add(new StringData(line, URLTimingFetchlet.UTF8));
			}
		}
		return list;
	}
	
	private static ArrayList<HTTPHeader> headers(String value) {
		if (value == null) {
			return null;
		}
		ArrayList<HTTPHeader> list = new ArrayList<HTTPHeader>();
		parseHeaderString(value, list);
		return list;
	}
	
	private static ArrayList<IntegerRange> ranges(String value) {
		ArrayList<String> items = strings(value);
		if (items == null) {
			return null;
		}
		ArrayList<IntegerRange> list = new ArrayList<IntegerRange>();
		for (String item : items) {
			int dash = item.indexOf('-');
			int low = Integer.parseInt((dash < 0 ? item : item.substring(0, dash)).trim());
			list.add(new IntegerRange(low, (dash < 0) ? low : Integer.parseInt(item.substring(dash + 1).trim())));
		}
		return list;
	}
	
	/**
	 * Adds a header for each "Name: value" line of the text (a status line or a line without a
	 * colon is left out); FAIL when the text or list is null.
	 */
	public static int parseHeaderString(String text, ArrayList<HTTPHeader> headers) {
		if (text == null || headers == null) {
			return URLTimingFetchlet.FAIL;
		}
		for (String line : text.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && !line.startsWith("HTTP/")) {
				HTTPHeader header = new HTTPHeader();
				header.setHeaderEntry(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				headers.add(header);
			}
		}
		return URLTimingFetchlet.SUCCESS;
	}
	
	public static boolean modeIsPlayable(RequestMode mode) {
		return mode == RequestMode.USER_ACTION || mode == RequestMode.SCRIPT_REDIRECT || mode == RequestMode.ONLOAD_SUBMIT;
	}
	
	/**
	 * The name of the context variable that holds the index-th value (from 0) of a form field or
	 * parameter for the step with that index; Context substitutes it into that step's query and
	 * post data.
	 */
	public static String generateInternalVRefName(String name, int index, int stepIndex) {
		return String.format("%s[%d]@%d", name, index, stepIndex);
	}
	
	/** The URL with the values of the request's session parameters taken out. */
	private static String withoutSessionValues(String url, Request request) {
		String result = (url == null) ? "" : url;
		if (request.getSessionParams() != null) {
			for (StringData param : request.getSessionParams()) {
				result = result.replaceAll("([?&;]" + java.util.regex.Pattern.quote(param.getText()) + "=)[^&;#]*", "$1");
			}
		}
		return result;
	}
	
	public static boolean urlStepMapContains(URLData url, HashMap<URLData, ArrayList<StepDefinition>> urlStepMap, Request request) {
		return urlStepMapGet(url, urlStepMap, request) != null;
	}
	
	public static ArrayList<StepDefinition> urlStepMapGet(URLData url, HashMap<URLData, ArrayList<StepDefinition>> urlStepMap, Request request) {
		String wanted = withoutSessionValues(url.getUrl(), request);
		for (Map.Entry<URLData, ArrayList<StepDefinition>> entry : urlStepMap.entrySet()) {
			if (wanted.equals(withoutSessionValues(entry.getKey().getUrl(), request))) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	public void print() {
		if (g_logger.isDebugEnabled()) {
			g_logger.debug(String.format("request %s:%s service %s, %d steps, timeout %d, retries %d, run id %s",
					keyPart2, keyPart1, serviceName, transDef.getNumSteps(), timeout, numRetries, runId));
			for (StepDefinition step : transDef.getSteps()) {
				g_logger.debug(String.format("  step %d \"%s\" %s %s", step.getStepIndex(), step.getStepName(), step.getRequestMode(), step.getURL()));
			}
		}
	}
	
	public String getKeyPart1() {
		return keyPart1;
	}
	
	public String getKeyPart2() {
		return keyPart2;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	public String getRunId() {
		return runId;
	}
	
	public TransactionDefinition getTransDef() {
		return transDef;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	public int getReadTimeout() {
		return readTimeout;
	}
	
	public int getNumRetires() {
		return numRetries;
	}
	
	public int getRetryInterval() {
		return retryInterval;
	}
	
	public int getMaxDownloadSize() {
		return maxDownloadSize;
	}
	
	public int getStatusComp() {
		return statusComp;
	}
	
	public int getStringValidationMode() {
		return stringValidationMode;
	}
	
	public int getNumThreads() {
		return numThreads;
	}
	
	public boolean isSkipRedirects() {
		return skipRedirects;
	}
	
	public boolean useCache() {
		return useCache;
	}
	
	public boolean enableSlmMessageIdHeader() {
		return slmMessageIdHeader;
	}
	
	public ArrayList<HTTPHeader> getHeaders() {
		return headers;
	}
	
	public ArrayList<StringData> getSuccessList() {
		return successList;
	}
	
	public ArrayList<StringData> getSuccessModeList() {
		return successModeList;
	}
	
	public ArrayList<StringData> getFailureList() {
		return failureList;
	}
	
	public ArrayList<StringData> getFailureModeList() {
		return failureModeList;
	}
	
	public ArrayList<Variable> getVariables() {
		return variables;
	}
	
	public ArrayList<StringData> getVariablesModes() {
		return variablesModes;
	}
	
	public ArrayList<NVPair> getConstants() {
		return constants;
	}
	
	public ArrayList<StringData> getSessionParams() {
		return sessionParams;
	}
	
	public ArrayList<IntegerRange> getIgnoreHTTPErrorCodes() {
		return ignoreHTTPErrorCodes;
	}
	
	public ArrayList<StringData> getPPRFrameNames() {
		return pprFrameNames;
	}
	
	public ProxyInfo getProxyInfo() {
		return proxyInfo;
	}
	
	public HashMap<URLData, ArrayList<StepDefinition>> getUrlStepMap() {
		return urlStepMap;
	}
}
