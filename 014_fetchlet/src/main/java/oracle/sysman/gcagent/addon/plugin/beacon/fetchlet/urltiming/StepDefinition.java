/*
 * One step of a transaction definition (a page the user asked for: URL, method, post data,
 * headers, the strings that mark it failed or passed, the values to capture from it), or a step
 * the fetchlet derives from one while playing it: a redirect target, a frame or a contained
 * element. A derived step keeps its parent and takes the parent's index, window, mode, headers,
 * failure strings, captures and authentication, but not its name; it is fetched with GET.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.ArrayList;

public class StepDefinition
{
	private StepDefinition parent;
	private String url;
	private String stepName;
	private int stepIndex;
	private int type;
	private Request.RequestMode requestMode = Request.RequestMode.USER_ACTION;
	/** 0 GET, 1 POST, 2 HEAD */
	private int method;
	private String postData;
	private ArrayList<HTTPHeader> headers;
	private ArrayList<StringData> successList;
	private ArrayList<StringData> successModeList;
	private ArrayList<StringData> failureList;
	private ArrayList<StringData> failureModeList;
	private ArrayList<Variable> variables;
	private ArrayList<StringData> variablesModes;
	private ArrayList<NVPair> initialCookies;
	private AuthenticationInfo authenticationInfo;
	private HTMLForm hiddenInputHintForm;
	private int windowId;
	private String targetFrame;
	private ArrayList<StringData> sensitiveList;
	
	/**
	 * A step of the transaction definition (parent null), or a step derived from the parent.
	 */
	public StepDefinition(StepDefinition parent, String url) {
		this.url = url;
		setParent(parent);
		if (parent != null) {
			stepIndex = parent.stepIndex;
			windowId = parent.windowId;
			requestMode = parent.requestMode;
			headers = parent.headers;
			failureList = parent.failureList;
			failureModeList = parent.failureModeList;
			variables = parent.variables;
			variablesModes = parent.variablesModes;
			authenticationInfo = parent.authenticationInfo;
			sensitiveList = parent.sensitiveList;
		}
	}
	
	public StepDefinition getParent() {
		return parent;
	}
	
	public void setParent(StepDefinition parent) {
		this.parent = parent;
	}
	
	public String getURL() {
		return url;
	}
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public String getStepName() {
		return stepName;
	}
	
	public void setStepName(String stepName) {
		this.stepName = stepName;
	}
	
	public int getStepIndex() {
		return stepIndex;
	}
	
	public void setStepIndex(int stepIndex) {
		this.stepIndex = stepIndex;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public Request.RequestMode getRequestMode() {
		return requestMode;
	}
	
	public void setRequestMode(Request.RequestMode requestMode) {
		this.requestMode = requestMode;
	}
	
	public int getMethod() {
		return method;
	}
	
	public void setMethod(int method) {
		this.method = method;
	}
	
	public String getPostData() {
		return postData;
	}
	
	public void setPostData(String postData) {
		this.postData = postData;
	}
	
	public ArrayList<HTTPHeader> getHeaders() {
		return headers;
	}
	
	public void setHeaders(ArrayList<HTTPHeader> headers) {
		this.headers = headers;
	}
	
	public ArrayList<StringData> getSuccessList() {
		return successList;
	}
	
	public ArrayList<StringData> getSuccessModeList() {
		return successModeList;
	}
	
	public void setSuccessList(ArrayList<StringData> successList, ArrayList<StringData> successModeList) {
		this.successList = successList;
		this.successModeList = successModeList;
	}
	
	public ArrayList<StringData> getFailureList() {
		return failureList;
	}
	
	public ArrayList<StringData> getFailureModeList() {
		return failureModeList;
	}
	
	public void setFailureList(ArrayList<StringData> failureList, ArrayList<StringData> failureModeList) {
		this.failureList = failureList;
		this.failureModeList = failureModeList;
	}
	
	public ArrayList<Variable> getVariables() {
		return variables;
	}
	
	public ArrayList<StringData> getVariablesModes() {
		return variablesModes;
	}
	
	public void setVariables(ArrayList<Variable> variables, ArrayList<StringData> variablesModes) {
		this.variables = variables;
		this.variablesModes = variablesModes;
	}
	
	public ArrayList<NVPair> getInitialCookies() {
		return initialCookies;
	}
	
	public void setInitialCookies(ArrayList<NVPair> initialCookies) {
		this.initialCookies = initialCookies;
	}
	
	public AuthenticationInfo getAuthenticationInfo() {
		return authenticationInfo;
	}
	
	public void setAuthenticationInfo(AuthenticationInfo authenticationInfo) {
		this.authenticationInfo = authenticationInfo;
	}
	
	public HTMLForm getHiddenInputHintForm() {
		return hiddenInputHintForm;
	}
	
	public void setHiddenInputHintForm(HTMLForm hiddenInputHintForm) {
		this.hiddenInputHintForm = hiddenInputHintForm;
	}
	
	public int getWindowId() {
		return windowId;
	}
	
	public void setWindowId(int windowId) {
		this.windowId = windowId;
	}
	
	public String getTargetFrame() {
		return targetFrame;
	}
	
	public void setTargetFrame(String targetFrame) {
		this.targetFrame = targetFrame;
	}
	
	public ArrayList<StringData> getSensitiveList() {
		return sensitiveList;
	}
	
	public void setSensitiveList(ArrayList<StringData> sensitiveList) {
		this.sensitiveList = sensitiveList;
	}
}
