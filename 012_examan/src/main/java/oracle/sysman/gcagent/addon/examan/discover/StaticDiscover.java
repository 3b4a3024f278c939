/*
 * Runs static discovery of an engineered system. It builds an ExamanSystem model through a
 * type-specific properties class, attaches the accumulated messages to the first rack, serializes
 * the model to XML, and then builds targets XML from that model. discover picks either the Exadata
 * or the Supercluster path. Both paths share the messages list and the all_cn_data map given to
 * the constructor, and both change them. Supercluster racks also get a host-name base prefix and
 * ZFS entries, found from static data or from IB command output; callers read the results through
 * getExamanXml and getTargetsXml.
 */
package oracle.sysman.gcagent.addon.examan.discover;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.util.ExamanZFSUtil;
import oracle.sysman.gcagent.addon.examan.model.CellNodeType;
import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.ComputeNodeType;
import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.IBSwitchType;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.PropertiesType;
import oracle.sysman.gcagent.addon.examan.model.PropertyType;
import oracle.sysman.gcagent.addon.examan.model.RackType;
import oracle.sysman.gcagent.addon.examan.model.ZFSType;
import oracle.sysman.gcagent.addon.examan.targets.ExadataTargetsImpl;
import oracle.sysman.gcagent.addon.examan.targets.SuperclusterTargetsImpl;
import oracle.sysman.gcagent.addon.examan.targets.TargetUtils;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.ExamanSystemUtil;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;
import oracle.sysman.gcagent.addon.examan.view.ExadataPropertiesImpl;
import oracle.sysman.gcagent.addon.examan.view.SuperclusterPropertiesImpl;

/**
 * An instance holds the inputs given to its constructor and the outputs eSys, examanXml and
 * targetsXml; each call to discoverExadata or discoverSupercluster overwrites those outputs.
 */
public class StaticDiscover extends DiscoverAbstract {
	private static Logger logger = Logger.getLogger(StaticDiscover.class.getName());
	
	public void setESys(ExamanSystem eSys) { this.eSys = eSys; }
	public ExamanSystem getESys() { return eSys; }

	public void setTargetsXml(String targetsXml) { this.targetsXml = targetsXml; }
	public String getTargetsXml() { return targetsXml; }
	
	public void setExamanXml(String examanXml) { this.examanXml = examanXml; }
	public String getExamanXml() { return examanXml; }
	
	/**
	 * Stays null until a discover method runs; the XML strings stay empty unless a run produces
	 * them, and targetsXml is replaced by error XML whenever targets generation fails.
	 */
	private ExamanSystem eSys = null;
	private String targetsXml = "";
	private String examanXml = "";
	
	Map<String, String> argMap = null;
	/**
	 * The constructors replace this default with the caller's map, so the EXTRA_FILE1 entries
	 * written during discovery end up in the caller's map.
	 */
	Map<String, String> all_cn_data = new LinkedHashMap<String, String>();
	/**
	 * Shared with the properties and ZFS helpers, which may append to it; after discovery the
	 * whole list is copied into the first rack's messages.
	 */
	List<MessageType> messages = new ArrayList<MessageType>();
	
	String esType = "";

	boolean include_all_nodes = false;
	boolean include_empty_slots = false;
	/**
	 * Every constructor overwrites this default; it is passed on to the targets generator.
	 */
	String message_level = MessageLevelValues.ERROR.value();

	/**
	 *  Constructors
	 */
	public StaticDiscover(String esType, boolean include_all_nodes, boolean include_empty_slots, String cn_host, String cn_user, String cn_user_passwd, String sw_host, String sw_user, String sw_user_passwd, Map<String, String> all_cn_data,
			List<MessageType> messages, String message_level) {
		
		// This variant also takes IB switch host credentials, which discoverSupercluster passes to
		// findZFSFromIBCommandData.
		this.esType = esType;

		this.include_all_nodes = include_all_nodes;
		this.include_empty_slots = include_empty_slots;

		this.cn_host = cn_host;
		this.cn_user = cn_user;
		this.cn_user_passwd = cn_user_passwd;
		
		this.sw_host = sw_host;
		this.sw_user = sw_user;
		this.sw_user_passwd = sw_user_passwd;
		this.all_cn_data = all_cn_data;
		this.messages = messages;
		
		this.message_level = message_level;
	}
	
