/*
 * Reads a discovery configuration file (disc_config_[<host>_]<plugin id>.xml in the DISCOVERY
 * application area) into a DiscoveryInputSpec. The file names the plugin and lists its modules,
 * each with its script, whether it runs (enabled defaults to true) and its inputs:
 *
 *   <DiscoveryConfig pluginId="host">
 *     <Module name="listeners" script="disc_listeners.pl" enabled="true">
 *       <Input name="PORT" value="1521"/>
 *     </Module>
 *   </DiscoveryConfig>
 */
package oracle.sysman.gcagent.discovery.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DiscoveryConfigParser {
	private static final String ROOT = "DiscoveryConfig";

	/**
	 * Fills the spec from the stream; the spec may be partly filled when this throws.
	 */
	public static void unMarshalDiscoveryConfig(InputStream is, DiscoveryInputSpec inputSpec) throws DiscoveryConfigParserException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new DiscoveryConfigParserException("Unable to read discovery configuration: " + e.getMessage(), e);
		}
		if (!ROOT.equals(root.getTagName()) || root.getAttribute("pluginId").isEmpty()) {
			throw new DiscoveryConfigParserException("Not a discovery configuration naming its plugin: " + root.getTagName());
		}
		inputSpec.setPluginId(root.getAttribute("pluginId"));

		NodeList modules = root.getElementsByTagName("Module");
		for (int i = 0; i < modules.getLength(); i++) {
			Element module = (Element) modules.item(i);
			DiscoveryModuleSpec modSpec = new DiscoveryModuleSpec();
			modSpec.setModuleName(module.getAttribute("name"));
			modSpec.setScriptName(module.getAttribute("script"));
			modSpec.setEnabled(!"false".equalsIgnoreCase(module.getAttribute("enabled")));
			NodeList inputs = module.getElementsByTagName("Input");
			for (int j = 0; j < inputs.getLength(); j++) {
				Element input = (Element) inputs.item(j);
				modSpec.addInputParam(new ParamValue(input.getAttribute("name"), input.getAttribute("value")));
			}
			inputSpec.addModuleSpec(modSpec);
		}
	}
}
