package oracle.sysman.gcagent.addon.examan.discover.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.ExamanDiscoverUtil;
import oracle.sysman.gcagent.addon.examan.discover.component.IBFabricImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

/**
 * Methods to select the remote compute node (remHost) used for discovery.
 */
public class RemoteDiscoverUtil {

	static Logger			logger	= Logger.getLogger(RemoteDiscoverUtil.class.getName());

	/**
	 * Get the first remote node to be used for remHost
	 * 
	 * @param ibswHost
	 * @param ibFabricList
	 *            - list of ib fabric connections
	 * 
	 */
	public static String getFirstRemoteCN(String ibswHost, List<IBFabricImpl> ibFabricList, Map<String, String> rawMap) {
		logger.info("TOP:  getFirstRemoteCN(String ibswHost: " + ibswHost);
		List<String> oneCommandComputeNodes = ExamanDiscoverUtil.getComputeNodes("1", rawMap);
		Collections.sort(oneCommandComputeNodes);
		logger.info(" getFirstRemoteCN() oneCommandNodeList: " + oneCommandComputeNodes.toString());
		String remHost = "";
		ibswHost = ExamanDiscoverUtil.getShortHostname(ibswHost).trim();

		List<String> computeNodes = new ArrayList<String>();
		if (ibFabricList != null && ibFabricList.size() > 0) {
			for (int i = 0; i < ibFabricList.size(); i++) {
				IBFabricImpl ibfab = ibFabricList.get(i);
				try {
					if (ibfab.getFromType().equals("switch") && (ibswHost.equals(ibfab.getFromName()))
							&& ibfab.getToType().equals("compute")) {
						logger.info(" getFirstRemoteCN() adding compute node: " + ibfab.getFromName() + "." + ibfab.getToName());
						computeNodes.add(ibfab.getToName());
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "getFirstRemoteCN Exception: " + e.toString());
				}
			}
		}

		Collections.sort(computeNodes);
		boolean found = false;
		for (String oneComputeNode : oneCommandComputeNodes) {
			for (String computeNode : computeNodes) {
				if (oneComputeNode.equals(computeNode)) {
					logger.info("MATCHED STATIC COMPUTE NODE IN IB DATA: " + oneComputeNode);
					remHost = oneComputeNode;
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}

		if (!found && computeNodes != null && computeNodes.size() > 0) {
			remHost = computeNodes.get(0);
		}

		// ----------------------------------------------------
		// GET THE FULL NAME IF REQUIRED:
		// ----------------------------------------------------
		if (StringUtils.notEmpty(remHost)) {
			try {
				Map<String, String> m = HostCommands.getHostDetails(remHost);
				if (StringUtils.notEmpty(m.get("canonicalName"))) {
					remHost = m.get("canonicalName");
				} else {
					if (StringUtils.notEmpty(m.get("hostName")) && StringUtils.notEmpty(m.get("domain"))) {
						remHost = m.get("hostName") + m.get("domain");
					}
				}
			} catch (IOException ex) {
				logger.info(remHost + "(hostname): could not resolve host to full name.");
			}
		}

		return remHost;
	}

	/**
	 * Multirack: find a compute node connected to the IB Switch whose hostname starts with the switch's name prefix.
	 * 
	 * @param ibswHost
	 * @param ibFabricList
	 * @return
	 */
	public static String getRemoteCN(String ibswHost, List<IBFabricImpl> ibFabricList, Map<String, String> rawMap) {

		String remHost = "";
		ibswHost = ExamanDiscoverUtil.getShortHostname(ibswHost);
		String BNP = MultiRackUtils.getBnpFromSwitch(ibswHost);
		List<ServerComponentImpl> ibCNList = IBSwitchUtil.getIBCNList(ibFabricList);

		// find the compute nodes for the IB Switch
		List<ServerComponentImpl> matchedLst = new ArrayList<ServerComponentImpl>();
		for (int i = 0; i < ibCNList.size(); i++) {
			ServerComponentImpl cn = ibCNList.get(i);
			if (cn.getHostname() != null) {
				if (cn.getHostname().startsWith(BNP)) {
					matchedLst.add(cn);
				}
			}
		}

		// Prefer a matched node that is also in the static compute node list of rack 1
		if (matchedLst.size() > 0) {
			String rackNumber = "1";
			List<String> oneCommandComputeNodes = ExamanDiscoverUtil.getComputeNodes(rackNumber, rawMap);
			Collections.sort(oneCommandComputeNodes);

			for (ServerComponentImpl cn : matchedLst) {
				String cnHostname = cn.getHostname();
				for (String staticCn : oneCommandComputeNodes) {
					if (staticCn.equals(cnHostname)) {
						remHost = cnHostname;
						break;
					}
				}
				if (StringUtils.notEmpty(remHost)) {
					break;
				}
			}

			if (StringUtils.isEmpty(remHost)) {
				// not in the static compute node list: take the first matched node
				remHost = matchedLst.get(0).getHostname();
			}
		}

		logger.info("ibswHost=" + ibswHost + ", BNP=" + BNP + ", remHost=" + remHost);
		return remHost;
	}

}
