/*
 * Receives SNMP traps and notifications as an SNMP4J command responder and routes each one to the
 * metric registrations whose push descriptors match it. processPdu picks a comparator by message
 * processing model; processSnmpTrap then has it log the trap, drops the trap if it carries too few
 * variable bindings, and tests every descriptor of every registration held by the receivelet,
 * first with the comparator's header checks and then with checkMatchVarBind. Each matching
 * descriptor yields a TrapActor that acts on the trap, and actor failures are reported through the
 * receivelet callbacks. The three comparators hold no state, so one instance of each serves all
 * traps.
 */
package oracle.sysman.gcagent.addon.receivelet.snmp;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletCallbacks;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;
import oracle.sysman.gcagent.common.DateAdapter;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

class TrapHandler implements CommandResponder {

  private static final Logger logger = LoggerFactory
      .getLogger(TrapHandler.class);

  /**
   * Used here only to report a ReceiveletException thrown by a trap actor.
   */
  public ReceiveletCallbacks  callbacks;
  public CollectionFactory    resultFactory;
  /**
   * Supplies the metric registrations, read afresh for every trap, and is named as the source in
   * error reports.
   */
  public SNMPRecvlt           receivelet;

  /**
   * Created once per handler and shared by every trap of their version.
   */
  private TrapComparator      comparatorV1 = new V1Comparator();
  private TrapComparator      comparatorV2 = new V2Comparator();
  private TrapComparator      comparatorV3 = new V3Comparator();

  /**
   * TrapHandler constructor
   * 
   * @param cb
   *          instance of Receivelet callback class
   * @param factory
   *          instance of collection facotry
   * @param rcvlt
   *          Receivelet class instance
   */
  TrapHandler(ReceiveletCallbacks cb, CollectionFactory factory,
      SNMPRecvlt rcvlt) {
    this.callbacks = cb;
    this.resultFactory = factory;
    this.receivelet = rcvlt;
  }

  /**
   * Method used to handle a received SNMP protocol data unit
   * 
   * @param trap
   *          event carrying the received PDU to process
   */
  public void processPdu(CommandResponderEvent trap) {

    // The model number, not the PDU class, picks the comparator. Anything other than v1 or v2c, v3
    // included, goes to the v3 comparator, whose matches and logReceipt cast the PDU to ScopedPDU.
    int version = trap.getMessageProcessingModel();
    if (logger.isDebugEnabled()) {
      logger.debug("Received SNMPV" + version + " Trap. " + trap);
    }
    if (version == SnmpConstants.version1) {
      processSnmpTrapV1(trap);
    } else if (version == SnmpConstants.version2c) {
      processSnmpTrapV2(trap);
    } else {
      processSnmpTrapV3(trap);
    }
  }

  /**
   * Method to process SNMP v1 traps
   */
  public void processSnmpTrapV1(CommandResponderEvent trap) {
    processSnmpTrap(comparatorV1, trap);
  }

  /**
   * Method to process SNMP v2 notification.
   */
  public void processSnmpTrapV2(CommandResponderEvent trap) {
    processSnmpTrap(comparatorV2, trap);
  }

  /**
   * Method to process SNMP v3 notification.
   */
  public void processSnmpTrapV3(CommandResponderEvent trap) {
    processSnmpTrap(comparatorV3, trap);
  }

