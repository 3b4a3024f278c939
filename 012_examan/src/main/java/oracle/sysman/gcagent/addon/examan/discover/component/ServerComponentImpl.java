/*
 * A discovered server or device of the rack (compute node, cell, ILOM, ZFS head, IP switch, PDU,
 * KVM) with the helpers discovery uses: build one from a name/value map or from an ARP entry,
 * copy one, and compare two by host name (by IP address when neither has a name).
 */
package oracle.sysman.gcagent.addon.examan.discover.component;

import java.util.Map;
import java.util.Objects;

import oracle.sysman.gcagent.addon.examan.model.java.ServerComponent;

public class ServerComponentImpl extends ServerComponent {

  public ServerComponentImpl() {
    super();
  }

  /**
   * Sets the fields named in the map (ComponentType, Hostname, IpAddress, Domain, ParentHostname,
   * PositionInRack, HeightInRack); absent names leave their field as it is.
   */
  public void instantiate(Map<String, String> map) {
    if (map.get("ComponentType") != null) {
      setComponentType(map.get("ComponentType"));
    }
    if (map.get("Hostname") != null) {
      setHostname(map.get("Hostname"));
    }
    if (map.get("IpAddress") != null) {
      setIpAddress(map.get("IpAddress"));
    }
    if (map.get("Domain") != null) {
      setDomain(map.get("Domain"));
    }
    if (map.get("ParentHostname") != null) {
      setParentHostname(map.get("ParentHostname"));
    }
    setPositionInRack(toInteger(map.get("PositionInRack"), getPositionInRack()));
    setHeightInRack(toInteger(map.get("HeightInRack"), getHeightInRack()));
  }

  private static Integer toInteger(String s, Integer dflt) {
    try {
      return (s == null) ? dflt : Integer.valueOf(s.trim());
    } catch (NumberFormatException ex) {
      return dflt;
    }
  }

  /** A component for a node seen in the ARP table, typed by the kind its MAC vendor names. */
  public static ServerComponentImpl parseServerComponent(SubnetDiscoverComponentImpl sdc) {
    ServerComponentImpl sc = new ServerComponentImpl();
    sc.setHostname(sdc.getHostname());
    sc.setIpAddress(sdc.getIpAddress());
    sc.setDomain(sdc.getDomain());
    sc.setComponentType(sdc.getEngSysComponent());
    return sc;
  }

  public ServerComponentImpl duplicate() {
    ServerComponentImpl sc = new ServerComponentImpl();
    sc.hostname = hostname;
    sc.ipAddress = ipAddress;
    sc.domain = domain;
    sc.componentType = componentType;
    sc.parentHostname = parentHostname;
    sc.clientHostname = clientHostname;
    sc.clientIpAddress = clientIpAddress;
    sc.privateHostname = privateHostname;
    sc.privateIpAddress = privateIpAddress;
    sc.guid = guid;
    sc.discoveryMethod = discoveryMethod;
    sc.included = included;
    sc.positionInRack = positionInRack;
    sc.heightInRack = heightInRack;
    return sc;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ServerComponentImpl)) {
      return false;
    }
    ServerComponentImpl other = (ServerComponentImpl) o;
    if (hostname != null || other.hostname != null) {
      return Objects.equals(hostname, other.hostname);
    }
    return Objects.equals(ipAddress, other.ipAddress);
  }

  @Override
  public int hashCode() {
    return Objects.hash(hostname != null ? hostname : ipAddress);
  }

  @Override
  public String toString() {
    return "ServerComponent: [type=" + componentType + ", hostname=" + hostname + ", ip=" + ipAddress
            + ", domain=" + domain + ", rackPos=" + positionInRack + ", height=" + heightInRack + "]";
  }
}
