/*
 * Collects and reshapes configuration data for engineered-system racks. It runs kfod op=cellconfig
 * over SSH and turns the output into XML, then into numbered key/value maps. It parses XML from a
 * string or a file location, and builds ComponentsType node lists of PropertyType entries from
 * per-component maps. Other helpers derive a rack base name from CPU or machine-type text, detect
 * ZDLRA markers in configuration text, and pull key=value lines out of em.param text. The only
 * shared state is the static ipDuplicates set, through which populateExaman reports each
 * mismatched configured IP once across all its calls.
 */
package oracle.sysman.gcagent.addon.examan.view;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.model.CellNodeType;
import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.ComputeNodeType;
import oracle.sysman.gcagent.addon.examan.model.IBSwitchType;
import oracle.sysman.gcagent.addon.examan.model.ILOMType;
import oracle.sysman.gcagent.addon.examan.model.IPSwitchType;
import oracle.sysman.gcagent.addon.examan.model.KVMType;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.PDUType;
import oracle.sysman.gcagent.addon.examan.model.PropertiesType;
import oracle.sysman.gcagent.addon.examan.model.PropertyType;
import oracle.sysman.gcagent.addon.examan.model.ZFSType;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.Ssh;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;
import oracle.sysman.gcagent.addon.examan.utils.XmlUtils;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EsUtils
{
	private static Logger logger = Logger.getLogger(EsUtils.class.getName());
	/**
	 * Configured IPs for which an address-mismatch message was already raised. It is static and
	 * nothing here clears it, so it lasts as long as the class and spans every populateExaman
	 * call. It is a plain HashSet with no locking.
	 */
	static Set<String> ipDuplicates = new HashSet<String>();
	
	/**
	 * Runs kfod remotely and wraps its output in a root element so the concatenated stats blocks
	 * parse as one document. It returns "" when the command yields null or when "stat" is not
	 * found after the first character.
	 */
	public String getKfodXml(final String host, final String user, final String pass, final String oracle_home)
	{
		String xml = "";
		Ssh ssh = new Ssh(host, user, pass);
		// The export and the kfod call share one shell line joined by ';', so kfod sees
		// ORACLE_HOME in its environment.
		String cmd = "export ORACLE_HOME=" + oracle_home + ";" + oracle_home + "/bin/kfod op=cellconfig";
		String cmdOut = "";
		ssh.setCommand(cmd);
		cmdOut = ssh.runRemoteCommand();
		if (cmdOut != null && cmdOut.indexOf("stat") > 0)
		{
			// The replaceAll calls only insert newlines and indentation before stats, stat and
			// closing tags, so apart from whitespace the markup is left as kfod printed it.
			xml = "<root>\n " + cmdOut.replaceAll("\\<stats ", "\n\\  <stats ").replaceAll("\\<stat ", "\n\\    <stat ").replaceAll("\\<\\/stats>", "\n  <\\/stats>")
					.replaceAll("\\<\\/cellconfig_stats>", "\n <\\/cellconfig_stats>") + "</root>\n";
		}
		return xml;
	}

	/**
	 * Groups the parameter_name/current_value pairs from getKfodXml output into maps of seven
	 * values, keyed "group.parameter" with groups numbered from 1. Any exception is logged, and
	 * the maps completed so far are returned.
	 */
	public static ArrayList<Map<String, String>> getKfodMap(String xml)
	{
		ArrayList<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
		Map<String, String> map = new LinkedHashMap<String, String>();
		XmlUtils xmlUtils = new XmlUtils();

		// The union xpath returns both stat kinds in document order, so each parameter_name sets
		// the name used by the current_value that follows it.
		String xpath = "//stats/stat[@name='parameter_name']|//stats/stat[@name='current_value']";
		try
		{
			XMLDocument xd = (XMLDocument) XmlUtils.getDomDocumentFromStringXml(xml);

			// This result only serves as a null check; the walk itself uses selectNodes on the
			// root element below.
			ArrayList<Map<String, String>> list = xmlUtils.getElements(xd, xpath, true);
			if (list == null)
			{
				logger.info("kfod list is null");
				return listMap;
			}
			XMLElement e = (XMLElement) xd.getDocumentElement();
			NodeList nl = null;
			String parameter_name = "";
			String name = "";
			String value = "";
			int c = 1;
			try
			{
				nl = e.selectNodes(xpath, e);
			}
			catch (XSLException e1)
			{
			}
			// j counts values in the current map. It starts at 1, and the seventh value sees j ==
			// 7, closes the map and bumps c. For example, values 1 to 7 go into keys "1.x" and
			// value 8 starts "2.x". A final group with fewer than seven values is never added to
			// listMap.
			int j = 1;
			for (int i = 0; i < nl.getLength(); i++)
			{
				Node node = nl.item(i);

				// A stat with no text child is skipped, so it neither sets a parameter name nor
				// counts toward the group of seven.
				if (node.getFirstChild() == null || node.getFirstChild().getNodeValue() == null)
				{
					continue;
				}
				value = (node.getFirstChild().getNodeValue());
				// The first attribute's value decides the branch; a stat whose value matches
				// neither name is ignored.
				name = node.getAttributes().item(0).getNodeValue();
				if ("parameter_name".equals(name))
				{
					parameter_name = value;
				}
				else if ("current_value".equals(name))
				{
					// Within one map the prefix is constant, so a parameter_name repeated inside a
					// group overwrites its earlier value. For example, the third group's cell_name
					// becomes "3.cell_name".
					map.put("" + c + "." + parameter_name, value);
					// start a new map after every seven values
					if (j % 7 == 0)
					{
						listMap.add(map);
						map = new LinkedHashMap<String, String>();
						j = 0; // reset
						c++;
					}
					j++;
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "getKfodMap() failed.", e);
		}

		return listMap;
	}

	/**
	 * Returns a new insertion-ordered map in which each key found in Constants.exadataSchemaMap is
	 * replaced by its mapped name, and other keys are kept; values are unchanged. If two keys map
	 * to the same name, the later value wins and the position of the first is kept.
	 */
	public static Map<String, String> translateMapKeys(Map<String, String> map)
	{
		Map<String, String> newMap = new LinkedHashMap<String, String>();
		int sCount = 0;

		sCount = map.size();
		for (Map.Entry<String, String> entry : map.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			if (Constants.exadataSchemaMap.get(key) != null)
			{
				String newElement = Constants.exadataSchemaMap.get(key);
				newMap.put(newElement, value);
			}
			else
			{
				newMap.put(key, value);
			}
		}
		return newMap;
	}

	/**
	 * Parses the xml text when it is non-empty and longer than 100 characters. Otherwise it
	 * ignores xml and parses the document at XmlUtils.createURL(filePath). Parse failures are
	 * logged and give null, so callers must check the result.
	 */
	public static XMLDocument getXmlDocument(String xml, String filePath)
	{
		XMLDocument xd = null;
		DOMParser dp = null;

		// A short string falls back to filePath even when it is well formed; for example, a
		// 40-character document is never parsed from xml.
		if (StringUtils.notEmpty(xml) && xml.length() > 100)
		{
			try
			{
				xd = (XMLDocument) XmlUtils.getDomDocumentFromStringXml(xml);
			}
			catch (XMLParseException e)
			{
				logger.log(Level.SEVERE, "getXmlDocument() XMLParseException failed.", e);
			}
			catch (SAXException e)
			{
				logger.log(Level.SEVERE, "getXmlDocument() SAXException failed.", e);
			}
			catch (IOException e)
			{
				logger.log(Level.SEVERE, "getXmlDocument() IOException failed.", e);
			}
		}
		else
		{
			dp = new DOMParser();
			URL url = XmlUtils.createURL(filePath);

			try
			{
				dp.parse(url);

				if (dp != null)
				{
					xd = dp.getDocument();
				}
			}
			catch (XMLParseException e)
			{
				logger.log(Level.SEVERE, "getXmlDocument() createURL XMLParseException failed.", e);
			}
			catch (SAXException e)
			{
				logger.log(Level.SEVERE, "getXmlDocument() createURL  SAXException failed.", e);
			}
			catch (IOException e)
			{
				logger.log(Level.SEVERE, "getXmlDocument() createURL IOException failed.", e);
			}
		}
		return xd;
	}

	/**
	 * Runs the same kfod command through Ssh.exec, prints the raw and indented output, and pairs
	 * consecutive stat elements into a numbered map. It then prints the cell_name and cell_data_ip
	 * entries it matches. Only the raw output is returned, so the map is used for printing alone.
	 */
	public static String kfod(String host, String user, String pass, String oracle_home)
	{

		String cmd = "export ORACLE_HOME=" + oracle_home + ";" + oracle_home + "/bin/kfod op=cellconfig";
		String cmdOut = "";
		Ssh ssh = new Ssh(host, user, pass, cmd);
		try
		{
			// Any exception from exec is discarded, leaving cmdOut as "".
			cmdOut = ssh.exec();
		}
		catch (Exception e)
		{
		}
		System.out.println("\n## " + cmd + ":\n" + cmdOut);
		System.out.println("\n\n" + cmdOut.replaceAll("<stats ", "\n  <stats ").replaceAll("<stat ", "\n    <stat ").replaceAll("</stats>", "\n  </stats>")
				.replaceAll("</cellconfig_stats>", "\n</cellconfig_stats>"));
		String xpath = "";

		xpath = "/root/cellconfig_stats/stats/*";
		System.out.println("Processing: " + xpath);
		Map<String, String> htTemp = null;
		Map<String, String> map = new LinkedHashMap<String, String>();
		XmlUtils xmlUtils = new XmlUtils();
		
		try
		{
			Document xd = XmlUtils.getDomDocumentFromStringXml("<root>" + cmdOut + "</root>\n\n"); 
			ArrayList<Map<String, String>> list = xmlUtils.getElements(xd, xpath, true);

			if (list != null)
			{
				System.out.println("OK: xpath" + xpath + " Count Matched: " + list.size());
			}
			else
			{
				System.out.println("ERROR");
			}
			String lastKey = "";
			int c = 0;
			// Pairing by position assumes the stats children alternate name then value. For
			// example, the texts [cell_name, a, cell_data_ip, b] give "1.cell_name"=a and
			// "2.cell_data_ip"=b. c only advances for pairs where both texts are non-null.
			for (int i = 0; i < list.size(); i++)
			{
				htTemp = list.get(i);
				String textOf = htTemp.get("stats_stat");
				if (i % 2 == 0)
				{
					lastKey = textOf;
				}
				else
				{
					if (lastKey == null || textOf == null)
					{
						continue;
					}
					c++;
					System.out.print(lastKey + " Value: " + textOf + "\n");
					map.put("" + c + "." + lastKey, textOf);
				}
			}
			// next phase: filter
			int sCount = 0;
			sCount = map.size();
			// The filter only prints the entries that match; it does not change map.
			String filterOption = ".*cell_name*|.*cell_data_ip.*";
			for (Map.Entry<String, String> entry : map.entrySet())
			{
				String key = entry.getKey();
				String value = entry.getValue();
				if (filterOption != null && filterOption.length() > 0)
				{
					if (key.matches(filterOption))
					{
						System.out.println(" matched: " + key + "=" + value);
					}
				}

			}

		}

		catch (Exception e)
		{
			logger.log(Level.SEVERE, "getXmlDocument() failed.", e);
		}
		return cmdOut;
	}

	/**
	 * Builds one PropertiesType per component map. It holds a DOMAIN property (admin, else ILOM,
	 * else IBNET domain), one property per map entry, possibly a DOMAIN taken from a host lookup,
	 * and INCLUDE_IN_SYSTEM=TRUE unless the map carries its own. The properties go onto a new
	 * node of the kind given by rackCompType, which is appended to the matching list in comp. comp
	 * is changed in place and returned, and EXM-5013 messages are appended to messages.
	 */
	public static ComponentsType populateExaman(ArrayList<Map<String, String>> mapList, Constants.EngSystemNodeEnumType rackCompType, ComponentsType comp,
			List<MessageType> messages)
	{

		CellNodeType cell = new CellNodeType();
		ComputeNodeType compute = new ComputeNodeType();
		KVMType kvm = new KVMType();
		PDUType pdu = new PDUType();
		IPSwitchType ip = new IPSwitchType();
		IBSwitchType ib = new IBSwitchType();
		ILOMType ilom = new ILOMType();
		ZFSType zfs = new ZFSType();
		PropertiesType props = new PropertiesType();
		PropertyType prop = new PropertyType();

		String debug = "";

		boolean addedDomain = false;
		// for debug
		boolean skipIpValidation = false;

		logger.info("### ComponentsType = populateExaman() with type: " + rackCompType);

		for (int i = 0; i < mapList.size(); i++)
		{
			// Per-component state (domain flag, IPs, host name) restarts on every pass; props is
			// replaced at the end of the pass.
			addedDomain = false;
			debug.concat("component ");
			Map<String, String> mapComponent = mapList.get(i);
			String onecommand_ip = "";
			String lookup_ip = "";
			String host_name = "";
			String include_in_system = "";
			// include_in_system is the map's own flag, so INCLUDE_IN_SYSTEM=TRUE is added
			// exactly when the map has no non-empty INCLUDE_IN_SYSTEM entry.
			include_in_system = mapComponent.get("INCLUDE_IN_SYSTEM");

			String admin_domain = mapComponent.get("ADMIN_DOMAIN");
			String ilom_domain = mapComponent.get("ILOM_DOMAIN");
			String ibnet_domain = mapComponent.get("IBNET_DOMAIN");

			// At most one DOMAIN comes from this chain, and addedDomain then stops the host lookup
			// from adding a second one.
			if (StringUtils.notEmpty(admin_domain))
			{
				prop = new PropertyType();
				prop.setNAME("DOMAIN");
				prop.setVALUE(admin_domain);
				props.getProperty().add(prop);
				debug = debug + " adding " + admin_domain + " ";
				addedDomain = true;
			}
			else
			{
				if (StringUtils.notEmpty(ilom_domain))
				{
					prop = new PropertyType();
					prop.setNAME("DOMAIN");
					prop.setVALUE(ilom_domain);
					props.getProperty().add(prop);
					debug = debug + " adding " + ilom_domain + " ";
					addedDomain = true;
				}
				else
				{
					if (StringUtils.notEmpty(ibnet_domain))
					{
						prop = new PropertyType();
						prop.setNAME("DOMAIN");
						prop.setVALUE(ibnet_domain);
						props.getProperty().add(prop);
						debug = debug + " adding " + ibnet_domain + " ";
						addedDomain = true;
					}
				}

			}

			// Every entry is copied verbatim as a property, so DOMAIN sits alongside the original
			// ADMIN_DOMAIN, ILOM_DOMAIN or IBNET_DOMAIN entries.
			for (Map.Entry<String, String> entry : mapComponent.entrySet())
			{
				String key = entry.getKey();
				String value = entry.getValue();
				prop = new PropertyType();
				prop.setNAME(key);
				prop.setVALUE(value);
				props.getProperty().add(prop);
				debug = debug + " adding " + key + " ";

				if ("ADMIN_NAME".equals(key) || "ILOM_NAME".equals(key))
				{
					try
					{
						// host_name and lookup_ip come from whichever ADMIN_NAME or ILOM_NAME
						// entry is iterated last. The lookup supplies "domain" and "HostAddress";
						// an IOException is logged and leaves lookup_ip as it was.
						host_name = value;

						if (skipIpValidation == false)
						{
							Map<String, String> discMap = HostCommands.getHostDetails(value);
							if (discMap != null && discMap.get("domain") != null && addedDomain == false)
							{
								prop = new PropertyType();
								prop.setNAME("DOMAIN");
								prop.setVALUE(discMap.get("domain"));
								props.getProperty().add(prop);
								addedDomain = true;
							}
							lookup_ip = discMap.get("HostAddress");
						}
					}
					catch (IOException e)
					{
						logger.warning("getHostDetails issue getting ip for host: " + value);
					}
				}

				// ILOM_IP_ADDRESS
				if ("ADMIN_IP_ADDRESS".equals(key) || "ILOM_IP_ADDRESS".equals(key))
				{
					// The configured address is likewise whichever ADMIN_IP_ADDRESS or
					// ILOM_IP_ADDRESS entry comes last.
					onecommand_ip = value;
				}
			}
			if (StringUtils.isEmpty(include_in_system))
			{
				prop = new PropertyType();
				prop.setNAME("INCLUDE_IN_SYSTEM");
				prop.setVALUE("TRUE");
				props.getProperty().add(prop);
				debug = debug + " adding " + include_in_system + " ";
			}
			// When the map has neither name nor IP keys, both values are "" and count as equal, so
			// no message is built.
			if (lookup_ip.equals(onecommand_ip))
			{
				logger.info("## onecommand onecommand_ip same as HostCommands.getHostDetails: lookup_ip: " + lookup_ip);

			}
			else
			{
				// configured IP does not match the looked-up one: report it once per IP
				if (skipIpValidation == false)
				{
					logger.info("## onecommand(" + onecommand_ip + ") not the same as lookup_ip: " + lookup_ip);
					// The problem text receives "host[lookup_ip]" and the configured IP. The
					// solution text receives the databasemachine.xml path, which is also the
					// message's source.
					String code = "EXM-5013";
					String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] { host_name + "[" + lookup_ip + "]",
							onecommand_ip });
					String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", new Object[] { "/opt/oracle.SupportTools/onecommand/databasemachine.xml" });
					MessageType exmnMsg = new MessageTypeWrapper(code, MessageLevelValues.INFO, MessageSysTypeValues.EXAMAN, MessageCompValues.COMPUTE, MessageStatusValues.NA,
							"/opt/oracle.SupportTools/onecommand/databasemachine.xml", prob, sol, null, null);
					boolean duplicateMsg = false;
					// The scan amounts to a contains check. Because the IP is added whether or not
					// the message was new, only the first mismatch for an IP is reported, even
					// across separate calls and separate comp objects.
					for (String ckeckIpDup : ipDuplicates)
					{
						if (ckeckIpDup.equals(onecommand_ip))
						{
							duplicateMsg = true;
							break;
						}
					}
					if (duplicateMsg == false)
					{
						messages.add(exmnMsg);
					}
					ipDuplicates.add(onecommand_ip);
				}
			}

			// add each Node instance
			if (rackCompType.equals(Constants.EngSystemNodeEnumType.CELL))
			{
				// Each branch attaches props and then swaps in a fresh node, so no two components
				// share a node object. A rackCompType with no branch adds nothing to comp for this
				// component.
				cell.setProperties(props);
				comp.getCellNodes().add(cell);
				cell = new CellNodeType();
				debug = debug + "\n ... cell node";
			}
			else if (rackCompType.equals(Constants.EngSystemNodeEnumType.COMPUTE))
			{
				compute.setProperties(props);
				comp.getComputeNodes().add(compute);
				compute = new ComputeNodeType();
				debug = debug + "\n ... compute node";
			}
			else if (rackCompType.equals(Constants.EngSystemNodeEnumType.KVM))
			{
				kvm.setProperties(props);
				comp.getKVMs().add(kvm);
				kvm = new KVMType();

				debug = debug + " \n ... to KVM node";
			}
			else if (rackCompType.equals(Constants.EngSystemNodeEnumType.PDU))
			{
				pdu.setProperties(props);
				comp.getPDUs().add(pdu);
				pdu = new PDUType();

				debug = debug + "\n ... to PDU node";
			}
			else if (rackCompType.equals(Constants.EngSystemNodeEnumType.IP))
			{
				ip.setProperties(props);
				comp.getIpSwitches().add(ip);
				ip = new IPSwitchType();

				debug = debug + "\n ... to IP node";
			}
			else if (rackCompType.equals(Constants.EngSystemNodeEnumType.IB))
			{
				ib.setProperties(props);
				comp.getIbSwitches().add(ib);
				ib = new IBSwitchType();

				debug = debug + "\n ... to IB node";
			}
			else if (rackCompType.equals(Constants.EngSystemNodeEnumType.ILOM))
			{
				ilom.setProperties(props);
				comp.getILOMs().add(ilom);
				ilom = new ILOMType();

				debug = debug + "\n ... to ILOM node";
			}
			else if (rackCompType.equals(Constants.EngSystemNodeEnumType.STORAGE))
			{
				// STORAGE components become ZFSType nodes in the ZFS list.
				zfs.setProperties(props);
				comp.getZFSs().add(zfs);
				zfs = new ZFSType();

				debug = debug + "\n ... to ZFS node";
			}

			// reset
			props = new PropertiesType();
		}

		return comp;
	}

	/**
	 * Returns the ID attribute of every child of any PAGE0/RACKS element in xd. It returns null
	 * when the lookup returns null or throws; the exception is logged.
	 */
	public static List<String> getRackList(XMLDocument xd)
	{
		String xpathRacks = "//PAGE0/RACKS/*";
		List<String> racklist = null;
		try
		{

			// look at //PAGE0/RACKS/* as list
			racklist = XmlUtils.getElementAttributes(xd, xpathRacks, "ID");
			if (racklist != null)
			{
				return racklist;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, " getRackList used in discoverRackId() failed.", e);
		}

		return racklist;

	}

	/**
	 * Returns true when databaseMachineXml contains "<BACKUP_APPLIANCE>true" or " ZDLRA ".
	 * Otherwise it checks emParamText for " ZDLRA ", so the surrounding spaces must be present in
	 * either text.
	 */
	public static boolean processZdlra(String databaseMachineXml, String emParamText)
	{

		boolean foundZdlra = false;

		if (StringUtils.notEmpty(databaseMachineXml)
				&& (databaseMachineXml.indexOf("<BACKUP_APPLIANCE>true") > 0 || databaseMachineXml.indexOf(" ZDLRA ") > 0))
		{

			foundZdlra = true;
			logger.info("FOUND: ZDLRA Exadata Backup found in databasemachine.xml setting: IsDBLRA=1");
		}
		else
		{
			if (StringUtils.notEmpty(emParamText) && emParamText.indexOf(" ZDLRA ") > 0)
			{

				logger.info("FOUND: ZDLRA Exadata Backup found in em.param setting: IsDBLRA=1");
				foundZdlra = true;
			}
		}
		return foundZdlra;
	}

	/**
	 * Maps CPU model substrings to a rack base name; the checks run in order and the first match
	 * wins. serverModel only matters for X2-8. For example, "Xeon ... X5675" gives X2-2, and "Xeon
	 * ... 8160" gives X7-2. An unmatched model logs a warning and returns "".
	 */
	public static String getSystemType(String cpuModel, String serverModel)
	{

		String RACK_BASE = "";
		// X2-2: cpuType: Intel(R) Xeon(R) CPU E5540
		if (cpuModel.contains("E5540"))
		{
			RACK_BASE = "X2-2";
		}
		else if (cpuModel.contains("X5670") || cpuModel.contains("X5675"))
		{
			RACK_BASE = "X2-2";
		}
		else
		{
			if (cpuModel.contains("X7560") || serverModel.equals("SUN_FIRE_X4170_SERVER"))
			{
				RACK_BASE = "X2-8";
			}
			else if (cpuModel.contains("E5-2690") || cpuModel.contains("E5-2600"))
			{
				RACK_BASE = "X3-2";
			}
			else if (cpuModel.contains("E7-8870"))
			{
				RACK_BASE = "X3-8";
			}
			else
			{
				if (cpuModel.contains("E5-2697") || cpuModel.contains("E5-2650") || cpuModel.contains("E5-2660"))
				{
					RACK_BASE = "X4-2";
				}
				else if (cpuModel.contains("E5-8895"))
				{
					RACK_BASE = "X4-8";
				}
				else if (cpuModel.contains("E7-8895"))
				{
					RACK_BASE = "X5-8";
				}
				else if (cpuModel.contains("E5-2699"))
				{
					// E5-2699 returns "" without the warning that an unmatched model produces.
					RACK_BASE = "";
				}
				else if (cpuModel.contains("8168") && cpuModel.contains("Xeon"))
				{
					RACK_BASE = "X7-8";
				}
				else if (cpuModel.contains("8160") && cpuModel.contains("Xeon"))
				{
					RACK_BASE = "X7-2";
				}
				else if (cpuModel.contains("SPARC-T4"))
				{
					RACK_BASE = "T4-4";
				}
				else if (cpuModel.contains("SPARC-T5"))
				{
					RACK_BASE = "T5-8";
				}
				else if (cpuModel.contains("SPARC-M6"))
				{
					RACK_BASE = "M6-32";
				}
				else if (cpuModel.contains("SPARC-M7"))
				{
					RACK_BASE = "M7";
				}
				else if (cpuModel.contains("SPARC-M8"))
				{
					RACK_BASE = "M8";
				}
				else
				{
					logger.info("WARNING: getSystemType(cpu,server) could not find machine type from cpuModel: " + cpuModel + " or serverModel: "
							+ serverModel);
				}
			}
		}
		return RACK_BASE;
	}

	/**
	 * Returns the first rack base whose name appears as a substring of machineTypes, checked in
	 * the order written, and returns "" for null or empty text. Loose checks such as "T4" or "M7"
	 * only apply after every X name has failed. Note that "M7" gives "M7-8" here, where
	 * getSystemType gives "M7".
	 */
	public static String getStaticSystemType(String machineTypes)
	{
		String RACK_BASE = "";

		if (StringUtils.notEmpty(machineTypes))
		{
			if (machineTypes.contains("X2-2"))
			{
				RACK_BASE = "X2-2";
			}
			else if (machineTypes.contains("X2-8"))
			{
				RACK_BASE = "X2-8";
			}
			else if (machineTypes.contains("X3-2"))
			{
				RACK_BASE = "X3-2";
			}
			else if (machineTypes.contains("X3-8"))
			{
				RACK_BASE = "X3-8";
			}
			else if (machineTypes.contains("X4-2"))
			{
				RACK_BASE = "X4-2";
			}
			else if (machineTypes.contains("X4-8"))
			{
				RACK_BASE = "X4-8";
			}
			else if (machineTypes.contains("X7-8"))
			{
				RACK_BASE = "X7-8";
			}
			else if (machineTypes.contains("X5-2"))
			{
				RACK_BASE = "X5-2";
			}
			else if (machineTypes.contains("X6-2"))
			{
				RACK_BASE = "X6-2";
			}
			else if (machineTypes.contains("X7-2"))
			{
				RACK_BASE = "X7-2";
			}
			else if (machineTypes.contains("X5-8"))
			{
				RACK_BASE = "X5-8";
			}
			else if (machineTypes.contains("T4"))
			{
				RACK_BASE = "T4-4";
			}
			else if (machineTypes.contains("T5"))
			{
				RACK_BASE = "T5-8";
			}
			else if (machineTypes.contains("M6"))
			{
				RACK_BASE = "M6-32";
			}
			else if (machineTypes.contains("M7"))
			{
				RACK_BASE = "M7-8";
			}
			else if (machineTypes.contains("M8"))
			{
				RACK_BASE = "M8";
				// "2 M8" is checked after "1 M8", so text containing both gives "2 M8"; for
				// example, "rack 2 M8" gives "2 M8".
				if (machineTypes.contains("1 M8"))
				{
					RACK_BASE = "1 M8";
				}
				if (machineTypes.contains("2 M8"))
				{
					RACK_BASE = "2 M8";
				}
			}
			else
			{
				// The SSC prefix falls back to T4-4, and the result is still logged as a warning.
				if (machineTypes.startsWith("SSC "))
				{
					RACK_BASE = "T4-4";
					logger.info("WARNING: getStaticSystemType: RACK_BASE check of machineTypes found no match: " + machineTypes);
				}
				else
				{
					// These branches only see text with no exact size name. For example,
					// "Expansion X3" has no "X3-2" and so reaches X3-2 here; the X3 check runs
					// before X2 and X4.
					if (machineTypes.contains("Expansion") && machineTypes.contains("X3"))
					{
						RACK_BASE = "X3-2";
					}
					else if (machineTypes.contains("Expansion") && machineTypes.contains("X2"))
					{
						RACK_BASE = "X2-2";
					}
					else if (machineTypes.contains("Expansion") && machineTypes.contains("X4"))
					{
						RACK_BASE = "X4-2";
					}
				}
			}
		}
		return RACK_BASE;
	}

	/**
	 * Synchronized on the class. It reads the EM_PARAM text from all_cn_data and keeps the trimmed
	 * lines that fully match the matchParamKey regex and split into exactly two parts on '='.
	 * Values lose their parentheses and double quotes, and entries are returned in text order.
	 * Lines such as "a=b=c" or "key=" are skipped.
	 */
	public static synchronized Map<String, String> getEmParam(Map<String, String> all_cn_data, String matchParamKey)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		String[] removeValueChars = { "\\(", "\\)", "\"" };
		String fileText = "";
		fileText = all_cn_data.get("EM_PARAM");
		if (!StringUtils.notEmpty(fileText))
		{
			return map;
		}
		String[] arr = StringUtils.getNonEmptyLinesFromString(fileText);
		for (String lines : arr)
		{
			lines = lines.trim();
			if (!lines.matches(matchParamKey))
			{
				continue;
			}
			if (lines.split("=") == null || lines.split("=").length != 2)
			{
				continue;
			}

			String key = lines.split("=")[0];
			String value = lines.split("=")[1];
			if (key != null)
			{
				for (String c : removeValueChars)
				{
					// For example, pduaname=("p1") is stored as pduaname=p1.
					value = value.replaceAll(c, "");
				}
				// a second pdua entry is stored as the pdub one
				if (map.get(key) != null && (key.equals("pduaname") || key.equals("pduaip")))
				{
					// A second pduaname or pduaip is stored under pdubname or pdubip. A third
					// occurrence overwrites that pdub entry, and other repeated keys keep their
					// last value.
					map.put((key.replaceAll("pdua", "pdub")), value);
				}
				else
					map.put(key, value);
			}
		}
		return map;

	}

}
