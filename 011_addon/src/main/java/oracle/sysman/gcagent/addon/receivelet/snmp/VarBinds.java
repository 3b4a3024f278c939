/*
 * The variable bindings of one received trap, looked up by OID. An OID may be given with or
 * without a leading dot; the value comes back in SNMP4J's text form, or null when the trap has no
 * binding for that OID.
 */
package oracle.sysman.gcagent.addon.receivelet.snmp;

import java.util.Vector;

import org.snmp4j.smi.VariableBinding;

class VarBinds {

  private final Vector<? extends VariableBinding> bindings;

  VarBinds(Vector<? extends VariableBinding> bindings) {
    this.bindings = bindings;
  }

  String getValue(String oid) {
    if (oid == null) {
      return null;
    }
    String wanted = oid.trim();
    if (wanted.startsWith(".")) {
      wanted = wanted.substring(1);
    }
    for (VariableBinding vb : bindings) {
      if (vb.getOid().toDottedString().equals(wanted)) {
        return vb.toValueString();
      }
    }
    return null;
  }

  /**
   * All bindings as oid=value pairs, one per line, as they are sent raw with an event.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (VariableBinding vb : bindings) {
      sb.append(vb.getOid().toDottedString()).append('=').append(vb.toValueString()).append('\n');
    }
    return sb.toString();
  }
}
