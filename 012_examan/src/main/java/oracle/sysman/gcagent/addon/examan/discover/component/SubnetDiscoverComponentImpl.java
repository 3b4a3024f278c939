/*
 * A node found in the compute node's ARP table, typed by the engineered system component kind
 * that the vendor of its MAC address names (see SearchSubnetUtil).
 */
package oracle.sysman.gcagent.addon.examan.discover.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.addon.examan.discover.util.SearchSubnetUtil;
import oracle.sysman.gcagent.addon.examan.model.java.SubnetNode;

public class SubnetDiscoverComponentImpl extends SubnetNode {

  /** Parses ARP output ("ip mac device" lines); nodes of no known vendor are left out. */
  public static List<SubnetDiscoverComponentImpl> getArpSubnetNode(String arpOut) {
    List<SubnetDiscoverComponentImpl> nodes = new ArrayList<SubnetDiscoverComponentImpl>();
    for (Map<String, String> map : SearchSubnetUtil.parseArpNodeValues(arpOut)) {
      SubnetDiscoverComponentImpl node = new SubnetDiscoverComponentImpl();
      node.setIpAddress(map.get("IpAddress"));
      node.setMacAddress(map.get("MacAddress"));
      node.setEngSysComponent(map.get("EngSysComponent"));
      nodes.add(node);
    }
    return nodes;
  }
}
