/*
 * Works out rack slot positions and heights for rack components from a discovered machine-name
 * string and a CSV cabling table read from the classpath. The constructor sets fixed slots for the
 * KVM and IP switch for each model, then turns the name into the rack-type prefix used to pick CSV
 * rows. loadIbNetworkCablingTables must run before the set and find methods, because they all scan
 * the cable map it fills and find nothing while it is empty. IB switch slots are chosen by pairing
 * a switch with a neighbour through its port maps and comparing the last IP octets of the two.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.component.IBFabricImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.IBNetworkCable;
import oracle.sysman.gcagent.addon.examan.discover.component.IBSwitchComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.IBSwitchConnectorImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.model.MessageLevelValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageSysTypeValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.model.java.IBSwitchConnector;
import oracle.sysman.gcagent.addon.examan.model.java.ServerComponent;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class RackLocationUtil {

   protected static Logger logger = Logger.getLogger(RackLocationUtil.class.getName());

    /**
     * Read through the class loader, so it must be on the classpath; only rows whose text starts
     * with systemType are kept from it.
     */
    private static final String NETWORK_IB_CABLE_RACKS_FILE = "ESRacksIBPorts.csv";

    /**
     * Holds the raw machine name during the slot-override tests, then the CSV rack-type prefix, or
     * an error text when the name is empty.
     */
    private String systemType = "unknown";

    /*
     * A known location map, assigns known Integer values to these location types:
     * String:        description:
     * "KVM_SLOT_LOC" KVM slot location and
     * "KVM_SLOT_HT"  KVM slot height;
     * "IPSW_SLOT_LOC" IP switch slot location and
     * "IPSW_SLOT_HT"  IP switch slot height;
     */
    private Map<String,IBNetworkCable> ibNetworkCableMap = new Hashtable<String, IBNetworkCable>();
    /**
     * The cable map above is keyed by IBNetworkCable.getKey() and keeps the first row seen for
     * each key. In this map a missing key means that part is absent on the model, and a lookup for
     * it returns null.
     */
    private Map<String, Integer>     knownLocationMap = new Hashtable<String, Integer>();

    /**
     * Private constructor; instances are created with a discovered machine name.
     */
    private RackLocationUtil() {
    }

    /**
     * Creates a RackLocationUtil object.
     * @param discoveredMachineName
     */
    public RackLocationUtil(String discoveredMachineName) {
        this();
        // The contains tests below dereference this value, so the constructor needs a non-null
        // name; the notEmpty check further down only catches the empty string.
        systemType = discoveredMachineName;

        // these are the default values
        knownLocationMap.put("KVM_SLOT_LOC",     22);
        // The branches below form one else-if chain, so only the first match changes these
        // defaults. For example "X5-8 Full Rack" matches the first branch and ends with
        // IPSW_SLOT_LOC 22, IPSW_SLOT_HT 1 and no KVM keys.
        knownLocationMap.put("IPSW_SLOT_LOC",    21);
        knownLocationMap.put("KVM_SLOT_HT",       2);
        knownLocationMap.put("IPSW_SLOT_HT",      1);

        // These are substring tests, so any name containing one of these tokens anywhere takes
        // this branch before the later ones are tried.
        if ( systemType.contains("X2-8") || systemType.contains("X3-8")
                || systemType.contains("X4-8") || systemType.contains("X5-8") || systemType.contains("X7-8")) {
             knownLocationMap.put("IPSW_SLOT_LOC",  22);
             knownLocationMap.remove("KVM_SLOT_LOC");
             knownLocationMap.remove("KVM_SLOT_HT");
        }

        else  if ( systemType.contains("X6-2") || systemType.contains("X7-2")) {
            // remove the nonexistent KVM
            knownLocationMap.remove("KVM_SLOT_LOC");
            knownLocationMap.remove("KVM_SLOT_HT");
       }

       else // for T4, M7 and M8 machines
       if ( systemType.contains("T4") || systemType.contains("M7") || systemType.contains("M8") ) {
           // Only the KVM location is removed here and KVM_SLOT_HT stays at 2, so a "kvm"
           // component on these models gets a null position and a height of 2.
           knownLocationMap.put("IPSW_SLOT_LOC", 19);
           knownLocationMap.remove("KVM_SLOT_LOC");
       }
       else
       if ( systemType.contains("T5") ) {
           // Same as the T4/M7/M8 case, but the IP switch sits at slot 27.
           knownLocationMap.put("IPSW_SLOT_LOC", 27);
           knownLocationMap.remove("KVM_SLOT_LOC");
       }else if (systemType.contains("M6-32")) {
           // M6-32 keeps the default IP switch slot of 21 with height 1 and loses only the KVM
           // location.
           knownLocationMap.remove("KVM_SLOT_LOC");
       }

       // Second step: turn the name into the rack-type text that starts the matching CSV rows. A
       // non-empty name that matches no branch keeps its raw value and is used as the prefix
       // unchanged.
       if (StringUtils.notEmpty(discoveredMachineName)) {
           // map the systemType to the rack type names used in ESRacksIBPorts.csv
           if (discoveredMachineName.startsWith("T4")) {
               // startsWith is used for T4, T5, M6 and M7, so these tokens must lead the name,
               // while the M8 tests below accept the token anywhere.
               systemType = "T4-4 Full Rack";
           }
           else if (discoveredMachineName.startsWith("T5")) {
               systemType = "T5-8 Full Rack";
           }
           else if (discoveredMachineName.startsWith("M6")) {
               systemType = "M6-32";
           }
           else if (discoveredMachineName.startsWith("M7")) {
               systemType = "M7-8";
           }
           else if ((discoveredMachineName.contains("1 M8") || discoveredMachineName.contains("M8")) && !discoveredMachineName.contains("2 M8")) {
               // Any non-empty name containing "M8" but not "2 M8" that did not start with T4, T5,
               // M6 or M7 ends here.
               systemType = "1-M8-11";
           }
           else if (discoveredMachineName.contains("2 M8")) {
               systemType = "2-M8-6";
           }
           else if (discoveredMachineName.equalsIgnoreCase("X5-2 Full Rack")
            		|| discoveredMachineName.equalsIgnoreCase("X5-2 Half Rack")
            		|| discoveredMachineName.equalsIgnoreCase("X5-2 Quarter Rack")) {
                // The comparison ignores case. Full, half and quarter X5-2 racks all read the
                // "X4-2 Full Rack" rows, as do the X6-2 and X4-2 sizes below.
                systemType = "X4-2 Full Rack";
           }
           else if (discoveredMachineName.equalsIgnoreCase("X6-2 Full Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X6-2 Half Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X6-2 Quarter Rack")) {
               systemType = "X4-2 Full Rack";
           }
           else if (discoveredMachineName.equalsIgnoreCase("X2-2 Full Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X2-2 Half Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X2-2 Quarter Rack")) {
               systemType = "X2-2 Full Rack";
           }
           else if (discoveredMachineName.equalsIgnoreCase("X3-2 Full Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X3-2 Half Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X3-2 Quarter Rack")) {
               systemType = "X3-2 Full Rack";
           }
           else if (discoveredMachineName.equalsIgnoreCase("X4-2 Full Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X4-2 Half Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X4-2 Quarter Rack")) {
               systemType = "X4-2 Full Rack";
           }
           else if (discoveredMachineName.equalsIgnoreCase("X2-8 Full Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X2-8 Half Rack")) {
               systemType = "X2-8 Full Rack";
           }
           else if (discoveredMachineName.equalsIgnoreCase("X3-8 Full Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X4-8 Full Rack")) {
               // The name is kept as given, including its case, and the later prefix test is
               // case-sensitive. So "x3-8 full rack" passes this check but only matches rows
               // starting with that exact lowercase text.
               systemType = discoveredMachineName;
           }
           else if (discoveredMachineName.equalsIgnoreCase("X5-8 Full Rack")) {
               systemType = "X4-8 Full Rack";
           }
           else if (discoveredMachineName.equalsIgnoreCase("X2-2 Expansion Full Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X2-2 Expansion Half Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X2-2 Expansion Quarter Rack")) {
               // Every X2-2 expansion size shares one set of expansion cabling rows.
               systemType =  "Expansion X2-2 Full Rack";
           }
           else if (discoveredMachineName.equalsIgnoreCase("X3-2 Expansion Full Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X3-2 Expansion Half Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X3-2 Expansion Quarter Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X4-2 Expansion Full Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X4-2 Expansion Half Rack")
        		|| discoveredMachineName.equalsIgnoreCase("X4-2 Expansion Quarter Rack")) {
               // X3-2 and X4-2 expansion racks of every size share one set of cabling rows.
               systemType =  "Expansion X3-2 or X4-2 Full Rack";
           }
       }
       else {
           // With an empty name this text becomes the row-prefix filter.
           systemType = "ERROR: No dynamic system type available.";
       }

    }

    public Map<String, Integer> getKnownLocationMap() {
        // Returns the live map, so changes made by the caller change the slots this object
        // assigns.
        return knownLocationMap;
    }


    public Map<String, IBNetworkCable> getIbNetworkCableMap() {
        // Returns the live map that loadIbNetworkCablingTables fills and the set and find methods
        // scan.
        return ibNetworkCableMap;
    }


    /**
     * Loads the network IBCable mappings for the system
     */
    public void loadIbNetworkCablingTables(Map<String, Integer> connectorToSwitchPortMap, List<MessageType> messages) {

        // Works in two passes: the first collects the raw rows for this rack type, and the second
        // parses each row into an IBNetworkCable.
        List<String> ibPortsTable = new ArrayList<String>();
        try {
       	 	// If the read throws IOException, the catch adds a WARN message and parsing still runs
       	 	// on any rows read before the failure.
       	 	try (InputStream is =  RackLocationUtil.class.getClassLoader().getResourceAsStream(NETWORK_IB_CABLE_RACKS_FILE);
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                    BufferedReader br = new BufferedReader(isr)) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // Rows that are blank or start with '#' are skipped. The prefix test also accepts
                // any row whose rack type only begins with systemType, so "X4-2 Full Rack" would
                // also match a longer type name that starts with it.
                if (line.trim().length() > 0 && ! line.startsWith("#") && line.startsWith(systemType)) {
                    ibPortsTable.add(line);
                }
            }
            }
        } catch (IOException ex) {
        	// Problem and solution texts are looked up under this code; the solution text is given
        	// the resource file name.
        	String code = "EXM-4007";
	        String prob = (ErrorMessageHandler.getErrorMessage(code + ".problem", null));
	        String sol = (ErrorMessageHandler.getErrorMessage(code + ".solution", new Object[] {NETWORK_IB_CABLE_RACKS_FILE}));
	        MessageType exmnMsg = new MessageTypeWrapper(
            		code,
            		MessageLevelValues.WARN,
            		MessageSysTypeValues.EXAMAN,
            		null,
            		MessageStatusValues.UNKNOWN,
            		null,
            		prob,
            		sol,
            		null,
            		null
            	);
            ((MessageTypeWrapper)exmnMsg).setRawMessageFromException(ex);
            // The caller must pass a non-null list, because the warning is appended to it.
            messages.add(exmnMsg);
        }

        StringBuilder badLines = new StringBuilder();
        for ( int i = 0; i < ibPortsTable.size(); i++ ) {
            String line = ibPortsTable.get(i);
            // A plain comma split with no quoting: 0 rack type, 1 from U, 2 from physical port, 3
            // to U, 4 height, 5 equipment type, 6 to port, 7 cable description, optional 8 rack
            // number. A comma inside a field shifts all the later columns.
            String[] rack_comp = line.split("[,]");
            if ( rack_comp.length < 8 ) {
                badLines.append("\nLINE->" + line);
                logger.info("<8 BAD: " + line);
                continue; // skip any line with less than 8 fields
            }

            // Only field 3 is checked for the U prefix. A bad field 1 fails inside parseInt and is
            // logged by the catch below, which skips only that row.
            if ( ! rack_comp[3].trim().startsWith("U") ) {
                badLines.append("\nLINE->" + line);
                logger.info("no U{x} in the line [3] BAD: " + line);
                continue; // skip any line that does not have UXX in field 3
            }
            try {
                IBNetworkCable ibnc = new IBNetworkCable();
                ibnc.setRack_Type(rack_comp[0].trim());
                ibnc.setFrom_Rack(Integer.parseInt(rack_comp[1].trim().substring(1))); // skip the initial "U"
                String pPort = rack_comp[2].trim();
                ibnc.setFrom_Physical_Port(pPort);
                // The from-switch port is set only when the connector map knows the physical port;
                // otherwise the cable keeps whatever value IBNetworkCable starts with.
                if (connectorToSwitchPortMap.get(pPort) != null) {
                    ibnc.setFrom_Switch_Port(connectorToSwitchPortMap.get(pPort));
                }
                ibnc.setTo_Rack(Integer.parseInt(rack_comp[3].trim().substring(1))); // skip the initial "U"
                ibnc.setRack_Height(Integer.parseInt(rack_comp[4].trim()));
                ibnc.setEquipment_Type(rack_comp[5].trim());
                pPort = rack_comp[6].trim();
                ibnc.setTo_Physical_Port_Desc(pPort);
                // Look for last char of the Physical Port
                char lastChar = pPort.charAt(pPort.length() - 1);
                // If last char is A or B, get corresponding SW num, else set from the digit
                if ( lastChar == 'A' || lastChar == 'B' ) {
                    // Ports ending in A or B are resolved through the connector map. Any other
                    // port uses only its last digit, so a port text ending "12" gives 2. An empty
                    // port text throws at charAt and the row is skipped.
                    if (connectorToSwitchPortMap.get(pPort) != null) {
                        ibnc.setTo_Physical_Port(connectorToSwitchPortMap.get(pPort));
                    }
                }
                else
                if ( Character.isDigit(lastChar) ) { // it should always be a digit but validate anyway
                    ibnc.setTo_Physical_Port(Character.getNumericValue(lastChar));
                }
                ibnc.setCable_Description(rack_comp[7].trim());
                // Exactly nine fields sets the rack number; with ten or more fields it is not set.
                if ( rack_comp.length == 9 ) { // if available...
                    ibnc.setRack_Number(rack_comp[8].trim());
                }

                // save the cable
                String key = ibnc.getKey();
                // When keys repeat, the first row kept wins and each later duplicate is only
                // logged.
                if (ibNetworkCableMap.get(key) != null) {
                    logger.info(i + ". key=" + key + " already in the map.\n" + ibNetworkCableMap.get(key) + "\nTrying to add\n" + ibnc);
                }
                else {
                    ibNetworkCableMap.put(key, ibnc);
                }
            } catch ( Exception ex ) {
                // Any parse failure logs the row with its exception and moves on to the next row.
                logger.log(Level.SEVERE, "ERROR:" + ex.getLocalizedMessage() + "\nLINE=" + line, ex);
            }
        } // end for all lines in the IB Ports file
        // All skipped short or malformed rows are reported together in one log entry.
        if ( badLines.length() > 0 ) {
            logger.info("Bad line in " + NETWORK_IB_CABLE_RACKS_FILE + badLines.toString());
        }
    }

    /**
     * Get the rack position in U value of an IB switch from the list of IB switch data
     * @param ibsw
     * @param ibswList
     * @return true if it is set with a value, false otherwise
     */
    public boolean setIBSwitchRackPosition(IBSwitchComponentImpl ibsw, List<IBSwitchComponentImpl> ibswList) {

        // The IP must contain a dot because its last octet is parsed later to break the tie
        // between the two switches.
        if (StringUtils.isEmpty(ibsw.getIpAddress()) || !ibsw.getIpAddress().contains(".")) {
            logger.severe("IB switch " + ibsw.getHostname() + " does not have an IP Address. \n" + ibsw.toXML());
            return false;
        }

        String connStr = ibsw.getConnectedSwitches();
        // The IB switch can connect to more than one switch. Follow the pattern to connect to different switch hosts
        // "<destination host1>-PORTMAP-<from switch port>:<to switch port>,<from switch port>:<to switch port>;<destination host2>-PORTMAP-<from switch port>:<to switch port>,<from switch port>:<to switch port>;....";
        String[] splitDestHostConnStr = connStr.split(";");
        // An empty string splits into one empty element, which then fails the PORTMAP check; only
        // a string made up entirely of ';' gives zero elements.
        if (splitDestHostConnStr.length == 0) {
            logger.severe("IB switch " + ibsw.getHostname() + " does not have any connected IB switch");
            return false;
        }

        for (int destHostCount = 0; destHostCount < splitDestHostConnStr.length; destHostCount++) {
            String[] splitConnStr = splitDestHostConnStr[destHostCount].split("-PORTMAP-");
            // A malformed segment ends the whole search with false. It is reached only after every
            // earlier segment found no matching cable.
            if (splitConnStr.length != 2) {
                logger.severe("IB switch " + ibsw.getHostname() + " does not have any connected IB switch");
                return false;
            }
            String destSwHostname = splitConnStr[0];
            String destSwPortMapStr = splitConnStr[1];

            // Each entry looks like "from:to", for example "12:13,14:15".
            String[] destSwPortMaps = destSwPortMapStr.split(",");
            if (destSwPortMaps.length == 0) {
                logger.severe("IB switch " + ibsw.getHostname() + " does not have any connection port map to " + destSwHostname);
                return false;
            }

            for (int i = 0; i < destSwPortMaps.length; i++) {
                String aPortMap = destSwPortMaps[i];
                int fromSwitchPort = 0;
                int toSwitchPort = 0;
                try {
                    String[] ports = aPortMap.split(":");
                    if (ports.length != 2) {
                        // Sends a wrong entry count down the same log-and-skip path as a
                        // non-numeric port.
                        throw new NumberFormatException();
                    }
                    fromSwitchPort = Integer.valueOf(ports[0]).intValue();
                    toSwitchPort = Integer.valueOf(ports[1]).intValue();
                } catch (NumberFormatException ex) {
                    logger.log(Level.SEVERE, "Bad port value " + aPortMap + " in " + connStr, ex);
                    continue;
                }

                // A probe holding only the destination hostname is passed to indexOf, which
                // compares it with the listed switches by their equals method.
                IBSwitchComponentImpl destIbsw = new IBSwitchComponentImpl();
                destIbsw.setHostname(destSwHostname);
                int destIbswIx = ibswList.indexOf(destIbsw);
                if (destIbswIx == -1) {
                    logger.severe("Destination IB switch " + destSwHostname + " does not exist in IB switch list.");
                    continue;
                }

                destIbsw = ibswList.get(destIbswIx);
                if (StringUtils.isEmpty(destIbsw.getIpAddress()) || !destIbsw.getIpAddress().contains(".")) {
                    logger.severe("Destination IB switch " + destSwHostname + " does not have an IP Address. \n" + destIbsw.toXML());
                    continue;
                }

                // Checks every loaded cable in both directions: a port map matches a cable whose
                // switch and physical ports equal it either way round.
                Collection<IBNetworkCable> c = ibNetworkCableMap.values();
                Iterator<IBNetworkCable> it = c.iterator();
                while (it.hasNext()) {
                    IBNetworkCable ibnc = it.next();
                    int fromPort = ibnc.getFrom_Switch_Port();
                    int toPort = ibnc.getTo_Physical_Port();
                    if (fromSwitchPort == fromPort && toSwitchPort == toPort || fromSwitchPort == toPort && toSwitchPort == fromPort) {
                        // Orders the cable's two U values. For example from 20 and to 18 gives
                        // higherSlot 20 and lowerSlot 18.
                        int higherSlot = ibnc.getFrom_Rack();
                        int lowerSlot = ibnc.getTo_Rack();
                        if (ibnc.getTo_Rack() > ibnc.getFrom_Rack()) {
                            higherSlot = ibnc.getTo_Rack();
                            lowerSlot = ibnc.getFrom_Rack();
                        }
                        String ibswip = ibsw.getIpAddress();
                        ibswip = ibswip.substring(ibswip.lastIndexOf(".") + 1);
                        String ibswdestip = destIbsw.getIpAddress();
                        ibswdestip = ibswdestip.substring(ibswdestip.lastIndexOf(".") + 1);

                        // With octets 15 and 14 this switch takes higherSlot. Equal octets send it
                        // to lowerSlot, so both switches of the pair can get the same slot.
                        if (Integer.parseInt(ibswip) > Integer.parseInt(ibswdestip)) {
                            // the switch with the higher last IP octet takes the higher slot
                            ibsw.setPositionInRack(higherSlot);
                        } else {
                            // otherwise it takes the lower slot
                            ibsw.setPositionInRack(lowerSlot);
                        }
                        // The height comes from the same matched cable, and the method stops at
                        // the first matching cable.
                        ibsw.setHeightInRack(ibnc.getRack_Height());

                        // match found
                        return true;
                    }
                } // end while
            }
        } // end for

        // no match found
        logger.severe("No Rack position found for " + ibsw.getHostname() + "\n" + ibsw.toXML());

        // Reached when no port map in any segment matched a loaded cable; the switch's position is
        // left unchanged.
        return false;
    }

    /**
     * Set the rack position on the server component
     * @param sc
     * @param ibswconn
     */
    public void setServerComponentRackPosition(ServerComponent sc, IBSwitchConnector ibswconn) {
        // Needs a non-null component type. "kvm" and "ipswitch" take fixed slots from
        // knownLocationMap. "compute" and "cell" need a connector and take the first cable whose
        // from-switch port and to-physical port match it; Hashtable iteration order decides which
        // match comes first.
        boolean foundLocation = false;
        Integer scLoc = null;
        Integer scHt = null;
        String compTyp = sc.getComponentType();
        if ( compTyp.equals("kvm") ) {
            scLoc = knownLocationMap.get("KVM_SLOT_LOC");
            scHt = knownLocationMap.get("KVM_SLOT_HT");
            foundLocation = true;
        }
        else
        if ( compTyp.equals("ipswitch") ) {
            scLoc = knownLocationMap.get("IPSW_SLOT_LOC");
            scHt = knownLocationMap.get("IPSW_SLOT_HT");
            // Marked as found even when the model has no entry, so null values from the map are
            // still written to the component.
            foundLocation = true;
        }
        else
        if (( compTyp.equals("compute") || compTyp.equals("cell")) && ibswconn != null ) {
            Collection<IBNetworkCable> c = ibNetworkCableMap.values();
            Iterator<IBNetworkCable> it = c.iterator();
            while (it.hasNext()) {
                IBNetworkCable ibnc = it.next();
                if (ibswconn.getIbSwitchPort() == ibnc.getFrom_Switch_Port()
                        && (ibswconn.getComponentPort() == ibnc.getTo_Physical_Port())) {
                    scLoc = ibnc.getTo_Rack();
                    scHt = ibnc.getRack_Height();
                    foundLocation = true;
                    break;
                }
            }
        }
        // Other component types, or a cable search with no match, leave the existing position and
        // height untouched.
        if (foundLocation) {
            sc.setPositionInRack(scLoc);
            sc.setHeightInRack(scHt);
        }
    }


    /**
     * Set the rack position on the fabric component
     * @param ibf
     * @param ibswconn
     */
    public void setFabricComponentRackPosition(IBFabricImpl ibf, IBSwitchConnector ibswconn) {
    	// Same cable match as for server components, keyed on the fabric's to-type. It also
    	// accepts "zfs" but has no fixed-slot cases.
    	boolean foundLocation = false;
    	Integer scLoc = null;
    	Integer scHt = null;
    	String compTyp = ibf.getToType();
    	if ((compTyp.equals("compute") || compTyp.equals("cell") || compTyp.equals("zfs")) && ibswconn != null ) {
    		Collection<IBNetworkCable> c = ibNetworkCableMap.values();
    		Iterator<IBNetworkCable> it = c.iterator();
    		while (it.hasNext()) {
    			IBNetworkCable ibnc = it.next();
    			if (ibswconn.getIbSwitchPort() == ibnc.getFrom_Switch_Port()
    					&& (ibswconn.getComponentPort() == ibnc.getTo_Physical_Port())) {
    				scLoc = ibnc.getTo_Rack();
    				scHt = ibnc.getRack_Height();
    				foundLocation = true;
    				break;
    			}
    		}
    	}
    	// With no match, the fabric's position and height are left as they were.
    	if (foundLocation) {
    		ibf.setPositionInRack(scLoc);
    		ibf.setHeightInRack(scHt);
    	}
    }

    /**
     * Helper method to find all components connected to the given IB switch connectors
     * @param ibSwConnectors
     * @return
     */
    public List<ServerComponentImpl> findAllConnectedComponents(List<IBSwitchConnectorImpl> ibSwConnectors) {
        List<ServerComponentImpl> connectedComps = new ArrayList<ServerComponentImpl>();

        // A null input gives an empty list after logging, not an exception.
        if (ibSwConnectors == null) {
            logger.severe("IB switch connectedComps is null, cannot complete: findAllConnectedComponents.");
            return connectedComps;
        }

        // Duplicates are removed through ServerComponentImpl's equals and hashCode, and the result
        // follows HashSet order, not the connector order.
        HashSet<ServerComponentImpl> uniqComps = new HashSet<ServerComponentImpl>();
        for (int i = 0; i < ibSwConnectors.size(); i++) {
            IBSwitchConnectorImpl ibswc = ibSwConnectors.get(i);
            int switchPort = ibswc.getIbSwitchPort();
            int destinationPort = ibswc.getComponentPort();

            ArrayList<ServerComponentImpl> candidates = new ArrayList<ServerComponentImpl>();
            Collection<IBNetworkCable> c = ibNetworkCableMap.values();
            Iterator<IBNetworkCable> it = c.iterator();
            while (it.hasNext()) {
                IBNetworkCable ibnc = it.next();
                // Every cable matching both the connector's switch port and its component port
                // gives a candidate, not only the first one.
                if (destinationPort == ibnc.getTo_Physical_Port() && switchPort == ibnc.getFrom_Switch_Port()) {
                    boolean flag = true;
                    // Each candidate is a new object that takes its hostname from the connector
                    // and its slot and height from the cable.
                    ServerComponentImpl sc = new ServerComponentImpl();
                    sc.setHostname(ibswc.getComponentHostname());
                    sc.setPositionInRack(ibnc.getTo_Rack());
                    sc.setHeightInRack(ibnc.getRack_Height());
                    // Equipment-type prefixes map to component types; a cable with any other
                    // equipment type adds nothing.
                    if (ibnc.getEquipment_Type().startsWith("ZFS storage controller")
                    		|| ibnc.getEquipment_Type().startsWith("Sun ZFS Storage")) {
                        sc.setComponentType("zfscontroller");
                    }
                    else if (ibnc.getEquipment_Type().startsWith("Storage server")) {
                        sc.setComponentType("cell");
                    }
                    else if (ibnc.getEquipment_Type().startsWith("IB spine switch")) {
                        sc.setComponentType("ibspine");
                    }
                    else if (ibnc.getEquipment_Type().startsWith("IB leaf switch")) {
                        sc.setComponentType("ibleaf");
                    } else {
                        flag = false;
                    }

                    if (flag) {
                        candidates.add(sc);
                    }
                }
            }

            // Candidates from all connectors are merged here, so a component reached through
            // several connectors appears once only when its copies compare equal.
            uniqComps.addAll(candidates);
        }


        // uniqComps remove duplicates
        connectedComps.addAll(uniqComps);

        // The caller gets a new list that it owns; it is empty when nothing matched.
        return connectedComps;
    }


}
