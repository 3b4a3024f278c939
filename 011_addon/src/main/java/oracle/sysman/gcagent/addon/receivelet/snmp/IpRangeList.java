/*
 * The sender addresses a push descriptor accepts (its MatchAgentAddr property): a list split by
 * commas or blanks whose entries are either a range of IPv4 addresses "first-last" or a regular
 * expression that the whole address must match (a plain address matches itself). An absent or
 * empty list accepts every address; no address (null) matches nothing.
 */
package oracle.sysman.gcagent.addon.receivelet.snmp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class IpRangeList {

  private final String spec;
  private final List<long[]> ranges = new ArrayList<long[]>();
  private final List<Pattern> patterns = new ArrayList<Pattern>();

  IpRangeList(String spec) {
    this.spec = (spec == null) ? "" : spec.trim();
    for (String entry : this.spec.split("[,\\s]+")) {
      if (entry.isEmpty()) {
        continue;
      }
      int dash = entry.indexOf('-');
      long first = (dash > 0) ? toNumber(entry.substring(0, dash)) : -1;
      long last = (dash > 0) ? toNumber(entry.substring(dash + 1)) : -1;
      if (first >= 0 && last >= 0) {
        ranges.add(new long[] { first, last });
      } else {
        patterns.add(Pattern.compile(entry));
      }
    }
  }

  boolean matches(String address) {
    if (address == null) {
      return false;
    }
    if (ranges.isEmpty() && patterns.isEmpty()) {
      return true;
    }
    long number = toNumber(address);
    for (long[] range : ranges) {
      if (number >= range[0] && number <= range[1]) {
        return true;
      }
    }
    for (Pattern p : patterns) {
      if (p.matcher(address).matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * An IPv4 address in dotted form as a number, or -1 when the text is no such address.
   */
  private static long toNumber(String address) {
    String[] parts = address.trim().split("\\.");
    if (parts.length != 4) {
      return -1;
    }
    long number = 0;
    for (String part : parts) {
      if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
        return -1;
      }
      number = number * 256 + Integer.parseInt(part);
    }
    return number;
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof IpRangeList) && spec.equals(((IpRangeList) obj).spec);
  }

  @Override
  public int hashCode() {
    return spec.hashCode();
  }

  @Override
  public String toString() {
    return spec;
  }
}
