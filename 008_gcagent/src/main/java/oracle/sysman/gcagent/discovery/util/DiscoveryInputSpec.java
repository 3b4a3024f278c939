/*
 * What a discovery run of one plugin is given: the plugin id and its modules, each with its
 * script and inputs. It is read from a discovery configuration file, made for one module of the
 * plugin's autodiscoverable.lst, or built from the stdin inputs of a periodic run, which name
 * their plugin and script ("<plugin id>|<script>|<input name>", value).
 */
package oracle.sysman.gcagent.discovery.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import oracle.sysman.gcagent.common.StringUtils;

public class DiscoveryInputSpec {
	private String pluginId;
	private final ArrayList<DiscoveryModuleSpec> moduleSpecs = new ArrayList<DiscoveryModuleSpec>();

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public ArrayList<DiscoveryModuleSpec> getModuleSpecs() {
		return moduleSpecs;
	}

	public void addModuleSpec(DiscoveryModuleSpec moduleSpec) {
		moduleSpecs.add(moduleSpec);
	}

	/**
	 * disc_config_<host name>_<plugin id>.xml, or disc_config_<plugin id>.xml for a null host.
	 */
	public static String constructDiscoveryConfigFile(String hostName, String pluginId) {
		return "disc_config_" + ((hostName == null) ? "" : hostName + "_") + pluginId + ".xml";
	}

	/**
	 * The file a discovery script writes its diagnostics to: <plugin id>_<script file name>.diag.
	 */
	public static String getDiagnosticFilename(String pluginId, String scriptName) {
		return pluginId + "_" + new File(scriptName).getName() + ".diag";
	}

	/**
	 * Reads the CSV of name/value pairs of a periodic run's stdin inputs into one spec per plugin,
	 * holding one module per script; a name not of the form "<plugin id>|<script>|<input name>"
	 * and an odd item count are skipped.
	 */
	public static void extractStdinSpecs(HashMap<String, DiscoveryInputSpec> specs, String stdinProps) {
		if (StringUtils.isEmpty(stdinProps)) {
			return;
		}
		String[] items = StringUtils.splitCSV(stdinProps.trim());
		for (int i = 0; i + 1 < items.length; i += 2) {
			String[] name = items[i].split("\\|");
			if (name.length != 3) {
				continue;
			}
			DiscoveryInputSpec spec = specs.get(name[0]);
			if (spec == null) {
				spec = new DiscoveryInputSpec();
				spec.setPluginId(name[0]);
				specs.put(name[0], spec);
			}
			DiscoveryModuleSpec modSpec = spec.getModuleSpecForScript(name[1]);
			if (modSpec == null) {
				modSpec = new DiscoveryModuleSpec();
				modSpec.setScriptName(name[1]);
				spec.addModuleSpec(modSpec);
			}
			modSpec.addInputParam(new ParamValue(name[2], items[i + 1]));
		}
	}

	/**
	 * The inputs the spec holds for the plugin's script, as name/value pairs; empty when it holds
	 * none for them.
	 */
	public static Properties getStdinInputsForScript(String pluginId, String scriptName, DiscoveryInputSpec spec) {
		Properties inputs = new Properties();
		DiscoveryModuleSpec modSpec = spec.getModuleSpecForScript(scriptName);
		if (pluginId.equals(spec.getPluginId()) && modSpec != null) {
			for (ParamValue input : modSpec.getInputParams()) {
				inputs.setProperty(input.getParamName(), input.getParamValue());
			}
		}
		return inputs;
	}

	private DiscoveryModuleSpec getModuleSpecForScript(String scriptName) {
		for (DiscoveryModuleSpec modSpec : moduleSpecs) {
			if (scriptName.equals(modSpec.getScriptName())) {
				return modSpec;
			}
		}
		return null;
	}
}
