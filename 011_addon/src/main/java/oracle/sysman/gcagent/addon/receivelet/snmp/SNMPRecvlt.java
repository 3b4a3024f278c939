/*
 * The SNMP trap receivelet. init opens a UDP socket on ListenAddress:ListenPort (from the
 * receivelet's properties; 0.0.0.0:162 by default) with v1, v2c and v3 message processing and its
 * own USM, and hangs a TrapHandler on it; start begins to listen. Each addMetric turns the metric's
 * push descriptor properties into an SnmpPushDescriptor and files it under the metric's
 * registration; the trap handler reads the registrations afresh for every trap.
 */
package oracle.sysman.gcagent.addon.receivelet.snmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.agent.receivelet.Receivelet;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletCallbacks;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPRecvlt implements Receivelet {

  private static final Logger logger = LoggerFactory.getLogger(SNMPRecvlt.class);

  /**
   * The ID this receivelet reports its data under.
   */
  static final String RECEIVELET_ID = "SNMPRecvlt";

  private final Map<String, MetricRegistration> registrations =
      new ConcurrentHashMap<String, MetricRegistration>();
  private Snmp snmp;
  private UdpAddress listenAddress;

  public void init(ReceiveletCallbacks cb, CollectionFactory factory, Properties request,
      Executor executor) throws ReceiveletException {
    Properties props = (request == null) ? new Properties() : request;
    listenAddress = new UdpAddress(props.getProperty("ListenAddress", "0.0.0.0") + "/"
        + props.getProperty("ListenPort", "162"));
    try {
      MessageDispatcher dispatcher = new MessageDispatcherImpl();
      dispatcher.addMessageProcessingModel(new MPv1());
      dispatcher.addMessageProcessingModel(new MPv2c());
      SecurityProtocols.getInstance().addDefaultProtocols();
      USM usm = new USM(SecurityProtocols.getInstance(),
          new OctetString(MPv3.createLocalEngineID()), 0);
      dispatcher.addMessageProcessingModel(new MPv3(usm));
      snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(listenAddress));
    } catch (IOException e) {
      throw new ReceiveletException(
          ReceiveletException.ReceiveletExceptionType.INTERNAL_EXCEPTION,
          "cannot open the SNMP trap port " + listenAddress, null, e);
    }
    SnmpPushDescriptor.setUsmTracker(new SnmpUsmTracker(snmp));
    snmp.addCommandResponder(new TrapHandler(cb, factory, this));
  }

  public void start() throws ReceiveletException {
    try {
      snmp.listen();
      logger.info("SNMPRecvlt listening for traps on " + listenAddress);
    } catch (IOException e) {
      throw new ReceiveletException(
          ReceiveletException.ReceiveletExceptionType.INTERNAL_EXCEPTION,
          "cannot listen on the SNMP trap port " + listenAddress, null, e);
    }
  }

  public void addMetric(TargetID targetId, String metricName, Properties props,
      ArrayList<Fetchlet.ColumnDesc> coldesc, Map<String, Credential> creds)
      throws ReceiveletException {
    SnmpPushDescriptor pd = new SnmpPushDescriptor(props, creds, coldesc);
    String key = key(targetId, metricName);
    MetricRegistration m = registrations.get(key);
    if (m == null) {
      m = new MetricRegistration(targetId, metricName, coldesc);
      registrations.put(key, m);
    }
    m.addPushDescriptor(pd);
  }

  public void removeMetric(TargetID targetId, String metricName) throws ReceiveletException {
    registrations.remove(key(targetId, metricName));
  }

  public void removeTarget(TargetID targetId) throws ReceiveletException {
    for (Iterator<MetricRegistration> it = registrations.values().iterator(); it.hasNext();) {
      if (it.next().getTargetId().equals(targetId)) {
        it.remove();
      }
    }
  }

  public void composite(TargetID member, TargetID composite, String association)
      throws ReceiveletException {
  }

  public void refreshState(TargetID targetId, long discardTime) throws ReceiveletException {
  }

  public void deinit() throws ReceiveletException {
    try {
      if (snmp != null) {
        snmp.close();
      }
    } catch (IOException e) {
      logger.warn("closing the SNMP trap port failed", e);
    }
  }

  Collection<MetricRegistration> getMetricRegistrations() {
    return registrations.values();
  }

  private static String key(TargetID targetId, String metricName) {
    return targetId + "\u0000" + metricName;
  }
}
