/*
 * An SNMPv3 user that the receivelet accepts traps from: its name, the engine ID of the sender
 * it is keyed on in the USM, and its authentication and privacy protocols and passwords. Two
 * descriptors naming the same user on the same engine share one entry.
 */
package oracle.sysman.gcagent.addon.receivelet.snmp;

import java.util.Objects;

import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

class SnmpV3User {

  private final OctetString userName;
  private final OctetString engineId;
  private final OID authProtocol;
  private final OctetString authPassword;
  private final OID privProtocol;
  private final OctetString privPassword;

  SnmpV3User(String userName, OctetString engineId, OID authProtocol, String authPassword,
      OID privProtocol, String privPassword) {
    this.userName = new OctetString(userName);
    this.engineId = engineId;
    this.authProtocol = authProtocol;
    this.authPassword = (authProtocol == null || authPassword == null) ? null
        : new OctetString(authPassword);
    this.privProtocol = (this.authPassword == null) ? null : privProtocol;
    this.privPassword = (this.privProtocol == null || privPassword == null) ? null
        : new OctetString(privPassword);
  }

  OctetString getUserName() {
    return userName;
  }

  OctetString getEngineId() {
    return engineId;
  }

  UsmUser toUsmUser() {
    return new UsmUser(userName, authProtocol, authPassword, privProtocol, privPassword);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SnmpV3User)) {
      return false;
    }
    SnmpV3User other = (SnmpV3User) obj;
    return userName.equals(other.userName) && Objects.equals(engineId, other.engineId)
        && Objects.equals(authProtocol, other.authProtocol)
        && Objects.equals(authPassword, other.authPassword)
        && Objects.equals(privProtocol, other.privProtocol)
        && Objects.equals(privPassword, other.privPassword);
  }

  @Override
  public int hashCode() {
    return Objects.hash(userName, engineId, authProtocol, privProtocol);
  }
}
