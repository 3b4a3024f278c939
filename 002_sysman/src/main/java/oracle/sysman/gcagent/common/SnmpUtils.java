/*
 * Maps the SNMPv3 protocol names that credentials carry (MD5, SHA, SHA224 ... for authentication;
 * DES, 3DES, AES, AES128, AES192, AES256 for privacy) to the protocol OIDs that SNMP4J's UsmUser
 * takes. Names are matched without regard to case; an unknown name maps to null.
 */
package oracle.sysman.gcagent.common;

import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.smi.OID;

public class SnmpUtils
{
    public static final String PRIV_DES_PROT = "DES";

    public OID mapAuthProtocol(String protocol)
    {
        if (protocol == null)
            return null;
        switch (protocol.trim().toUpperCase())
        {
            case "MD5":
                return AuthMD5.ID;
            case "SHA":
            case "SHA1":
                return AuthSHA.ID;
            case "SHA224":
                return AuthHMAC128SHA224.ID;
            case "SHA256":
                return AuthHMAC192SHA256.ID;
            case "SHA384":
                return AuthHMAC256SHA384.ID;
            case "SHA512":
                return AuthHMAC384SHA512.ID;
            default:
                return null;
        }
    }

    public OID mapPrivProtocol(String protocol)
    {
        if (protocol == null)
            return null;
        switch (protocol.trim().toUpperCase())
        {
            case PRIV_DES_PROT:
                return PrivDES.ID;
            case "3DES":
                return Priv3DES.ID;
            case "AES":
            case "AES128":
                return PrivAES128.ID;
            case "AES192":
                return PrivAES192.ID;
            case "AES256":
                return PrivAES256.ID;
            default:
                return null;
        }
    }
}
