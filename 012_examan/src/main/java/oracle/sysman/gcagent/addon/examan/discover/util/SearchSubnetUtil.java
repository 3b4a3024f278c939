/*
 * Finds and classifies devices on a subnet by probing SSH ports, running ping and arp through Ssh
 * on an exec host, and resolving hostnames to IP addresses. Two static initializers fill shared
 * lookup tables once per class load: MAC prefix to hardware vendor, read from the
 * mac_id_filtered.txt resource, and vendor name to component type. parseArpNodeValues chains these
 * tables: it parses arp lines into IP/MAC pairs, getHardwareVendor maps each MAC prefix to a
 * vendor, and matchVendor turns the vendor into a component type. Instance fields hold the exec
 * host login, which getMacAdddress passes to execCommand for every batch.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.ExamanDiscoverUtil;
import oracle.sysman.gcagent.addon.examan.utils.Constants;
import oracle.sysman.gcagent.addon.examan.utils.HostCommands;
import oracle.sysman.gcagent.addon.examan.utils.OsUtils;
import oracle.sysman.gcagent.addon.examan.utils.Ssh;
import oracle.sysman.gcagent.addon.examan.utils.Stopwatch;
import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class SearchSubnetUtil {

	protected static Logger			logger					= Logger.getLogger(SearchSubnetUtil.class.getName());
	/**
	 * Keys are the text before the first "|" of each resource line, uppercased; getHardwareVendor
	 * looks up six uppercase hex digits, so only keys in that form can ever match.
	 */
	private static Map<String, String>	macidToHwvendor			= new Hashtable<String, String>();
	/**
	 * Uppercased vendor-name fragment mapped to component type; Hashtable iteration order is
	 * unspecified, so if a vendor string contains two keys, which type matchVendor returns is not
	 * fixed.
	 */
	private static Map<String, String>	esComponentVendors		= new Hashtable<String, String>();
	/**
	 * Stay null when the no-argument constructor is used; getMacAdddress hands them straight to
	 * execCommand.
	 */
	private String					execHost				= null;
	private String					execHostUser			= null;
	private String					execHostUserPasswd		= null;

	// Load the MAC prefix -> hardware vendor map ("prefix|vendor" per line)
	static {
		logger.info("Begin reading mac_id_filtered.txt");
		InputStream is = SearchSubnetUtil.class.getClassLoader().getResourceAsStream("mac_id_filtered.txt");
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		try {
			String line = br.readLine();
			while (line != null) {
				line = line.trim();
				if (line.length() > 0) {
					// Lines without "|" are skipped; a repeated key keeps the value of its last
					// line, e.g. "abc|Name" stores key "ABC" with value "Name".
					int ix = line.indexOf("|");
					if (ix > -1) {
						String key = line.substring(0, ix).trim();
						String val = line.substring(ix + 1).trim();
						macidToHwvendor.put(key.toUpperCase(Locale.US), val);
					}
				}
				line = br.readLine();
			}
			logger.info("End reading mac_id_filtered.txt");
		} catch (IOException ex) {
			// A read failure leaves the lines read so far in the map; prefixes after that point
			// simply find no vendor.
			logger.log(Level.SEVERE, "Failed to read MAC ID -> HW Vendor maps", ex);
			System.out.println("ERROR READING FILE: mac_id_filtered.txt");
		} finally {
			try {
				if (isr != null) isr.close();
				if (is != null) is.close();
			} catch (IOException ex) {
				logger.log(Level.WARNING, "Failed to close InputStream", ex);
			}
		}
	}

	static {
		esComponentVendors.put("Oracle Corporation".toUpperCase(Locale.US), "oraclehw");
		esComponentVendors.put("JUMP INDUSTRIELLE COMPUTERTECHNIK GmbH".toUpperCase(Locale.US), "ibswitch");
		esComponentVendors.put("cisco".toUpperCase(Locale.US), "ipswitch");
		esComponentVendors.put("Knurr GmbH".toUpperCase(Locale.US), "pdu");
		esComponentVendors.put("Emerson".toUpperCase(Locale.US), "kvm");
		// keys are guaranteed uppercase
	}

	public SearchSubnetUtil() {}

	public SearchSubnetUtil(String execHost, String user, String passwd) {
		this();
		this.execHost = execHost;
		this.execHostUser = user;
		this.execHostUserPasswd = passwd;
	}

	/**
	 * Returns the type for the first key found as a substring of the uppercased vendor, e.g.
	 * "Cisco Systems" contains "CISCO" and gives "ipswitch"; null, empty or unmatched input gives
	 * "failed_to_identify".
	 */
	public static String matchVendor(String vendor) {
		String componentType = "failed_to_identify";

		if (StringUtils.isEmpty(vendor)) {
			return componentType;
		}

		vendor = vendor.toUpperCase(Locale.US);
		Set<String> keys = esComponentVendors.keySet();
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();
			if (vendor.indexOf(key) > -1) {
				componentType = esComponentVendors.get(key);
				break;
			}
		}

		return componentType;
	}

	/**
	 * Executes the command on remote host via Ssh. Returns command output, errors, and a known exception
	 * 
	 * @param command
	 * @param host
	 * @param user
	 * @param passwd
	 * @return
	 */
	public static String execCommand(String command, String host, String user, String passwd) {
		// The checks run in priority order and the first hit replaces the output, so callers
		// detect failure by an "ERROR" or "WARN" prefix instead of an exception.
		String cmdOut = "";
		String stdError = "";
		String msgOut = null;
		Ssh ssh = new Ssh(host, user, passwd, command);
		cmdOut = ssh.runRemoteCommand().trim();
		stdError = ssh.getStdError().toString();

		// A "command not found" on stderr wins even when stdout has output.
		if (stdError.indexOf("command not found") >= 0) {
			msgOut = "WARN: " + command + " not found in " + host + ", please check user " + user + "'s environment.";

		} else if (StringUtils.notEmpty(ssh.getKnownException())) {
			msgOut = ssh.getKnownException();

		} else if (StringUtils.notEmpty(stdError) && StringUtils.isEmpty(cmdOut)) {
			msgOut = "WARN: Unknown std.error in ssh while running " + command + " Error: " + stdError;

		} else if (!StringUtils.notEmpty(cmdOut)) {
			msgOut = "ERROR: Unknown state (cmdOut=" + cmdOut + ") found for command " + command + " running in host " + host;
		}

		if (msgOut != null) {
			cmdOut = msgOut;
		}

		return cmdOut;
	}

	// Probes port 22 on subnet addresses start_sub_ip .. start_sub_ip + range - 1 (at most 255) with a 1 ms connect timeout
	public String getSubnetIps(String subnet, int start_sub_ip, int range) throws IOException {
		int port = 22;
		int ms_timeout = 1;

		long total_time_ms = 0;
		long endTime = 0;

		long startTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder("");

		logger.info("start_sub_ip: " + start_sub_ip);
		// Exclusive upper bound; the loop also clamps to 0..255, so start 250 with range 10 probes
		// only 250 through 255.
		int range_ip = start_sub_ip + range;
		for (int i = start_sub_ip; i >= 0 && i <= 255 && i < range_ip; i++) {

			String line = "";
			try {

				startTime = System.currentTimeMillis();
				Socket sock = new Socket();
				// Applies to reads only; the connect itself is bounded by the 1 ms ms_timeout.
				sock.setSoTimeout(200);
				// The subnet is concatenated directly with the number, so it must end with "."
				// (e.g. "192.168.1." + 5); getIPSubnet returns it without the dot.
				sock.connect(new InetSocketAddress(subnet + i, port), ms_timeout);
				endTime = System.currentTimeMillis();

				total_time_ms = endTime - startTime;

				// Each probed address gets a reverse lookup whatever the outcome; a lookup failure
				// inside a catch block leaves the method as an IOException and the partial report
				// is lost.
				InetAddress addr = InetAddress.getByName(subnet + "" + i);

				line = subnet + i + ", " + addr.getCanonicalHostName() + ", " + total_time_ms + "[ ms ]" + "\n";
				sb.append(line);

				logger.info(line);
				sock.close();

			} catch (SocketTimeoutException e) {
				endTime = System.currentTimeMillis();
				total_time_ms = endTime - startTime;

				InetAddress addr = InetAddress.getByName(subnet + "" + i);
				line = subnet + i + ", " + addr.getCanonicalHostName() + ", " + total_time_ms + "[ ms ] - TIMEOUT" + "\n";
				sb.append(line);
				logger.info(line);

			} catch (Exception e) {
				endTime = System.currentTimeMillis();
				total_time_ms = endTime - startTime;

				InetAddress addr = InetAddress.getByName(subnet + "" + i);
				line = subnet + i + ", " + addr.getCanonicalHostName() + ", " + total_time_ms + "[ ms ] - ISSUE: " + e.toString() + "\n";
				sb.append(line);
				logger.info(line);
			}
		}
		return sb.toString();
	}

	/**
	 * Adjust a mac address ie 00:13:72:3D:2:A to 00:13:72:3D:02:0A
	 * 
	 * @param mac
	 * @return
	 */

	public static String adjustMACAddr(String mac) {
		// Returns "" unless the input has exactly six colon-separated parts and does not start
		// with a colon; only one-character parts are zero-padded, longer ones are kept as given.
		String adjustedMac = "";
		if (StringUtils.notEmpty(mac)) {
			if (mac.indexOf(":") > 0) {
				String[] split = OsUtils.SplitData(mac, ":");
				if (split != null && split.length == 6) {
					for (int i = 0; i < split.length; i++) {
						String macPart = split[i];
						if (macPart.length() == 1) {
							macPart = "0" + macPart;
						}
						adjustedMac = adjustedMac + macPart;
						if (i < split.length - 1) {
							adjustedMac = adjustedMac + ":";
						}
					}
				}
			}
		}
		return adjustedMac;
	}

	/**
	 * Accepts a list of IP addresses and returns a map of IP address to MAC. Executes the 'arp' command on the exec host in batches of 64 addresses.
	 * 
	 * @param ip_addresses
	 * @return
	 */
	public Map<String, String> getMacAdddress(String[] ip_addresses) {
		Map<String, String> retMap = new Hashtable<String, String>();
		String cmd = "";

		int loopSize = 64;
		// One remote command per batch of 64 addresses, e.g. 130 addresses run as 0-63, 64-127 and
		// 128-129, each in its own Ssh session.
		for (int ix = 0; ix < ip_addresses.length; ix += loopSize) {
			cmd = "";

			for (int lix = 0; lix < loopSize; lix++) {
				int i = ix + lix;
				// Ends the last, shorter batch once the array is exhausted.
				if (i == ip_addresses.length) {
					break;
				}

				// SunOS takes the MAC from arp column 4; elsewhere a single ping first fills the
				// ARP cache, then arp -n prints the MAC in column 3 of the ether line.
				if (Constants.isSunOs) {
					cmd += " arp " + ip_addresses[i] + "|awk '{print \"" + ip_addresses[i] + "=\" $4}' \n";

				} else {
					cmd += "ping -w 1 -W 1 -c 1 " + ip_addresses[i] + " > /dev/null ; " +
							"/sbin/arp -n " + ip_addresses[i] + // arp for
																// this host
							"| grep ether | awk '{print \"" + ip_addresses[i] + "=\" $3}'\n";
				}
			}

			logger.info(cmd);
			String cmdOut = execCommand(cmd, execHost, execHostUser, execHostUserPasswd);
			// A failing batch is only logged, so its addresses are missing from the result while
			// other batches still count.
			if (cmdOut.startsWith("ERROR") || cmdOut.startsWith("WARN")) {
				logger.severe(cmdOut);
			} else {
				// cmdOut: one "ip=mac" per line
				String[] lines = StringUtils.getLinesFromString(cmdOut);
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					String[] parts = line.split("=");
					if (parts.length == 2) {
						String hostip = parts[0];
						String macaddress = parts[1];
						retMap.put(hostip, macaddress);
					}
				}
			}
		}

		return retMap;
	}

	/**
	 * Maps each IP address to the hardware vendor found for the prefix of its MAC address.
	 * 
	 * @param ip_to_mac
	 * @return
	 */
	public static Map<String, String> getHardwareVendor(Map<String, String> ip_to_mac) {
		Map<String, String> retMap = new Hashtable<String, String>();
		try {
			String[] ipArr = ip_to_mac.keySet().toArray(new String[0]);
			for (int i = 0; i < ipArr.length; i++) {
				String ip = ipArr[i];
				String raw_mac = ip_to_mac.get(ip);
				if (StringUtils.notEmpty(raw_mac)) {
					// x:y:z
					if (raw_mac.length() <= 6) {
						// skip MACs that are not fully resolved
						continue;
					}

					String mac = adjustMACAddr(raw_mac);
					// A normalized MAC is 17 characters only when all six octets have two digits,
					// e.g. "00:13:72:3D:02:0A"; its first six hex digits, "001372", are the lookup
					// key.
					if (StringUtils.notEmpty(mac) && mac.length() == 17) {
						String macCheck = mac.replaceAll(":", "").replaceAll("-", "").substring(0, 6).toUpperCase(Locale.US);
						String vendor = macidToHwvendor.get(macCheck);
						// IPs whose prefix is not in the table get no entry, and
						// parseArpNodeValues drops those rows.
						if (vendor != null) {
							retMap.put(ip, vendor);
						}
					} else {
						logger.severe("Invalid MAC address [" + raw_mac + "] for " + ip);
					}
				} // mac is not empty
			} // end of loop ip_to_mac
		} catch (Exception e) {
			logger.log(Level.WARNING, "getHardwareVendor: " + e.toString());
		}
		return retMap;

	}

	/**
	 * Parse arp node values: lines of three whitespace separated columns (IP address, MAC address, device).
	 * <p>
	 * Returns a list of maps: ie each map has four elements: IpAddress, MacAddress, HardwareVendor, EngSysComponent
	 * 
	 * @param arpCmdOut
	 * @return
	 */
	public static List<Map<String, String>> parseArpNodeValues(String arpCmdOut) {
		List<Map<String, String>> retVal = new ArrayList<Map<String, String>>();
		if (StringUtils.notEmpty(arpCmdOut)) {
			Map<String, String> ipToMac = new Hashtable<String, String>();

			String lines[] = StringUtils.getLinesFromString(arpCmdOut);
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				if (line.length() >= 16 && Character.isDigit(line.charAt(0))) {
					if (line.indexOf(":") != -1) {
						String parts[] = line.split("[\\s]+");
						if (parts.length == 3) {
							Map<String, String> map = new Hashtable<String, String>();
							String ip = parts[0].trim();
							String mac = parts[1].trim();
							map.put("IpAddress", ip);
							map.put("MacAddress", mac);
							// Ethernetdevice ignored
							retVal.add(map);
							// A repeated IP keeps its last MAC here, but every row for it stays in
							// retVal and receives that one vendor.
							ipToMac.put(ip, mac);
						}
					}
				}
			} // end of loop

			// GET THE HW VENDORS FROM MACS
			if (retVal.size() > 0) {
				// The vendor lookup needs the whole IP-to-MAC map, so it runs once after all lines
				// are parsed instead of per line.
				Map<String, String> vendors = getHardwareVendor(ipToMac);

				// ENTRIES WITHOUT A KNOWN VENDOR ARE DROPPED
				List<Map<String, String>> noVendorLst = new ArrayList<Map<String, String>>();
				for (int i = 0; i < retVal.size(); i++) {
					Map<String, String> map = retVal.get(i);
					String ip = map.get("IpAddress");
					String vendor = vendors.get(ip);
					if (vendor != null) {
						map.put("HardwareVendor", vendor);

						// GET THE ES COMPONENT TYPE
						String esComp = matchVendor(vendor);
						map.put("EngSysComponent", esComp);
					} else {
						noVendorLst.add(map);
					}
				}

				// Removed after the loop so that retVal is not changed while it is being indexed.
				retVal.removeAll(noVendorLst);
			}

		} else {
			logger.severe("Empty arpCmdOut in parseArpNodeValues()");
		}

		return retVal;
	}

	/**
	 * Looks up and returns the subnet of the specified ip address ie 192.168.0.1 returns 192.168.0
	 * 
	 */
	public static String getIPSubnet(String ipAddress) {
		String retVal = "";
		if (StringUtils.notEmpty(ipAddress)) {
			int ix = ipAddress.lastIndexOf(".");
			if (ix > 0) {
				retVal = ipAddress.substring(0, ix);
			}
		}
		return retVal;
	}

	/**
	 * Builds one shell script with a ping per hostname, runs it over Ssh on cnhost and reads back
	 * "host (ip)" pairs; only the keys of hostnames are used, and keys of the result are short
	 * names from the ping output, not the input keys.
	 */
	public static Map<String, String> getIPAddressesOrig(String cnhost, String user, String passwd, Map<String, Object> hostnames, String osName, String pingPath) {
		Map<String, String> retVal = new Hashtable<String, String>();

		Stopwatch watch = new Stopwatch();
		watch.start();

		StringBuilder sb = new StringBuilder();
		for (String hostname : hostnames.keySet()) {
			if (StringUtils.notEmpty(osName) && "SunOS".equals(osName)) {
				sb.append(pingPath + " -s " + shellQuote(hostname) + " 1 1 | grep 'bytes from' | awk '{print $4, $5}' | sed 's/://'\n");
			} else {
				sb.append(pingPath + " -c 1 " + shellQuote(hostname) + "|grep " + shellQuote("PING " + hostname) + " |awk '{print $2,$3}' \n");
			}
		}

		String cmdOut = SearchSubnetUtil.execCommand(sb.toString(), cnhost, user, passwd);
		if (!cmdOut.startsWith("ERROR") && !cmdOut.startsWith("WARN")) {
			// cmdOut: one "hostname (ip)" per line
			String[] lines = StringUtils.getLinesFromString(cmdOut);
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				// Splits on single whitespace characters, so a line with doubled spaces yields
				// more than two parts and is skipped.
				String[] parts = line.split("\\s");
				if (parts.length == 2) {
					String hostname = ExamanDiscoverUtil.getShortHostname(parts[0]);
					String ip = parts[1].replace('(', ' ').replace(')', ' ');
					ip = ip.trim();
					retVal.put(hostname, ip);

				}
			}
		}

		logger.info("getIPAddresses() [Time taken " + watch.getElapsedMsecString() + " milliseconds]");

		return retVal;
	}

	private static String shellQuote(String value) {
		// Wraps in single quotes and rewrites each embedded quote as '\'', so a'b becomes 'a'\''b'
		// and reaches the shell as one literal word.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Resolves each hostname locally through HostCommands; result keys are the input names, and a
	 * host that fails is logged and left out.
	 */
	public static Map<String, String> getIPAddresses(Map<String, Object> hostnames) {
		Map<String, String> retVal = new Hashtable<String, String>();

		Stopwatch watchIP = new Stopwatch().start();
		Stopwatch watchTmp = new Stopwatch().start();

		int total = 0;
		for (String hostname : hostnames.keySet()) {
			Hashtable<String, String> map = null;

			watchTmp.start();
			try {
				map = HostCommands.getHostDetails(hostname);
				// Hashtable rejects a null value, so a lookup without HostAddress throws here and
				// is handled by the catch like a failed lookup.
				retVal.put(hostname, map.get("HostAddress"));
				total++;
			} catch (Exception e) {
				logger.info(" - getIPAddresses.getHostDetails: failed lookup: " + hostname + " [Time " + watchTmp.stop().getElapsedMsecString() + " milliseconds] ");
			}
		}
		logger.info("TOTAL: getIPAddresses() for list: IB,CN,CEL: " + total + " [Time taken " + watchIP.getElapsedMsecString() + " milliseconds]");
		return retVal;
	}

}
