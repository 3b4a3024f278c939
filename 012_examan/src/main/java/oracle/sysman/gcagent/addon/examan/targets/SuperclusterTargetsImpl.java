/*
 * Turns an ExamanSystem model of one or more racks into a Targets object and renders it as XML
 * text. makeTargetsXml walks each rack and first derives its naming: base name prefix, rack id, an
 * optional sequence key and the domain. It then fills targets for each component kind in turn
 * (cells, compute nodes, ILOMs, IP and IB switches, PDUs, KVMs, ZFS servers), followed by grid,
 * rack, supercluster and DB machine targets. Finally it appends filtered discovery messages from
 * the first rack and hands everything to toXml. Settings such as includeAllnodes,
 * includeEmptySlots, messageLevel and wrapMessagesCdata are read during the build, so they must be
 * set before the call.
 */
package oracle.sysman.gcagent.addon.examan.targets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.Convenience;
import oracle.sysman.gcagent.addon.examan.model.CellNodeType;
import oracle.sysman.gcagent.addon.examan.model.ComponentsType;
import oracle.sysman.gcagent.addon.examan.model.ComputeNodeType;
import oracle.sysman.gcagent.addon.examan.model.ExamanSystem;
import oracle.sysman.gcagent.addon.examan.model.IBSwitchType;
import oracle.sysman.gcagent.addon.examan.model.ILOMType;
import oracle.sysman.gcagent.addon.examan.model.IPSwitchType;
import oracle.sysman.gcagent.addon.examan.model.KVMType;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.PDUType;
import oracle.sysman.gcagent.addon.examan.model.PropertyType;
import oracle.sysman.gcagent.addon.examan.model.RackType;
import oracle.sysman.gcagent.addon.examan.model.ZFSType;
import oracle.sysman.gcagent.addon.examan.model.targets.AssocTargetInstance;
import oracle.sysman.gcagent.addon.examan.model.targets.DiscoveryWarning;
import oracle.sysman.gcagent.addon.examan.model.targets.ObjectFactory;
import oracle.sysman.gcagent.addon.examan.model.targets.Property;
import oracle.sysman.gcagent.addon.examan.model.targets.Target;
import oracle.sysman.gcagent.addon.examan.model.targets.Targets;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

/**
 *  Implementation class for the SUPERCLUSTER targets.xml file.
 *
 * Besides cells, iloms and switches, the SUPERCLUSTER rack also holds ZFS storage servers.
 *
 */
public class SuperclusterTargetsImpl implements TargetsInterface {
	
	/**
	 * The logger is obtained under ExadataTargetsImpl's class name, so this class's output appears
	 * under that logger name; it is static and shared by all instances.
	 */
	protected static Logger logger = Logger.getLogger(ExadataTargetsImpl.class.getName());
	/**
	 * Default false: only nodes whose properties mark them for inclusion become targets. Setting
	 * it true bypasses that check for cells, compute nodes and ILOMs.
	 */
	private boolean includeAllnodes = false;
	/**
	 * Default true; makeTargetsXml reads it to give an included cell or compute node that lacks an
	 * ADMIN_NAME a positional name.
	 */
	private boolean includeEmptySlots = true;
	/**
	 * Always one of ERROR, WARN or INFO, because setMessageLevel rejects anything else; it decides
	 * which discovery messages reach the output.
	 */
	private String messageLevel = "ERROR";
	/**
	 * Stored and returned through the interface only; makeTargetsXml does not read it.
	 */
	private String version = "";
	/**
	 * Restarted at the top of every makeTargetsXml call and read at its end to log the elapsed
	 * milliseconds; as an instance field it is shared by every call on the same object.
	 */
	private Stopwatch watch = new Stopwatch();
	/**
	 * Default true; passed through to TargetUtils.toXml at render time to control whether message
	 * text is written as CDATA.
	 */
	private boolean wrapMessagesCdata = true;

	public void setWrapMessagesCdata(boolean wrapMessagesCdata) {
		this.wrapMessagesCdata = wrapMessagesCdata;
	}
	
	public boolean isWrapMessagesCdata() {
		return this.wrapMessagesCdata;
	}

    /**
     * If true, will include all nodes, even those not marked
     * INCLUDE_IN_SYSTEM in the dbmachine.xml file.
     * @param includeAllnodes
     */
    @Override
    public void setIncludeAllnodes(boolean includeAllnodes) {
		this.includeAllnodes = includeAllnodes;
	}
    
    @Override
    public boolean isIncludeAllnodes() {
		return this.includeAllnodes;
	}
      
    /**
     * If true, targets of empty slots are named with their slot number, i.e. '[number]'.
     * If false, they are left without a name.
     * @param includeEmptySlots
     */
    public void setIncludeEmptySlots(boolean includeEmptySlots) {
		this.includeEmptySlots = includeEmptySlots;
	}
    
    public boolean isIncludeEmptySlots() {
		return this.includeEmptySlots;
	}    
 
	/**
	 * Indicates allowable message levels for <DiscoveryWarning/>
	 */
	@Override
	public void setMessageLevel(String msgLevel) {
		// Input is trimmed and upper-cased before the check, so " warn " is stored as WARN. A null
		// or unrecognised value leaves the previous level in place and only logs a warning,
		// printed as "Invalid messageLevel=null" for null.
		if (msgLevel != null) {
			msgLevel = msgLevel.trim().toUpperCase();
			if ("ERROR".equals(msgLevel) ||
				"WARN".equals(msgLevel) ||
				"INFO".equals(msgLevel)) {
			
				this.messageLevel = msgLevel;
				return;
			}
		}
		logger.warning("Invalid messageLevel="+msgLevel);
	}
	
	@Override
	public String getMessageLevel() {
		return messageLevel;
	}
		
	@Override
	public void setVersion(String version) {
		this.version = version;
	}
	
	@Override
	public String getVersion() {
		return this.version;
	}

