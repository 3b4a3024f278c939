/*
 * Derives rack numbering for multi-rack systems from host naming. getBnpFromSwitch and
 * getStaticRackMap cut a prefix (BNP) off InfiniBand switch names or PDU hostnames at a known
 * marker. getSplineSwitches and getLeafSwitches classify switches from the fabric link list,
 * treating a switch linked to a cell, compute or EL-C node as a leaf, and getRackIdPrefixMap gives
 * one rack number per distinct spine BNP. getStaticMap reads entries from catalog.xml, and
 * getStaticRackMap passes them through getRackIdItem to map rack numbers to BNPs.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.gcagent.addon.examan.discover.component.IBFabricImpl;
import oracle.sysman.gcagent.addon.examan.view.ESPropertiesInterface;

public class MultiRackUtils {
  protected static Logger logger = Logger.getLogger(MultiRackUtils.class.getName());

  /**
   * Checks markers in a fixed order and returns the text before the first that matches. Because
   * the test is indexOf > 0, a marker at position 0 gives no prefix. For example, "abcsw-ib1"
   * returns "abc" from the "sw-ib" branch, and "abc-ib1" returns "abc" from the "-ib" branch. A
   * name that matches no rule returns "".
   */
  public static String getBnpFromSwitch(String switchName) {
    String BNP = "";

    if (switchName.indexOf("gxibsw") > 0) {
      BNP = switchName.substring(0, switchName.indexOf("gxibsw"));
    } else if (switchName.indexOf("sw-ib") > 0) {
      BNP = switchName.substring(0, switchName.indexOf("sw-ib"));
    } else if (switchName.indexOf("-ib") > 0) {   // BNP may contain dashes
      BNP = switchName.substring(0, switchName.indexOf("-ib"));
    } else if (switchName.matches(".*ib\\d*") || switchName.matches(".*ib\\d\\d.*") || switchName.matches(".*ib\\d\\d")) {
      BNP = switchName.substring(0, switchName.indexOf("ib"));
    } else if (switchName.matches(".*gw\\d\\d")) {
      BNP = switchName.substring(0, switchName.indexOf("gw"));
    }

    logger.fine("\ngetBnpFromSwitch(" + switchName + ") returns: " + BNP);
    return BNP;
  }

  // Build our own rack numbering, one rack per unique BNP of the spline switches:
  public static Map<String, String> getRackIdPrefixMap(Set<String> splineSwitches) {

    // Only the first switch seen for a given BNP creates a rack entry.
    Set<String> uniqueBNPs = new HashSet<String>();

    Map<String, String> rackMap = new LinkedHashMap<String, String>();
    // Numbers start at 1 and follow the set's iteration order. For example, switches iterated as
    // "aib01", "aib02", "bib01" give {"1":"a", "2":"b"}.
    int rackCount = 0;
    for (String s : splineSwitches) {
      String currentBNP = getBnpFromSwitch(s);
      // A switch whose name yields no BNP still takes one rack number, with an empty BNP.
      if (uniqueBNPs.contains(currentBNP)) {
        continue;
      }
      rackCount++;
      rackMap.put(rackCount + "", currentBNP); // rack,BNP
      uniqueBNPs.add(currentBNP);
    }
    return rackMap;
  }

  // Return the switch-to-switch links touching the BNP, without the leaf switches
  public static Set<String> getSplineSwitches(String BNP, List<IBFabricImpl> ibFabricList) {
    // Collects both ends of every switch-to-switch link where either end starts with BNP, so a
    // switch in another rack that is linked to this rack is included.
    Set<String> validSwitches = new HashSet<String>();
    // Leaf switches from all links, regardless of BNP, are subtracted from validSwitches after the
    // loop.
    Set<String> removeSwitches = new HashSet<String>();

    for (IBFabricImpl item : ibFabricList) {
      String fromSwName = item.getFromName();
      String toSwName = item.getToName();
      if (item.getFromType().equals("switch") && "switch".equals(item.getToType())) {
        if ((fromSwName.startsWith(BNP)) || toSwName.startsWith(BNP)) {
          validSwitches.add(fromSwName);
          validSwitches.add(toSwName);
        }
      } else {
        // Links with an empty target type are ignored when looking for leaves.
        if ("".equals(item.getToType())) {
          continue;
        }
        if (("switch".equals(item.getFromType())) && (("cell".equals(item.getToType())) || ("compute".equals(item.getToType())) || ("EL-C".equals(item.getToType())))) {
          removeSwitches.add(item.getFromName());
        } else if (("switch".equals(item.getToType())) && (("cell".equals(item.getFromType())) || ("compute".equals(item.getFromType())) || ("EL-C".equals(item.getFromType())))) {
          removeSwitches.add(item.getToName());
        }
      }
    }
    // remove the leaf switches
    validSwitches.removeAll(removeSwitches);
    logger.fine("\ngetSplineSwitches getSplineSwitches size(): " + validSwitches.size());
    return validSwitches;
  }

  // Get all the leaf switches:
  public static Set<String> getLeafSwitches(List<IBFabricImpl> ibFabricList) {
    // Uses the same leaf test as getSplineSwitches, applied to every link without a BNP filter.
    Set<String> validSwitches = new HashSet<String>();

    for (IBFabricImpl item : ibFabricList) {
      if ("".equals(item.getToType())) {
        continue;
      }
      if (("switch".equals(item.getFromType())) && (("cell".equals(item.getToType())) || ("compute".equals(item.getToType())) || ("EL-C".equals(item.getToType())))) {
        validSwitches.add(item.getFromName());
      } else if (("switch".equals(item.getToType())) && (("cell".equals(item.getFromType())) || ("compute".equals(item.getFromType())) || ("EL-C".equals(item.getFromType())))) {
        validSwitches.add(item.getToName());
      }
    }
    logger.fine("\ngetSplineSwitches getLeafSwitches size(): " + validSwitches.size());
    return validSwitches;
  }

  /**
   * For each rack from 1 to rackSize, takes that rack's PDU admin-name entries and cuts each at
   * "sw-pdu", "-pdu" or "pdu", whichever first appears past position 0. For example, "abcsw-pdu1"
   * and "abc-pdu2" both give "abc". Every entry for a rack writes the same key, so the last one
   * parsed sets that rack's BNP.
   */
  @SuppressWarnings("boxing")
  public static Map<String, String> getStaticRackMap(int rackSize, Map<String, String> pduMap) {
    logger.fine("getStaticRackMap based on pdu data: " + pduMap.toString());
    Map<String, String> staticRackMap = new LinkedHashMap<String, String>();
    boolean matched = false;
    String BNP = "";
    for (int i = 1; i <= rackSize; i++) {
      // Get a list of pdu hosts from the static file:
      // USAGE: getRackIdItem(Map<String, String> map, String rackId, String match)
      Map<String, String> pduHostRackMap = getRackIdItem(pduMap, i + "", ".*ADMINNAME|.*ADMIN.*NAME");
      matched = false;
      // Reset at the start of each rack, so the previous rack's BNP is not carried into the next
      // rack.
      BNP = "";
      for (Map.Entry<String, String> entry : pduHostRackMap.entrySet()) {
        String staticFilepduHost = entry.getValue();
        logger.fine("getStaticRackMap checking: " + staticFilepduHost);
        if (staticFilepduHost.indexOf("sw-pdu") > 0) {
          BNP = staticFilepduHost.substring(0, staticFilepduHost.indexOf("sw-pdu"));
          matched = true;
        } else if (staticFilepduHost.indexOf("-pdu") > 0) {
          BNP = staticFilepduHost.substring(0, staticFilepduHost.indexOf("-pdu"));
          matched = true;
        } else if (staticFilepduHost.indexOf("pdu") > 0) {
          BNP = staticFilepduHost.substring(0, staticFilepduHost.indexOf("pdu"));
          matched = true;
        }
        if (matched) {
          staticRackMap.put(i + "", BNP);  // rack,BNP
          logger.fine("getStaticRackMap match rack: " + i + " BNP: " + BNP);
        } else {
          logger.log(Level.SEVERE, "ERROR: Failed to parse PDU to get BNP using: " + staticFilepduHost);
        }
      }
    }
    return staticRackMap;
  }


  /**
   * Keeps keys that start with "RACK" plus rackId and also fully match the regex. Each is renamed
   * to its last dot- or space-separated segment plus a bracketed counter, so repeated names stay
   * apart. For example, RACK1.PDU1.ADMINNAME and RACK1.PDU2.ADMINNAME become ADMINNAME[1] and
   * ADMINNAME[2].
   */
  public static Map<String, String> getRackIdItem(Map<String, String> map, String rackId, String match) {
    Map<String, String> retMap = new LinkedHashMap<String, String>();
    String key = "";
    int item = 0;
    for (Map.Entry<String, String> entry : map.entrySet()) {
      key = entry.getKey();
      if (key.matches("RACK" + rackId + "(\\D.*)?") && key.matches(match)) {
        String[] newKey = key.replaceAll("\\.", " ").split("[ ]");
        String newKeyName = newKey[newKey.length - 1];
        // Takes the lowest free counter from 1 to 19 for this segment name.
        for (int i = 1; i < 20; i++) {
          if (retMap.get(newKeyName + "[" + i + "]") == null) {
            item = i;
            break;
          }
        }
        retMap.put(newKeyName + "[" + item + "]", entry.getValue());
      }
    }
    return retMap;
  }


  /**
   * For "rack", selects the serial and machine-type keys of every RACKn; otherwise selects any key
   * containing compType with at least one character on each side. The dots in these patterns are
   * regex wildcards that match any character, so compType "PDU1" matches RACK1.PDU1.ADMINNAME.
   */
  @SuppressWarnings("boxing")
  public static Map<String, String> getStaticMap(ESPropertiesInterface eSPropertiesInterface, String compType) {
    String regEx = ".*";
    regEx = "RACK\\d+.RACK_SERIAL.*|RACK\\d+.MACHINETYPE.*|RACK\\d+.MACHINETYPES.*";
    if (compType.equals("rack")) {
      regEx = "RACK\\d+.RACK_SERIAL.*|RACK\\d+.MACHINETYPE.*|RACK\\d+.MACHINETYPES.*";
    } else {
      regEx = ".*." + compType + "..*";
    }
    Map<String, String> mapMatch = eSPropertiesInterface.getFileProperty("catalog.xml", regEx);
    return mapMatch;
  }

}
