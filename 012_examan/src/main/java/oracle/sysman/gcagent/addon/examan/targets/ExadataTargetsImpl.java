/*
 * Builds the monitoring-targets XML for an engineered system from an ExamanSystem discovery model.
 * makeTargetsXml walks the racks in order and turns each rack's cells, compute nodes, ILOMs, IP
 * switches, IB switches, PDUs and KVMs into Target entries. Each entry gets translated properties
 * and an association to a per-rack name, and each rack then adds a grid target and a rack target,
 * plus one DB machine target. The first rack's discovery messages, filtered by the configured
 * level and deduplicated by problem text, are attached as a DiscoveryWarning. The setters only
 * affect output if called before makeTargetsXml, and the final serialization is delegated to
 * TargetUtils.toXml.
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
import oracle.sysman.gcagent.addon.examan.model.targets.AssocTargetInstance;
import oracle.sysman.gcagent.addon.examan.model.targets.DiscoveryWarning;
import oracle.sysman.gcagent.addon.examan.model.targets.ObjectFactory;
import oracle.sysman.gcagent.addon.examan.model.targets.Property;
import oracle.sysman.gcagent.addon.examan.model.targets.Target;
import oracle.sysman.gcagent.addon.examan.model.targets.Targets;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class ExadataTargetsImpl implements TargetsInterface {
/**
 * Assigned once in the static initializer below and shared by all instances.
 */
protected static Logger logger;
/**
 * When true, cells, compute nodes and ILOMs become targets even without an INCLUDE_IN_SYSTEM (or,
 * for cells, INCLUDEINCLUSTER) value of "TRUE".
 */
private boolean includeAllnodes = false;
/**
 * When true, an included cell or compute node with no ADMIN_NAME still gets a name, the
 * placeholder "cell[n]" or "compute[n]", where n is its 1-based position in the list.
 */
private boolean includeEmptySlots =true;
/**
 * Always one of "ERROR", "WARN" or "INFO", because setMessageLevel rejects anything else; it
 * decides which discovery message levels reach the output.
 */
private String messageLevel = "ERROR";
private String version = "";
/**
 * Static, so every instance shares one stopwatch; makeTargetsXml restarts it on entry and logs the
 * elapsed time near the end.
 */
private static Stopwatch watch = new Stopwatch();

/**
 * Passed through to TargetUtils.toXml on every serialization; it defaults to true.
 */
private boolean wrapMessagesCdata = true;

public ExadataTargetsImpl() {
  super();
}

static {
    logger = Logger.getLogger(ExadataTargetsImpl.class.getName());
}

public void setWrapMessagesCdata(boolean wrapMessagesCdata){
  this.wrapMessagesCdata = wrapMessagesCdata;
}

public boolean isWrapMessagesCdata(){
  return this.wrapMessagesCdata;
}


@Override
public void setIncludeAllnodes(boolean includeAllnodes) {
  this.includeAllnodes = includeAllnodes;
}

@Override
public boolean isIncludeAllnodes() {
  return includeAllnodes;
}

public void setIncludeEmptySlots(boolean includeEmptySlots){
  this.includeEmptySlots = includeEmptySlots;
}

public boolean isIncludeEmptySlots(){
  return includeEmptySlots;
}

@Override
public void setMessageLevel(String msgLevel) {
  if (msgLevel != null) {
    msgLevel = msgLevel.trim().toUpperCase();
    if ("ERROR".equals(msgLevel) || "WARN".equals(msgLevel) || "INFO".equals(msgLevel)) {
      this.messageLevel = msgLevel;
      return;
    }
  }
  // Reached for null as well as for unknown words; in both cases messageLevel is left as it was.
  logger.warning("Invalid messageLevel=" + msgLevel);
}
  
@Override
public String getMessageLevel(){
  return messageLevel;
}

@Override
public void setVersion(String version) {
  this.version = version;
}
  
@Override
public String getVersion(){
  return version;
}

