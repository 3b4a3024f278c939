/*
 * What the receivelet does with a trap that matched a push descriptor. The descriptor picks the
 * kind (getTrapActor): run the target's response computation, run a collection, raise an event on
 * a column, or report the trap as a row of metric data. Every kind reads the values it needs from
 * the trap's bindings through the descriptor's OID tables and reports through the receivelet
 * callbacks that the trap handler holds.
 */
package oracle.sysman.gcagent.addon.receivelet.snmp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.alert.AlertContext;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.receivelet.MsgFormatter;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;

abstract class TrapActor {

  protected final MetricRegistration m;
  protected final SnmpPushDescriptor pd;
  protected final VarBinds varBinds;
  protected final String protocolVersion;
  protected final TrapHandler trapHandler;

  TrapActor(MetricRegistration m, SnmpPushDescriptor pd, VarBinds varBinds,
      String protocolVersion, TrapHandler trapHandler) {
    this.m = m;
    this.pd = pd;
    this.varBinds = varBinds;
    this.protocolVersion = protocolVersion;
    this.trapHandler = trapHandler;
  }

  abstract void actOnTrap() throws ReceiveletException;

  /**
   * The key values in the order of the key columns in the metric's column list.
   */
  protected String[] getKeyValues() {
    Map<Integer, String> order = pd.getKeyColOrderHash();
    String[] keys = new String[order.size()];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = varBinds.getValue(pd.getKeyColNameOidHash().get(order.get(i)));
    }
    return keys;
  }

  /**
   * The value of one column: from its Key, Data or Context OID, from the event column's OID or
   * literal value, or null when the descriptor names none for it.
   */
  protected String getColumnValue(String column) {
    String oid = pd.getKeyColNameOidHash().get(column);
    if (oid == null) {
      oid = pd.getDataNameOidHash().get(column);
    }
    if (oid == null) {
      oid = pd.getContextNameOidHash().get(column);
    }
    if (oid != null) {
      return varBinds.getValue(oid);
    }
    if (column.equals(pd.getEventColName())) {
      return getEventValue();
    }
    return null;
  }

  protected String getEventValue() {
    if (pd.getEventColOID() != null) {
      return varBinds.getValue(pd.getEventColOID());
    }
    return pd.getEventColVal();
  }

  /**
   * The severity the trap tells of: the value bound to SeverityCodeOID, mapped through the
   * severity map when it holds that value, else the fixed SeverityCode, else critical.
   */
  protected AlertDescription.AlertSeverity getSeverity() {
    String severity = null;
    if (pd.getSeverityCodeOID() != null) {
      severity = varBinds.getValue(pd.getSeverityCodeOID());
      if (severity != null && pd.getSeverityMapHash().containsKey(severity)) {
        severity = pd.getSeverityMapHash().get(severity);
      }
    }
    if (severity == null) {
      severity = pd.getSeverityCode();
    }
    if (severity == null) {
      return AlertDescription.AlertSeverity.SEVERITY_CRITICAL;
    }
    return AlertDescription.AlertSeverity.alertSeverity(severity);
  }

  /**
   * One row holding every column of the metric; numeric columns whose value is no number stay
   * empty.
   */
  protected CollectionRow buildRow() {
    CollectionRow row = trapHandler.resultFactory.newCollectionRow();
    for (Fetchlet.ColumnDesc col : m.getColumns()) {
      String value = getColumnValue(col.getColumnName());
      if (col.getColumnType() == Fetchlet.ColumnType.NUMERIC) {
        Float number = null;
        try {
          number = (value == null) ? null : Float.valueOf(value.trim());
        } catch (NumberFormatException e) {
        }
        row.addCollectionRowColumn(number == null ? new CollectionStringValue(null)
            : new CollectionNumericValue(number.floatValue()));
      } else {
        row.addCollectionRowColumn(new CollectionStringValue(value));
      }
    }
    return row;
  }
}

/**
 * Reports the trap as one row of the metric, checked against the metric's thresholds.
 */
class DataActor extends TrapActor {

