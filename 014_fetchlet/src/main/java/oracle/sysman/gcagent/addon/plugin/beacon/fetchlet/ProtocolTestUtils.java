/*
 * Helpers of the protocol tests: the text of a failure, a session name unique to a beacon's
 * transaction run, the local host name, and text cut down to the characters a protocol message
 * may carry.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

public class ProtocolTestUtils
{
  /**
   * The message of the exception, else its class name; null for no exception.
   */
  public static String getExceptionMessage(Throwable t)
  {
    if (t == null) {
      return null;
    }
    return (t.getMessage() != null) ? t.getMessage() : t.getClass().getName();
  }

  /**
   * A name made of the beacon's and transaction's names and a random part, e.g. for an XMPP
   * resource or a mailbox file; with fixedName the random part is left out.
   */
  public static String getRandomName(String agentHome, String beaconName, String txnName, boolean fixedName)
  {
    String name = removeInvalidChars(beaconName + "_" + txnName);
    if (fixedName) {
      return name;
    }
    return name + "_" + Integer.toHexString((agentHome + UUID.randomUUID()).hashCode());
  }

  /**
   * Keeps letters, digits, '.', '-' and '_'.
   */
  public static String removeInvalidChars(String text)
  {
    return (text == null) ? "" : text.replaceAll("[^A-Za-z0-9._-]", "");
  }

  public static String getLocalHostName()
  {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }
}