@Override
public String makeTargetsXml(ExamanSystem examanSystem) {
    // Restarted on each call, so the time logged at the end covers only this call.
    watch.start();
    String domain = "";
    String discoverNodeShort = "";
    String cellDomain = "";
    String computeDomain = "";
    String ibSwitchDomain = "";
    String ipSwitchDomain = "";
    String kvmDomain = "";
    String pduDomain = "";
    // These per-rack collections are recreated at the top of each rack iteration. kvmList and
    // ipList hold only the last KVM or IP switch name seen, not a list.
    ArrayList<String> compList = new ArrayList<String>();
    ArrayList<String> compShortList = new ArrayList<String>();
    ArrayList<String> cellList = new ArrayList<String>();
    ArrayList<String> cellShortList = new ArrayList<String>();
    ArrayList<String> pduList = new ArrayList<String>();
    ArrayList<String> ilomList = new ArrayList<String>();
    ArrayList<String> ibList = new ArrayList<String>();
    String kvmList = "";
    String ipList = "";
    String assoc_target_name = "";
    String engSystem = "Exadata";

    int rackCount = 0;

    String BNP = "";
    String systemType = "";

    String rackTypeDesc = "";
    // Not reset per rack, so a rack whose model leaves these null inherits the previous rack's
    // value.
    int isDBLRA = 0;
    int isVirtualExadata = 0;

    // Holds the base name prefixes of racks already processed, so that a later rack with the same
    // prefix can be given a "#n" suffix.
    Set<String> uniqueBNPs = new HashSet<String>();

    ObjectFactory factory = new ObjectFactory();
    // One Targets document collects the entries of every rack. target, prop and the associate
    // instance are the "current" objects being filled, and they are replaced with fresh ones after
    // each component is added.
    Targets targets = factory.createTargets();
    Target target = factory.createTarget();
    Property prop = factory.createProperty();

    // Only the first rack is null-checked here; null racks at later positions are handled inside
    // the loop.
    if (examanSystem == null || examanSystem.getRacks() == null || examanSystem.getRacks().isEmpty() || examanSystem.getRacks().get(0) == null) {
        String errMsg = "ERROR: Critial issue with null rack or rack components.";
        String targetXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<Targets AGENT_TOKEN=\"AGENT_TOKEN\">\n<Error>" + errMsg + "</Error>" + "\n</Targets>";
        return targetXML;
    }


    // Kept so that, at the end of each rack, the DB machine target is added once for the whole
    // system rather than once per rack.
    rackCount = examanSystem.getRacks().size();
    logger.info("Creating targets xml for rackCount=" + rackCount);

    String rackNumber = "";
    String rackNumberKey = "";
    String rackNumberKeyHolder = "";
    String rackId = "";
    String targetsRackType = "";

    // Each rack is wrapped in its own try, so an exception in one rack leaves the targets already
    // added for it in place and still processes the remaining racks.
    for (int r = 0; r < examanSystem.getRacks().size(); r++) {
        try {
            RackType rack = examanSystem.getRacks().get(r);
            // 1-based rack number, used only in the exception log message.
            rackNumber = "" + (r + 1);

            

            // rackNumberKey is cleared so that the suffix held in rackNumberKeyHolder (for example
            // "#2" for the second rack) is applied only when the naming condition below selects
            // it.
            if (examanSystem.getRacks().size() > 0) {
                rackNumberKey = "";
                rackNumberKeyHolder = "#" + (r + 1);
            }
            compList = new ArrayList<String>();
            compShortList = new ArrayList<String>();
            cellList = new ArrayList<String>();
            cellShortList = new ArrayList<String>();
            pduList = new ArrayList<String>();
            ilomList = new ArrayList<String>();
            ibList = new ArrayList<String>();
            kvmList = "";
            ipList = "";
            // This return gives a plain error string, not XML, and drops everything built for
            // earlier racks.
            if (rack == null || rack.getComponents() == null) {
                String errMsg = "ERROR: Critial issue with null rack or rack components.";
                return errMsg;
            }


            // Falls back to deriving the prefix from the rack via TargetUtils when the model has
            // no base name prefix.
            BNP = rack.getBaseNamePrefix();
            if (StringUtils.isEmpty(BNP)) {
                ComponentsType comptmp = rack.getComponents();
                if (comptmp != null) {
                    BNP = TargetUtils.getBNP(rack);
                }
            }

            String discoverNode = "";
            systemType = rack.getSystemType();
            discoverNode = rack.getDiscoveredFrom();
            if (rack.getIsZDBLRA() != null) {
                isDBLRA = rack.getIsZDBLRA();
            }
            if (rack.getIsVirtualExadata() != null) {
                isVirtualExadata = rack.getIsVirtualExadata();
            }

            // An empty machine type is reported as the default rack type "EXADATA".
            if (StringUtils.isEmpty(rack.getRackMachineType())) {
                targetsRackType = "EXADATA";
            } else {
                targetsRackType = rack.getRackMachineType();
            }

            rackId = "";
            if (rack.getRackSerial() != null) {
                rackId = rack.getRackSerial();
                // A serial of "failed" counts as no serial.
                if (rackId != null && rackId.equals("failed")) {
                    rackId = "";
                }
            }

            if (StringUtils.isEmpty(rackId)) {
                // With no usable serial, the discovery host stands in as the rack id.
                rackId = discoverNode;
            }

 

            //Append the rack number to the name when neither BNP nor rackId is set,
            //when BNP is not set and rackId fell back to the discovery node,
            //or when the BNP was already seen and rackId fell back to the discovery node.
            if ((StringUtils.isEmpty(BNP) && StringUtils.isEmpty(rackId)) ||
                (StringUtils.isEmpty(BNP)  && discoverNode.equals(rackId)) ||
                (StringUtils.notEmpty(BNP) && uniqueBNPs.contains(BNP) && discoverNode.equals(rackId))) {
                // Example: a second rack with no prefix and no serial, discovered from host h1,
                // gets rackId "h1" and suffix "#2", giving the name "DB Machine  Rack h1#2".
                rackNumberKey = rackNumberKeyHolder;
            }
            // Added after the check, so the first rack with a given prefix never gets the suffix;
            // only later racks with the same prefix can.
            uniqueBNPs.add(BNP);
                        
            // This name is both the rack target's name and the target every component's
            // association points to. For example, prefix "dm01" and serial "AK1" give "DB Machine
            // dm01 Rack AK1".
            assoc_target_name = "DB Machine " + BNP + " Rack " + rackId + rackNumberKey;

     
            // A rack size of 0 is reported as 42 total slots.
            String rackSize = "" + rack.getRackSize();
            if (StringUtils.isEmpty(rackSize) || "0".equals(rackSize)) {
                rackSize = "42";
            }

            String RackSetup = "Full";
            String setupMachineName = rack.getSetupMachineName();
            if (StringUtils.notEmpty(setupMachineName)) {
                // The subtype is the second whitespace-separated word, so a setup name "X8-2 Half
                // Rack" yields "Half"; a single-word name keeps "Full".
                String[] split = setupMachineName.split("\\s");
                if (split != null && split.length > 1) {
                    RackSetup = split[1];
                }
            }

            // Uses the system type rather than the base name prefix, so two racks with different
            // prefixes but the same type, id and suffix share this id.
            String engineeredSystemId = "DB Machine " + systemType + " " + rackId + rackNumberKey;
            String Description = "";
            // Concatenating with "" turns a null name into the text "null", which is not empty, so
            // this block always runs. A one-word name then leaves RackSetup unchanged but still
            // sets Description.
            String machineName = rack.getMachineName() + "";
            if (StringUtils.notEmpty(machineName)) {
                String[] machine = machineName.split(" ");
                // When the machine name has at least three words, its second word, uppercased,
                // overrides the setup-derived subtype; "X8-2 Quarter Rack" gives "QUARTER".
                if (machine.length >= 3) {
                    RackSetup = machine[1].toUpperCase();
                }

                Description = BNP + " - Oracle " + systemType + " Rack " + rackId + rackNumberKey;
            }
    

            // Splits the discovery host into short host name and domain. The domain is appended
            // directly to component short names unless a component supplies its own DOMAIN
            // property.
            Hashtable<String, String> discMap = TargetUtils.getDiscoverHostDetails(discoverNode);
            domain = discMap.get("domain");
            discoverNodeShort = discMap.get("hostName");

            // Every component type starts each rack with the discovery domain. A DOMAIN override
            // found on one component then also applies to the later components of that type in the
            // same rack.
            cellDomain = domain;
            computeDomain = domain;
            ibSwitchDomain = domain;
            ipSwitchDomain = domain;
            kvmDomain = domain;
            pduDomain = domain;

            logger.info("#######################################################################\n");
            logger.info("        discoveredNode: " + discoverNode);
            logger.info("                domain: " + domain);
            logger.info("     discoverNodeShort: " + discoverNodeShort);

            logger.info("       includeAllNodes: " + isIncludeAllnodes());
            logger.info("     assoc_target_name: " + assoc_target_name);

            logger.info("\nBuilding targets.xml from Examan Schema for: " + rack.getDiscoveredFrom());
            ComponentsType comp = rack.getComponents();
            if (comp != null) {
                if (comp.getCellNodes() != null)
                    logger.info("Found " + comp.getCellNodes().size() + " cells");
                else {
                    logger.info("Found NULL comp.getCellNodes() cells");
                }
                if (comp.getComputeNodes() != null)
                    logger.info("Found " + comp.getComputeNodes().size() + " compute nodes");
                else {
                    logger.info("Found NULL comp.getComputeNodes() compute noades");
                }
                if (comp.getILOMs() != null)
                    logger.info("Found " + comp.getILOMs().size() + " iloms ==== TOTAL ( should match cell + compute )");
                else {
                    logger.info("Found NULL comp.getILOMs() ilom noades");
                }
                if (comp.getIbSwitches() != null)
                    logger.info("Found " + comp.getIbSwitches().size() + " ib switches, " + comp.getIpSwitches().size() + " CISCO,"+ comp.getPDUs().size() + " PDUs,"  + comp.getKVMs().size() + " KVMs");
                else {
                    logger.info("Found NULL comp.getIbSwitches() switch noades");
                }

            } else {
                logger.info("Major issue, no COMPONENTS found comp is null");
            }
            logger.info("#######################################################################\n");

            // A placeholder association; a component with no name property is added with this
            // empty instance.
            AssocTargetInstance associate = factory.createAssocTargetInstance();
            // The agent token is a fixed literal, set again for every rack.
            targets.setAGENTTOKEN("AGENT_TOKEN");

            // Counts every cell, included or not, so a placeholder name like "cell[3]" reflects
            // the cell's position in the model list.
            int cellCount = 0;
            
            // Two passes per cell. The first decides inclusion and the domain, so a DOMAIN
            // property listed after ADMIN_NAME still affects the name; the second builds the
            // target.
            for (int i = 0; i < comp.getCellNodes().size(); i++) {
                cellCount++;
                CellNodeType cell = new CellNodeType();
                cell = comp.getCellNodes().get(i);
                boolean includeInSystem = false;
                for (int j = 0; j < cell.getProperties().getProperty().size(); j++) {
                    PropertyType p = cell.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();
                    // Cells accept either flag name, and the value must be exactly "TRUE"; the
                    // comparison is case-sensitive.
                    if (((name.equals("INCLUDE_IN_SYSTEM")) || (name.equals("INCLUDEINCLUSTER"))) && (value.equals("TRUE"))) {
                        includeInSystem = true;
                    }
                    else if (name.equals("DOMAIN")) {
                        if (StringUtils.notEmpty(value)) {
                            logger.info("Setting Cell domain: " + domain);
                            cellDomain = "." + value;
                        }
                    }
                }
                if (includeInSystem || includeAllnodes) {
                    for (int j = 0; j < cell.getProperties().getProperty().size(); j++) {
                        PropertyType p = cell.getProperties().getProperty().get(j);
                        String name = p.getNAME();
                        String value = p.getVALUE();
                        // The full name (short name plus domain) names the target and goes to the
                        // grid's cell list. The short name is kept so that ILOMs whose names start
                        // with it can be left out below.
                        if (name.equals("ADMIN_NAME")) {
                            target.setTYPE(ExadataConstants.ExadataNode.CELL.target_type);
                            target.setNAME(value + cellDomain);
                            cellList.add(value + cellDomain);
                            cellShortList.add(value);
                            associate = TargetUtils.createAssociate((value + cellDomain), assoc_target_name, ExadataConstants.ExadataNode.CELL.target_type);

                        }

                        // Only properties with an entry under "cell."+name in the translation map
                        // are copied, with their values passed through updateValueTo. replaceAll
                        // treats its pattern as a regular expression, so the dot in "cell."
                        // matches any character.
                        String translate = ExadataConstants.exadataTargetsMap.get("cell." + name);
                        if (StringUtils.notEmpty(translate)) {
                            prop = factory.createProperty();
                            value = TargetUtils.updateValueTo(translate, value);
                            prop.setVALUE(value);
                            prop.setNAME(translate.replaceAll("cell.", ""));
                            target.getProperty().add(prop);

                        }


                    }

                    // Added even when no ADMIN_NAME was seen, in which case this is the empty
                    // placeholder association.
                    target.getAssocTargetInstance().add(associate);
                    // With includeEmptySlots false, a cell without ADMIN_NAME is still added
                    // below, but with no name.
                    if(target.getNAME()==null && isIncludeEmptySlots()){
                      target.setTYPE(ExadataConstants.ExadataNode.CELL.target_type);
                      target.setNAME("cell[" + cellCount + "]");
                    }
                    targets.getTarget().add(target);
                }
                // Fresh objects for the next cell, whether or not this one was added, so no
                // properties carry over.
                target = factory.createTarget();
                prop = factory.createProperty();
                associate = factory.createAssocTargetInstance();
            }
            int computeCount = 0;
            // Same two-pass pattern as the cells, but compute nodes recognize only
            // INCLUDE_IN_SYSTEM.
            for (int i = 0; i < comp.getComputeNodes().size(); i++) {
                computeCount++;

                ComputeNodeType compute = new ComputeNodeType();
                compute = comp.getComputeNodes().get(i);
                boolean includeInSystem = false;
                for (int j = 0; j < compute.getProperties().getProperty().size(); j++) {
                    PropertyType p = compute.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();
                    if (name.equals("INCLUDE_IN_SYSTEM") && (value.equals("TRUE"))) {
                        includeInSystem = true;
                    }
                    else if (name.equals("DOMAIN")) {
                        if (StringUtils.notEmpty(value)) {
                            logger.info("Setting Compute domain: " + domain);
                            computeDomain = "." + value;
                        }
                    }
                }
                if (includeInSystem || includeAllnodes) {

                    for (int j = 0; j < compute.getProperties().getProperty().size(); j++) {
                        PropertyType p = compute.getProperties().getProperty().get(j);
                        String name = p.getNAME();
                        String value = p.getVALUE();
                        String translate = ExadataConstants.exadataTargetsMap.get("compute." + name);
                        if (name.equals("ADMIN_NAME")) {

                            target.setTYPE(ExadataConstants.ExadataNode.COMPUTE.target_type);
                            target.setNAME(value + computeDomain);
                            compList.add(value + computeDomain);
                            compShortList.add(value);
                            associate = TargetUtils.createAssociate(value + computeDomain, assoc_target_name, ExadataConstants.ExadataNode.COMPUTE.target_type);
                        }
                        if (StringUtils.notEmpty(translate)) {
                            prop = factory.createProperty();;
                            // The ClientHostname property gets the fully qualified host name
                            // directly, instead of a value converted by updateValueTo.
                            if("ClientHostname".equals(translate)){
                              prop.setVALUE(value + computeDomain);
                            }else{
                              value = TargetUtils.updateValueTo(translate, value);
                              prop.setVALUE(value);
                            }
                            prop.setNAME(translate.replaceAll("compute.", ""));
                            target.getProperty().add(prop);
                        }
                    }
 
                    target.getAssocTargetInstance().add(associate);
                    
                    if(target.getNAME()==null && isIncludeEmptySlots()){
                        target.setTYPE(ExadataConstants.ExadataNode.COMPUTE.target_type);
                        target.setNAME("compute[" + computeCount + "]");
                    }

                    targets.getTarget().add(target);
                }
                target = factory.createTarget();
                prop = factory.createProperty();
                associate = factory.createAssocTargetInstance();
            }

            // ILOMs have a single pass that builds the target, then a second pass that only
            // decides inclusion. Cell ILOMs are discarded inside the first pass.
            boolean skipEmptyIlom = false;
            for (int i = 0; i < comp.getILOMs().size(); i++) {
                String ilomName = "";
                String ilomType = "";
                boolean skipCellIlom = false;
                skipEmptyIlom = false;
                ILOMType ilom = new ILOMType();
                ilom = comp.getILOMs().get(i);

                for (int j = 0; j < ilom.getProperties().getProperty().size(); j++) {
                    PropertyType p = ilom.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();

                    // Null values become empty and everything is trimmed, so the name and prefix
                    // comparisons below work on clean text.
                    if(value==null || StringUtils.isEmpty(value)){
                      value = "";
                    }
                    value = value.trim();
                    name = name.trim();

                    if (name.equals("ILOM_NAME")) {
                        target.setTYPE(ExadataConstants.ExadataNode.ILOM.target_type);
                        // ILOM names take the current compute domain, not a domain of their own; a
                        // DOMAIN property on an ILOM is not used for the name.
                        target.setNAME(value + computeDomain);
                        ilomName = value + computeDomain;
                        if(StringUtils.isEmpty(value)){
                          skipEmptyIlom = true;
                        }
                        
                        // ILOMs belonging to a cell are not reported as targets
                        for (String cellShortName : cellShortList) {
                            // Prefix match against cell short names: an ILOM named "cel01-ilom" is
                            // dropped when a cell "cel01" was included.
                            if (value.startsWith(cellShortName)) {
                                skipCellIlom = true;
                                break;
                            }
                        }
                        // The partially built target is thrown away. The break ends the property
                        // scan, and skipCellIlom keeps the ILOM out of the inclusion stage.
                        if (skipCellIlom) {
                            target = factory.createTarget();
                            prop = factory.createProperty();
                            associate = factory.createAssocTargetInstance();
                            break;
                        }
                        associate = TargetUtils.createAssociate(ilomName, assoc_target_name, ExadataConstants.ExadataNode.ILOM.target_type);

                    } else if (name.equals("ILOM_TYPE")) {
                        ilomType = value;
                    }

                    // Every ILOM property, including ILOM_NAME itself, is looked up under
                    // "ilom."+name; ServerTargetName receives the domain-qualified value.
                    prop = factory.createProperty();
                    String translate = ExadataConstants.exadataTargetsMap.get("ilom." + name);
                    if (StringUtils.notEmpty(translate)) {
                        if("ServerTargetName".equals(translate)){
                          prop.setVALUE(value + computeDomain);
                        }else {
                          value = TargetUtils.updateValueTo(translate, value);
                          prop.setVALUE(value);
                        }                  
                        prop.setNAME(translate.replaceAll("ilom.", ""));
                        target.getProperty().add(prop);
                    }
                    
                   
                }
                if (!skipCellIlom) {
                    boolean includeInSystem = false;

                    for (int j = 0; j < ilom.getProperties().getProperty().size(); j++) {
                        PropertyType p = ilom.getProperties().getProperty().get(j);
                        String name = p.getNAME();
                        String value = p.getVALUE();

                        if (name.equals("INCLUDE_IN_SYSTEM") && (value.equals("TRUE"))) {
                            includeInSystem = true;
                            break;
                        }
                    }
                    if (includeInSystem || includeAllnodes) {
                        prop = factory.createProperty();;
                        // Monitoring reaches the ILOM over SSH on port 22 at its domain-qualified
                        // name.
                        prop.setVALUE("ilom-ssh://" + ilomName + ":22");
                        prop.setNAME("dispatch.url");
                        target.getProperty().add(prop);
                        target.getAssocTargetInstance().add(associate);
                        // Only ILOMs with no type or type "compute", with a non-empty name and a
                        // target name, are emitted. An ILOM with no ILOM_NAME property has a null
                        // name and is dropped.
                        if ((StringUtils.isEmpty(ilomType) || (ilomType.equals("compute") && !skipCellIlom)) && !skipEmptyIlom && target.getNAME() != null) {
                          targets.getTarget().add(target);
                        }
                    }
                    // Reset happens for every non-cell ILOM; the cell-ILOM branch above already
                    // reset its own objects.
                    target = factory.createTarget();
                    prop = factory.createProperty();
                    associate = factory.createAssocTargetInstance();

                }

            }


            // IP switches have no inclusion flag, so every switch in the model becomes a target.
            // The first pass stops at the first non-empty DOMAIN.
            for (int i = 0; i < comp.getIpSwitches().size(); i++) {
                IPSwitchType ipswitch = new IPSwitchType();
                ipswitch = comp.getIpSwitches().get(i);

                for (int j = 0; j < ipswitch.getProperties().getProperty().size(); j++) {
                    PropertyType p = ipswitch.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();

                    if (name.equals("DOMAIN")) {
                        if (StringUtils.notEmpty(value)) {
                            logger.info("Setting IP Switch domain: " + value);
                            ipSwitchDomain = "." + value;
                            break;
                        }
                    }
                }

                for (int j = 0; j < ipswitch.getProperties().getProperty().size(); j++) {
                    PropertyType p = ipswitch.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();

                    // Either hostname property names the switch. If both are present, the later
                    // one sets the name and each one adds its own dispatch.url property.
                    if (name.equals("ITEM_HOSTNAME") || name.equals("ADMIN_NAME")) {

                        target.setTYPE(ExadataConstants.ExadataNode.IP.target_type);
                        target.setNAME(value + ipSwitchDomain);
                        // ipList uses the discovery domain, not the switch's DOMAIN override.
                        ipList = value + domain;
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
                }
                
                target.getAssocTargetInstance().add(associate);
                // Added even without a hostname property, in which case the target has no name.
                targets.getTarget().add(target);

                target = factory.createTarget();
                prop = factory.createProperty();
                associate = factory.createAssocTargetInstance();
            }
            // IB switches are added only when ADMIN_NAME is present and non-empty; ITEM_HOSTNAME
            // is not used to name them.
            for (int i = 0; i < comp.getIbSwitches().size(); i++) {
                IBSwitchType ibswitch = new IBSwitchType();
                ibswitch = comp.getIbSwitches().get(i);
                for (int j = 0; j < ibswitch.getProperties().getProperty().size(); j++) {
                    PropertyType p = ibswitch.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();

                    if (name.equals("DOMAIN")) {
                        if (StringUtils.notEmpty(value)) {
                            logger.info("Setting ibSwitch domain: " + value);
                            ibSwitchDomain = "." + value;
                            break;
                        }
                    }
                }
                String validSwitchHostName = "";
                for (int j = 0; j < ibswitch.getProperties().getProperty().size(); j++) {
                    PropertyType p = ibswitch.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();

                    if (name.equals("ADMIN_NAME")) {
                        // The parent type is set only for IB switches among all component types.
                        target.setPARENTTYPE("oracle_si_netswitch");
                        target.setTYPE(ExadataConstants.ExadataNode.IB.target_type);
                        validSwitchHostName = value;
                        target.setNAME(value + ibSwitchDomain);
                        // Short names are recorded here, without the domain.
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

                }

                target.getAssocTargetInstance().add(associate);
                
                if (StringUtils.notEmpty(validSwitchHostName)) {
                  targets.getTarget().add(target);
                }

                target = factory.createTarget();
                prop = factory.createProperty();
                associate = factory.createAssocTargetInstance();
            }

            for (int i = 0; i < comp.getPDUs().size(); i++) {
                PDUType pdu = new PDUType();
                pdu = comp.getPDUs().get(i);

                String pdu_name = "";
                String mac_addr = "";

                for (int j = 0; j < pdu.getProperties().getProperty().size(); j++) {
                    PropertyType p = pdu.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();

                    if (name.equals("DOMAIN")) {
                        if (StringUtils.notEmpty(value)) {
                            logger.info("Setting pduDomain: " + value);
                            pduDomain = "." + value;
                            break;
                        }
                    }
                }

                for (int j = 0; j < pdu.getProperties().getProperty().size(); j++) {
                    PropertyType p = pdu.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();



                    // Either hostname property names the PDU; the last one encountered wins.
                    if (name.equals("ITEM_HOSTNAME") || name.equals("ADMIN_NAME")) {
                        associate = TargetUtils.createAssociate(value + pduDomain, assoc_target_name, ExadataConstants.ExadataNode.PDU.target_type);
                        pdu_name = value + pduDomain;
                        target.setTYPE(ExadataConstants.ExadataNode.PDU.target_type);
                        target.setNAME(pdu_name);
                    }

                    else if (name.equals("MAC_ADDRESS")) {
                        mac_addr = value;
                    }
                    prop = factory.createProperty();
                    String translate = ExadataConstants.exadataTargetsMap.get("pdu." + name);
                    if (StringUtils.notEmpty(translate)) {
                        prop.setVALUE(value);
                        prop.setNAME(translate.replaceAll("pdu.", ""));
                        target.getProperty().add(prop);
                    }
                }
               
                prop = factory.createProperty();
                // PDUs are monitored over HTTP at the domain-qualified name collected above.
                prop.setVALUE("http://" + pdu_name);
                prop.setNAME("dispatch.url");
                target.getProperty().add(prop);

                target.getAssocTargetInstance().add(associate);
                targets.getTarget().add(target);
                target = factory.createTarget();
                prop = factory.createProperty();
                associate = factory.createAssocTargetInstance();
            }


            // Every KVM becomes a target, with the same DOMAIN-first pattern as the switches.
            for (int i = 0; i < comp.getKVMs().size(); i++) {
                KVMType kvm = new KVMType();
                kvm = comp.getKVMs().get(i);

                for (int j = 0; j < kvm.getProperties().getProperty().size(); j++) {
                    PropertyType p = kvm.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();

                    if (name.equals("DOMAIN")) {
                        if (StringUtils.notEmpty(value)) {
                            logger.info("Setting kvmDomain: " + value);
                            kvmDomain = "." + value;
                            break;
                        }
                    }
                }

                for (int j = 0; j < kvm.getProperties().getProperty().size(); j++) {
                    PropertyType p = kvm.getProperties().getProperty().get(j);
                    String name = p.getNAME();
                    String value = p.getVALUE();
                    if (name.equals("ITEM_HOSTNAME") || name.equals("ADMIN_NAME")) {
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

                target.getAssocTargetInstance().add(associate);
                targets.getTarget().add(target);
                target = factory.createTarget();
                prop = factory.createProperty();
                associate = factory.createAssocTargetInstance();
            }


            // Identifies the grid and DB machine targets. For example, prefix "dm01" with compute
            // domain ".dom" gives "dm01.dom", where computeDomain is the last compute DOMAIN
            // override or the discovery domain.
            String INSTANCEID = BNP + computeDomain;

            // Grid target: records the discovery host and associates every included cell, by full
            // name, with the rack.
            target = factory.createTarget();
            prop = factory.createProperty();
            associate = factory.createAssocTargetInstance();
            target.setTYPE("oracle_exadata_grid");
            target.setNAME("Exadata Grid " + INSTANCEID);
            prop = factory.createProperty();
            prop.setVALUE(discoverNode);
            prop.setNAME("DBMachineID");
            target.getProperty().add(prop);

            for (String node : cellList) {
                associate = TargetUtils.createAssociate(node, assoc_target_name, ExadataConstants.ExadataNode.CELL.target_type);
                target.getAssocTargetInstance().add(associate);
                // A fresh instance per cell keeps each association a distinct object in the list.
                associate = factory.createAssocTargetInstance();
            }

            targets.getTarget().add(target);


            // Rack target: its name is assoc_target_name, which is what every component
            // association above refers to.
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

            prop = factory.createProperty();
            prop.setVALUE(RackSetup);
            prop.setNAME("RackSubtype");
            target.getProperty().add(prop);

            prop = factory.createProperty();
            prop.setVALUE(rackSize);
            prop.setNAME("TotalSlots");
            target.getProperty().add(prop);

            targets.getTarget().add(target);


            // DB machine target: it carries the prefix-based id and the two flags, printed as
            // text.
            target = factory.createTarget();
            prop = factory.createProperty();
            associate = factory.createAssocTargetInstance();
            target.setTYPE("oracle_dbmachine");
            target.setNAME("DB Machine " + INSTANCEID);

            prop = factory.createProperty();
            prop.setVALUE(BNP + computeDomain);
            prop.setNAME("DBMachineID");
            target.getProperty().add(prop);

            prop = factory.createProperty();
            prop.setVALUE(isDBLRA + "");
            prop.setNAME("IsDBLRA");
            target.getProperty().add(prop);

            prop = factory.createProperty();
            prop.setVALUE(isVirtualExadata + "");
            prop.setNAME("IsVirtualExadata");
            target.getProperty().add(prop);

            // A new factory is used from here on, including for the DiscoveryWarning after the
            // loop.
            factory = new ObjectFactory();
            // With several racks, only the first rack's DB machine target is added. If rack 0
            // failed before this point, none is added at all.
            if (rackCount == 1)
                targets.getTarget().add(target);
            else if (rackCount > 1 && r == 0)
                targets.getTarget().add(target);
            target = factory.createTarget();
            prop = factory.createProperty();
            associate = factory.createAssocTargetInstance();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "makeTargetsXml for each rack#: " + rackNumber + " e=" + e.toString());
        }
    }
    
    try {
        // Messages come only from the first rack, whatever the rack count.
        List<MessageType> msgLst = examanSystem.getRacks().get(0).getMessage();
        if (!msgLst.isEmpty()) {
            DiscoveryWarning discoveryWarnings = factory.createDiscoveryWarning();
            discoveryWarnings.setDISCOVERYSCRIPT("dbmDiscovery.pl");

            // ERROR is always reported; "WARN" adds WARN, and "INFO" adds both WARN and INFO.
            List<MessageLevelValues> msgLevels = new ArrayList<MessageLevelValues>();
            msgLevels.add(MessageLevelValues.ERROR);
            if("WARN".equals(messageLevel)){
              msgLevels.add(MessageLevelValues.WARN);
            }
            if("INFO".equals(messageLevel)){
              msgLevels.add(MessageLevelValues.WARN);
              msgLevels.add(MessageLevelValues.INFO);
            }

            Set<String> problems = new HashSet<String>();
            int msgCount=0;
            for (Iterator<MessageType> it = msgLst.iterator(); it.hasNext(); ) {
                MessageType examanMsg = it.next();
                String problemText = examanMsg.getProblem();
                //Avoid duplicate problem messages
                if(problems.contains(problemText)){
                  continue;
                }
                problems.add(problemText);
                
                if(msgLevels.contains(examanMsg.getLevel())){
                  msgCount++;
                  discoveryWarnings.getMessage().add(Convenience.convertExamanMessageToTargetMessage(examanMsg));
                }  
            }
            
            // The warning block is attached only when at least one message passed the filter.
            if(msgCount>0){
              targets.setDiscoveryWarning(discoveryWarnings);              
            }
        }
        // The elapsed time is logged only when the message step completes without an exception.
        logger.info("makeTargetsXml End [Time taken " + watch.getElapsedMsecString() + " milliseconds]");
    } catch (Exception e) {
        // A failure while collecting messages is only logged; the targets built so far are still
        // serialized.
        logger.log(Level.SEVERE, "makeTargetsXml adding messages e=" + e.toString());
    }

    return toXml(targets);
}

@Override
public String toXml(Targets targets) {
  // Serialization is delegated to TargetUtils, with the current CDATA flag controlling how message
  // text is wrapped.
  return TargetUtils.toXml(targets, isWrapMessagesCdata());
}

}
