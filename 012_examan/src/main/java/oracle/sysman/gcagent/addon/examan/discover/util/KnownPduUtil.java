/*
 * Finds the PDU hosts of a rack whose names start with the prefix BNP, expecting at least two per
 * rack. discoverPdu merges results by hostname from three sources in turn: ARP-discovered nodes
 * typed "pdu", then known-suffix names resolved through HostCommands, then PDU1/PDU2 entries in a
 * static data map. It moves to the next source only while fewer than two unique names are known.
 * The first two sources are skipped for remote exadata discovery. Unique results are appended to
 * foundHosts, which persists across calls, and every static-data PDU adds an EXM-0804 message to
 * the caller's list when one was given.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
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

public class KnownPduUtil {

  static Logger logger = Logger.getLogger(KnownPduUtil.class.getName());
  /**
   * Accumulates across discoverPdu calls on this instance, so a second call appends to the first
   * call's PDUs.
   */
  private List<ServerComponentImpl> foundHosts = new ArrayList<ServerComponentImpl>();
  /**
   * Caller-owned message list; while it is null, messages from getStaticDataPdu are dropped.
   */
  private List<MessageType> messages = null;

  /**
   * Only reachable through this(), so instances always come from the public constructor.
   */
  private KnownPduUtil() {
  }

  public KnownPduUtil(List<MessageType> exmMsg) {
    this();
    this.messages = exmMsg;
  }

  public List<ServerComponentImpl> getFoundHosts() {
    return foundHosts;
  }

  // Look for PDUs where possible, keeping only unique host names.
  public List<ServerComponentImpl> discoverPdu(String esType, boolean remoteDiscovery, String BNP, List<SubnetDiscoverComponentImpl> arpNodeList, Map<String, String> sdMap) {
    // Hashtable will remove the duplicate names
    Map<String, ServerComponentImpl> uniqPdus = new Hashtable<String, ServerComponentImpl>();
    // Reassigned to each source's result in turn; only uniqPdus carries data between steps.
    List<ServerComponentImpl> pduList = new ArrayList<ServerComponentImpl>();
    if (!(remoteDiscovery) || !("exadata".equalsIgnoreCase(esType))) {
      pduList = getArpPdu(BNP, arpNodeList);
      for (ServerComponentImpl item : pduList) {
        // A later entry with the same hostname replaces an earlier one. For example, a
        // known-suffix hit replaces the ARP entry of the same name.
        uniqPdus.put(item.getHostname(), item);
      }
      // With one ARP PDU found, the suffix lookup still runs; with two or more it is skipped.
      if (uniqPdus.size() < 2) {
        // We assume there are at least 2 PDUs per rack
        pduList = getKnownSuffixPdu(BNP);
        for (ServerComponentImpl item : pduList) {
          uniqPdus.put(item.getHostname(), item);
        }
      }
    }
    // Fall back to the static map data
    if (uniqPdus.size() < 2) {
      // Reached when remote exadata discovery skipped the lookups, or when they left fewer than
      // two unique names.
      pduList = getStaticDataPdu(esType, sdMap);
      for (ServerComponentImpl item : pduList) {
        uniqPdus.put(item.getHostname(), item);
      }
    }
    // Hashtable iteration order is unspecified, so the order in which PDUs are appended is not
    // fixed.
    foundHosts.addAll(uniqPdus.values());
    return foundHosts;
  }


  /**
   * Keeps ARP nodes typed "pdu" whose reverse-resolved short hostname starts with BNP, updating
   * each node's hostname and domain in place. Equal components are added only once.
   */
  public List<ServerComponentImpl> getArpPdu(String BNP, List<SubnetDiscoverComponentImpl> arpNodeList) {
    List<ServerComponentImpl> arpPduList = new ArrayList<ServerComponentImpl>();
    for (int i = 0; i < arpNodeList.size(); i++) {
      SubnetDiscoverComponentImpl sdc = arpNodeList.get(i);

      String cTyp = sdc.getEngSysComponent();

      if ("pdu".equals(cTyp)) {
        String ipAddr = sdc.getIpAddress();
        // Starts empty, so after a failed lookup the node passes the prefix test only when BNP is
        // empty.
        String hostname = "";
        try {
          Map<String, String> map = HostCommands.getHostDetails(ipAddr);
          hostname = map.get("hostName");
          hostname = ExamanDiscoverUtil.getShortHostname(hostname);
          sdc.setHostname(hostname);
          sdc.setDomain(map.get("domain"));
        } catch (IOException ex) {
          logger.log(Level.WARNING, "Failed to get hostname for " + ipAddr, ex);
        }
        if (hostname.startsWith(BNP)) {
          ServerComponentImpl sc = ServerComponentImpl.parseServerComponent(sdc);
          sc.setDiscoveryMethod(Constants.ESCompDiscoveryMethod.ARP.toString());
          if (!arpPduList.contains(sc)) {
            arpPduList.add(sc);
          }
        }
      }
    }
    return arpPduList;
  }


  /**
   * Tries BNP followed by each PDU suffix in list order and returns after the second name that
   * resolves, so the list holds zero to two PDUs. Unresolved names are logged at INFO without
   * their stack trace.
   */
  public List<ServerComponentImpl> getKnownSuffixPdu(String BNP) {
    Stopwatch watch = new Stopwatch().start();
    List<ServerComponentImpl> knownSuffixPduList = new ArrayList<ServerComponentImpl>();
    // The suffices are all stored in the same string so we have to explode them into an array
    String[] suffices = Constants.ESKnownSuffix.PDU.csv.split(",");
    int found = 0;
    for (int i = 0; i < suffices.length; i++) {
      String shortHostname = BNP + suffices[i];
      ServerComponentImpl sc = new ServerComponentImpl();
      sc.setComponentType("pdu");
      sc.setHostname(shortHostname);
      // Set before the lookup, so every returned entry carries KNOWNSUFFIX.
      sc.setDiscoveryMethod(Constants.ESCompDiscoveryMethod.KNOWNSUFFIX.toString());

      try {
        Map<String, String> map = HostCommands.getHostDetails(shortHostname);
        sc.setDomain(map.get("domain"));
        sc.setIpAddress(map.get("HostAddress"));
        knownSuffixPduList.add(sc);
        found++;

        // Counts only successful resolutions. For example, if the first suffix fails and the next
        // two resolve, the loop stops after the third candidate.
        if (found == 2) {
          break;
        }
      } catch (IOException ex) {
        logger.log(Level.INFO, "Failed to get IP address for " + shortHostname);
      }
    }
    logger.info("getKnownSuffixPdu() [Time taken " + watch.getElapsedMsecString() + " milliseconds]");
    return knownSuffixPduList;
  }

  /**
   * Reads PDU1_HOSTNAME/PDU1_IP and PDU2_HOSTNAME/PDU2_IP. A PDU with an empty hostname is
   * skipped, and the IP address is used as given, even when it is null.
   */
  public List<ServerComponentImpl> getStaticDataPdu(String esType, Map<String, String> sdMap) {
    List<ServerComponentImpl> sdPduList = new ArrayList<ServerComponentImpl>();
    if ((sdMap == null) || (sdMap.size() == 0)) {
      return sdPduList;
    }
    // Fixed at two iterations, so keys such as PDU3_HOSTNAME are never read.
    for (int i = 0; i < 2; i++) {
      String key = "PDU" + (i + 1) + "_HOSTNAME";
      String hostname = sdMap.get(key);
      key = "PDU" + (i + 1) + "_IP";
      String ipAddr = sdMap.get(key);

      if (StringUtils.notEmpty(hostname)) {
        ServerComponentImpl sc = new ServerComponentImpl();
        sc.setHostname(hostname);
        sc.setComponentType("pdu");
        sc.setIpAddress(ipAddr);
        sc.setDiscoveryMethod(Constants.ESCompDiscoveryMethod.STATICDATA.toString());
        // Only the domain comes from the lookup; a host that fails to resolve is still kept, with
        // no domain.
        try {
          Hashtable<String, String> m = HostCommands.getHostDetails(hostname);
          sc.setDomain(m.get("domain"));
        } catch (IOException ex) {
          logger.info(hostname + " is an unknown host.");
        }
        sdPduList.add(sc);

        // One EXM-0804 message per static-data PDU, so two entries give two messages.
        String code = "EXM-0804";
        String prob = ErrorMessageHandler.getErrorMessage(code + ".problem", new Object[] {hostname});
        String sol = ErrorMessageHandler.getErrorMessage(code + ".solution", null);
        MessageTypeWrapper exmnMsg = new MessageTypeWrapper(code, ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.PDU, MessageStatusValues.UNKNOWN, null, prob, sol, null, null);
        if (this.messages != null) {
          this.messages.add(exmnMsg);
        }
      }
    }
    return sdPduList;
  }
}
