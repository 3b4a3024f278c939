/*
 * Finds a rack's IP switch by trying three sources in turn: ARP scan results, host lookups built
 * from the base name prefix plus known suffixes, and static data. discoverIpsw drives the chain
 * and appends what it finds to foundHosts, which keeps growing across calls and is also what
 * getFoundHosts returns. When a fallback is taken, an EXM-0609 or EXM-0610 message is added to the
 * list given to the constructor, which the caller shares.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.ExamanDiscoverUtil;
import oracle.sysman.gcagent.addon.examan.discover.component.ServerComponentImpl;
import oracle.sysman.gcagent.addon.examan.discover.component.SubnetDiscoverComponentImpl;
import oracle.sysman.gcagent.addon.examan.model.MessageCompValues;
import oracle.sysman.gcagent.addon.examan.model.MessageStatusValues;
import oracle.sysman.gcagent.addon.examan.model.MessageType;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.ErrorMessageHandler;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.MessageTypeWrapper;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class KnownIpswUtil {
	static Logger logger = Logger.getLogger(KnownIpswUtil.class.getName());
	
	/**
	 * Never cleared, so each discoverIpsw call adds to earlier results.
	 */
	private List<ServerComponentImpl> foundHosts = new ArrayList<ServerComponentImpl>();
	/**
	 * Set only by the public constructor. Both discoverIpsw and getStaticDataIpsw call add on it
	 * without a null check.
	 */
	private List<MessageType> messages = null;
	

	// hide the default constructor
	private KnownIpswUtil() {}

	public KnownIpswUtil(List<MessageType> exmMsg) {
		// Calling the private constructor first runs the field initializers before messages is
		// set.
		this();
		messages = exmMsg;
	}

	public List<ServerComponentImpl> getFoundHosts() {
		return foundHosts;
	}
	

	public List<ServerComponentImpl> discoverIpsw(
			String esType,
			boolean remoteDiscovery,
			String BNP,
			List<SubnetDiscoverComponentImpl> arpNodeList,
			Map<String, String> sdMap) {
		// For remote discovery on exadata this stays empty, so control goes straight to static
		// data and no EXM-0609 message is added.
		List<ServerComponentImpl> ipswList = new ArrayList<ServerComponentImpl>();
		List<ServerComponentImpl> arpIpswList = null;
		
		// Currently find only one IP Switch - use ARP if exactly 1 host is found,
		// otherwise seek a known suffix, and if that fails fall back to static data.
		if(!remoteDiscovery || !"exadata".equalsIgnoreCase(esType)) {
			// Find IP Switch using ARP
			ipswList = getArpIpsw(BNP, arpNodeList);
			// ARP is accepted only when it gives exactly one switch. Zero or two results both fall
			// through to the known-suffix lookup.
			if (ipswList.size() != 1) {
				// A non-null arpIpswList later marks that ARP was tried and failed.
				arpIpswList = ipswList; // hold on to the invalid list so we can record this in the first message
			
				// ARP has not worked
				ipswList = getKnownSuffixIpsw(BNP);
			}
		}
		
		// Reached when neither ARP nor the suffix lookup produced a switch.
		if(ipswList.size() < 1) {
			if (arpIpswList != null) {
				// For ARP hosts a and b this builds "a, b, ". If ARP found nothing, the string is
				// empty and the count is 0.
				String ipswesAsCSV = ""; // comma separated ipswes
				for (ServerComponentImpl item : arpIpswList) {
					ipswesAsCSV += item.getHostname() + ", ";
				}
				String prob = ErrorMessageHandler.getErrorMessage("EXM-0609.problem", 
						new Object [] {arpIpswList.size(), ipswesAsCSV});
				String sol = ErrorMessageHandler.getErrorMessage("EXM-0609.solution", null);
				MessageTypeWrapper exmnMsg = new MessageTypeWrapper("EXM-0609",
						ExamanDiscoverUtil.convertTypeToMessageSysType(esType),
						MessageCompValues.IP_SWITCH,
						MessageStatusValues.UNKNOWN,
						null, 
						prob,
						sol, 
						null, 
						null);
				messages.add(exmnMsg);
			}
			// Use static data
			ipswList = getStaticDataIpsw(esType, sdMap);
		}
		
		
		// The static data may also be empty. The list returned is foundHosts itself, not a copy.
		foundHosts.addAll( ipswList );
		
		return foundHosts;
		
	}

	public List<ServerComponentImpl> getArpIpsw(String BNP, List<SubnetDiscoverComponentImpl> arpNodeList ) {
		List<ServerComponentImpl> arpIpswList = new ArrayList<ServerComponentImpl>();
		ServerComponentImpl bnpMatched = null;
		for(int i = 0; i < arpNodeList.size(); i++) {
			SubnetDiscoverComponentImpl sdc = arpNodeList.get(i);
			String cTyp = sdc.getEngSysComponent();
			// Only entries that ARP classified as "ipswitch" are considered.
			if("ipswitch".equals(cTyp)){
				String ipAddr = sdc.getIpAddress();
				// Stays "" when the lookup fails, and "" passes startsWith(BNP) only when BNP is
				// empty.
				String hostname = "";
				try { 
					// Look up the hostname. Only the short name is used
					// for the base name prefix validation
					Map<String,String> map = HostCommands.getHostDetails(ipAddr);
					hostname = map.get("hostName");
					hostname = ExamanDiscoverUtil.getShortHostname(hostname);
					// Save this change away
					sdc.setHostname(hostname);
					sdc.setDomain(map.get("domain"));
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Failed to get hostname for " + ipAddr, ex);
				}
				// Built after the short name has been stored in sdc, so sc carries the short name.
				ServerComponentImpl sc = ServerComponentImpl.parseServerComponent(sdc);
				sc.setDiscoveryMethod(Constants.ESCompDiscoveryMethod.ARP.toString());
				if (!hostname.startsWith(BNP)) {
					logger.warning(
							new StringBuilder()
							.append("IP switch ").append(hostname)
							.append(" found in ARP ")
							.append("did not match with base name prefix ")
							.append(BNP).toString());
				} else {
					// When several entries match the prefix, the last one wins.
					bnpMatched = sc;
				}
				// Duplicates are detected through ServerComponentImpl.equals.
				if(!arpIpswList.contains(sc)) {
					arpIpswList.add(sc);
				}
			} 
		}
		// If ARP finds switches x and y and only y starts with BNP, the list shrinks to just y. If
		// neither matches, both stay, and discoverIpsw rejects the list because its size is 2.
		if (bnpMatched != null) {
			arpIpswList.clear();
			arpIpswList.add(bnpMatched);
		}

		return arpIpswList;		
	}
	
	/**
	 * getKnownSuffixIpsw
	 * @return List of ServerComponentImpl that were discovered
	 */
	public List<ServerComponentImpl> getKnownSuffixIpsw(String BNP ) {
		
		Stopwatch watch = new Stopwatch().start();
		List<ServerComponentImpl> knownSuffixIpswList = new ArrayList<ServerComponentImpl>();
		// Suffixes are tried in their CSV order, so that order sets the priority.
		String[] suffices = Constants.ESKnownSuffix.IPSWITCH.csv.split(",");
		
		for( int i = 0; i < suffices.length; i++ ) {
			
			// BNP "abc" with suffix "x" gives "abcx".
			String shortHostname = BNP + suffices[i];
			ServerComponentImpl sc = new ServerComponentImpl();
			sc.setComponentType("ipswitch");
			sc.setHostname(shortHostname);
			sc.setDiscoveryMethod(Constants.ESCompDiscoveryMethod.KNOWNSUFFIX.toString());
			
			// Look up the host to get an IP address
			try {
				
				// An IOException means the name did not resolve, and the loop moves on to the next
				// suffix.
				Map<String,String> map = HostCommands.getHostDetails(shortHostname);
				sc.setDomain(map.get("domain"));
				sc.setIpAddress(map.get("HostAddress"));
				
				// The loop stops at the first name that resolves, so the list holds either no
				// switch or one.
				knownSuffixIpswList.add(sc);
				// We only allow one at the moment
				break;
				
			} catch (IOException ex) {
				logger.log(Level.WARNING, "Failed to get IP address for " + shortHostname, ex);
				continue;
			}
		}
		
		// The elapsed time is logged whether or not a switch was found.
		logger.info("getKnownSuffixIpsw() [Time taken " + watch.getElapsedMsecString() +
				" milliseconds]");
		
		return knownSuffixIpswList;		
	}
	
	/**
	 * Get IP switch from static data
	 * 
	 * @param esType
	 * @param sdMap
	 * @return
	 */
	public List<ServerComponentImpl> getStaticDataIpsw(
			String esType, 
			Map<String,String> sdMap) {
		
		List<ServerComponentImpl> sdIpswList = new ArrayList<ServerComponentImpl>();
		
		// A null or empty map gives an empty list and adds no message.
		if(sdMap == null || sdMap.size() == 0) {
			return sdIpswList;
		}
			
		// Only the hostname is required. IPSW_IPADDRESS may be missing and is then stored as null,
		// and the domain is not set.
		if (StringUtils.notEmpty(sdMap.get("IPSW_HOSTNAME"))) {
			ServerComponentImpl sc = new ServerComponentImpl();
			sc.setComponentType("ipswitch");
			sc.setHostname(sdMap.get("IPSW_HOSTNAME"));
			sc.setIpAddress(sdMap.get("IPSW_IPADDRESS"));
			sc.setDiscoveryMethod(Constants.ESCompDiscoveryMethod.STATICDATA.toString());
			sdIpswList.add(sc);
			
			// An EXM-0610 message is added every time a switch comes from static data.
			String code = "EXM-0610";
			String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", 
					new Object [] {sc.getHostname()});
			
			String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
			MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code,
					ExamanDiscoverUtil.convertTypeToMessageSysType(esType),
					MessageCompValues.IP_SWITCH,
					MessageStatusValues.UNKNOWN,
					null, 
					prob,
					sol, 
					null, 
					null);
			messages.add(exmnMsg);
		}
		
		return sdIpswList;	
	}
}
