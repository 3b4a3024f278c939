/*
 * Finds the host name of an IB (private network) address in the compute node's /etc/hosts text.
 */
package oracle.sysman.gcagent.addon.examan.discover.util;

import oracle.sysman.gcagent.addon.examan.utils.StringUtils;

public class IBPrivateNameUtil {
  private final String etcHosts;

  public IBPrivateNameUtil(String etcHosts) {
    this.etcHosts = (etcHosts == null) ? "" : etcHosts;
  }

  /** The first name given to the address in /etc/hosts, or "" when none is. */
  public String getIBPrivateHostname(String ipAddress) {
    if (StringUtils.isEmpty(ipAddress)) {
      return "";
    }
    for (String line : StringUtils.getLinesFromString(etcHosts)) {
      String[] parts = line.trim().split("\\s+");
      if (parts.length > 1 && parts[0].equals(ipAddress.trim())) {
        return parts[1];
      }
    }
    return "";
  }
}
