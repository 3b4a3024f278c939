/*
 * One discovery module of a plugin: its name, the script (relative to the plugin's discovery root)
 * that discovers its targets, whether it runs, and the inputs its script is given.
 */
package oracle.sysman.gcagent.discovery.util;

import java.util.ArrayList;

public class DiscoveryModuleSpec {
	private String moduleName;
	private String scriptName;
	private boolean enabled;
	private final ArrayList<ParamValue> inputParams = new ArrayList<ParamValue>();

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ArrayList<ParamValue> getInputParams() {
		return inputParams;
	}

	public void addInputParam(ParamValue input) {
		inputParams.add(input);
	}
}
