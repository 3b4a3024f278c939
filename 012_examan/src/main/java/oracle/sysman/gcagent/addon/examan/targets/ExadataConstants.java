/*
 * Holds the fixed lookup data used when Exadata components are reported as targets. Two enums map
 * each component kind to a target type and its containment association names, ExadataNode with one
 * set of names and ExadataNode12c with another. A static map translates keys of the form
 * component.FIELD into property names. Everything is set during class initialization and read
 * through public static or public final members, with no behavior beyond that.
 */
package oracle.sysman.gcagent.addon.examan.targets;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ExadataConstants {

	/**
	 * Each constant stores four strings, set once by the constructor. Apart from INVALID and
	 * STORAGE, every member_association is app_composite_contains. CELL alone uses
	 * member_of_cluster, IB and IP sit under oracle_si_switch, and the rest sit under
	 * oracle_si_rack. The association and rack type that TargetUtils.createAssociate hard-codes
	 * match the entries other than CELL, IB and IP.
	 */
	public enum ExadataNode {
		INVALID("", "", "", ""), STORAGE("", "", "", ""), 
		CELL("oracle_exadata", "app_composite_contains", "oracle_si_rack", "member_of_cluster"), COMPUTE(
				"oracle_si_server_map", "app_composite_contains", "oracle_si_rack", "member_of_composite_app"), IB(
				"oracle_si_switch_oracle_ib", "app_composite_contains", "oracle_si_switch", "member_of_composite_app"), 
		IP("oracle_si_switch_cisco_ios", "app_composite_contains", "oracle_si_switch", "member_of_composite_app"),
		PDU("oracle_si_pdu", "app_composite_contains", "oracle_si_rack", "member_of_composite_app"),
		KVM("oracle_exa_kvm", "app_composite_contains", "oracle_si_rack", "member_of_composite_app"),
		ZFS("oracle_si_zfssa_storage_server_akcli", "app_composite_contains", "oracle_si_rack", "member_of_composite_app"),
		ILOM("oracle_si_server_ilom", "app_composite_contains", "oracle_si_rack", "member_of_composite_app");
		
		public final String target_type;
		public final String member_association;
		public final String memberof_type;
		public final String memberof_association;
		
		ExadataNode(String target_type, String member_association, String memberof_type, String memberof_association) {
	        this.target_type = target_type;
	        this.member_association = member_association;
	        this.memberof_type = memberof_type;
	        this.memberof_association = memberof_association;
	    }
	}

	/**
	 * Parallel table for the 12c target names, with the same four fields. It has no ZFS constant,
	 * so valueOf("ZFS") throws IllegalArgumentException here although it succeeds on ExadataNode.
	 * CELL falls under oracle_exadata_grid, IB under oracle_ibnetwork, and every other populated
	 * entry under oracle_dbmachine.
	 */
	public enum ExadataNode12c {
		INVALID("", "", "", ""), STORAGE("", "", "", ""), 
		CELL("oracle_exadata", "app_composite_contains", "oracle_exadata_grid", "member_of_cluster"), 
		COMPUTE("host", "app_composite_contains", "oracle_dbmachine", "member_of_composite_app"),
		IB("oracle_ibswitch", "app_composite_contains", "oracle_ibnetwork", "member_of_composite_app"), 
		IP("oracle_exa_cisco_switch", "app_composite_contains", "oracle_dbmachine", "member_of_composite_app"),
		PDU("oracle_exa_pdu", "app_composite_contains", "oracle_dbmachine", "member_of_composite_app"),
		KVM("oracle_exa_kvm", "app_composite_contains", "oracle_dbmachine", "member_of_composite_app"),
		ILOM("oracle_exa_ilom", "app_composite_contains", "oracle_dbmachine", "member_of_composite_app");

		public final String target_type;
		public final String member_association;
		public final String memberof_type;
		public final String memberof_association;
		
		ExadataNode12c(String target_type, String member_association, String memberof_type, String memberof_association) {
	        this.target_type = target_type;
	        this.member_association = member_association;
	        this.memberof_type = memberof_type;
	        this.memberof_association = memberof_association;
	    }
	}			


	/**
	 * Property name that TargetUtils.createRackNumber writes for the rack number; the field is not
	 * final, so any assignment changes the name used by later calls.
	 */
	public static String RackNumberName = "RackNumber";
	public static final String M6_ILOM_MEMBEROF = "oracle_si_supercluster";
	public static final int MINIMUM_RACK_ITEM_PROPERTIES = 4;
	
	/**
	 * Treated as full-string matches, pdua, pdu0a and pdu1 may appear anywhere in the name, while
	 * pdu01 must end it. For example "rk1pdu0a" and "rk1pdu01" match MATCH_PDU1, "rk1pdu02"
	 * matches only MATCH_PDU2, and "rk1pdu01x" matches neither.
	 */
	public static final String MATCH_PDU1 = ".*pdua.*|.*pdu0a.*|.*pdu1.*|.*pdu01";
	public static final String MATCH_PDU2 = ".*pdub.*|.*pdu0b.*|.*pdu2.*|.*pdu02";

	/**
	 * Translates a component.FIELD key into the property name used for that field. Several keys
	 * share a value (ClientHostname, AgentHost, IPAddr, RackHeight), so the map cannot be inverted
	 * to recover the key. Keys are case-sensitive, and an unlisted key looks up as null.
	 */
	public static Map<String, String> exadataTargetsMap = new Hashtable<String, String>();
	static {
		// The static block replaces the Hashtable from the declaration with a HashMap, so once the
		// class is initialized the map accepts null keys and values and does no locking.
		exadataTargetsMap = new HashMap<String, String>();
		// Cell
		exadataTargetsMap.put("cell.ADMIN_NAME".intern(), "CellName");
		exadataTargetsMap.put("cell.ADMIN_IP_ADDRESS".intern(), "MgmtIPAddr");
		exadataTargetsMap.put("cell.ILOM_IP_ADDRESS".intern(), "ILOMIPAddr");
		exadataTargetsMap.put("cell.IBNET_IP_ADDRESS".intern(), "DataIPAddr");
		exadataTargetsMap.put("cell.RACK_BEGIN_POSITION".intern(), "RackBeginPosition");
		exadataTargetsMap.put("cell.RACK_HEIGHT".intern(), "RackHeight");
		// Only cell, compute and ilom carry InSchematic, whose TRUE/FALSE values
		// TargetUtils.updateValueTo turns into 1/0.
		exadataTargetsMap.put("cell.INCLUDE_IN_SYSTEM".intern(), "InSchematic");

		// Compute
		exadataTargetsMap.put("compute.CLIENT_NAME".intern(), "ClientHostname");
		exadataTargetsMap.put("compute.CLIENT_IP_ADDRESS".intern(), "ClientIP");
		exadataTargetsMap.put("compute.RACK_BEGIN_POSITION".intern(), "RackBeginPosition");
		exadataTargetsMap.put("compute.RACK_HEIGHT".intern(), "RackHeight");
		exadataTargetsMap.put("compute.INCLUDE_IN_SYSTEM".intern(), "InSchematic");

		// ip switch
		exadataTargetsMap.put("cisco.ADMIN_NAME".intern(), "HostName");
		exadataTargetsMap.put("cisco.ADMIN_IP_ADDRESS".intern(), "IPAddr");
		exadataTargetsMap.put("cisco.RACK_BEGIN_POSITION".intern(), "RackBeginPosition");
		exadataTargetsMap.put("cisco.RACK_HEIGHT".intern(), "RackHeight");

		// ib switch
		exadataTargetsMap.put("ibswitch.ADMIN_NAME".intern(), "Hostname");		
		exadataTargetsMap.put("ibswitch.IB_GUID".intern(), "IBGuid");
		exadataTargetsMap.put("ibswitch.NUM_PORTS".intern(), "NumPorts");
		exadataTargetsMap.put("ibswitch.VENDOR_ID".intern(), "VendorId");
		exadataTargetsMap.put("ibswitch.DEVICE_ID".intern(), "DeviceId");
		exadataTargetsMap.put("ibswitch.DESCRIPTION".intern(), "Description");
		exadataTargetsMap.put("ibswitch.RACK_BEGIN_POSITION".intern(), "RackBeginPosition");
		exadataTargetsMap.put("ibswitch.RACK_HEIGHT".intern(), "RackHeight");
		// Unlike cisco and kvm, whose admin address maps to IPAddr, the IB switch address maps to
		// switch_IPAddr.
		exadataTargetsMap.put("ibswitch.ADMIN_IP_ADDRESS".intern(), "switch_IPAddr");

		// ILOM
		exadataTargetsMap.put("ilom.ILOM_IP_ADDRESS".intern(), "SpHost");
		exadataTargetsMap.put("ilom.PARENT_HOST".intern(), "ServerTargetName");
		exadataTargetsMap.put("ilom.RACK_BEGIN_POSITION".intern(), "RackBeginPosition");
		exadataTargetsMap.put("ilom.RACK_HEIGHT".intern(), "RackHeight");
		exadataTargetsMap.put("ilom.INCLUDE_IN_SYSTEM".intern(), "InSchematic");

		// PDU
		exadataTargetsMap.put("pdu.ADMIN_NAME".intern(), "ClientHostname");		
		// PDU and ZFS admin addresses map to AgentHost rather than to an IP-named property.
		exadataTargetsMap.put("pdu.ADMIN_IP_ADDRESS".intern(), "AgentHost");
		exadataTargetsMap.put("pdu.RACK_BEGIN_POSITION".intern(), "RackBeginPosition");
		exadataTargetsMap.put("pdu.RACK_HEIGHT".intern(), "RackHeight");
		exadataTargetsMap.put("pdu.RACK_FRONT_SIDE".intern(), "RackFrontSide");

		// KVM
		exadataTargetsMap.put("kvm.ADMIN_NAME".intern(), "ClientHostname");		
		exadataTargetsMap.put("kvm.ADMIN_IP_ADDRESS".intern(), "IPAddr");
		exadataTargetsMap.put("kvm.RACK_BEGIN_POSITION".intern(), "RackBeginPosition");
		exadataTargetsMap.put("kvm.RACK_HEIGHT".intern(), "RackHeight");

		// ZFS
		exadataTargetsMap.put("zfs.ADMIN_NAME".intern(), "ClientHostname");
		exadataTargetsMap.put("zfs.ADMIN_IP_ADDRESS".intern(), "AgentHost");
		exadataTargetsMap.put("zfs.RACK_BEGIN_POSITION".intern(), "RackBeginPosition");
		exadataTargetsMap.put("zfs.RACK_HEIGHT".intern(), "RackHeight");
		// Only ZFS has disk shelf position and height entries, alongside its own rack position and
		// height.
		exadataTargetsMap.put("zfs.RACK_DISK_SHELF_BEGIN_POSITION".intern(), "RackDiskShelfBeginPosition");
		exadataTargetsMap.put("zfs.RACK_DISK_SHELF_HEIGHT".intern(), "RackDiskShelfHeight");
	}
}