  DataActor(MetricRegistration m, SnmpPushDescriptor pd, VarBinds varBinds,
      String protocolVersion, TrapHandler trapHandler) {
    super(m, pd, varBinds, protocolVersion, trapHandler);
  }

  void actOnTrap() throws ReceiveletException {
    CollectionResult result = trapHandler.resultFactory.newTableCollectionResult();
    result.addCollectionRow(buildRow());
    trapHandler.callbacks.reportDataWithThresholding(trapHandler.receivelet, m.getTargetId(),
        m.getMetricName(), result, SNMPRecvlt.RECEIVELET_ID, m.getColumns());
  }
}

/**
 * Raises an event on the descriptor's event column, with the context columns and, when
 * SendRawVarBinds is set, all bindings of the trap added to the message.
 */
class EventActor extends TrapActor {

  EventActor(MetricRegistration m, SnmpPushDescriptor pd, VarBinds varBinds,
      String protocolVersion, TrapHandler trapHandler) {
    super(m, pd, varBinds, protocolVersion, trapHandler);
  }

  void actOnTrap() throws ReceiveletException {
    String column = pd.getEventColName();
    String value = getEventValue();
    String[] keys = getKeyValues();
    AlertDescription.AlertSeverity severity = getSeverity();
    MsgFormatter fmt = trapHandler.callbacks.formatMsg(trapHandler.receivelet, m.getTargetId(),
        m.getMetricName(), column, value, keys, buildRow(), severity);
    String message = fmt.getMessage();
    if (pd.getSendRawVarBinds()) {
      message = message + "\n" + varBinds;
    }
    List<AlertContext> context = new ArrayList<AlertContext>();
    for (String name : pd.getContextNameOidHash().keySet()) {
      String type = Fetchlet.ColumnType.STRING.toString();
      for (Fetchlet.ColumnDesc col : m.getColumns()) {
        if (col.getColumnName().equals(name)) {
          type = col.getColumnType().toString();
        }
      }
      context.add(new AlertContext(name, getColumnValue(name), type));
    }
    String keyValue = (keys.length == 0) ? null : String.join(";", keys);
    AlertDescription alert = new AlertDescription(m.getTargetId(), m.getMetricName(), column,
        "SNMP Receivelet", keyValue, value, severity.toString(), message, fmt.getMessageNLSID(),
        fmt.getMessageParams(), null, null, null, null, context,
        AlertDescription.AlertType.METRIC_THRESHOLD_ALERT.toString(), new Date());
    trapHandler.callbacks.reportEvent(trapHandler.receivelet, m.getTargetId(), m.getMetricName(),
        column, alert, false);
  }
}

/**
 * Asks the agent to run the descriptor's RunCollection for the target now.
 */
class CollectActor extends TrapActor {

  CollectActor(MetricRegistration m, SnmpPushDescriptor pd, VarBinds varBinds,
      String protocolVersion, TrapHandler trapHandler) {
    super(m, pd, varBinds, protocolVersion, trapHandler);
  }

  void actOnTrap() throws ReceiveletException {
    trapHandler.callbacks.collectConfigCollection(trapHandler.receivelet, m.getTargetId(),
        pd.getRunCollection());
  }
}

/**
 * Tells the agent that the target's status changed: down when the trap's severity is critical,
 * up otherwise.
 */
class ResponseActor extends TrapActor {

  ResponseActor(MetricRegistration m, SnmpPushDescriptor pd, VarBinds varBinds,
      String protocolVersion, TrapHandler trapHandler) {
    super(m, pd, varBinds, protocolVersion, trapHandler);
  }

  void actOnTrap() throws ReceiveletException {
    Exception down = null;
    if (getSeverity() == AlertDescription.AlertSeverity.SEVERITY_CRITICAL) {
      down = new ReceiveletException(
          ReceiveletException.ReceiveletExceptionType.ALERTABLE_EXCEPTION,
          "SNMP " + protocolVersion + " trap reports the target down", m.getTargetId());
    }
    trapHandler.callbacks.reportTargetStatusChange(trapHandler.receivelet, m.getTargetId(), down);
  }
}