  /**
   * Method used to process SnmpTrap (v1/v2c/v3)
   */
  private void processSnmpTrap(TrapComparator comp, CommandResponderEvent trap) {

    // Logging comes before the size check, so even traps dropped below still appear in the log.
    comp.logReceipt(trap);

    // Check for a minimum required number of variable bindings in the trap.
    PDU pdu = trap.getPDU();
    // The minimum is 0 for v1 and 2 for v2c and v3. The v2c and v3 comparators read the binding at
    // index 1, so this check keeps that read in range. For example, a v2c notification with a
    // single binding is logged and then dropped here.
    if (pdu != null
        && pdu.getVariableBindings().size() < comp.getMinimumVarBinds()) {
      logger.warn(comp.version() + " trap varBindList length should be minimum of "
          + comp.getMinimumVarBinds() + ". But received trap's varBindList len is "
          + pdu.getVariableBindings().size() + ". Hence dropping the trap");
      return;
    }

    // Wrapped once so that every descriptor tested below looks up values in the same VarBinds.
    VarBinds varBinds = new VarBinds(pdu.getVariableBindings());
    boolean matchFound = false;

    // There is no break after a match. Every descriptor of every registration is tested, so one
    // trap can fire several actors, one per matching descriptor.
    for (MetricRegistration m : receivelet.getMetricRegistrations()) {
      Collection<SnmpPushDescriptor> pdVect = comp.getPDVector(m);
      if (logger.isDebugEnabled()) {
        logger.debug("Inside getMatchingMetricRegForTrap for " + comp.version() +" trap: pdVector size is "
            + pdVect.size());
      }
      for (SnmpPushDescriptor pd : pdVect) {
        // Short-circuit evaluation runs checkMatchVarBind only after the header checks pass.
        if (comp.matches(trap, pd) && checkMatchVarBind(varBinds, pd)) {
          logger.info("Matching metric found ...\n metric name : "
              + m.getMetricName() + " MatchTrapOID:  " + pd.getMatchTrapOID()
              + " MatchAgentAddress : " + pd.getMatchAgentAddress());
          TrapActor actor = pd.getTrapActor(m, varBinds, comp.version(), this);
          // A failing actor is logged and reported as an error for that registration's target and
          // metric, stamped with the current time. The loops then carry on with the remaining
          // descriptors.
          try {
            actor.actOnTrap();
          } catch (ReceiveletException re) {
            logger
                .error("Inside ProcessSnmpTrap: Exception caught : "
                    + re.getMessage());
            callbacks.reportError(receivelet, m.getTargetId(),
                m.getMetricName(), DateAdapter.dateToString(new Date()),
                re.getMessage(), false);
          }
          // Set even when the actor threw, because the trap did match; the flag only decides the
          // warning below.
          matchFound = true;
        }
      }
    }
    if (!matchFound) {
      logger.warn("No matching metric found ...");
    }
  }

  /*------------- Helper methods ---------------*/
  /**
   * Method used to check if varbinds match values
   */
  private boolean checkMatchVarBind(VarBinds varBinds, SnmpPushDescriptor pd) {

    // A null VarBinds never matches, whatever the descriptor asks for.
    if (varBinds == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("varBinds is null.");
      }
      return false;
    }
    // The descriptor's varbind rule is one string split on its own delimiter. The first token is
    // an OID and an optional second token is the expected value; later tokens are ignored. With
    // rule 1.3.6.1.2.1.1.5.0=hostA and delimiter =, the value bound to 1.3.6.1.2.1.1.5.0 must
    // equal hostA.
    String matchVarBind = pd.getMatchVarBind();
    String matchVarBindDelim = pd.getMatchVarBindDelim();

