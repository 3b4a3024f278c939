/*
 * Keeps the SNMPv3 users of all push descriptors in the receivelet's USM. A user is keyed on the
 * engine ID of the sender of its traps: either given by the descriptor (engineId, in hex) or
 * discovered by asking the SNMP agent at the descriptor's hostname and PORT for it.
 */
package oracle.sysman.gcagent.addon.receivelet.snmp;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;
import oracle.sysman.gcagent.common.SnmpUtils;

import org.snmp4j.Snmp;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;

class SnmpUsmTracker {

  private static final Logger logger = LoggerFactory.getLogger(SnmpUsmTracker.class);

  /**
   * How long, in milliseconds, engine ID discovery waits for the agent's answer.
   */
  private static final long DISCOVERY_TIMEOUT = 5000;

  private final Snmp snmp;
  private final SnmpUtils snmpUtils = new SnmpUtils();

  SnmpUsmTracker(Snmp snmp) {
    this.snmp = snmp;
  }

  SnmpV3User registerSpecifiedUser(String userName, String engineId, String authPwd,
      String authProtocol, String privPwd, String privProtocol) throws ReceiveletException {
    String hex = engineId.trim();
    if (hex.startsWith("0x") || hex.startsWith("0X")) {
      hex = hex.substring(2);
    }
    return register(userName, OctetString.fromHexStringPairs(hex), authPwd, authProtocol,
        privPwd, privProtocol);
  }

  SnmpV3User registerDiscoveredUser(String userName, String host, int port, String authPwd,
      String authProtocol, String privPwd, String privProtocol) throws ReceiveletException {
    byte[] engineId = snmp.discoverAuthoritativeEngineID(
        GenericAddress.parse("udp:" + host + "/" + port), DISCOVERY_TIMEOUT);
    if (engineId == null) {
      throw new ReceiveletException(
          ReceiveletException.ReceiveletExceptionType.INTERNAL_EXCEPTION,
          "could not discover the SNMP engine ID of " + host + ":" + port, null);
    }
    return register(userName, new OctetString(engineId), authPwd, authProtocol, privPwd,
        privProtocol);
  }

  private SnmpV3User register(String userName, OctetString engineId, String authPwd,
      String authProtocol, String privPwd, String privProtocol) {
    SnmpV3User user = new SnmpV3User(userName, engineId,
        snmpUtils.mapAuthProtocol(authProtocol), authPwd,
        snmpUtils.mapPrivProtocol(privProtocol == null ? SnmpUtils.PRIV_DES_PROT : privProtocol),
        privPwd);
    snmp.getUSM().addUser(user.getUserName(), user.getEngineId(), user.toUsmUser());
    if (logger.isDebugEnabled()) {
      logger.debug("registered SNMPv3 user " + userName + " for engine " + engineId.toHexString());
    }
    return user;
  }
}
