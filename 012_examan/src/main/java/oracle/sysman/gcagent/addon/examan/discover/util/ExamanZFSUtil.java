/*
 * Finds a rack's ZFS storage heads, either from static configuration files read over SSH on a
 * compute node or from InfiniBand discovery output taken from a switch. The rack type string picks
 * the route and the rack positions given to each head. Both public methods return
 * ServerComponentImpl objects in a TreeMap keyed by short host name, so results come back sorted
 * by name and a repeated name keeps only its last entry. After the first IB-based lookup, the
 * instance caches the switch data and the parsed fabric list.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.ExamanException;
import oracle.sysman.gcagent.addon.examan.discover.ExamanDiscoverUtil;
import oracle.sysman.gcagent.addon.examan.discover.component.IBFabricImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class ExamanZFSUtil {
	
	static Logger  logger = Logger.getLogger(ExamanZFSUtil.class.getName());
	
    // Cache this after the first lookup for subsequent calls
	private Map<String, String> all_sw_data = null;
	// Same
	private List<IBFabricImpl> ibFabricList = null;

	
	/** tnZFS.  
	 * On T4-4 and T5-8 racks the ZFS nodes are listed in a static file
	 * 
	 * @param rackSystemType	to use for rack position
	 * 
	 * @param cn_host			host name of the node on which to execute command
	 * 
	 * @param cn_user			user name on the node on which to execute command
	 * 
	 * @param cn_passwd			password as above
	 * 
	 * @return List of found ZFS nodes
	 */
	private List<ServerComponentImpl> getTnZFSHosts(
			String rackSystemType,
			String cn_host,
			String cn_user,
			String cn_passwd) {
		// Stays empty when the command fails or its output does not have the expected shape.
		List<ServerComponentImpl> retVal = new ArrayList<ServerComponentImpl>();
		ServerComponentImpl zfsHost = null;
		
		// /var/tmp/ssc-data/edss/ssc-cu.conf
		// SCAD_SNODES_HOSTNAME=(<host1> <host2>)
		String cmd = "grep SCAD_SNODES_HOSTNAME /var/tmp/ssc-data/edss/ssc-cu.conf";
		try {
			// For output "SCAD_SNODES_HOSTNAME=(a b)", the split gives "(a b)", the parenthesis
			// replacements leave "a b", and the hosts are a and b.
			String out = HostCommands.runSshCommand(cn_host, cn_user, cn_passwd, cmd);
			// The value must not contain another '=', because then the length is not 2 and no host
			// is returned.
			String[] parts = out.split("=");
			if (parts.length == 2) {
				// get (<host1> <host2>)
				String rhs = parts[1].trim();
				// drop the opening parenthesis
				rhs = rhs.replace('(', ' ').trim();
				// drop the closing parenthesis
				rhs = rhs.replace(')', ' ').trim();
				// get <host1> <host2>
				String [] hosts = rhs.split(" ");
				for (int i = 0; i < hosts.length; i++) {
					zfsHost = new ServerComponentImpl();
					String hostname = hosts[i].trim();
					zfsHost.setHostname(ExamanDiscoverUtil.getShortHostname(hostname));
					zfsHost.setDomain(ExamanDiscoverUtil.getHostDomain(hostname));

					// Hosts without a short name are skipped; a null name could not serve as a
					// TreeMap key in the caller.
					if (zfsHost.getHostname()!=null){
						zfsHost.setHeightInRack(Constants.GENERAL_ZFS_CONTROLLER_HEIGHT);
						// Positions count up from the host's index in the line: on T5-8 hosts a
						// and b get 33 and 34, on other racks 25 and 26.
						if("T5-8".equals( rackSystemType )) {
							zfsHost.setPositionInRack(Constants.RACK_BASE_T5_8_ZFS_CONTROLLER1_LOC + i);
						} else {
							zfsHost.setPositionInRack(Constants.GENERAL_ZFS_CONTROLLER1_LOC + i);
						}
						
						retVal.add(zfsHost);
					}
					
				}
			}
		} catch (ExamanException ex) {
			// A failed command is logged only at info level, and the caller sees an empty list.
			String prob = "rackSystemType = " + rackSystemType + "\n" +
					cmd + " failed on " + cn_host + ", cause is " + ex.getLocalizedMessage();
			logger.info(prob);
		}
		return retVal;
	}

	/** mnZFS.  
	 * On M-series racks each of the two ZFS heads has its own static file
	 * 
	 * @param rackSystemType	used in log messages
	 * 
	 * @param cn_host			host name of the node on which to execute command
	 * 
	 * @param cn_user			user name on the node on which to execute command
	 * 
	 * @param cn_passwd			password as above
	 * 
	 * @return List of found ZFS heads
	 */	
	private List<ServerComponentImpl> getMnZFSHosts(
			String rackSystemType,
			String cn_host,
			String cn_user,
			String cn_passwd) {
		List<ServerComponentImpl> retVal = new ArrayList<ServerComponentImpl>();
		// Reads zfssa_head1.oes and then zfssa_head2.oes, each in its own try, so one failure
		// still lets the other head be added.
		for (int zfsIx = 1; zfsIx <= 2; zfsIx ++) {
			ServerComponentImpl zfsHost = new ServerComponentImpl();
			// /var/tmp/ssc-data/config/[zfssa_head1.oes or zfssa_head2.oes]
			// OES_MGT_HOSTNAME=<host>
			String cmd = "grep OES_MGT_HOSTNAME /var/tmp/ssc-data/config/zfssa_head" + zfsIx + ".oes";
			try {
				String out = HostCommands.runSshCommand(cn_host, cn_user, cn_passwd, cmd);
				String[] parts = out.split("=");
				if (parts.length == 2) {
					// get <host>
					zfsHost.setHostname(ExamanDiscoverUtil.getShortHostname(parts[1]));
					zfsHost.setDomain(ExamanDiscoverUtil.getHostDomain(parts[1]));

					if (zfsHost.getHostname()!=null){
						zfsHost.setHeightInRack(Constants.GENERAL_ZFS_CONTROLLER_HEIGHT);
						// Head 1 goes to position 25 and head 2 to 26, whatever the rack type.
						zfsHost.setPositionInRack(Constants.GENERAL_ZFS_CONTROLLER1_LOC + (zfsIx - 1));
						// Only this route sets the component type; heads found on T-series racks
						// keep whatever ServerComponentImpl sets by default.
						zfsHost.setComponentType("zfscontroller");

						retVal.add(zfsHost);
					}
				}
			} catch (ExamanException ex) {
				String prob = "rackSystemType = " + rackSystemType + "\n" +
						cmd + " failed on " + cn_host + ", cause is " + ex.getLocalizedMessage();
				logger.info(prob);
			}
		}
		
		return retVal;
	}
	
	public Map<String, ServerComponentImpl> findZFSFomStaticData(
			String rackSystemType,
			String cn_host,
			String cn_user,
			String cn_passwd	 ) {
		Map<String, ServerComponentImpl> retVal = new TreeMap<String, ServerComponentImpl>();
		List<ServerComponentImpl> zfsHosts = null;
		// The type string must match exactly, including case. Any other rack type leaves zfsHosts
		// null and returns an empty map.
		if ("M6-32".equals( rackSystemType ) ||
			"M7-8".equals( rackSystemType ) ||
			"M8".equals( rackSystemType ) ||
			"2 M8".equals( rackSystemType ) ||
			"1 M8".equals( rackSystemType )) {
			zfsHosts = getMnZFSHosts(rackSystemType, cn_host, cn_user, cn_passwd);
		} else if ("T4-4".equals( rackSystemType ) ||
				   "T5-8".equals( rackSystemType ) ) {
			zfsHosts = getTnZFSHosts(rackSystemType, cn_host, cn_user, cn_passwd);
		}
		// unknown rack types have no static data
		if (zfsHosts != null) {
			for (ServerComponentImpl zfsHost : zfsHosts) {
				// Keys are short names, so two heads with the same short name collapse into one
				// entry.
				retVal.put(zfsHost.getHostname(), zfsHost);
			}
		}
		logger.info("findZFSFomStaticData(): returning size = " + retVal.size());
		return retVal;
	}

	public Map<String, ServerComponentImpl> 
		findZFSFromIBCommandData(
				String rackSystemType,
				String BNP,
				String sw_host,
				String sw_user,
				String sw_passwd,
				List<MessageType> messages) {
		
		Map<String, ServerComponentImpl> retVal = new TreeMap<String, ServerComponentImpl>();
		
		// Returning before the cache check means an empty BNP never contacts the switch.
		if(StringUtils.isEmpty(BNP)) {
			logger.info("Empty BNP in findZFSFromIBCommandData()");
			return retVal;	
		}
		
		// Check cache first, build cache if not done so before from the ib switch data
		if(all_sw_data == null) {
			// Filled once per instance and never refreshed, so later calls reuse this data even if
			// they pass different switch credentials. Only all_sw_data is tested, so an empty
			// parse result is not retried.
			all_sw_data = IBSwitchUtil.GetAllSwitchData(sw_host, sw_user, sw_passwd, "/tmp", messages);
			ibFabricList = IBSwitchUtil.parseIBFabric(all_sw_data.get("IBNETDISCOVER_P")); 
		}
		
		if(ibFabricList == null || ibFabricList.size() == 0) {
			logger.info("Empty ibFabricList in findZFSFromIBCommandData()");
			return retVal;
		}
		
		int zfsIx = 1;
		// keep the ZFS nodes whose name starts with the base name prefix
		List<ServerComponentImpl> ibZfsList = IBSwitchUtil.getIBZfsList(ibFabricList);
		for (int i = 0; i < ibZfsList.size(); i++) {
			ServerComponentImpl zfs = ibZfsList.get(i);
			String hostname = zfs.getHostname();
			// The match is case-sensitive, and nodes whose name does not start with BNP are
			// dropped.
			if (!StringUtils.isEmpty(hostname) && hostname.startsWith(BNP)) {
				zfs.setHostname(ExamanDiscoverUtil.getShortHostname(hostname));
				zfs.setDomain(ExamanDiscoverUtil.getHostDomain(hostname));
				if("T5-8".equals( rackSystemType )) {
					zfs.setPositionInRack(Constants.RACK_BASE_T5_8_ZFS_CONTROLLER1_LOC + (zfsIx - 1));
				} else {
					zfs.setPositionInRack(Constants.GENERAL_ZFS_CONTROLLER1_LOC + (zfsIx - 1));
				}
				zfs.setHeightInRack(Constants.GENERAL_ZFS_CONTROLLER_HEIGHT);
				// Keyed by short name after the rewrite above, so duplicates keep the last node.
				retVal.put(zfs.getHostname(), zfs);
				zfsIx++;
			}
		}
		
		return retVal;
	}
	
}