    /**
     * Imports the dbmachine object and returns the targets xml.
     * 
     * @param examanSystem - complete dbmachine object
     * @return the targets xml
     */
    @Override
    public String makeTargetsXml(ExamanSystem examanSystem) {
		// Timing covers the whole build, including message filtering and the final render setup.
		watch.start();
		String discoverNode = "";
		String domain = "";
		String discoverNodeShort = "";
		// These collections are recreated for every rack below; of them only cellList is read
		// back, to associate cells with the grid target.
		ArrayList<String> compList = new ArrayList<String>();
		ArrayList<String> compShortList = new ArrayList<String>();
		ArrayList<String> cellList = new ArrayList<String>();
		ArrayList<String> cellShortList = new ArrayList<String>();	
		ArrayList<String> pduList = new ArrayList<String>();	
		ArrayList<String> ilomList = new ArrayList<String>();	
		ArrayList<String> ibList = new ArrayList<String>();
		String kvmList = "";
		String ipList = "";
		String cellDomain="", computeDomain="", ibSwitchDomain="", ipSwitchDomain="", kvmDomain="", pduDomain="";
        String assoc_target_name = "";
        String ilom_assoc_target_name = "";
        String BNP = "";
        String systemType = "";
        String rackTypeDesc = "SuperCluster";
		// One factory and one Targets instance serve all racks, so targets from every rack
		// accumulate in a single document. target, prop and associate are working objects that are
		// filled per component and then replaced with fresh ones.
		ObjectFactory factory = new ObjectFactory();
		Targets targets = factory.createTargets();
		Target target = factory.createTarget();
		Property prop = factory.createProperty();
		
		// Guard for a missing model or missing first rack: instead of throwing, a minimal XML
		// document holding only an Error element is returned.
		if (examanSystem == null || examanSystem.getRacks() == null || examanSystem.getRacks().isEmpty() || examanSystem.getRacks().get(0) == null) {
			// This should never happen
			String errMsg = "ERROR: Critical issue with null rack or rack components.";
			String targetXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
					+ "<Targets AGENT_TOKEN=\"AGENT_TOKEN\">"
					+ "\n<Error>"+ errMsg + "</Error>"
					+ "\n</Targets>";
			return targetXML;			
		}

		// ++++ Iterate over rack list
		int rackCount = examanSystem.getRacks().size();
		logger.info("Creating targets xml for rackCount=" + rackCount);
		String rackId = "";	
		String rackNumberKey = "";
		String rackNumberKeyHolder = "";

        String targetsRackType =  "";
		// Base name prefixes already used by earlier racks; a repeated prefix is one of the
		// conditions that adds a sequence number to this rack's names.
		Set<String> uniqueBNPs = new HashSet<String>();
		for (int r = 0; r < examanSystem.getRacks().size(); r++) {
			try {
				RackType rack = examanSystem.getRacks().get(r);
				rackNumberKey = "";
				// One-based rack position, used as the sequence key when names would otherwise
				// collide, e.g. "2" for the second rack.
				rackNumberKeyHolder = "" + (r +1);
				// Per-rack collections are reset so names from one rack never reach the grid
				// target built for the next.
				compList = new ArrayList<String>();
				compShortList = new ArrayList<String>();
				cellList = new ArrayList<String>();
				cellShortList = new ArrayList<String>();	
				pduList = new ArrayList<String>();	
				ilomList = new ArrayList<String>();	
				ibList = new ArrayList<String>();
				kvmList = "";
				ipList = "";

				// Returns a plain error string rather than XML and ends the whole call, so targets
				// already built for earlier racks are not returned.
				if(rack == null || rack.getComponents() == null) {
			        return "ERROR: Critial issue with null rack or rack components.";
				}

				// When the rack carries no base name prefix, TargetUtils.getBNP derives one from
				// the rack itself.
				BNP =rack.getBaseNamePrefix();
				if (StringUtils.isEmpty(BNP)){
				    ComponentsType comptmp = rack.getComponents();
				    if( comptmp!= null){
				    	BNP= TargetUtils.getBNP(rack);
				    }
				}

				systemType = rack.getSystemType(); 
				discoverNode = rack.getDiscoveredFrom();
				//Determine sequence number for multiple rack of the same base name setup
				rackId = "";
				if (rack.getRackSerial() != null) {
					rackId = rack.getRackSerial();
					if (rackId != null && rackId.equals("failed")) {
						rackId = "";
					}
				}
				if(StringUtils.isEmpty(rackId)) {
					rackId = discoverNode;
				}

				// The sequence key is used when there is neither prefix nor rack id, when there is
				// no prefix and the rack id is just the discovery host, or when the prefix repeats
				// an earlier rack's and the rack id is the discovery host. Example: for the second
				// rack, with prefix "sc01" already seen and rackId equal to discoverNode "hostA",
				// rackNumberKey becomes "2" and the rack name ends "Rack hostA2".
				if ((StringUtils.isEmpty(BNP) && StringUtils.isEmpty(rackId)) || 
						    (StringUtils.isEmpty(BNP) && discoverNode.equals(rackId))||
							(StringUtils.notEmpty(BNP) && uniqueBNPs.contains(BNP) && discoverNode.equals(rackId))) {
							rackNumberKey = rackNumberKeyHolder;
				}
			
				// The prefix is recorded only after the check above, so a rack never matches
				// against its own prefix.
				uniqueBNPs.add(BNP);

				// assoc_target_name becomes the name of the rack target built at the end of this
				// iteration, and most component associations point at it. ilom_assoc_target_name
				// is the system-level name used for M6 ILOMs.
				assoc_target_name = "Oracle " + rackTypeDesc + " " + BNP + " Rack " + rackId + rackNumberKey;
				ilom_assoc_target_name = "Oracle " + rackTypeDesc + " " + BNP  ;
				
		        // An empty machine type falls back to "SUPERCLUSTER" for the RackType property.
		        if(StringUtils.isEmpty(rack.getRackMachineType())){
		        	targetsRackType = "SUPERCLUSTER";
		        }else {
		        	targetsRackType = rack.getRackMachineType(); 
		        }
		        // The rack size is turned into text; "0" or empty is treated as unknown and
		        // becomes 42 slots.
		        String rackSize = "" + rack.getRackSize();
		        if(StringUtils.isEmpty(rackSize) || "0".equals(rackSize)){
		        	rackSize = "42";
		        }
		        String setupMachineName = rack.getSetupMachineName();
		        // RackSetup defaults to "Full". setupMachineName is split on whitespace: if it
		        // contains "M8" and has more than two tokens, the third token is used, otherwise
		        // the second token if one exists. Example: "SuperCluster M8 Half" gives "HALF" and
		        // "Name Quarter" gives "QUARTER".
		        String RackSetup =  "Full";	        
		        if (StringUtils.notEmpty(setupMachineName)){
		        	String [] split =  setupMachineName.split("\\s");
		        	if(split != null && split.length > 0){
		        		if (setupMachineName.contains("M8") && split.length>2){
		        			RackSetup = split[2].toUpperCase();
		        		}else if (split.length > 1) {
		        			RackSetup = split[1].toUpperCase();
		        		}
		        	}
		        }		        
				// Example: systemType "M7", rackId "AK001" and no sequence key give "Oracle
				// SuperCluster M7 AK001". The rack and supercluster targets both carry this value.
				String engineeredSystemId = "Oracle " + rackTypeDesc + " " + systemType + " " + rackId + rackNumberKey;
		        String Description = ""; 
		        String machineName = "" + rack.getMachineName();
		        // A machine name with three or more space-separated tokens overrides RackSetup by
		        // the same token rule: the third token if the name contains "M8", else the second.
		        // Shorter names keep the value derived above.
		        if(StringUtils.notEmpty(machineName)){// Ex:  SUN SERVER X4-8  OR SUN SERVER X2-2  OR Oracle Supercluster M7-8
		        	
		        	String [] machine =  machineName.split(" ");
		        	if(machine.length >= 3){
		        		RackSetup = machine[1].toUpperCase();
		        		if (machineName.contains("M8") && machine.length>2){
		        			RackSetup = machine[2].toUpperCase();
		        		}else {
		        			RackSetup = machine[1].toUpperCase();
		        		}
		        	}

		        	// Description is only filled in this branch; otherwise the rack target gets an
		        	// empty Description property.
		        	Description = BNP+" - Oracle SuperCluster " + systemType + " Rack " + rackId + rackNumberKey;
		        }
				// ---- Determine domain from discoverNode name ----
				Hashtable<String, String> discMap = TargetUtils.getDiscoverHostDetails(discoverNode);
				domain = discMap.get("domain");
				discoverNodeShort = discMap.get("hostName");				
				
				// Initialize all subcomponent domains for use later
				cellDomain=domain; computeDomain=domain; ibSwitchDomain=domain;
				ipSwitchDomain=domain; kvmDomain=domain; pduDomain=domain;

				logger.info("#######################################################################\n");
				logger.info("        discoveredNode: " + discoverNode);
				logger.info("                domain: " + domain);
				logger.info("     discoverNodeShort: " + discoverNodeShort);
				logger.info("       includeAllNodes: " + this.isIncludeAllnodes());
				logger.info("\nBuilding targets.xml from Examan Schema for: " + rack.getDiscoveredFrom());

				// ---- Create local comp object for easy access to components ----
				ComponentsType comp = rack.getComponents();
				if (comp != null) {
					if (comp.getCellNodes() != null) {
						logger.info("Found " + comp.getCellNodes().size() + " cells");
					}
					else {
						logger.info("Found NULL comp.getCellNodes() cells");
					}

					if (comp.getComputeNodes() != null) {
						logger.info("Found " + comp.getComputeNodes().size() + " compute nodes");
					}
					else {
						logger.info("Found NULL comp.getComputeNodes() compute noades");
					}
					if (comp.getILOMs() != null) {
						logger.info("Found " + comp.getILOMs().size() + " iloms ==== TOTAL ( should match cell + compute )");
					}
					else {
						logger.info("Found NULL comp.getILOMs() ilom noades");
					}
					if (comp.getIbSwitches() != null) {
						logger.info("Found " + comp.getIbSwitches().size() + " ib switches, "
								+ comp.getIpSwitches().size() + " CISCO,"
								+ comp.getPDUs().size() + " PDUs,"
								+ comp.getKVMs().size() + " KVMs");
					}
					else {
						logger.info("Found NULL comp.getIbSwitches() switch noades");
					}

				} else {
					logger.info("Major issue, no COMPONENTS found comp is null");
				}
				
				logger.info("#######################################################################\n");

				// ---- BUILD ALL TARGETS ---- //		
				AssocTargetInstance associate = factory.createAssocTargetInstance();
				// The placeholder token is set on the shared Targets on every rack pass, always to
				// the same value.
				targets.setAGENTTOKEN("AGENT_TOKEN");
				
				// CELLS
				int cellCount = 0;
				for (int i = 0; i < comp.getCellNodes().size(); i++) {

					cellCount++;
					CellNodeType cell = new CellNodeType();
					cell = comp.getCellNodes().get(i);
					// If property 
					// -> INCLUDE_IN_SYSTEM (or INCLUDEINCLUSTER) = TRUE
					// -> or we omit this check if all cells are to be included
					// then include this node in targets.xml
					boolean includeInSystem = false; 
					for (int j = 0; j < cell.getProperties().getProperty().size(); j++) {
						PropertyType p = cell.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();
						if ((name.equals("INCLUDE_IN_SYSTEM") || name.equals("INCLUDEINCLUSTER"))
								&& (value.equals("TRUE"))) {								
							includeInSystem = true;
						}
						else if (name.equals("DOMAIN") && StringUtils.notEmpty(value)) {
							logger.info("Setting Cell domain: " + domain);
							cellDomain = "." + value;
						}
					}
					// ----- Now that proper domain has been determined, add these cells to targets -----
					if (includeInSystem || this.includeAllnodes) {
						for (int j = 0; j < cell.getProperties().getProperty().size(); j++) {

							// ---- Get specific cell details ----
							PropertyType p = cell.getProperties().getProperty().get(j);
							String name = p.getNAME();
							String value = p.getVALUE();

							// ADMIN_NAME supplies the target name qualified with the cell domain.
							// The same name is recorded in cellList for the grid target and used
							// to create the association to the rack.
							if (name.equals("ADMIN_NAME")) {				
								target.setTYPE(ExadataConstants.ExadataNode.CELL.target_type);
								target.setNAME(value + cellDomain);
								// Store for the grid associations later
								cellList.add(value + cellDomain);
								cellShortList.add(value);
								associate = TargetUtils.createAssociate(value + cellDomain, assoc_target_name, ExadataConstants.ExadataNode.CELL.target_type);
							}
							// Load cell property values based on properties file loaded into map
							// exadataTargetMap
							String translate = ExadataConstants.exadataTargetsMap.get("cell." + name);

							if (StringUtils.notEmpty(translate)) {
								prop = factory.createProperty();
								// check if we need to update the value based on mapping file.
								value = TargetUtils.updateValueTo(translate, value);								
								prop.setVALUE(value);
								prop.setNAME(translate.replaceAll("cell.", ""));
								// Update target object with property
								target.getProperty().add(prop);
							}

						} // End properties
						// Update TARGET object with ASSOCIATE
						target.getAssocTargetInstance().add(associate);
						// Add Target, with all properties and associates to targets
						if (target.getNAME() == null && this.isIncludeEmptySlots()) {
							target.setTYPE(ExadataConstants.ExadataNode.CELL.target_type);
							// Give the empty slot an identifiable name (otherwise XML attribute is blank TARGET='')
							target.setNAME("cell[" + cellCount + "]");
						}
						targets.getTarget().add(target);
					}
					// Reset target with new Target object to load next node
					target = factory.createTarget();
					prop = factory.createProperty();
					associate = factory.createAssocTargetInstance();

				} // End CELL

				// COMPUTE NODES
				int computeCount = 0;
				for (int i = 0; i < comp.getComputeNodes().size(); i++) {

					computeCount++;
					ComputeNodeType compute = new ComputeNodeType();
					compute = comp.getComputeNodes().get(i);

					// Compute nodes accept only INCLUDE_IN_SYSTEM with the value "TRUE"; as with
					// cells, the first pass also picks up a DOMAIN override before any name is
					// built.
					boolean includeInSystem = false; 

					for (int j = 0; j < compute.getProperties().getProperty().size(); j++) {
						PropertyType p = compute.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();
						if (name.equals("INCLUDE_IN_SYSTEM") && 
								value.equals("TRUE")) {								
							includeInSystem = true;
						}				
						else if (name.equals("DOMAIN") && StringUtils.notEmpty(value)) {
							computeDomain = "." + value;
						}
					}
					// ----- Now that proper domain has been determined, build the compute node target -----
					if (includeInSystem || this.includeAllnodes) {

						for (int j = 0; j < compute.getProperties().getProperty().size(); j++) {

							// ---- Get specific compute node details ----
							PropertyType p = compute.getProperties().getProperty().get(j);
							String name = p.getNAME();
							String value = p.getVALUE();
							String translate = ExadataConstants.exadataTargetsMap.get("compute." + name);

							if (name.equals("ADMIN_NAME")) {
								target.setTYPE(ExadataConstants.ExadataNode.COMPUTE.target_type);
								target.setNAME(value + computeDomain);
								compList.add(value + domain);
								compShortList.add(value);
								associate = TargetUtils.createAssociate(value + computeDomain, assoc_target_name, ExadataConstants.ExadataNode.COMPUTE.target_type);
							}

							// Load compute property values based on properties file loaded into map
							// exadataTargetMap

							if (StringUtils.notEmpty(translate)) {
								prop = factory.createProperty();

								// ClientHostname uses the FQDN
								if ("ClientHostname".equals(translate)) {
									prop.setVALUE(value + computeDomain);
								}
								else {
									// check if we need to update the value based on mapping file.
									value = TargetUtils.updateValueTo(translate, value);
									prop.setVALUE(value);
								}
								prop.setNAME(translate.replaceAll("compute.", ""));
								// Update target object with property
								target.getProperty().add(prop);
							}
						} // End properties
						// Update TARGET object with ASSOCIATE
						target.getAssocTargetInstance().add(associate);
						// Same positional naming as for cells; for example, the second compute
						// node in the list would be named "compute[2]".
						if (target.getNAME() == null && this.isIncludeEmptySlots()) {
							target.setTYPE(ExadataConstants.ExadataNode.COMPUTE.target_type);
							// Give the empty slot an identifiable name (otherwise XML attribute is blank TARGET='')
							target.setNAME("compute[" + computeCount + "]");
						}
						targets.getTarget().add(target);
					}
					// Reset target and associate with new Target object to load
					// next node
					target = factory.createTarget();
					prop = factory.createProperty();
					associate = factory.createAssocTargetInstance();
				} // end COMPUTE


				// ILOMS
				// There maybe multiple iloms for each server
				// For Enterprise Manager targets.xml, each ilom is it's own target.
				// --------------------
				Set<String> iloms = new HashSet<String>();
				boolean skipEmptyIlom = false;
				for (int i = 0; i < comp.getILOMs().size(); i++) {
					String ilomName = "";
					String ilomType = "";
					String fullilomHostName="";
					skipEmptyIlom = false;
					ILOMType ilom = new ILOMType();
					ilom = comp.getILOMs().get(i);

					// Load ILOM details
					for (int j = 0; j < ilom.getProperties().getProperty().size(); j++) {

						PropertyType p = ilom.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();

						// Null or empty values become "" and both name and value are trimmed, so
						// the comparisons below never see a null value.
						if (StringUtils.isEmpty(value)) {
							value = "";
						}
						value = value.trim();
						name = name.trim();
						// skip the rack position properties for M6 systems
						if ((("M6-32".equals(systemType) || "M6".equals(systemType) ))   && 
								(name.equals("RACK_BEGIN_POSITION") || name.equals("RACK_HEIGHT"))){
							continue;
						}
						if (name.equals("ILOM_NAME")) {// Ilom is equivalent to a "server"
							
							target.setTYPE(ExadataConstants.ExadataNode.ILOM.target_type);

							// A value that already ends with the rack domain is kept as is;
							// otherwise the domain is appended, e.g. "ilom1" with domain ".dom"
							// becomes "ilom1.dom". An empty value leaves the name "" and flags the
							// ILOM to be skipped.
							if (StringUtils.isEmpty(value)){ 
								skipEmptyIlom = true;
							}else if (value.endsWith(domain.trim())){
								fullilomHostName = value;
							}else{
								fullilomHostName = value + domain;
							}

							target.setNAME(fullilomHostName);
							ilomName =  fullilomHostName ;
							// The association depends on systemType. M6 ILOMs join the
							// system-level target of type oracle_si_supercluster. The M7 and M8
							// family join the rack with the ILOM member-of type. Any other type
							// goes through the common createAssociate path.
							if ("M6-32".equals(systemType) || "M6".equals(systemType)){
								 associate.setASSOCIATIONNAME("member_of_composite_app");
								 associate.setSOURCETARGETNAME(ilomName);
								 associate.setSOURCETARGETTYPE(ExadataConstants.ExadataNode.ILOM.target_type);
								 associate.setASSOCTARGETNAME(ilom_assoc_target_name); // Ex: Oracle SuperCluster BNP
								 associate.setASSOCTARGETTYPE("oracle_si_supercluster");
							}else if ("M7".equals(systemType) || "M7-8".equals(systemType) ||
									"M7-4".equals(systemType) ||  "M8".equals(systemType) ||
									"1 M8".equals(systemType) || "2 M8".equals(systemType) ){
							    associate.setASSOCIATIONNAME("member_of_composite_app");
							    associate.setSOURCETARGETNAME(target.getNAME());
							    associate.setSOURCETARGETTYPE(ExadataConstants.ExadataNode.ILOM.target_type);
							    associate.setASSOCTARGETNAME(assoc_target_name);
							    associate.setASSOCTARGETTYPE(ExadataConstants.ExadataNode.ILOM.memberof_type);							 
							}else {
								associate = TargetUtils.createAssociate(ilomName, assoc_target_name, ExadataConstants.ExadataNode.ILOM.target_type);
							}

						} else if(name.equals("ILOM_TYPE")) {
							ilomType = value;
						}
						// Mapped "ilom." properties are added to the target, except
						// ServerTargetName, which is never added to the ILOM target.
						prop = factory.createProperty();
						String translate = ExadataConstants.exadataTargetsMap.get("ilom." + name);
						if (StringUtils.notEmpty(translate)) {
								
							if("ServerTargetName".equals(translate)){
								prop.setVALUE(value + computeDomain);
							}else if("RackHeight".equals(translate)){
								prop.setVALUE(value);
							}else 	{
								// check if we need to update the value based on mapping file.
								value = TargetUtils.updateValueTo(translate, value);
								prop.setVALUE(value);
							}
							prop.setVALUE(value);
							prop.setNAME(translate.replaceAll("ilom.", ""));
							if (!"ServerTargetName".equals(translate)){
									target.getProperty().add(prop);
							}
						}
					} // End ILOM properties


					// ---- Determine if the PROPERTY = INCLUDE_IN_SYSTEM = true must exist ----
					boolean includeInSystem = false; 
					// Inclusion is checked only after the properties pass, so an excluded ILOM's
					// properties are built and then discarded by the reset below.
					for (int j = 0; j < ilom.getProperties().getProperty().size(); j++) {
						PropertyType p = ilom.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();
						if (name.equals("INCLUDE_IN_SYSTEM") && 
								value.equals("TRUE")) {								
							includeInSystem = true;
							break;
						}
					}

					//----------------------------------------------
					//include compute iloms if includeInSystem is true or
					//includeAll runtime flag is true
					//----------------------------------------------

					if (includeInSystem || this.includeAllnodes) {
						prop = factory.createProperty();

						// The dispatch URL points at SSH port 22 on the qualified ILOM name.
						prop.setVALUE("ilom-ssh://" + ilomName + ":22");
						prop.setNAME("dispatch.url");
						target.getProperty().add(prop);
						// Add Target, with all properties and associates to targets
						target.getAssocTargetInstance().add(associate);
						// An included ILOM is added only if its ILOM_TYPE is absent or "compute",
						// its name was not empty, and no ILOM of the same name has already been
						// added in this rack.
						if ((StringUtils.isEmpty(ilomType) || ilomType.equals("compute")) && !skipEmptyIlom) {
							if (target.getNAME() != null && !iloms.contains(ilomName)) {
								targets.getTarget().add(target);
								iloms.add(ilomName);
							}
						}
					}
					// Reset target and associate with new Target object to load
					// next node
					target = factory.createTarget();
					prop = factory.createProperty();
					associate = factory.createAssocTargetInstance();
				} // end ILOMS

				// CISCO SWITCHES
				for (int i = 0; i < comp.getIpSwitches().size(); i++) {

					IPSwitchType ipswitch = new IPSwitchType();
					ipswitch = comp.getIpSwitches().get(i);

					// Get ipswitch domain from the first DOMAIN property
					for (int j = 0; j < ipswitch.getProperties().getProperty().size(); j++) {

						PropertyType p = ipswitch.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();

						if (name.equals("DOMAIN") && StringUtils.notEmpty(value)) {
							logger.info("Setting IP Switch domain: " + value);
							ipSwitchDomain = "." + value;
							break;
						}
					}

					for (int j = 0; j < ipswitch.getProperties().getProperty().size(); j++) {

						PropertyType p = ipswitch.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();

						// Either ITEM_HOSTNAME or ADMIN_NAME names the switch. If both are
						// present, the later one in property order decides the name and the
						// association, and each match adds its own ios-ssh dispatch.url property.
						if (name.equals("ITEM_HOSTNAME") || 
								name.equals("ADMIN_NAME")) {
							target.setTYPE(ExadataConstants.ExadataNode.IP.target_type);
							target.setNAME(value + ipSwitchDomain);
							ipList = value + ipSwitchDomain;
							prop = factory.createProperty();
							prop.setVALUE("ios-ssh://" + value + ipSwitchDomain);
							prop.setNAME("dispatch.url");
							target.getProperty().add(prop);
							associate = TargetUtils.createAssociate(value + ipSwitchDomain, assoc_target_name, ExadataConstants.ExadataNode.IP.target_type);
						}
						prop = factory.createProperty();
						String translate = ExadataConstants.exadataTargetsMap.get("cisco." + name);
						if (StringUtils.notEmpty(translate)) {
							prop.setVALUE(value);
							prop.setNAME(translate.replaceAll("cisco.", ""));
							target.getProperty().add(prop);
						}
					}	 //End Cisco

					// Every IP switch is added without an inclusion check, with the base name
					// prefix attached as a group-name hint.
					prop = factory.createProperty();
					prop.setVALUE(BNP);
					prop.setNAME("oracle_si_group_name_hint");
					target.getProperty().add(prop);

					// Add Target, with all properties and associates to targets
					target.getAssocTargetInstance().add(associate);
					targets.getTarget().add(target);

					// Reset target and associate with new Target object to load
					// next node
					target = factory.createTarget();
					prop = factory.createProperty();
					associate = factory.createAssocTargetInstance();		
				} // end Cisco Switch


				// IBSwitch
				for (int i = 0; i < comp.getIbSwitches().size(); i++) {

					IBSwitchType ibswitch = new IBSwitchType();
					ibswitch = comp.getIbSwitches().get(i);

					//Get ibswitch domain from the first DOMAIN property
					for (int j = 0; j < ibswitch.getProperties().getProperty().size(); j++) {
						PropertyType p = ibswitch.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();

						if (name.equals("DOMAIN") && StringUtils.notEmpty(value)) {
							logger.info("Setting ibSwitch domain: " + value);
							ibSwitchDomain = "." + value;
							break;
						}
					}

					for (int j = 0; j < ibswitch.getProperties().getProperty().size(); j++) {

						PropertyType p = ibswitch.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();

						// IB switch names come from ADMIN_NAME only. The target carries parent
						// type oracle_si_netswitch and an ilom-ssh dispatch URL without a port.
						if (name.equals("ADMIN_NAME")) {
							target.setPARENTTYPE("oracle_si_netswitch");
							target.setTYPE(ExadataConstants.ExadataNode.IB.target_type);
							target.setNAME(value + ibSwitchDomain);
							ibList.add(value);
							prop = factory.createProperty();
							prop.setVALUE("ilom-ssh://" + value + ibSwitchDomain);
							prop.setNAME("dispatch.url");
							target.getProperty().add(prop);
							associate = TargetUtils.createAssociate(value + ibSwitchDomain, assoc_target_name, ExadataConstants.ExadataNode.IB.target_type);
						}
						prop = factory.createProperty();
						String translate = ExadataConstants.exadataTargetsMap.get("ibswitch." + name);
						if (StringUtils.notEmpty(translate)) {
							prop.setVALUE(value);
							prop.setNAME(translate.replaceAll("ibswitch.", ""));
							target.getProperty().add(prop);
						}
					}	 //End IB switch properties

					// Every IB switch is added without an inclusion check and carries the same
					// prefix-based group-name hint as the IP switches.
					prop = factory.createProperty();
					prop.setVALUE(BNP);
					prop.setNAME("oracle_si_group_name_hint");
					target.getProperty().add(prop);

					// Add Target, with all properties and associates to targets
					target.getAssocTargetInstance().add(associate);
					targets.getTarget().add(target);
					// Reset target and associate with new Target object to load
					// next node
					target = factory.createTarget();
					prop = factory.createProperty();
					associate = factory.createAssocTargetInstance();		
				} // end ibswitch

				// PDUS
				for (int i = 0; i < comp.getPDUs().size(); i++) {
					PDUType pdu = new PDUType();
					pdu = comp.getPDUs().get(i);
					String pdu_name="";
					String mac_addr="";
					for (int j = 0; j < pdu.getProperties().getProperty().size(); j++) {
						PropertyType p = pdu.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();

						if (name.equals("DOMAIN") && StringUtils.notEmpty(value)) {
							logger.info("Setting pduDomain: " + value);
							pduDomain = "." + value;
							break;
						}
					}

					// Pull out host name for the target name and dispatch url
					for (int j = 0; j < pdu.getProperties().getProperty().size(); j++) {

						PropertyType p = pdu.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();
						if (name.equals("ITEM_HOSTNAME") || 
								name.equals("ADMIN_NAME")) {
							pdu_name = value  + pduDomain;
							associate = TargetUtils.createAssociate(pdu_name, assoc_target_name, ExadataConstants.ExadataNode.PDU.target_type);
							target.setTYPE(ExadataConstants.ExadataNode.PDU.target_type);
							target.setNAME(pdu_name);
						}else if (name.equals("MAC_ADDRESS")) {
							mac_addr= value;
						}
						prop = factory.createProperty();
						String translate = ExadataConstants.exadataTargetsMap.get("pdu." + name);
						if (StringUtils.notEmpty(translate)) {
							prop.setVALUE(value);
							prop.setNAME(translate.replaceAll("pdu.", ""));
							target.getProperty().add(prop);
						}
					}

					// PDUs are dispatched over http to the qualified host name.
					prop = factory.createProperty();
					prop.setVALUE("http://" + pdu_name);
					prop.setNAME("dispatch.url");
					target.getProperty().add(prop);
                    
					// Add Target, with all properties and associates to targets
					target.getAssocTargetInstance().add(associate);
					targets.getTarget().add(target);

					// Reset target and associate with new Target object to load
					// next node
					target = factory.createTarget();
					prop = factory.createProperty();
					associate = factory.createAssocTargetInstance();		
				} // end PDU

				// KVM
				for (int i = 0; i < comp.getKVMs().size(); i++) {

					KVMType kvm = new KVMType();
					kvm = comp.getKVMs().get(i);

					//Get kvm domain from the first DOMAIN property
					for (int j = 0; j < kvm.getProperties().getProperty().size(); j++) {

						PropertyType p = kvm.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();

						if (name.equals("DOMAIN") && StringUtils.notEmpty(value)) {
							logger.info("Setting kvmDomain: " + value);
							kvmDomain = "." + value;
							break;
						}
					}

					for (int j = 0; j < kvm.getProperties().getProperty().size(); j++) {

						PropertyType p = kvm.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();

						if (name.equals("ITEM_HOSTNAME") ||
								name.equals("ADMIN_NAME")) {
							target.setTYPE(ExadataConstants.ExadataNode.KVM.target_type);
							target.setNAME(value + kvmDomain);
							kvmList = value + kvmDomain;
							associate = TargetUtils.createAssociate(value + kvmDomain, assoc_target_name, ExadataConstants.ExadataNode.KVM.target_type);
						}
						prop = factory.createProperty();
						String translate = ExadataConstants.exadataTargetsMap.get("kvm." + name);
						if (StringUtils.notEmpty(translate)) {
							prop.setVALUE(value);
							prop.setNAME(translate.replaceAll("kvm.", ""));
							target.getProperty().add(prop);
						}
					}

					// Add Target, with all properties and associates to targets
					target.getAssocTargetInstance().add(associate);
					targets.getTarget().add(target);

					// Reset target and associate with new Target object to load
					// next node
					target = factory.createTarget();
					prop = factory.createProperty();
					associate = factory.createAssocTargetInstance();
				} // end IF KVMS

				// ---- ZFS storage SERVERS ----//

				String zfsHostName ="";
				// zfsDomain is declared per rack and starts from the discovery domain; a DOMAIN
				// override carries over to later ZFS servers in the same rack.
				String zfsDomain = domain;
				for (int i = 0; i < comp.getZFSs().size(); i++) {

					ZFSType zfs = new ZFSType();
					zfs = comp.getZFSs().get(i);


					//Get zfs domain from the first DOMAIN property
					for (int j = 0; j < zfs.getProperties().getProperty().size(); j++) {

						PropertyType p = zfs.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();
						if (name.equals("DOMAIN") && StringUtils.notEmpty(value)) {
							logger.info("Setting zfsDomain: " + value);
							zfsDomain = "." + value;
							break;
						}

					}
					for (int j = 0; j < zfs.getProperties().getProperty().size(); j++) {
						PropertyType p = zfs.getProperties().getProperty().get(j);
						String name = p.getNAME();
						String value = p.getVALUE();
						String translate = ExadataConstants.exadataTargetsMap.get("zfs." + name);

						if (name.equals("ITEM_HOSTNAME")||
								name.equals("ADMIN_NAME")) {
                            // ZFS servers get parent type oracle_si_zfssa_storage_server.
                            // zfsHostName keeps the last qualified name seen, for use in the
                            // dispatch URL.
                            target.setPARENTTYPE("oracle_si_zfssa_storage_server");
							target.setTYPE(ExadataConstants.ExadataNode.ZFS.target_type);
							zfsHostName =  value + zfsDomain;
							target.setNAME(value + zfsDomain);
							pduList.add(value + zfsDomain);
							associate = TargetUtils.createAssociate(value + zfsDomain, assoc_target_name, ExadataConstants.ExadataNode.ZFS.target_type);
						}
						prop = factory.createProperty();

						if (StringUtils.notEmpty(translate)) {
							prop.setVALUE(value);
							prop.setNAME(translate.replaceAll("zfs.", ""));
							target.getProperty().add(prop);
						}
					} //End ZFS properties

					prop = factory.createProperty();
					// The dispatch URL points at SSH port 22 on the ZFS host name.
					prop.setVALUE("zfssa-ssh://" + zfsHostName + ":22"); 
					prop.setNAME("dispatch.url");
					target.getProperty().add(prop);
					
					// Add Target, with all properties and associates to targets
					target.getAssocTargetInstance().add(associate);
					targets.getTarget().add(target);

					// Reset target and associate with new Target object to load
					// next node
					target = factory.createTarget();
					prop = factory.createProperty();
					associate = factory.createAssocTargetInstance();		
				} // end ZFS servers
		
				// Exadata grid target, associated with all cells
				target = factory.createTarget();
				prop = factory.createProperty();
				associate = factory.createAssocTargetInstance();

				target.setTYPE("oracle_exadata_grid");
				target.setNAME("Exadata Grid " + BNP + domain);

				prop = factory.createProperty();
				// For the grid target, DBMachineID is the discovery host name.
				prop.setVALUE(discoverNode);
				prop.setNAME("DBMachineID");
				target.getProperty().add(prop);

				for (String node : cellList) {
					associate = TargetUtils.createAssociate(node, assoc_target_name, ExadataConstants.ExadataNode.CELL.target_type);
					// Update TARGET object with ASSOCIATE
					target.getAssocTargetInstance().add(associate);
					associate = factory.createAssocTargetInstance();
				}
				targets.getTarget().add(target);	

				//Rack
				target = factory.createTarget();
				prop = factory.createProperty();
				target.setTYPE("oracle_si_rack");
				target.setNAME(assoc_target_name);

				prop = factory.createProperty();
				prop.setVALUE(engineeredSystemId);
				prop.setNAME("EngineeredSystemId");
				target.getProperty().add(prop);	

				prop = factory.createProperty();
				prop.setVALUE(rackId);
				prop.setNAME("RackId");
				target.getProperty().add(prop);	

				prop = factory.createProperty();
				prop.setVALUE(Description);
				prop.setNAME("Description");
				target.getProperty().add(prop);	

				prop = factory.createProperty();
				prop.setVALUE(targetsRackType);
				prop.setNAME("RackType");
				target.getProperty().add(prop);	

				// RackSubtype is the RackSetup token derived from the setup or machine name, or
				// "Full".
				prop = factory.createProperty();
				prop.setVALUE(RackSetup);
				prop.setNAME("RackSubtype");
				target.getProperty().add(prop);	

				prop = factory.createProperty();
				prop.setVALUE(rackSize);
				prop.setNAME("TotalSlots");
				target.getProperty().add(prop);	

				targets.getTarget().add(target);

				//supercluster
				target = factory.createTarget();
				prop = factory.createProperty();
				associate = factory.createAssocTargetInstance();
				target.setTYPE("oracle_si_supercluster");
				// The system-level name depends only on the prefix, e.g. "Oracle SuperCluster
				// sc01".
				target.setNAME("Oracle " + rackTypeDesc +  " " + BNP);

				prop = factory.createProperty();
				prop.setVALUE(engineeredSystemId);
				prop.setNAME("EngineeredSystemId");
				target.getProperty().add(prop);		
				
				
				factory = new ObjectFactory();
				// Added only for a single-rack system or for the first of several racks, so the
				// document holds one supercluster target whatever the rack count.
				if (rackCount == 1){
					targets.getTarget().add(target);	
				} else if (rackCount > 1 && r == 0 ){
					targets.getTarget().add(target);	
				}

				//dbmachine is associated
				target = factory.createTarget();
				prop = factory.createProperty();
				associate = factory.createAssocTargetInstance();
				target.setTYPE("oracle_dbmachine");
				// Named from the prefix and the compute domain, which may be a DOMAIN override
				// taken from a compute node of this rack.
				target.setNAME("DB Machine " + BNP  +  computeDomain);

				prop = factory.createProperty();
				prop.setVALUE(BNP + computeDomain);
				prop.setNAME("DBMachineID");
				target.getProperty().add(prop);

				factory = new ObjectFactory();
				// Same rule as for the supercluster target: only one DB machine target is emitted,
				// from the first rack.
				if (rackCount == 1){
					targets.getTarget().add(target);	
				} else if (rackCount > 1 && r == 0 ){
					targets.getTarget().add(target);	
				}

				// Reset target and associate to create next object
				target = factory.createTarget();
				prop = factory.createProperty();
				associate = factory.createAssocTargetInstance();

			} catch (Exception e) {
				// Any exception inside a rack is logged and the loop moves on to the next rack;
				// targets already added for the failing rack stay in the document. rackNumberKey
				// in the message is empty unless a sequence key was assigned.
				logger.log(Level.SEVERE, "makeTargetsXml adding rack#" + rackNumberKey
						+ ", e=" + e.toString() );				
			}
		}
		
		
		// ---- DISCOVERY WARNINGS ---- //
		// Add <DiscoveryWarnings> section to targets

		try { // Note any errors below will not cause complete failure of targets.xml
			// Only read messages from one rack
			List<MessageType> msgLst = examanSystem.getRacks().get(0).getMessage();
			if (!msgLst.isEmpty()) {
				DiscoveryWarning discoveryWarnings = factory.createDiscoveryWarning();
				discoveryWarnings.setDISCOVERYSCRIPT("dbmDiscovery.pl");

				// Filter out message level values that user requested
				List<MessageLevelValues> msgLevels = new ArrayList<MessageLevelValues>();
				// Must always put in message level errors
				msgLevels.add(MessageLevelValues.ERROR);
				if ("WARN".equals(this.messageLevel)) {
					msgLevels.add(MessageLevelValues.WARN);
				}
				if ("INFO".equals(this.messageLevel)) {
					msgLevels.add(MessageLevelValues.WARN);
					msgLevels.add(MessageLevelValues.INFO);
				}

				// Convert each element individually, so we can control which messages
				// we include in targets.
				Set<String> problems = new HashSet<String>();
				int msgCount = 0;
				for (Iterator<MessageType> it = msgLst.iterator(); it.hasNext();) {
					MessageType examanMsg = it.next();
					String problemText = examanMsg.getProblem();
					// check for duplicate entries
					if (problems.contains(problemText)) {
						continue;
					}
					else {
						problems.add(problemText);
					}
					// filter
					if (msgLevels.contains(examanMsg.getLevel())) {
						msgCount++;
						discoveryWarnings.getMessage().add(Convenience.convertExamanMessageToTargetMessage(examanMsg));
					}
				}		

				// The section is attached only if at least one message passed the filter;
				// otherwise no DiscoveryWarning element is written.
				if (msgCount > 0) {
					targets.setDiscoveryWarning(discoveryWarnings);
				}
			}			
		} catch (Exception e) {
			// A failure while adding messages is only logged; the targets built so far are still
			// rendered.
			logger.log(Level.SEVERE, "makeTargetsXml adding messages e=" + e.toString() );				
		}
		
		logger.info("makeTargetsXml End" + " [Time taken " + this.watch.getElapsedMsecString() + " milliseconds]");

		// Rendering is delegated to toXml, so the CDATA setting applies here.
		return toXml(targets); 
	}

	/**
	 * Renders xml for the Targets object.
	 */
    @Override
	public String toXml(Targets targets) {
		// Delegates to TargetUtils with the current wrapMessagesCdata flag, so that flag must be
		// set before rendering to take effect.
		return TargetUtils.toXml(targets, this.isWrapMessagesCdata());
	}
}