	public StaticDiscover(String esType, boolean include_all_nodes, boolean include_empty_slots, String cn_host, String cn_user, String cn_user_passwd, Map<String, String> all_cn_data,
			List<MessageType> messages, String message_level) {
		
		// Here sw_host, sw_user and sw_user_passwd are not assigned, so the Supercluster IB lookup
		// gets whatever DiscoverAbstract holds for them.
		this.esType = esType;

		this.include_all_nodes = include_all_nodes;
		this.include_empty_slots = include_empty_slots;

		this.cn_host = cn_host;
		this.cn_user = cn_user;
		this.cn_user_passwd = cn_user_passwd;
		
		this.all_cn_data = all_cn_data;
		this.messages = messages;
		this.message_level = message_level;
	}


	/**
	 * Runs static discovery for the given engineered system type
	 * ("exadata" or "supercluster").
	 */
	public boolean discover(String esType) {
		
		// The parameter, not the field, chooses the path. Any value other than the exact lowercase
		// "exadata" or "supercluster" returns false, but only after the discovery-type message has
		// been added.
		boolean staticDiscoverySuccess = false;
		
		addDiscoveryTypeMessage(Constants.DiscoveryType.STATIC_DISCOVERY.name());
		if ("exadata".equals(esType)) {
			staticDiscoverySuccess = discoverExadata();
		} else if ("supercluster".equals(esType)) {
			staticDiscoverySuccess = discoverSupercluster();
		}
		
		return staticDiscoverySuccess;
		
	}
	
	
	protected void addDiscoveryTypeMessage(String discoveryType) {
		// Builds an INFO message with UP status; the problem text is formatted with the discovery
		// type, and the message system type comes from the esType field, not from discover's
		// parameter.
		String code = "EXM-4017";
		String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {discoveryType});
		String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
			
		MessageType exmnMsg = 
				new MessageTypeWrapper(
					code,
					MessageLevelValues.INFO,
					ExamanDiscoverUtil.convertTypeToMessageSysType(esType),
					MessageCompValues.EXAMAN,
					MessageStatusValues.UP,
					null,
					prob,
					sol,
					null,
					null);
		
