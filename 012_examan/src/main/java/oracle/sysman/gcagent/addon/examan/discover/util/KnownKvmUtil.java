/*
 * Finds the KVM switch host for a rack whose hostnames start with the prefix BNP. It tries three
 * sources in order and stops at the first that yields anything: ARP-discovered nodes typed "kvm",
 * then names built from known suffixes and resolved through HostCommands, then a KVM_HOSTNAME
 * entry in the static data map. The first two sources are skipped when discovery is remote and the
 * system type is exadata. Results accumulate in foundHosts, which discoverKvm appends to and
 * returns. Falling back to static data also appends an EXM-1005 message to the caller's list when
 * one was given.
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

public class KnownKvmUtil {

  static Logger logger = Logger.getLogger(KnownKvmUtil.class.getName());
  /**
   * Shared by every discoverKvm call on this instance, so results from repeated calls pile up here
   * rather than replacing each other.
   */
  private List<ServerComponentImpl> foundHosts = new ArrayList<ServerComponentImpl>();
  /**
   * Caller-owned list that receives messages from getStaticDataKvm; if no list was passed it stays
   * null and those messages are dropped.
   */
  private List<MessageType> messages = null;

  /**
   * Only reachable through this(), so instances always come from the public constructor.
   */
  private KnownKvmUtil() {
  }

  public KnownKvmUtil(List<MessageType> exmMsg) {
    this();
    this.messages = exmMsg;
  }

  public List<ServerComponentImpl> getFoundHosts() {
    return foundHosts;
  }

  /**
   * Returns foundHosts rather than kvmList, so the result also holds hosts found by earlier calls
   * on this instance.
   */
  public List<ServerComponentImpl> discoverKvm(String esType, boolean remoteDiscovery, String BNP, List<SubnetDiscoverComponentImpl> arpNodeList, Map<String, String> sdMap) {
    List<ServerComponentImpl> kvmList = new ArrayList<ServerComponentImpl>();
    // ARP and known-suffix lookups run unless this is a remote exadata discovery. For example,
    // remoteDiscovery true with esType "EXADATA" goes straight to static data, while a local
    // exadata run tries both.
    if (!(remoteDiscovery) || !("exadata".equalsIgnoreCase(esType))) {
      kvmList = getArpKvm(BNP, arpNodeList);
      // Known suffixes are tried only when ARP found no KVM at all.
      if (kvmList.size() < 1) {
        kvmList = getKnownSuffixKvm(BNP);
      }
    }
    // Static data is the last resort, reached when both earlier steps found nothing or were
    // skipped.
    if (kvmList.size() < 1) {
      kvmList = getStaticDataKvm(esType, sdMap);
    }
    foundHosts.addAll(kvmList);
    return foundHosts;
  }


  /**
   * Keeps ARP nodes typed "kvm" whose reverse-resolved short hostname starts with BNP. Each node's
   * hostname and domain are updated in place before it is converted. A duplicate, as judged by
   * ServerComponentImpl equality, is added once.
   */
  public List<ServerComponentImpl> getArpKvm(String BNP, List<SubnetDiscoverComponentImpl> arpNodeList) {
    List<ServerComponentImpl> arpKvmList = new ArrayList<ServerComponentImpl>();
    for (int i = 0; i < arpNodeList.size(); i++) {
      SubnetDiscoverComponentImpl sdc = arpNodeList.get(i);
      String cTyp = sdc.getEngSysComponent();

      if ("kvm".equals(cTyp)) {
        String ipAddr = sdc.getIpAddress();
        // Starts empty, so after a failed lookup the node is kept only when BNP is itself empty,
        // since "".startsWith("") is true.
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

          if (!arpKvmList.contains(sc)) {
            arpKvmList.add(sc);
          }
        }
      }
    }
    return arpKvmList;
  }

  /**
   * Builds candidate names as BNP followed by each suffix from the comma-separated KVM list, in
   * list order. It returns at the first name HostCommands resolves, so the list holds at most one
   * KVM. Names that fail to resolve are logged with their stack trace and skipped.
   */
  public List<ServerComponentImpl> getKnownSuffixKvm(String BNP) {
    Stopwatch watch = new Stopwatch().start();
    List<ServerComponentImpl> knownSuffixKvmList = new ArrayList<ServerComponentImpl>();
    String[] suffices = Constants.ESKnownSuffix.KVM.csv.split(",");
    for (int i = 0; i < suffices.length; i++) {
      String shortHostname = BNP + suffices[i];
      ServerComponentImpl sc = new ServerComponentImpl();
      sc.setComponentType("kvm");
      sc.setHostname(shortHostname);
      try {
        Map<String, String> map = HostCommands.getHostDetails(shortHostname);
        sc.setDomain(map.get("domain"));
        sc.setIpAddress(map.get("HostAddress"));
        knownSuffixKvmList.add(sc);
        sc.setDiscoveryMethod(Constants.ESCompDiscoveryMethod.KNOWNSUFFIX.toString());
        // Stops after the first resolved candidate; later suffixes are never looked up.
        break;
      } catch (IOException ex) {
        logger.log(Level.WARNING, "Failed to get IP address for " + shortHostname, ex);
      }
    }
    logger.info("getKnownSuffixKvm() [Time taken " + watch.getElapsedMsecString() + " milliseconds]");
    return knownSuffixKvmList;
  }

  /**
   * Only a non-empty KVM_HOSTNAME entry produces a component. A null or empty map, or a missing or
   * empty key, returns an empty list and raises no message.
   */
  public List<ServerComponentImpl> getStaticDataKvm(String esType, Map<String, String> sdMap) {
    List<ServerComponentImpl> sdKvmList = new ArrayList<ServerComponentImpl>();
    if ((sdMap != null) && (sdMap.size() > 0)) {

      if (StringUtils.notEmpty(sdMap.get("KVM_HOSTNAME"))) {
        String kvmHost = sdMap.get("KVM_HOSTNAME");
        ServerComponentImpl sc = new ServerComponentImpl();
        sc.setHostname(kvmHost);
        sc.setComponentType("kvm");
        sc.setDiscoveryMethod(Constants.ESCompDiscoveryMethod.STATICDATA.toString());
        // The host is kept even when it cannot be resolved; its domain and IP address then stay
        // unset.
        try {
          Hashtable<String, String> m = HostCommands.getHostDetails(kvmHost);
          sc.setDomain(m.get("domain"));
          sc.setIpAddress(m.get("HostAddress"));
        } catch (IOException ex) {
          logger.info(kvmHost + " is an unknown host.");
        }
        sdKvmList.add(sc);

        // EXM-1005 reports the static-data KVM with UNKNOWN status, with its problem text filled
        // in with the hostname.
        String prob = ErrorMessageHandler.getErrorMessage("EXM-1005.problem", new Object[] {sc.getHostname()});
        String sol = ErrorMessageHandler.getErrorMessage("EXM-1005.solution", null);
        MessageTypeWrapper exmnMsg = new MessageTypeWrapper("EXM-1005", ExamanDiscoverUtil.convertTypeToMessageSysType(esType), MessageCompValues.KVM, MessageStatusValues.UNKNOWN, null, prob, sol, null, null);
        if (this.messages != null) {
          this.messages.add(exmnMsg);
        }
      }
    }
    return sdKvmList;
  }

}
