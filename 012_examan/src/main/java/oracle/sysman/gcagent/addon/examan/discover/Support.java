/*
 * Builds a rack-description XML document for an engineered system. It combines a fixed rack layout
 * for the chosen system subtype with the hosts that reverse DNS finds on a compute node's subnet.
 * The class is both the driver and a single layout entry holding a position, a height and a
 * component type. main calls the steps in a fixed order: setupExpectedLocs fills per-type slot
 * lists from getLayout, and discoverIpAddresses scans the subnet and stores the name prefix.
 * createDbMachineDocument opens the XML, discoverNodes and discoverOther append items while
 * sharing the running itemCount, and addEndingXml closes it. The nth discovered host of a type
 * takes the nth expected slot of that type.
 */
package oracle.sysman.gcagent.addon.examan.discover;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.ExamanException;
import oracle.sysman.gcagent.addon.examan.diag.utils.DiagUtils;
import oracle.sysman.gcagent.addon.examan.discover.util.MultiRackUtils;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.OsUtils;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

/**
 * Instances are used in two ways. The no-argument instance carries the discovery state: prefix,
 * subtype, expected slot lists, item counter and timer. Instances from the three-argument
 * constructor are layout entries that only use uloc, uheight and compType.
 */
public class Support {
	/**
	 * Used for elapsed-time messages during discovery; the tables, counts and the XML go to
	 * standard out instead.
	 */
	protected static Logger logger = Logger.getLogger(Support.class.getName());
	/**
	 * Host-name prefix shared by the rack's components. It stays empty until discoverIpAddresses
	 * derives it, and it is read when building the pdu1/pdu2 names and when looking up client
	 * names.
	 */
	private String BNP = "";
	/**
	 * Subtype taken from the es_type argument. getIlomNode reads it to choose between the T- and
	 * M-series ILOM rules, so it must be set before discoverNodes runs; the empty default enables
	 * neither rule.
	 */
	private String esSubType="";

	public void setEsSubType(String esSubType) {
		this.esSubType = esSubType;
	}
	public String getEsSubType() {
		return this.esSubType;
	}
	
	
	/**
	 * Expected slots per component type, each stored as "uloc:uheight" such as "2:2", in getLayout
	 * order. They stay empty until setupExpectedLocs runs, and the discover methods index them by
	 * the running count of discovered hosts of that type.
	 */
	ArrayList <String> expectedCellLocs= new ArrayList<String>();
	ArrayList <String> expectedCompLocs= new ArrayList<String>();	
	ArrayList <String> expectedPduLocs= new ArrayList<String>();	
	ArrayList <String> expectedIbLocs= new ArrayList<String>();
	ArrayList <String> expectedKvmLocs= new ArrayList<String>();
	ArrayList <String> expectedCiscoLocs= new ArrayList<String>();
	ArrayList <String> expectedZfsLocs= new ArrayList<String>();

	
	
	/**
	 * Running ITEM ID shared by discoverNodes and discoverOther. Each added item increments it
	 * first, so IDs start at 1 and keep counting across both methods.
	 */
	int itemCount=0;
	/**
	 * Started when the instance is created, so every elapsed time logged by the discover methods
	 * and by main is counted from construction, not from the start of each step.
	 */
	Stopwatch mainWatch = new Stopwatch().start();
	
	/**
	 * Rack unit position, height in units and component type; only layout entries built through
	 * the three-argument constructor give them values.
	 */
	private int uloc;
	private int uheight;
	private String compType;
	
	public void setBNP(String BNP) {
		this.BNP = BNP;
	}
	public String getBNP() {
		return this.BNP;
	}
	
	/**
	 * Driver instance; the layout fields keep their defaults of 0 and null, so toString on it
	 * yields "[null, 0, 0]".
	 */
	public Support(){
		
	}

	public void setUloc(int uloc) {
		this.uloc = uloc;
	}

	public int getUloc() {
		return this.uloc;
	}
	
	public void setUheight(int uheight) {
		this.uheight = uheight;
	}

	public int getUheight() {
		return this.uheight;
	}
	
	public void setCompType(String compType) {
		this.compType = compType;
	}

	public String getCompType() {
		return this.compType;
	}

	// comp element:
	public Support(int uloc, int uheight, String compType) {
		// For a layout entry, uloc is the first rack unit occupied and uheight the number of
		// units, so an entry (16, 5, ...) covers units 16 through 20, as showRack prints them.
		this.uloc      = uloc;
		this.uheight  = uheight;
		this.compType    = compType;
	}
	/**
	 * Renders a layout entry as "[type, uloc, uheight]", for example "[cellnode, 2, 2]"; the PDU
	 * branch of setupExpectedLocs and its message use this text.
	 */
	public String toString() {
	    return "[" + compType   + ", " 
	    		   + uloc       + ", " 
		           + uheight   + "]";
	  }