		// Because the list is shared, this message later lands in the first rack and in the error
		// targets XML if generation fails.
		messages.add(exmnMsg);
		
	}
		
	
	/**
	 * EM Oracle Exadata discovery
	 */
	public boolean discoverExadata() {
		Stopwatch localWatch = new Stopwatch().start();
		boolean successfullyGeneratedTargetXML = false;
		boolean staticDiscoverySuccess = false;
		logger.info("discoverExadata() esType: " + this.esType);
		ExadataPropertiesImpl exadataPropertiesImpl = new ExadataPropertiesImpl(cn_host, cn_user, cn_user_passwd, messages, all_cn_data);
		// A merged multi-rack XML is copied into the EXTRA_FILE1 slot with a source marker; this
		// happens before getExamanSchema runs.
		if (all_cn_data.get("EXTRAFILE_MULTIRACK_XML") != null) {
		    logger.info("OK: EXTRAFILE_MULTIRACK_XML, setup setSchematicFileXml: size: " + all_cn_data.get("EXTRAFILE_MULTIRACK_XML").length());
		    all_cn_data.put("EXTRA_FILE1", all_cn_data.get("EXTRAFILE_MULTIRACK_XML"));
		    all_cn_data.put("EXTRA_FILE1_SOURCE", "EXTRAFILE_MULTIRACK_XML_MULTIPLE_FILES_MERGED");
		}

		
		// getExamanSchema must return a model whose rack list is non-null, because the next line
		// calls size on it.
		eSys = exadataPropertiesImpl.getExamanSchema(include_empty_slots, include_all_nodes);
		if (eSys.getRacks().size() > 0) {
			// Only the first rack receives the messages, so in a multi-rack model every message
			// appears under rack 0.
			eSys.getRacks().get(0).getMessage().addAll(messages);
		}
		String examanXML = ExamanSystemUtil.generateExamanSystemXML(eSys);
		logger.info("ExadataPropertiesImpl.getExamanSchema()  [Time taken " + localWatch.getElapsedMsecString() + " milliseconds]");
		// Success needs the string "<Racks " somewhere after the first character; a non-empty XML
		// without it leaves examanXml empty and skips targets generation.
		if (StringUtils.notEmpty(examanXML) && examanXML.indexOf("<Racks ") > 0) {
			staticDiscoverySuccess = true;
			setExamanXml(examanXML);
		}
		
		// ========================================================
		// Generate Targets XML
		// ========================================================
		ExadataTargetsImpl targetsImpl = new ExadataTargetsImpl();
		
		// Targets are generated only after a successful model XML and when at least one rack
		// exists.
		if (staticDiscoverySuccess && targetsImpl != null && eSys != null && eSys.getRacks().size() > 0) {
			targetsImpl.setIncludeAllnodes(include_all_nodes);
			targetsImpl.setMessageLevel(message_level);
			
			try {
				logger.info("Calling makeTargetsXml()");
				this.targetsXml = targetsImpl.makeTargetsXml(eSys);
				setTargetsXml(targetsXml);
				successfullyGeneratedTargetXML = true;
			} catch (Exception ex) {
				successfullyGeneratedTargetXML = false;
				String errMsg = "ERROR: Failed to generate Target XML, cause is " + MessageTypeWrapper.getExceptionStackTrace(ex);
				logger.warning(errMsg);
			}
		}

		// This covers both skipped and failed generation; the return value reflects only the
		// targets step, even if examanXml was set.
		if (!successfullyGeneratedTargetXML) {
			this.targetsXml = TargetUtils.createTargetsXmlError(messages);
		}
		// The stopwatch is never reset, so this time includes the schema build.
		logger.info("ExadataPropertiesImpl.makeTargetsXml()  [Time taken " + localWatch.getElapsedMsecString() + " milliseconds]");
		return successfullyGeneratedTargetXML;
	}

	
	/**
	 * EM Oracle Supercluster discovery
	 * 
	 * @return true if the targets XML was generated
	 */
	public boolean discoverSupercluster() {
		Stopwatch localWatch = new Stopwatch().start();
		boolean successfullyGeneratedTargetXML= false;
		boolean staticDiscoverySuccess = false;
		
		logger.info("discoverSupercluster() esType: " + this.esType);
		SuperclusterPropertiesImpl sscFileDataImpl = new SuperclusterPropertiesImpl(cn_host, cn_user, cn_user_passwd, messages , all_cn_data);
		if (all_cn_data.get("EXTRAFILE_MULTIRACK_XML") != null) {
		    logger.info("OK: EXTRAFILE_MULTIRACK_XML, setup setSchematicFileXml: size: " + all_cn_data.get("EXTRAFILE_MULTIRACK_XML").length());
		    all_cn_data.put("EXTRA_FILE1", all_cn_data.get("EXTRAFILE_MULTIRACK_XML"));
		    all_cn_data.put("EXTRA_FILE1_SOURCE", "EXTRAFILE_MULTIRACK_XML_MULTIPLE_FILES_MERGED");
		}
		eSys = sscFileDataImpl.getExamanSchema(include_empty_slots, include_all_nodes);
		List<RackType> racks = eSys.getRacks();
		if (racks != null && racks.size() > 0) {
			ExamanZFSUtil zfsu = new ExamanZFSUtil();
			RackType rack = null;
			// With a single rack, ZFS appliances are first looked up from static data. Only if
			// none are found is IB output searched, using the base name prefix that computeRackBNP
			// has just stored on the rack.
			if (racks.size() == 1) {
				rack = racks.get(0);
				computeRackBNP(rack);
				Map<String, ServerComponentImpl> zfses = zfsu.findZFSFomStaticData(rack.getSystemType(),cn_host, cn_user, cn_user_passwd);
				//if no zfs obtained from static data look through IB output.
				if(zfses.size() == 0){
					zfses = zfsu.findZFSFromIBCommandData(rack.getSystemType(), rack.getBaseNamePrefix(), sw_host, sw_user, sw_user_passwd,
					    messages);
				}				
				processZfsController(rack.getSystemType(), rack.getComponents(), zfses);
			} else {
				// for each rack 
				for (int i=0; i<racks.size(); i++) {
					rack = racks.get(i);
					computeRackBNP(rack);
					Map<String, ServerComponentImpl> zfsFromIBCmdOut = zfsu.findZFSFromIBCommandData(rack.getSystemType(),
					    rack.getBaseNamePrefix(),sw_host, sw_user, sw_user_passwd, messages);
					processZfsController(rack.getSystemType(), rack.getComponents(), zfsFromIBCmdOut);
				}
			}
		}
		// Runs after the ZFS processing, so messages appended by the IB lookups are included.
		if (eSys.getRacks().size() > 0) {
			eSys.getRacks().get(0).getMessage().addAll(messages);
		}

		String examanXML = ExamanSystemUtil.generateExamanSystemXML(eSys);
		logger.info("ExadataPropertiesImpl.getExamanSchema()  [Time taken " + localWatch.getElapsedMsecString() + " milliseconds]");
		
		// Uses the same "<Racks " test as the Exadata path.
		if (StringUtils.notEmpty(examanXML) && examanXML.indexOf("<Racks ") > 0) {
			setExamanXml(examanXML);
			staticDiscoverySuccess = true;
		}
		
		// ========================================================
		// Generate Targets XML
		// ========================================================
		SuperclusterTargetsImpl targetsImpl = new SuperclusterTargetsImpl();
		if (staticDiscoverySuccess && targetsImpl != null && eSys != null && eSys.getRacks().size() > 0) {
			targetsImpl.setIncludeAllnodes(include_all_nodes);
			targetsImpl.setMessageLevel(message_level);
			try {
				logger.info("Calling makeTargetsXml()");
				this.targetsXml = targetsImpl.makeTargetsXml(eSys);
				setTargetsXml(targetsXml);
				successfullyGeneratedTargetXML= true;
			} catch (Exception ex) {
				String errMsg = "ERROR: Failed to generate Target XML, cause is " + MessageTypeWrapper.getExceptionStackTrace(ex);
				logger.warning(errMsg);
			}
		}
		
		if (!successfullyGeneratedTargetXML) {
			this.targetsXml = TargetUtils.createTargetsXmlError(messages);
		}
		logger.info("SuperclusterPropertiesImpl.makeTargetsXml()  [Time taken " + localWatch.getElapsedMsecString() + " milliseconds]");
		return successfullyGeneratedTargetXML;
	}
	
	/**
	 * Computes the common host name prefix of the rack's cell nodes, compute nodes
	 * and IB switches and stores it as the rack's base name prefix.
	 */
	private String computeRackBNP(RackType rack) {
		// The helper expects non-null component and property lists; a missing list would throw
		// before any prefix is computed.
		ComponentsType comp = rack.getComponents();
		List<String> compNames = new ArrayList<String>();
		
		
		// Starts high so that the first ITEM_HOSTNAME value sets the minimum; after the loops it
		// is the length of the shortest host name.
		int compShortestNameLen = 4096;
		// Host names are collected in order: cell nodes, then compute nodes, then IB switches.
		// Only adjacent entries in that order are compared later.
		for (int i=0; i<comp.getCellNodes().size(); i++) {
			CellNodeType cell = comp.getCellNodes().get(i);
 
			for (int j=0; j<cell.getProperties().getProperty().size(); j++) {
				PropertyType p = cell.getProperties().getProperty().get(j);
				String name = p.getNAME();
				String value = p.getVALUE();
				if (name.equals("ITEM_HOSTNAME")) {
					compNames.add(value);
					compShortestNameLen = (compShortestNameLen > value.length()) ? value.length() : compShortestNameLen;
				}
			}
		}
		for (int i=0; i<comp.getComputeNodes().size(); i++) {
			ComputeNodeType cn = comp.getComputeNodes().get(i);

			for (int j=0; j<cn.getProperties().getProperty().size(); j++) {
				PropertyType p = cn.getProperties().getProperty().get(j);
				String name = p.getNAME();
				String value = p.getVALUE();
				if (name.equals("ITEM_HOSTNAME")) {
					compNames.add(value);
					compShortestNameLen = (compShortestNameLen > value.length()) ? value.length() : compShortestNameLen;
				}
			}
		}
		for (int i=0; i<comp.getIbSwitches().size(); i++) {
			IBSwitchType ibsw = comp.getIbSwitches().get(i);

			for (int j=0; j<ibsw.getProperties().getProperty().size(); j++) {
				PropertyType p = ibsw.getProperties().getProperty().get(j);
				String name = p.getNAME();
				String value = p.getVALUE();
				if (name.equals("ITEM_HOSTNAME")) {
					compNames.add(value);
					compShortestNameLen = (compShortestNameLen > value.length()) ? value.length() : compShortestNameLen;
				}
			}
		}
		// Find the first position at which neighbouring host names differ
		boolean done = false;
		int bnpIx = 0;
		// The scan starts at index 1, so the first character is never compared. For "scaadm01",
		// "scaadm02" and "scacel01" the shortest length is 8; columns 1 and 2 match, column 3
		// differs ('a' against 'c'), so the prefix becomes "sca".
		for (bnpIx=1; bnpIx< compShortestNameLen; bnpIx++) {
			for (int i=0; i<compNames.size()-1; i++) {
				String aName = compNames.get(i);
				String bName = compNames.get(i+1);
				if (aName.charAt(bnpIx) != bName.charAt(bnpIx)) {
					done = true;
				}
			}
			if (done) {
				break;
			}
		}
		String BNP = null;
		// With zero or one host name, no prefix is stored and null is returned; the Supercluster
		// path ignores the return value either way.
		if (compNames.size() > 1) {
			// If no column differs before the shortest length, the prefix is that whole length.
			// For "host1" and "host12" this gives "host1".
			if (!done) {
				bnpIx = compShortestNameLen;
			}
			BNP = compNames.get(0).substring(0, bnpIx);
			rack.setBaseNamePrefix(BNP);
		}
		return BNP;
	}
	
	private void processZfsController(String engSystemSubtype, ComponentsType comp, Map<String, ServerComponentImpl> zfsHosts) {
		// Maps the system subtype to the rack position where disk shelves begin. An unrecognised
		// subtype leaves this empty, and the empty value is still passed to createZfsProperties.
		String rackDiskShelfBeginPosition = "";
		if("T4-4".equals(engSystemSubtype)) {
			rackDiskShelfBeginPosition = "20";
		} else if("T5-8".equals(engSystemSubtype)) {
			rackDiskShelfBeginPosition = "28";
		} else if("M6-32".equals(engSystemSubtype)) {
			rackDiskShelfBeginPosition = "27";
		} else if("M7-4".equals(engSystemSubtype)){
			rackDiskShelfBeginPosition = "20";
		} else if("M7-8".equals(engSystemSubtype)){
			rackDiskShelfBeginPosition = "20";			
		} else if("M8".equals(engSystemSubtype)  || "1 M8".equals(engSystemSubtype)  || "2 M8".equals(engSystemSubtype) ){
			rackDiskShelfBeginPosition = "20";
		} else {
			logger.info("Fell into final else while checking rackDiskShelfBeginPosition.");
		}
		for (ServerComponentImpl sc : zfsHosts.values()) {
			// If the host lookup fails with IOException, the failure is only logged: domain and IP
			// are left as they were, and the ZFS is still added.
			try {
				Map<String, String > m = HostCommands.getHostDetails(sc.getHostname());
				sc.setDomain(m.get("domain"));
				sc.setIpAddress(m.get("HostAddress"));
			} catch (IOException ex) {
				logger.info(sc.getHostname() +"(hostname): zfs is an unknown host.");
			}
			// Every ZFS found is marked as included and gets a new ZFSType appended to the rack's
			// components; its properties are then filled from the server component and the shelf
			// position.
			sc.setIncluded(true);
			ZFSType zfs = new ZFSType();
			PropertiesType props = new PropertiesType();
			zfs.setProperties(props);
			comp.getZFSs().add(zfs);
			ExamanSystemUtil.createZfsProperties(props, sc, rackDiskShelfBeginPosition);
		}
	}
}