    // A descriptor without a varbind rule passes this check, so only the header checks decide for
    // it.
    if (matchVarBind != null) {

      StringTokenizer matchVarBindTok = new StringTokenizer(matchVarBind,
          matchVarBindDelim);
      String matchVarBindOID = matchVarBindTok.nextToken();
      String matchVarBindValue = null;
      String varbValue = varBinds.getValue(matchVarBindOID);

      if (matchVarBindTok.hasMoreTokens()) {
        matchVarBindValue = (String) matchVarBindTok.nextElement();
        // A trap that has no binding for the rule's OID fails here.
        if ((matchVarBindValue == null) || (varbValue == null)) {
          logger.info("matchVarBind " + matchVarBind + " is not matched ...\n");
          if ((matchVarBindValue == null) && logger.isDebugEnabled()) {
            logger.debug("matchVarBindValue is null.");
          }
          if ((varbValue == null) && logger.isDebugEnabled()) {
            logger.debug("varbValue is null.");
          }
          return false;
        }

        // The comparison is exact and case-sensitive on the string value that VarBinds returns.
        if (matchVarBindValue.equals(varbValue)) {
          logger.info("matchVarBind " + matchVarBind + " is matched ...\n");
          return true;
        } else {
          logger.info("matchVarBind " + matchVarBind + " is not matched ...\n");
          return false;
        }

      } else {
        // With only an OID in the rule, having a value for that OID is enough; its content is not
        // compared.
        if (varbValue != null) {
          // shdn't we compare ?
          return true;
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug("No matchVarBindDelim and varbValue is null.");
          }
          return false;
        }
      }
    } // end matchVarBind null
    // by now, we checked the varbind part successfully
    return true;
  }

  /**
   * Class to compare V1 traps
   */
  private class V1Comparator implements TrapComparator {

    /**
     * The label is used in log messages and handed to getTrapActor.
     */
    public String version() {
      return "v1";
    }

    /**
     * No binding is required, since v1 matching reads header fields rather than bindings.
     */
    public int getMinimumVarBinds() {
      return 0;
    }

    /**
     * Each comparator reads its own descriptor collection from the registration: getPdVector for
     * v1, getV2PdVector and getV3PdVector for the others.
     */
    public Collection<SnmpPushDescriptor> getPDVector(MetricRegistration m) {
      return m.getPdVector();
    }

    public boolean matches(CommandResponderEvent trap, SnmpPushDescriptor pd) {

      // The cast relies on the v1 model delivering a PDUv1.
      PDUv1 v1pdu = (PDUv1) trap.getPDU();
      String agentAddress = v1pdu.getAgentAddress().toString();
      String hostAddress = getHostAddress(trap);

      // The checks run in order: community, enterprise, agent address, generic id, specific id.
      // Each failure logs its reason at debug level and returns at once, so the final return is
      // reached only when all are true. A null community on the descriptor accepts any community;
      // otherwise the received bytes must equal it byte for byte.
      boolean communityMatch = (pd.getCommunity() == null)
          || Arrays.equals(pd.getCommunity(), trap.getSecurityName());
      if (!communityMatch) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not match community string.");
        }
        return false;
      }

      // The enterprise OID in text form must equal the descriptor's string exactly.
      String receivedEnterprise = v1pdu.getEnterprise().toString();
      boolean matchEnterprise = receivedEnterprise.equals(pd
          .getMatchEnterprise());
      if (!matchEnterprise) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not match enteprise oid, expected oid:" +pd
          .getMatchEnterprise() +" received oid:" +v1pdu.getEnterprise().toString());
        }
        return false;
      }

      boolean matchAgentAddress = false;
      if (pd.getMatchAgentAddress().matches(agentAddress)
          || pd.getMatchAgentAddress().matches(hostAddress)) {
        matchAgentAddress = true;
      }

      if (!matchAgentAddress) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not match agent address, expected address:" +pd
              .getMatchAgentAddress() +" received address:" +agentAddress);
        }
        return false;
      }

      boolean matchGenericTrap = false;
      // Generic and specific trap ids are kept as strings on the descriptor and parsed on every
      // comparison, so a non-numeric value throws NumberFormatException out of matches.
      if ((v1pdu.getGenericTrap() == Integer.parseInt(pd
          .getMatchGenericTrap()))) {
        matchGenericTrap = true;
      }

      if (!matchGenericTrap) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not match generic trap id, expected trap id:" +Integer.parseInt(pd.getMatchGenericTrap()) +" received trap id:" +v1pdu.getGenericTrap() );
        }
        return false;
      }

      boolean matchSpecificTrap = false;
      if (v1pdu.getSpecificTrap() == Integer.parseInt(pd
          .getMatchSpecificTrap())) {
        matchSpecificTrap = true;
      }

      if (!matchSpecificTrap) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not match specific trap id, expected trap id:" +Integer.parseInt(pd.getMatchSpecificTrap()) +" received id:" +v1pdu.getSpecificTrap());
        }
        return false;
      }

      return (matchEnterprise && matchAgentAddress && matchGenericTrap
          && matchSpecificTrap && communityMatch);
    }

    public void logReceipt(CommandResponderEvent trap) {

      PDUv1 v1pdu = (PDUv1) trap.getPDU();

      // The community goes through logCommunity, so its text never reaches the log.
      logger.info("SNMPRecvlt received v1 trap : \n" + "\tGeneric "
          + v1pdu.getGenericTrap() + "\n" + "\tSpecific "
          + v1pdu.getSpecificTrap() + "\n" + "\tEnterprise "
          + v1pdu.getEnterprise() + "\n" + "\tTimeStamp "
          + v1pdu.getTimestamp() + "\n" + "\tCommunity "
          + logCommunity(trap.getSecurityName()) + "\n" + "\tAgent adress "
          + v1pdu.getAgentAddress().toString());
      logger.info("Variable Binding List:");
      logVarBindList(trap);

    }

    /**
     * Returns the peer IP as text for UDP and TCP transports, and logs an error and returns null
     * for any other transport.
     */
    public String getHostAddress(CommandResponderEvent trap) {
      Address peer = trap.getPeerAddress();
      InetAddress peerHostAddress;
      if (peer instanceof UdpAddress) {
        peerHostAddress = ((UdpAddress) peer).getInetAddress();
      } else if (peer instanceof TcpAddress) {
        peerHostAddress = ((TcpAddress) peer).getInetAddress();
      } else {
        logger.error("Unsupported transport protocol for SNMP V2 Trap : "
            + peer.getClass().getName());
        return null;
      }
      return peerHostAddress.getHostAddress();
    }
  }

  /**
   * Class to compare V2 traps; the trap oid is taken from the 2nd varb
   */
  private class V2Comparator implements TrapComparator {

    public String version() {
      return "v2";
    }

    /**
     * Two bindings are needed because matches reads the one at index 1.
     */
    public int getMinimumVarBinds() {
      return 2;
    }

    public Collection<SnmpPushDescriptor> getPDVector(MetricRegistration m) {
      return m.getV2PdVector();
    }

    /**
     * The checks run in order: community, trap OID, then sender address, each returning false at
     * once on failure.
     */
    public boolean matches(CommandResponderEvent trap, SnmpPushDescriptor pd) {

      PDU v2pdu = trap.getPDU();

      boolean communityMatch = (pd.getCommunity() == null)
          || Arrays.equals(pd.getCommunity(), trap.getSecurityName());
      if (!communityMatch) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not match community string.");
        }
        return false;
      }

      // Index 1 is the second binding, which in an SNMPv2 notification carries snmpTrapOID.0. Its
      // value as text must equal the descriptor's trap OID exactly.
      String recvdTrapOID = ((VariableBinding) v2pdu.getVariableBindings()
          .get(1)).toValueString();
      boolean matchTrapOID = false;

      if ((recvdTrapOID != null) && recvdTrapOID.equals(pd.getMatchTrapOID())) {
        matchTrapOID = true;
      }
      if (!matchTrapOID) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not match trap oid, expected oid:" +pd.getMatchTrapOID() +" received oid:" +((VariableBinding) v2pdu.getVariableBindings()
          .get(1)).toValueString());
        }
        return false;
      }

      // Unlike v1 there is no agent-addr field, so only the sender's IP is tried against the
      // descriptor's pattern.
      String agentAddress = getHostAddress(trap);

      boolean matchAgentAddress = false;
      if (pd.getMatchAgentAddress().matches(agentAddress)) {
        matchAgentAddress = true;
      }

      if (!matchAgentAddress) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not match agent address, expected address:" +pd
              .getMatchAgentAddress() +" received address:" +agentAddress);
        }
        return false;
      }
      return (matchTrapOID && matchAgentAddress && communityMatch);
    }

    public void logReceipt(CommandResponderEvent trap) {

      logger.info("=====SNMPRecvlt received V2 notification=====:\n");
      // Logs the sender, the event's full text form and then each binding.
      logger.info("SNMPV2 notification from host " + getHostAddress(trap));
      logger.info("Notification Details: ");
      logger.info(trap.toString());
      logger.info("Variable Binding List:");
      logVarBindList(trap);

    }

    public String getHostAddress(CommandResponderEvent trap) {

      Address peer = trap.getPeerAddress();
      InetAddress peerHostAddress;

      if (peer instanceof UdpAddress) {
        peerHostAddress = ((UdpAddress) peer).getInetAddress();
      } else if (peer instanceof TcpAddress) {
        peerHostAddress = ((TcpAddress) peer).getInetAddress();
      } else {
        logger.error("Unsupported transport protocol for SNMP V2 Trap : "
            + peer.getClass().getName());
        return null;
      }
      return peerHostAddress.getHostAddress();
    }
  }

  /**
   * Class to compare V3 notifications
   */
  private class V3Comparator implements TrapComparator {

    public String version() {
      return "v3";
    }

    public int getMinimumVarBinds() {
      return 2;
    }

    public Collection<SnmpPushDescriptor> getPDVector(MetricRegistration m) {
      return m.getV3PdVector();
    }

    public boolean matches(CommandResponderEvent trap, SnmpPushDescriptor pd) {
      ScopedPDU v3pdu = (ScopedPDU) trap.getPDU();

      // The descriptor's community is never consulted for v3. The address is checked before the
      // trap OID, the reverse of the v2 order, with the same regex rule and index-1 rule.
      String agentAddress = getHostAddress(trap);

      boolean matchAgentAddress = false;
      if (pd.getMatchAgentAddress().matches(agentAddress)) {
        matchAgentAddress = true;
      }

      if (!matchAgentAddress) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not match agent address, expected address:" +pd
              .getMatchAgentAddress() +" received address:" +agentAddress);
        }
        return false;
      }
      String recvdTrapOID = ((VariableBinding) v3pdu.getVariableBindings()
          .get(1)).toValueString();
      boolean matchTrapOID = false;

      if ((recvdTrapOID != null) && recvdTrapOID.equals(pd.getMatchTrapOID())) {
        matchTrapOID = true;
      }
      if (!matchTrapOID) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not match trap oid, expected oid:" +pd.getMatchTrapOID() +" received oid:" +recvdTrapOID);
        }
        return false;
      }

      return (matchTrapOID && matchAgentAddress);
    }

    public void logReceipt(CommandResponderEvent trap) {

      ScopedPDU v3pdu = (ScopedPDU) trap.getPDU();

      logger.info("=====SNMPRecvlt received V3 notification=====:\n");
      logger.info("SNMPV3 notification from host " + getHostAddress(trap));
      logger.info("Notification Details: ");
      logger.info(trap.toString());
      logger.info("Variable Binding List:");
      logVarBindList(trap);

    }

    public String getHostAddress(CommandResponderEvent trap) {

      Address peer = trap.getPeerAddress();
      InetAddress peerHostAddress;

      if (peer instanceof UdpAddress) {
        peerHostAddress = ((UdpAddress) peer).getInetAddress();
      } else if (peer instanceof TcpAddress) {
        peerHostAddress = ((TcpAddress) peer).getInetAddress();
      } else {
        logger.error("Unsupported transport protocol for SNMP V2 Trap : "
            + peer.getClass().getName());
        return null;
      }
      return peerHostAddress.getHostAddress();
    }
  }

  /*--------- Helper functions -------*/
  private static void logVarBindList(CommandResponderEvent trap) {
    // Shared by all three comparators. Each binding is logged with its index, OID and value, and
    // values appear in clear text, unlike the community.
    logger.info("\tVarBind list :");
    Vector<? extends VariableBinding> variableBindings = trap.getPDU()
        .getVariableBindings();
    for (int i = 0; i < variableBindings.size(); i++) {
      logger.info("oid " + i + ": " + variableBindings.get(i).getOid()
          + " val : " + variableBindings.get(i).toValueString());
    }
  }

  private static String logCommunity(byte[] communityBytes) {
    try {
      // An empty community is returned as it is, so the log shows that none was sent. UTF-8 is
      // always present in Java, so the null return below is not expected in practice.
      String community = new String(communityBytes, "UTF-8");
      // the community string acts as a password, so it is masked in the log
      return community.isEmpty() ? community : "****";
    } catch (UnsupportedEncodingException uee) {
      logger.error("failed to convert community string to UTF-8", uee);
      return null;
    }
  }

  /*------------------- Interface -------------------*/
  private interface TrapComparator {
    /**
     * processSnmpTrap calls logReceipt, getMinimumVarBinds, getPDVector and matches in that order.
     * version labels logs and actors, and getHostAddress serves the implementations themselves.
     */
    public boolean matches(CommandResponderEvent trap, SnmpPushDescriptor pd);

    public String getHostAddress(CommandResponderEvent trap);

    public String version();

    public void logReceipt(CommandResponderEvent trap);

    public Collection<SnmpPushDescriptor> getPDVector(MetricRegistration m);

    public int getMinimumVarBinds();
  }

} // end class Trap Handler
