/*
 * One metric of one target that the SNMP receivelet fills from traps: its column list and the push
 * descriptors registered for it, kept apart by the SNMP version of the traps they match (v1 by
 * enterprise and trap ids, v2c and v3 by trap OID). A descriptor equal to one already held is not
 * added twice.
 */
package oracle.sysman.gcagent.addon.receivelet.snmp;

import java.util.ArrayList;
import java.util.Vector;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;

class MetricRegistration {

  private final TargetID targetId;
  private final String metricName;
  private final ArrayList<Fetchlet.ColumnDesc> columns;

  private final Vector<SnmpPushDescriptor> pdVector = new Vector<SnmpPushDescriptor>();
  private final Vector<SnmpPushDescriptor> v2PdVector = new Vector<SnmpPushDescriptor>();
  private final Vector<SnmpPushDescriptor> v3PdVector = new Vector<SnmpPushDescriptor>();

  MetricRegistration(TargetID targetId, String metricName,
      ArrayList<Fetchlet.ColumnDesc> columns) {
    this.targetId = targetId;
    this.metricName = metricName;
    this.columns = columns;
  }

  void addPushDescriptor(SnmpPushDescriptor pd) {
    Vector<SnmpPushDescriptor> v;
    switch (pd.getProtocolVersion()) {
    case ONE:
      v = pdVector;
      break;
    case TWO:
      v = v2PdVector;
      break;
    default:
      v = v3PdVector;
    }
    if (!v.contains(pd)) {
      v.add(pd);
    }
  }

  TargetID getTargetId() {
    return targetId;
  }

  String getMetricName() {
    return metricName;
  }

  ArrayList<Fetchlet.ColumnDesc> getColumns() {
    return columns;
  }

  Vector<SnmpPushDescriptor> getPdVector() {
    return pdVector;
  }

  Vector<SnmpPushDescriptor> getV2PdVector() {
    return v2PdVector;
  }

  Vector<SnmpPushDescriptor> getV3PdVector() {
    return v3PdVector;
  }
}
