/*
 * One port of an IB switch and the component host and port cabled to it.
 */
package oracle.sysman.gcagent.addon.examan.discover.component;

import oracle.sysman.gcagent.addon.examan.model.java.IBSwitchConnector;

public class IBSwitchConnectorImpl extends IBSwitchConnector {

  public IBSwitchConnectorImpl(String ibSwitchName, int ibSwitchPort, String componentHostname, int componentPort) {
    this.ibSwitchName = ibSwitchName;
    this.ibSwitchPort = ibSwitchPort;
    this.componentHostname = componentHostname;
    this.componentPort = componentPort;
  }

  @Override
  public String toString() {
    return ibSwitchName + "[" + ibSwitchPort + "] => " + componentHostname + "[" + componentPort + "]";
  }
}