	/**
	 * Filled by getSupportedTypes. getLayout has a branch for every name added here, with several
	 * names sharing a branch.
	 */
	private ArrayList<String> supportedTypes = new ArrayList<String>();
	/**
	 * Appends the names each time it is called and returns the same list instance; main calls it
	 * only when show_layout runs without es_type.
	 */
	public ArrayList<String> getSupportedTypes(){
		supportedTypes.add("X2-2");
		supportedTypes.add("X2-8");
		supportedTypes.add("X3-2");
		supportedTypes.add("X3-8");
		supportedTypes.add("X4-2");
		supportedTypes.add("X4-8");
		supportedTypes.add("X5-2");
		supportedTypes.add("X5-8");
		supportedTypes.add("X6-2");
		supportedTypes.add("X7-2");
		supportedTypes.add("X7-8");		
		supportedTypes.add("T4");	
		supportedTypes.add("T4-4");
		supportedTypes.add("T5");
		supportedTypes.add("T5-8");
		supportedTypes.add("M6");
		supportedTypes.add("M6-32");
		supportedTypes.add("M7");
		supportedTypes.add("M7-4");
		supportedTypes.add("M7-8");
		supportedTypes.add("M8");
		supportedTypes.add("1 M8");
		supportedTypes.add("2 M8");
		supportedTypes.add("EXADATA_STORAGE_EXPANSION");
		return supportedTypes;
	}

	
	/**
	 * Returns a new list with the fixed layout for a subtype. The list always starts with two PDU
	 * entries, then holds the subtype's components in the order written. An unknown subtype yields
	 * only the two PDU entries, and a null subtype throws on the first equals call. Entry order
	 * matters: setupExpectedLocs keeps it, so the first cellnode written here becomes the slot of
	 * the first discovered cell. Some branches cover more than one name, such as M6 and M6-32.
	 */
	static ArrayList <Support> getLayout(String esSubType) {
		ArrayList <Support> ret = new ArrayList<Support>();
		// Both PDUs have position 0 and height 0, so showRack prints each as a single row and
		// their slot string is "0:0".
		ret.add(new Support(0,  0,  "pdu"));
	    ret.add(new Support(0,  0,  "pdu"));
		// Fills units 1 to 42 with seven 2U cells from 2 to 15 and four 1U compute nodes at 16 to
		// 19. IB at 20, Cisco at 21, a 2U KVM at 22 to 23 and IB at 24 come next. Four more
		// compute nodes sit at 25 to 28 and seven cells at 29 to 42, giving 14 cell slots and 8
		// compute slots.
		if (esSubType.equals("X2-2")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	1,	"computenode"));
			ret.add(new Support(17,	1,	"computenode"));
			ret.add(new Support(18,	1,	"computenode"));
			ret.add(new Support(19,	1,	"computenode"));
			ret.add(new Support(20,	1,	"ib"));
			ret.add(new Support(21,	1,	"cisco")); 
			ret.add(new Support(22,	2,	"kvm"));
			ret.add(new Support(24,	1,	"ib"));
			ret.add(new Support(25,	1,	"computenode"));
			ret.add(new Support(26,	1,	"computenode"));
			ret.add(new Support(27,	1,	"computenode"));
			ret.add(new Support(28,	1,	"computenode"));
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if (esSubType.equals("X2-8")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	5,	"computenode"));
			ret.add(new Support(21,	1,	"ib"));
			ret.add(new Support(22,	1,	"cisco")); 
			ret.add(new Support(23,	1,	"ib"));
			ret.add(new Support(24,	5,	"computenode"));
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode"));
		}
		else if (esSubType.equals("T4")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	5,	"computenode")); 
			ret.add(new Support(13,	5,	"computenode")); 
			ret.add(new Support(18,	1,	"ib"));
			ret.add(new Support(19,	1,	"cisco")); 
			ret.add(new Support(20,	4,	"zfs"));
		    ret.add(new Support(24,	1,	"ib")); 
			ret.add(new Support(25,	1,	"zfs"));
			ret.add(new Support(26,	1,	"zfs"));
		 	ret.add(new Support(27,	5,	"computenode"));
			ret.add(new Support(32,	5,	"computenode"));
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if (esSubType.equals("EXADATA_STORAGE_EXPANSION")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode")); 
	        ret.add(new Support(16, 2,	"cellnode"));
            ret.add(new Support(18, 2,	"cellnode"));    		   
			ret.add(new Support(20,	1,	"ib"));
			ret.add(new Support(21,	1,	"cisco")); 
			ret.add(new Support(22,	2,	"kvm"));
			ret.add(new Support(24,	1,	"ib"));
			ret.add(new Support(25,	2,	"cellnode")); 
			ret.add(new Support(27,	2,	"cellnode")); 
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if (esSubType.equals("X3-2")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	1,	"computenode"));
			ret.add(new Support(17,	1,	"computenode"));
			ret.add(new Support(18,	1,	"computenode"));
			ret.add(new Support(19,	1,	"computenode"));
			ret.add(new Support(20,	1,	"ib"));
			ret.add(new Support(21,	1,	"cisco")); 
			ret.add(new Support(22,	1,	"ib"));
			ret.add(new Support(23,	1,	"computenode"));
			ret.add(new Support(24,	1,	"computenode"));
			ret.add(new Support(25,	1,	"computenode"));
			ret.add(new Support(26,	1,	"computenode"));
			ret.add(new Support(27,	2,	"cellnode")); 
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if (esSubType.equals("X3-8")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	5,	"computenode"));
			ret.add(new Support(21,	1,	"ib"));
			ret.add(new Support(22,	1,	"cisco")); 
			ret.add(new Support(23,	1,	"ib"));
			ret.add(new Support(24,	5,	"computenode"));
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode"));
		}	
		else if (esSubType.equals("T4-4")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	5,	"computenode")); 
			ret.add(new Support(13,	5,	"computenode")); 
			ret.add(new Support(18,	1,	"ib"));
			ret.add(new Support(19,	1,	"cisco")); 
			ret.add(new Support(20,	4,	"zfs"));
		    ret.add(new Support(24,	1,	"ib")); 
			ret.add(new Support(25,	1,	"zfs"));
			ret.add(new Support(26,	1,	"zfs"));
		 	ret.add(new Support(27,	5,	"computenode"));
			ret.add(new Support(32,	5,	"computenode"));
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if (esSubType.equals("T5")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	8,	"computenode")); 
			ret.add(new Support(18,	1,	"ib"));
			ret.add(new Support(19,	1,	"cisco")); 
			ret.add(new Support(20,	6,	"zfs"));
			ret.add(new Support(26,	1,	"ib")); 
			ret.add(new Support(27,	8,	"computenode"));
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if (esSubType.equals("T5-8")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	8,	"computenode")); 
			ret.add(new Support(18,	1,	"ib"));
			ret.add(new Support(19,	1,	"cisco")); 
			ret.add(new Support(20,	6,	"zfs"));
			ret.add(new Support(26,	1,	"ib")); 
			ret.add(new Support(27,	8,	"computenode"));
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}			
		else if (esSubType.equals("X4-2")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	1,	"computenode"));
			ret.add(new Support(17,	1,	"computenode"));
			ret.add(new Support(18,	1,	"computenode"));
			ret.add(new Support(19,	1,	"computenode"));
			ret.add(new Support(20,	1,	"ib"));
			ret.add(new Support(21,	1,	"cisco")); 
			ret.add(new Support(22,	1,	"ib"));
			ret.add(new Support(23,	1,	"computenode"));
			ret.add(new Support(24,	1,	"computenode"));
			ret.add(new Support(25,	1,	"computenode"));
			ret.add(new Support(26,	1,	"computenode"));
			ret.add(new Support(27,	2,	"cellnode")); 
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if (esSubType.equals("X5-2")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	1,	"computenode"));
			ret.add(new Support(17,	1,	"computenode"));
			ret.add(new Support(18,	1,	"computenode"));
			ret.add(new Support(19,	1,	"computenode"));
			ret.add(new Support(20,	1,	"ib"));
			ret.add(new Support(21,	1,	"cisco")); 
			ret.add(new Support(22,	1,	"ib"));
			ret.add(new Support(23,	1,	"computenode"));
			ret.add(new Support(24,	1,	"computenode"));
			ret.add(new Support(25,	1,	"computenode"));
			ret.add(new Support(26,	1,	"computenode"));
			ret.add(new Support(27,	2,	"cellnode")); 
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if (esSubType.equals("X6-2")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	1,	"computenode"));
			ret.add(new Support(17,	1,	"computenode"));
			ret.add(new Support(18,	1,	"computenode"));
			ret.add(new Support(19,	1,	"computenode"));
			ret.add(new Support(20,	1,	"ib"));
			ret.add(new Support(21,	1,	"cisco")); 
			ret.add(new Support(22,	1,	"ib"));
			ret.add(new Support(23,	1,	"computenode"));
			ret.add(new Support(24,	1,	"computenode"));
			ret.add(new Support(25,	1,	"computenode"));
			ret.add(new Support(26,	1,	"computenode"));
			ret.add(new Support(27,	2,	"cellnode")); 
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if (esSubType.equals("X7-2")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	1,	"computenode"));
			ret.add(new Support(17,	1,	"computenode"));
			ret.add(new Support(18,	1,	"computenode"));
			ret.add(new Support(19,	1,	"computenode"));
			ret.add(new Support(20,	1,	"ib"));
			ret.add(new Support(21,	1,	"cisco")); 
			ret.add(new Support(22,	1,	"ib"));
			ret.add(new Support(23,	1,	"computenode"));
			ret.add(new Support(24,	1,	"computenode"));
			ret.add(new Support(25,	1,	"computenode"));
			ret.add(new Support(26,	1,	"computenode"));
			ret.add(new Support(27,	2,	"cellnode")); 
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if ((esSubType.equals("M6"))||(esSubType.equals("M6-32"))) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	2,	"cellnode"));
			ret.add(new Support(18,	2,	"cellnode"));
		    ret.add(new Support(20,	1,	"ib"));
			ret.add(new Support(21,	1,	"cisco")); 
			ret.add(new Support(22,	1,	"ib"));
			ret.add(new Support(23,	2,	"cellnode"));
			ret.add(new Support(25,	6,	"zfs"));
			ret.add(new Support(31,	12,	"head"));
		    ret.add(new Support(0,	1,	"computenode"));
		    ret.add(new Support(1,	1,	"computenode"));
		    ret.add(new Support(2,	1,	"computenode"));
		    ret.add(new Support(3,	1,	"computenode"));		
		}		
		else if ((esSubType.equals("M7"))||(esSubType.equals("M7-8"))||(esSubType.equals("2 M8"))) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	10,	"computenode")); 
			ret.add(new Support(18,	1,	"ib"));
			ret.add(new Support(19,	1,	"cisco")); 
			ret.add(new Support(20,	4,	"head"));
			ret.add(new Support(24,	1,	"ib")); 
			ret.add(new Support(25,	1,	"zfs"));
			ret.add(new Support(26,	1,	"zfs"));
			ret.add(new Support(27,	10,	"computenode"));
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}
		else if ((esSubType.equals("M7-4"))||(esSubType.equals("M8"))||(esSubType.equals("1 M8"))) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	10,	"computenode")); 
			ret.add(new Support(18,	1,	"ib"));
			ret.add(new Support(19,	1,	"cisco")); 
			ret.add(new Support(20,	4,	"head"));
			ret.add(new Support(24,	1,	"ib")); 
			ret.add(new Support(25,	1,	"zfs"));
			ret.add(new Support(26,	1,	"zfs"));
			ret.add(new Support(27,	2,	"cellnode")); 
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode")); 
		}		
		else if (esSubType.equals("X4-8")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	5,	"computenode"));
			ret.add(new Support(21,	1,	"ib"));
			ret.add(new Support(22,	1,	"cisco")); 
			ret.add(new Support(23,	1,	"ib"));
			ret.add(new Support(24,	5,	"computenode"));
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode"));
		}	
		else if (esSubType.equals("X7-8")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	5,	"computenode"));
			ret.add(new Support(21,	1,	"ib"));
			ret.add(new Support(22,	1,	"cisco")); 
			ret.add(new Support(23,	1,	"ib"));
			ret.add(new Support(24,	5,	"computenode"));
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode"));
		}	
		else if (esSubType.equals("X5-8")) {
			ret.add(new Support(1,	1,	"ib"));  
			ret.add(new Support(2,	2,	"cellnode")); 
			ret.add(new Support(4,	2,	"cellnode")); 
		    ret.add(new Support(6,	2,	"cellnode")); 
			ret.add(new Support(8,	2,	"cellnode")); 
			ret.add(new Support(10,	2,	"cellnode")); 
			ret.add(new Support(12,	2,	"cellnode")); 
			ret.add(new Support(14,	2,	"cellnode"));
			ret.add(new Support(16,	5,	"computenode"));
			ret.add(new Support(21,	1,	"ib"));
			ret.add(new Support(22,	1,	"cisco")); 
			ret.add(new Support(23,	1,	"ib"));
			ret.add(new Support(24,	5,	"computenode"));
			ret.add(new Support(29,	2,	"cellnode")); 
			ret.add(new Support(31,	2,	"cellnode")); 
			ret.add(new Support(33,	2,	"cellnode")); 
			ret.add(new Support(35,	2,	"cellnode")); 
			ret.add(new Support(37,	2,	"cellnode")); 
			ret.add(new Support(39,	2,	"cellnode")); 
			ret.add(new Support(41,	2,	"cellnode"));
		}	
		return ret;
	}
	
	/**
	 * Prints one row per layout entry with its type and height, then one blank row for each extra
	 * unit it occupies. For example, a cellnode at 2 with height 2 prints a row for 2 and a blank
	 * row for 3. Rows follow getLayout order, not position order, and entries of height 0 or 1
	 * print a single row.
	 */
	public static void showRack(String esSubType) {
		ArrayList <Support> rackItems = getLayout(esSubType);
		System.out.println(esSubType + " Components by Rack Position");
		System.out.println("--------------------------------");
		int i;
		for (Support item : rackItems) {
			System.out.printf("[ %-3s %11s  slots: %2s   ]%n", item.getUloc(), item.getCompType(), item.getUheight());
			if (item.getUheight() > 1){
				for (i=1; i < item.getUheight(); i++){
					System.out.printf("[ %-3s %10s               ]%n",item.getUloc() + i,""); 
				}
			}
		}
		System.out.println("--------------------------------");
	}

	/**
	 * Scans the subnet from run_on_host and derives the rack prefix from checkHost, or else from
	 * an IB switch name, then stores it with setBNP. It returns the hosts whose names start with
	 * that prefix, classified by name. Each result maps a short host name to "type:ip", for
	 * example "rk01celadm01" to "cell:" plus its address. Entries are in ascending string order of
	 * the scanned IP keys. main passes the same host as both arguments.
	 */
	public Map<String, String> discoverIpAddresses(String checkHost, String run_on_host,String user, String pass, boolean verbose){
		//discover via one node in the rack.
        Map<String, String> ibMatch = new LinkedHashMap<>();
        Map<String, String> ibMap = getSubnetIps(run_on_host, user, pass);
        boolean oracleCloud=false;
        // Sets the oracleCloud flag when the whole map text contains this marker; IP keys are
        // searched as well as names. The flag turns on the extra dx, cx0, swi and ibsw name rules
        // below.
        if (ibMap.toString().contains("oracleoutsourcing")){
        	oracleCloud=true;
        }
        String switchName = ""; 
        // TreeSet sorts the IP keys as strings, so "a.b.c.10" comes before "a.b.c.2". This order
        // decides which switch name is picked and which host gets the first expected slot of each
        // type.
        SortedSet<String> keys = new TreeSet<>(ibMap.keySet());
        for (String key : keys) { 
           String value = ibMap.get(key);
           // indexOf > 0 requires the marker to appear after the first character. The first match
           // in key order wins, and its name is used only when the prefix cannot be read from
           // checkHost.
           if (value.indexOf("sw-ib")>0){
        	   switchName=value;
        	   break;
           }
           else if (oracleCloud){
        	   if (value.indexOf("ibsw")>0){
        		   switchName=value;
            	   break;
        	   }
           }
        }

        String BNP = "";
        // The prefix is the text before "db" or "adm", accepted only when at least four characters
        // come before it (three before "dx" in the oracleCloud case). "rk01db01" gives "rk01",
        // while "abcdb01", with "db" at index 3, falls through to the next rule. When no rule
        // applies, the prefix comes from the switch name, which is still empty if no switch was
        // found.
        if (checkHost.indexOf("db")>3){
        	BNP = checkHost.substring(0, checkHost.indexOf("db"));
        }
        else if (checkHost.indexOf("adm")>3){
        	BNP = checkHost.substring(0, checkHost.indexOf("adm"));
        }
        else if ((oracleCloud)&&(checkHost.indexOf("dx")>2)){
           	BNP = checkHost.substring(0, checkHost.indexOf("dx"));
        }
        else {
        	BNP = MultiRackUtils.getBnpFromSwitch(switchName);
        }
        if (verbose){
        	System.out.println("\nEng. System Discovered from: " + checkHost + " Matching Prefix: " + BNP);
        	System.out.println("---------------------------------------------------------------------");
        }
        // discoverNodes and discoverOther build pdu and client host names from this value, so main
        // must call this method before those two.
        setBNP(BNP);
        String host = "";
        // Numbers only the hosts that are kept, for the verbose listing.
        int j =0;
        for (String key : keys) { 
           String value = ibMap.get(key);
           host = value;
           // Only names starting with the prefix are classified, tested on the full name before
           // shortening; an empty prefix lets every name through.
           if (value.startsWith(BNP)){
        	   host=value;
        	   host = ExamanDiscoverUtil.getShortHostname(host);
        	   // Names with these markers are dropped entirely. The order of the tests below
        	   // matters: ILOM and chassis names are caught before the cell and compute rules, so
        	   // "rk01db01-ilom" becomes an ilom, not a compute node. "cel" is tested before
        	   // "adm", so "rk01celadm01" becomes a cell.
        	   if ((host.contains("-rootadm"))||(host.contains("-appadm"))||(host.contains("ioadm0"))
        			   ||(host.contains("zadm0"))||(host.contains("zdbadm0"))){
        		   //ignore KVM clients or storage clients
        	   }
        	   else if ((host.endsWith("-c"))||(host.contains("chassis"))||(host.endsWith("-ilom"))){
            	   j++;
            	   if (verbose) System.out.printf("%-2s] %40s  %6s   %s %n", j, host, "ilom", key);
            	   // Each value is "type:ip". getNodes later filters on the type prefix and
            	   // callers strip it with replaceAll. A repeated short name replaces the earlier
            	   // value but keeps the earlier position in the map.
            	   ibMatch.put(host, "ilom" + ":" + key);
        	   }
        	   else if ((host.indexOf("cel") > 3)||((oracleCloud)&&(host.indexOf("cx0")>2))){
            	   j++;
            	   if (verbose) System.out.printf("%-2s] %40s  %6s   %s %n", j, host, "cell", key);
            	   ibMatch.put(host, "cell" + ":" + key);
        	   }
        	   else if (host.indexOf("storadm") > 3){
            	   j++;
            	   if (verbose) System.out.printf("%-2s] %40s  %6s   %s %n", j, host, "zfs", key);
            	   ibMatch.put(host, "zfs" + ":" + key);
        	   }
        	   else if (host.indexOf("sw-adm") > 3){
            	   j++;
            	   if (verbose) System.out.printf("%-2s] %40s  %6s   %s %n", j, host, "cisco", key);
            	   ibMatch.put(host, "cisco" + ":" + key);
        	   }
        	   else if ((oracleCloud)&&(host.indexOf("swi") > 3)){
                   j++;
                   if (verbose) System.out.printf("%-2s] %40s  %6s   %s %n", j, host, "cisco", key);
                   ibMatch.put(host, "cisco" + ":" + key);
        	   }
        	   else if ((host.indexOf("db")>3)||(host.indexOf("adm")>3)){
            	       j++;
            	       if (verbose) System.out.printf("%-2s] %40s  %6s   %s %n", j, host, "comp", key);
            	       ibMatch.put(host, "compute" + ":" + key);
         	   }
        	   else if ((oracleCloud)&&(host.indexOf("dx0") > 2)){
                   j++;
                   if (verbose) System.out.printf("%-2s] %40s  %6s   %s %n", j, host, "comp", key);
                   ibMatch.put(host, "compute" + ":" + key);
        	   }
         	   else {
        		   // IB, KVM and PDU names are tested last, so a name that also has "db" or "adm"
        		   // past index 3 counts as compute. A name that matches no rule is left out of
        		   // the result.
        		   if ((host.indexOf("sw-ib") > 3) || (host.indexOf("swib") > 2))	{
                	   j++;
                	   if (verbose) System.out.printf("%-2s] %40s  %6s   %s %n", j, host, "ib", key);
                	   ibMatch.put(host, "ib" + ":" + key);
            	   }
        		   else if (host.indexOf("kvm") > 3){
            	       j++;
            	       if (verbose) System.out.printf("%-2s] %40s  %6s   %s %n", j, host, "kvm", key);
            	       ibMatch.put(host, "kvm" + ":" + key);
           		   }
        		   else if (host.indexOf("pdu") > 3) {
            	       j++;
            	       if (verbose) System.out.printf("%-2s] %40s  %6s   %s %n", j, host, "pdu", key);
                       ibMatch.put(host, "pdu" + ":" + key);
        		   }
           	  }
        	}
           }
        	if (verbose) System.out.println("");
        return ibMatch;
	}
	/**
	 * Writes only when the text has more than one character. Any exception from the write is
	 * printed and swallowed, so the caller gets no signal that saving failed.
	 */
	public static void saveXml(String outputPath,String xml){
		try {
			if ((xml != null) && (xml.length() > 1)) {
				OsUtils.writeFile(outputPath, xml);
				System.out.println("Saved output to: " + outputPath);
			}
		} catch (Exception e) {
			System.out.println("Failed to generate xml: " + e.toString());
		}
			
	}
	/**
	 * Starts a new buffer with the XML header and an open RACK element. The timestamp uses
	 * day-month-year order with a 24-hour clock. RACKCOUNT, RACK_SERIAL, MACHINETYPE, MACHINEUSIZE
	 * and ITEMS are fixed literals; only the timestamp and the MACHINETYPES text vary. The buffer
	 * is not well-formed until addEndingXml closes it.
	 */
	public StringBuilder createDbMachineDocument(String esSubType){
		StringBuilder xmlEMDoc = new StringBuilder();
		
	    DateFormat session_Date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	    String euro_date = session_Date.format(new Date());
	    
		String startingXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
				"<ORACLE_CLUSTER version=\"1001\" timestamp=\"" + euro_date + "\">\n" +
				"    <PAGE0>\n" +
				"        <RACKCOUNT>1</RACKCOUNT>\n" +
				"        <RACKS>\n" +
				"            <RACK ID=\"1\">\n" +
				"                <RACK_SERIAL>00000000</RACK_SERIAL>\n" +
				"                <MACHINETYPE>6</MACHINETYPE>\n" +
				"                <MACHINETYPES>" + esSubType + " Rack</MACHINETYPES>\n" +
				"                <MACHINEUSIZE>42</MACHINEUSIZE>\n" +
				"                <ITEMS>29</ITEMS>";
        return xmlEMDoc.append(startingXml);
	}
	/**
	 * Appends one ITEM with the given ID, with its elements in the order TYPE, ADMINNAME, ADMINIP,
	 * the ILOM pair, the CLIENT pair, ULOCATION and UHEIGHT. The ILOM pair is written only for
	 * cellnode and computenode, and the CLIENT pair only for computenode, so other types ignore
	 * those arguments.
	 */
	public void addItem(StringBuilder xmlEMDoc,int itemCount,String typeItem,String adminName,String adminIp,
			String ilomName,String ilomIp,String clientName,String clientIp,String uloc,String uheight){
		String item_start= "\n                <ITEM ID=\"" + itemCount + "\">\n" +
        "                    <TYPE>" + typeItem + "</TYPE>\n" +
        "                    <ADMINNAME>" + adminName + "</ADMINNAME>\n" +
        "                    <ADMINIP>" + adminIp + "</ADMINIP>\n";
        String item_end=
    		"                    <ULOCATION>" + uloc + "</ULOCATION>\n" +
    		"                    <UHEIGHT>" + uheight + "</UHEIGHT>\n" +
    		"                </ITEM>";
		xmlEMDoc.append(item_start);
		if (("cellnode".equals(typeItem))||("computenode".equals(typeItem))){
	        String ilomXml =
	        "                    <ILOMNAME>" + ilomName + "</ILOMNAME>\n" +
	        "                    <ILOMIP>" + ilomIp + "</ILOMIP>\n";
	        xmlEMDoc.append(ilomXml);
		}
		if ("computenode".equals(typeItem)){
	        String clientXml=
    	    "                    <CLIENTNAME>" + clientName + "</CLIENTNAME>\n" +
    	    "                    <CLIENTIP>" + clientIp + "</CLIENTIP>\n";
	        xmlEMDoc.append(clientXml);
		}
		xmlEMDoc.append(item_end);
	}
	
	/**
	 * Closes RACK, RACKS, PAGE0 and the root element opened by createDbMachineDocument. Call it
	 * once, after the last item; it returns the same buffer.
	 */
	public StringBuilder addEndingXml(StringBuilder xmlEMDoc){
		xmlEMDoc.append(
			"\n            </RACK>\n" +
			"        </RACKS>\n" +
			"    </PAGE0>\n" +
			"</ORACLE_CLUSTER>");
        return xmlEMDoc;
	}
	/**
	 * Filters by the start of the value, so typeNode is a prefix of the "type:ip" string: "cel"
	 * selects the "cell:" entries. The input's order is kept.
	 */
	public Map<String, String> getNodes(Map<String, String> ibMatchedBNP, String typeNode){
		 Map<String, String> ibMatch = new LinkedHashMap<>();
	        for (Map.Entry<String, String> entry : ibMatchedBNP.entrySet()) {
	        	if (entry.getValue().startsWith(typeNode)) {
	        		ibMatch.put(entry.getKey(), entry.getValue());
	        	}
	        }
        return ibMatch;
	}
	/**
	 * Picks at most one ILOM for a node and returns it as name to IP with "ilom:" removed, or an
	 * empty map. The first matching entry in map order wins. Any ILOM name containing the node's
	 * short name matches. For T4/T5 subtypes, numbered "-nodeN" ILOMs are shared by pairs of
	 * nodes. For M6/M7 subtypes, the first name ending in "chassis0-sp" matches every node. The
	 * subtype comes from getEsSubType, so setEsSubType must be called first.
	 */
	public Map<String, String> getIlomNode(Map<String, String> ibMatchedIloms, String nodeName){
		 Map<String, String> ibMatch = new LinkedHashMap<>();
		 String ilomName="";
		 String ilomIp="";
		 String esType = getEsSubType();
		 boolean checkTXIloms = false;
		 boolean checkMXIloms = false;
		 // Uses contains, not equals: "T4-4" and "T5-8" turn on the T rules, "M6-32", "M7-4" and
		 // "M7-8" the M rules, while the M8 names turn on neither.
		 if ((esType.contains("T4"))||(esType.contains("T5"))){
			 checkTXIloms = true;
		 }
		 else if ((esType.contains("M6"))||(esType.contains("M7"))){
			 checkMXIloms = true;
		 }
		 
	        for (Map.Entry<String, String> entry : ibMatchedIloms.entrySet()) {
	        	ilomName=entry.getKey();
	        	// Gives the same result on every pass; it only has to happen before the first
	        	// comparison.
	        	nodeName=ExamanDiscoverUtil.getShortHostname(nodeName);
	        	ilomIp=entry.getValue().replaceAll("ilom:", "");
	        	if (ilomName.contains(nodeName)){
	        		ibMatch.put(ilomName, ilomIp);
	        		break;
	        	}
	        	else if ((checkTXIloms)&&(ilomName.contains("-node"))&&(ilomName.contains("-node1"))&&
	        			((nodeName.endsWith("01"))||(nodeName.endsWith("02")))){
	        		ibMatch.put(ilomName, ilomIp);
	        		break;
	        	}
	        	else if ((checkTXIloms)&&(ilomName.contains("-node"))&&(ilomName.contains("-node2"))&&
	        			((nodeName.endsWith("03"))||(nodeName.endsWith("04")))){
	        		ibMatch.put(ilomName, ilomIp);
	        		break;
	        	}
	        	else if ((checkTXIloms)&&(ilomName.contains("-node"))&&(ilomName.contains("-node3"))&&
	        			((nodeName.endsWith("05"))||(nodeName.endsWith("06")))){
	        		ibMatch.put(ilomName, ilomIp);
	        		break;
	        	}
	        	else if ((checkTXIloms)&&(ilomName.contains("-node"))&&(ilomName.contains("-node4"))&&
	        			((nodeName.endsWith("07"))||(nodeName.endsWith("08")))){
	        		ibMatch.put(ilomName, ilomIp);
	        		break;
	        	}
	        	else if ((checkMXIloms)&&(ilomName.endsWith("chassis0-sp"))){
	        		ibMatch.put(ilomName, ilomIp);
	        		break;
	        	}	        	
	        }
		return ibMatch;
	}
	/**
	 * Copies getLayout order into the per-type lists as "uloc:uheight". Entries of type "head" and
	 * any type not listed are dropped. The lists are only appended to, so a second call adds a
	 * second copy of every slot after the first. For X2-2, expectedCellLocs becomes "2:2", "4:2"
	 * up to "14:2", then "29:2" up to "41:2".
	 */
	public void setupExpectedLocs(String esSubType){
		ArrayList <Support> listRack = Support.getLayout(esSubType);
		for (Support rackItems: listRack) {
			if (rackItems.compType.equals("cellnode")){
				expectedCellLocs.add("" + rackItems.getUloc() + ":" + rackItems.getUheight());
			}
			else if (rackItems.compType.equals("computenode")){
				expectedCompLocs.add("" + rackItems.getUloc() + ":" + rackItems.getUheight());
			}
			else if (rackItems.compType.equals("pdu")){
				if (StringUtils.notEmpty(rackItems.toString())){
					expectedPduLocs.add("" + rackItems.getUloc() + ":" + rackItems.getUheight());
				}
				else {
					System.out.println("ADDING SINCE NOT FOUND PDU: " + rackItems.toString());
					expectedPduLocs.add("1" + ":" + "1");
				}
			}
			else if (rackItems.compType.equals("ib")){
				expectedIbLocs.add("" + rackItems.getUloc() + ":" + rackItems.getUheight());
			}
			else if (rackItems.compType.equals("kvm")){
				expectedKvmLocs.add("" + rackItems.getUloc() + ":" + rackItems.getUheight());
			}
			else if (rackItems.compType.equals("cisco")){
				expectedCiscoLocs.add("" + rackItems.getUloc() + ":" + rackItems.getUheight());
			}
			else if (rackItems.compType.equals("zfs")){
				expectedZfsLocs.add("" + rackItems.getUloc() + ":" + rackItems.getUheight());
			}
		}
	}
	/**
	 * Appends IB, PDU, KVM, Cisco and ZFS items in that order, numbering them on from the items
	 * discoverNodes added. For each type, the nth host found takes the nth expected slot. Where a
	 * type was not found, items with "_PLEASE_EDIT" names are written for the user to fill in. The
	 * slot lists and BNP must already be set, so setupExpectedLocs and discoverIpAddresses have to
	 * run first.
	 */
	public void discoverOther(StringBuilder xmlEMDoc, Map<String, String> ibMatchedBNP){
		String typeItem="";
		String adminName="";
		String adminIp="";
		String uloc="";
		String uheight="1";
        
		Map<String, String> ibMatchedIb = getNodes(ibMatchedBNP,"ib");
		Map<String, String> ibMatchedPdu = getNodes(ibMatchedBNP,"pdu");
		Map<String, String> ibMatchedKvm = getNodes(ibMatchedBNP,"kvm");
		Map<String, String> ibMatchedCisco = getNodes(ibMatchedBNP,"cisco");
		Map<String, String> ibMatchedZfs = getNodes(ibMatchedBNP,"zfs");
		logger.info("... discoverOther getNodes all [Time taken " + mainWatch.getElapsedMsecString() + " milliseconds]");
		System.out.println("  IB: " + ibMatchedIb.size() + "\n" +
				           "  PDU: " + ibMatchedPdu.size() + "\n" +		   
				           "  KVM: " + ibMatchedKvm.size() + "\n" +			       
				           "  ZFS: " + ibMatchedZfs.size() + "\n");
		// IB:
		int ibCount=0;
		typeItem="ib";
        for (Map.Entry<String, String> entry : ibMatchedIb.entrySet()) {
        	ibCount++;
        	adminName = entry.getKey();
        	adminIp=entry.getValue().replaceAll("ib:", ""); 
        	String loc = "NA:NA";
            // IB hosts beyond the expected slots get "NA:NA", which splits into uloc "NA" and
            // uheight "NA".
            if ((expectedIbLocs!=null)  &&  (expectedIbLocs.size() > (ibCount - 1))) {
        		loc = expectedIbLocs.get((ibCount - 1));
        	}
        	// Slot strings split at the first colon: "20:1" gives uloc "20" and uheight "1".
        	uloc=loc.substring(0,loc.indexOf(":"));
        	uheight=loc.substring(loc.indexOf(":")+1);
            itemCount++;
            addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);
        }
		//PDU:
        int pduCount=0;
		typeItem="pdu";
        for (Map.Entry<String, String> entry : ibMatchedPdu.entrySet()) {
        	pduCount++;
        	adminName = entry.getKey();
        	adminIp=entry.getValue().replaceAll("pdu:", ""); 
        	// Every layout lists two PDU slots; further PDU hosts get "NA:NA".
        	String loc = "NA:NA";
        	if (expectedPduLocs.size() > (pduCount - 1)) loc = expectedPduLocs.get((pduCount - 1));
        	uloc=loc.substring(0,loc.indexOf(":"));
        	uheight=loc.substring(loc.indexOf(":")+1);
            itemCount++;
            addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);
        }
        
        // When the scan named no PDU, tries to resolve "<prefix>-pdu1" and "<prefix>-pdu2"
        // directly, for example "rk01-pdu1". Both take the first PDU slot. If the first lookup
        // throws IOException, nothing is added; if only the second throws, one PDU is kept.
        if (pduCount==0){
    		String pdu_host = this.getBNP() + "-" + "pdu1";
    		String loc = "1:1";
    		if ((expectedPduLocs!=null)  &&  (expectedPduLocs.get(0)!=null)) loc = expectedPduLocs.get(0);
    		uloc=loc.substring(0,loc.indexOf(":"));
    		uheight=loc.substring(loc.indexOf(":")+1);	            		
    		try {
				Map<String, String> m = HostCommands.getHostDetails(pdu_host);
                adminName =  m.get("canonicalName");
				adminIp = m.get("HostAddress");
                pduCount++;
				itemCount++;
            	addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);
            	
        		pdu_host = this.getBNP() + "-" + "pdu2";
        		m = HostCommands.getHostDetails(pdu_host);
        		adminName =  m.get("canonicalName");
				adminIp = m.get("HostAddress");
                pduCount++;
				itemCount++;
            	addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);            	            	
			} catch (IOException e) {
			}
        }
        // Still no PDU: writes two placeholder items, both in the first PDU slot.
        if (pduCount==0){
    		itemCount++;
        	adminName = "PDU_HOST_PLEASE_EDIT";
        	adminIp="PDU_IP_PLEASE_EDIT";
    		String loc = "1:1";
    		if ((expectedPduLocs!=null)  &&  (expectedPduLocs.get(0)!=null)) loc = expectedPduLocs.get(0);
    		uloc=loc.substring(0,loc.indexOf(":"));
    		uheight=loc.substring(loc.indexOf(":")+1);	            		
        	addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);
        	itemCount++;
        	addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);
        }
        
		//KVM:
        int kvmCount=0;
		typeItem="kvm";
        for (Map.Entry<String, String> entry : ibMatchedKvm.entrySet()) {
        	kvmCount++;
        	adminName = entry.getKey();
        	adminIp=entry.getValue().replaceAll("kvm:", "");
        	String loc = "NA:NA";
        	if ((expectedKvmLocs!=null) && (expectedKvmLocs.size() > (kvmCount-1)))loc = expectedKvmLocs.get((kvmCount-1));
        	uloc=loc.substring(0,loc.indexOf(":"));
        	uheight=loc.substring(loc.indexOf(":")+1);
            itemCount++;
            addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);
        }
        // A KVM placeholder is written only when the layout expects a KVM, which only X2-2 and
        // EXADATA_STORAGE_EXPANSION do.
        if ((kvmCount==0)&&((expectedKvmLocs!=null)&&(expectedKvmLocs.size()>0))){
        	itemCount++;
			adminName="KVM_HOST_PLEASE_EDIT";
			adminIp="KVM_IP_PLEASE_EDIT";
			String loc = expectedKvmLocs.get(0);
			uloc=loc.substring(0,loc.indexOf(":"));
			uheight=loc.substring(loc.indexOf(":")+1);
       		addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);
        }
 		//CISCO:
        int ciscoCount=0;
		typeItem="cisco";
        for (Map.Entry<String, String> entry : ibMatchedCisco.entrySet()) {
        	ciscoCount++;
        	adminName = entry.getKey();
        	adminIp=entry.getValue().replaceAll("cisco:", "");
        	// Each layout lists one Cisco slot; further Cisco hosts get "NA:NA".
        	String loc = "NA:NA";
        	if (expectedCiscoLocs.size() > (ciscoCount - 1)) loc = expectedCiscoLocs.get((ciscoCount - 1));
        	uloc=loc.substring(0,loc.indexOf(":"));
        	uheight=loc.substring(loc.indexOf(":")+1);
            itemCount++;
            addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);
        }
        // With no Cisco found, a placeholder takes the first Cisco slot. Every known subtype lists
        // one; the list is empty only for an unknown subtype.
        if (ciscoCount==0){
    		itemCount++;
        	adminName = "CISCO_HOST_PLEASE_EDIT";
        	adminIp="CISCO_IP_PLEASE_EDIT";
        	String loc = expectedCiscoLocs.get(0);
        	uloc=loc.substring(0,loc.indexOf(":"));
        	uheight=loc.substring(loc.indexOf(":")+1);
        	addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);        		
        }   
		//ZFS:
        int zfsCount=0;
		typeItem="zfs";
        for (Map.Entry<String, String> entry : ibMatchedZfs.entrySet()) {
        	zfsCount++;
        	adminName = entry.getKey();
        	adminIp=entry.getValue().replaceAll("zfs:", "");
        	String loc = "NA:NA";
        	if ((expectedZfsLocs!=null) && (expectedZfsLocs.size() > (zfsCount - 1))) {
        		loc = expectedZfsLocs.get((zfsCount - 1));
        	}
        	uloc=loc.substring(0,loc.indexOf(":"));
        	uheight=loc.substring(loc.indexOf(":")+1);
            itemCount++;
            addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);
        }
        // A ZFS placeholder is written only for layouts with zfs entries, which are the T4, T4-4,
        // T5 and T5-8 branches and the M6, M7 and M8 groups.
        if (zfsCount==0&&((expectedZfsLocs!=null)&&(expectedZfsLocs.size()>0))){
        	itemCount++;
        	adminName = "ZFS_HOST_PLEASE_EDIT";
        	adminIp="ZFS_IP_PLEASE_EDIT";
        	String loc = expectedZfsLocs.get(0);
        	uloc=loc.substring(0,loc.indexOf(":"));
        	uheight=loc.substring(loc.indexOf(":")+1);
        	addItem(xmlEMDoc, itemCount, typeItem, adminName, adminIp, "", "", "", "", uloc, uheight);
        }
	}
	/**
	 * Appends cell items, then compute items, each with the ILOM that getIlomNode picks for it;
	 * compute items also get a client name and address. Slots come from expectedCellLocs and
	 * expectedCompLocs in discovery order. itemCount continues from its current value, so in main
	 * this method numbers items from 1 before discoverOther adds the rest.
	 */
	public void discoverNodes(StringBuilder xmlEMDoc, Map<String, String> ibMatchedBNP){
		String adminName="";
		String adminIp="";
		String ilomName="";
		String ilomIp="";
		String clientName="";
		String clientIp="";
		String uloc="NA";
		String uheight="NA";
		Map<String, String> clientMap = null;
        
		Map<String, String> ibMatchedCell = getNodes(ibMatchedBNP,"cel");
		Map<String, String> ibMatchedCompute = getNodes(ibMatchedBNP,"compute");
		Map<String, String> ibMatchedIlom = getNodes(ibMatchedBNP,"ilom");
		System.out.println("Discovered based on standard named types: ");
		System.out.println("-----------------------------------------");
		System.out.println("  CELL: " + ibMatchedCell.size() + "\n" +
				           "  COMP: " + ibMatchedCompute.size() + "\n" +				       
			               "  ILOM: " + ibMatchedIlom.size());
		logger.info("discoveredNodes  cell/compute/iloms getNodes all [Time taken " + mainWatch.getElapsedMsecString() + " milliseconds]");
		// CELLS:
		int celCount=0;
        for (Map.Entry<String, String> entry : ibMatchedCell.entrySet()) {
        	celCount++;
        	adminName = entry.getKey();
        	adminIp=entry.getValue().replaceAll("cell:", "");
        	Map<String, String> ilom = getIlomNode(ibMatchedIlom,adminName);
        	ilomName="";
        	ilomIp="";
        	// getIlomNode returns at most one entry. When it returns none, the ILOM fields stay
        	// empty strings, and addItem still writes them.
        	for (Map.Entry<String, String> ilomEntry : ilom.entrySet()) {
        		ilomName = ilomEntry.getKey();
        		ilomIp=ilomEntry.getValue();
        	} 
        	// Cells beyond the layout's cellnode slots, for example 14 for X2-2 and 18 for
        	// EXADATA_STORAGE_EXPANSION, get "NA:NA".
        	String loc = "NA:NA";
        	if (expectedCellLocs.size() > (celCount - 1)) loc = expectedCellLocs.get((celCount - 1));
        	uloc=loc.substring(0,loc.indexOf(":"));
        	uheight=loc.substring(loc.indexOf(":")+1);
            itemCount++;
            addItem(xmlEMDoc, itemCount, "cellnode", adminName, adminIp, ilomName, ilomIp, "", "", uloc, uheight);
        }
    	logger.info("discoveredNodes  cells getNodes all [Time taken " + mainWatch.getElapsedMsecString() + " milliseconds]");
        // COMPUTE NODES:
        int compCount=0;
        clientName="";
		clientIp="";
        for (Map.Entry<String, String> entry : ibMatchedCompute.entrySet()) {
        	clientName="";
    		clientIp="";
    		compCount++;
            adminName = entry.getKey();
        	adminIp=entry.getValue().replaceAll("compute:", "");
        	Map<String, String> ilom = getIlomNode(ibMatchedIlom,adminName);
        	ilomName="";
        	ilomIp="";
        	for (Map.Entry<String, String> ilomEntry : ilom.entrySet()) {
        		ilomName=ilomEntry.getKey();
        		ilomIp=ilomEntry.getValue();
            }
            //get client name
        	clientMap = null;
         	String shortHostName = ExamanDiscoverUtil.getShortHostname(adminName);
        	clientMap = ExamanDiscoverUtil.getClientName(shortHostName, this.getBNP());
            if ((clientMap!=null)&&(clientMap.get("hostName")!=null)){
            	clientName = clientMap.get("hostName");
        	    clientIp = clientMap.get("HostAddress");
            }
            else{
            	logger.info("ExamanDiscoverUtil.getClientName returned null for: " + adminName);
            	// The fallback derives a name by text replacement, turning "rk01dbadm01" into
            	// "rk01dbclient01", and then resolves it. A name without "dbadm" is looked up
            	// unchanged. On IOException the derived name is kept and the client IP stays
            	// empty.
            	clientName=shortHostName.replaceAll("dbadm", "dbclient");
            	try {
					clientMap = HostCommands.getHostDetails(clientName);
	                clientName = clientMap.get("hostName");
	                clientIp = clientMap.get("HostAddress");
				} catch (IOException e) {
				
				}
            }
        	// uloc is reset to "NA" on every pass and stays "NA" once the compute slots run out.
        	// For EXADATA_STORAGE_EXPANSION, which lists no computenode slot, every compute host
        	// is written at "NA".
        	String loc = "NA";
        	uloc="NA";
        	if ((expectedCompLocs!=null) && (expectedCompLocs.size() > (compCount - 1))) {
        		loc = expectedCompLocs.get((compCount - 1));
                uloc=loc.substring(0,loc.indexOf(":"));
                uheight=loc.substring(loc.indexOf(":")+1);
        	}
            itemCount++;
            addItem(xmlEMDoc, itemCount, "computenode", adminName, adminIp, ilomName, ilomIp, clientName, clientIp, uloc, uheight);
        }
    	logger.info("discoveredNodes  compute getNodes all [Time taken " + mainWatch.getElapsedMsecString() + " milliseconds]");
	}
	/**
	 * Runs the shell script on host over SSH and parses its "ip|name" lines into an
	 * insertion-ordered map from IP to host name. An SSH failure is printed and yields an empty
	 * map, as does output without any "|". A repeated IP replaces the earlier name.
	 */
	public Map<String, String> getSubnetIps(String host, String user, String pass) {
		String out="";
		// shell script: reverse-resolves every address of the host's /24 subnet and prints "ip|name" lines
		String cmd = "prefix=$1\n" + 
	    		     "name=`uname -n`\n" +
				     "db_ck=`echo $name | grep db`\n" +
				     "if [ \"${prfix}\" == \"\" ];then\n"+ 
	                 "    if [ \"${db_ck}\" != \"\" ];then\n" +
	                 "      prefix=`echo $name | sed 's/db/ /g' | awk '{print $1}'`\n" +
	                 "    else\n" +
	                 "      prefix=`echo $name | sed 's/adm/ /g' | awk '{print $1}'`\n" +
	                 "    fi\n" +
	                 "fi\n" +
	                 "\n" +
	                 "start=`host $name | awk '{print $4}' | awk -F\".\" '{print $1\".\"$2\".\"$3}'`\n" +
	                 "\n" +
	                 "i=\"0\"\n" +
	                 "while [ $i -lt 255 ]\n" +
	                 "do\n" +
	                 "  n=$[$i+1]\n" +
	                 "  if [ \"${prefix}\" != \"\" ];then\n" +
	                 "    out=`host $start\".\"$n | grep $prefix | egrep -v 'not found|scan|vip' | awk '\n" +
	                 "{print $5}' | sed 's/[.]*$//'`\n" +
	                 "  else\n" +
	                 "    out=`host $start\".\"$n | egrep -v 'not found|scan|vip' | awk '{print $5}' | sed 's/[.]*$//'`\n" +
	                 "  fi\n" +
	                 "\n" +
	                 "  if [ \"${out}\" != \"\" ];then\n" +
	                 "    echo \"$start.$n|$out\"\n" +
	                 "  fi\n" +
	                 "  i=$[$i+1]\n" +
	                 "done\n";
		// The script cuts the host's own name at "db" (or else at "adm") to get a filter prefix,
		// so "rk01dbadm01" gives "rk01". It takes the first three octets of the address that host
		// reports, then queries last octets 1 to 255. It drops answers containing "not found",
		// "scan" or "vip" and strips the trailing dot from each name.
		try {
			out = HostCommands.runSshCommand(host,user, pass, cmd);
		} catch (ExamanException e) {
			System.out.println("ERROR: " + e.toString());
		}

        Map<String, String> ibMap = new LinkedHashMap<>();
		if (StringUtils.notEmpty(out)){
			if (out.indexOf("|") > -1){
			 // Each line is split at its first "|": the IP before it becomes the key and the name
			 // after it the value.
			 String [] lines = StringUtils.getLinesFromString(out);
			 for (String line: lines){
				 if (line.indexOf("|") > -1)
				 ibMap.put(line.substring(0, line.indexOf("|")), line.substring(line.indexOf("|") + 1));
			 }
			}
		}		  
		return ibMap; 
	}
	
	/**
	 * Prints usage for the two run modes. main shows it for -help, for an empty argument map, or
	 * for any run value other than the two modes.
	 */
	public void help(){
		  StringBuilder sb = new StringBuilder();
		  sb.append("\nExaman Support Summary:                            V.1.0  \n" +
				"===========================================================\n" +
				"Purpose: This is a utilitiy to help support Engineered System\n" +
				"         discovery issues with EM. The plugins support discovery\n" +
				"         of Exadata and Superclusters.\n\n" +
				" -run  The Support core options are: \n" +
				"       create_databasemachine - generates databasemachine.xml \n" +
				"       show_layout - shows component types rack locations U1-U42 \n" +
				" -help Shows this help.\n\n" +
				"A) run=create_databasemachine (default run type)\n" +
				"-------------------------------------------------\n"+
				" -cn_host - Compute node host to discover from (defaults to localhost)\n" +
				" -es_type  e.g. X2-2, X3-2, X4-2, T4-4, T5-8, M6-32, M7-4/M7-8 (required) \n" +
			    " -show_layout={true}/false  - Show text diagram of expected components in rack.\n\n" +
				"  Option: cn_host doesn't have to be the node you're on, but requires:\n" +
				"    -user - username to login to cn_host.\n" +
				"    -pass - password for username to login to cn_host.\n\n" +
				"B) run=show_layout - Shows the default component types for each rack position\n" +
				"-------------------------------------------------\n" +
				" -es_type  e.g. X2-2, X3-2, X4-2, T4-4, T5-8, M6-32, M7-4/M7-8 \n\n" +
				"\nExamples:\n" +
				"----------------\n" +
				"Create onecommand: \n" +
				"  -es_type=X2-2 (defaults to localhost)\n" +
				"  -cn_host={prefix}db01 -es_type=X2-2 -show_layout=true\n\n" +
				"Show Rack Layout for X2-2:\n" +
				"  -run=show_layout -es_type=X2-2 \n" +
				"List all the es_types supported:\n" +
				"  -run=show_layout\n");
		  System.out.println("" + sb.toString());
		  
	}
	/**
	 * Reads options from the map built by DiagUtils.makeArgsHashmap: run (default
	 * create_databasemachine), es_type, cn_host (default localhost), output_directory (default
	 * /tmp), show_layout, user, pass and help.
	 */
	public static void main(String[] args) {
		Support rackLocation = new Support();
		String run = "create_databasemachine";
		String cn_host = "localhost";
		String esSubType="";
		String showLayout="";
		boolean showRackLayout = false;
		boolean showHelp = false;
		String outputDir = "/tmp";
        HashMap<String, String> argMap = null;
        String user = "";
        String pass = "";
        argMap = DiagUtils.makeArgsHashmap(args);
        // never print the password argument
        HashMap<String, String> dumpMap = new HashMap<String, String>(argMap);
        if (dumpMap.get("pass")!=null) dumpMap.put("pass", "********");
        StringUtils.dumpLinkedMap(dumpMap);        
        if (argMap.get("run")!=null) run = argMap.get("run");
        esSubType=argMap.get("es_type");
        // Only a non-empty es_type is stored on the instance. The raw value, which may be null, is
        // still passed to showRack and setupExpectedLocs, and getLayout needs it non-null.
        if (StringUtils.notEmpty(esSubType))rackLocation.setEsSubType(esSubType);
        if (argMap.get("cn_host")!=null) cn_host = argMap.get("cn_host");
        if (argMap.get("output_directory")!=null) outputDir = argMap.get("output_directory");
        showLayout = argMap.get("show_layout");
        // The presence of show_layout turns the diagram on, whatever its value.
        if (argMap.get("show_layout")!=null) showRackLayout = true;
        // A help option or an empty argument map clears run, so the final else prints the help.
        if ((argMap.get("help")!=null)||(argMap.size()<1)){
        	showHelp = true;
        	run = "";
        }	
		if (argMap.get("user")!=null) user = argMap.get("user");
		if (argMap.get("pass")!=null) pass = argMap.get("pass");
        
        // The order below is required: the slot lists and the prefix must exist before items are
        // added, cells and compute nodes take the first IDs, and the closing tags come last.
        // cn_host is both the host whose name yields the prefix and the host the subnet scan runs
        // on.
        if ("create_databasemachine".equals(run)){
	        if (showRackLayout) showRack(esSubType);
	        rackLocation.setupExpectedLocs(esSubType);
	        Map<String, String> ibMatchedBNP = new LinkedHashMap<>();
	        ibMatchedBNP = rackLocation.discoverIpAddresses(cn_host,cn_host,user,pass,true); 
	        StringBuilder xmlEMDoc = rackLocation.createDbMachineDocument(esSubType);
	        rackLocation.discoverNodes(xmlEMDoc, ibMatchedBNP);
	        logger.info("discoverNodes [Time taken " + rackLocation.mainWatch.getElapsedMsecString() + " milliseconds]");
	        rackLocation.discoverOther(xmlEMDoc, ibMatchedBNP);
	        rackLocation.addEndingXml(xmlEMDoc);
	        logger.info("End ... discoverOther [Time taken " + rackLocation.mainWatch.getElapsedMsecString() + " milliseconds]");
			System.out.println("" + xmlEMDoc.toString());
			// The output file is "<output_directory>/databasemachine_<short cn_host>.xml", for
			// example "/tmp/databasemachine_rk01db01.xml".
			String nodeName = ExamanDiscoverUtil.getShortHostname(cn_host);
			String outputPath = outputDir + "/" + "databasemachine_" + nodeName + ".xml";
			saveXml(outputPath,xmlEMDoc.toString());
			
        }
        else if ("show_layout".equals(run)){
        	// Without es_type, lists the supported subtype names instead of drawing a rack.
        	if (StringUtils.isEmpty(esSubType)){
        		System.out.println("Supported es_type's: ");
        		for (String rackType : rackLocation.getSupportedTypes()){
        			System.out.println("  " + rackType);
        		}
        	}
        	else{
        		showRack(esSubType);
        	}
            
        }
        else {
        	rackLocation.help();
        }
	}


}
