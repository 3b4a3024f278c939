/*
 * Remembers the host names found by reverse lookups of client addresses, so a client that calls
 * often costs one DNS lookup.
 */
package oracle.sysman.gcagent.common.comm;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HostLookupCache
{
  private final ConcurrentMap<String, String> hostNames = new ConcurrentHashMap<String, String>();

  /**
   * The host name of an address (or the name itself when given a name).
   */
  public String lookupHostName(String address) throws UnknownHostException
  {
    String name = hostNames.get(address);
    if (name == null)
    {
      name = InetAddress.getByName(address).getCanonicalHostName();
      hostNames.put(address, name);
    }
    return name;
  }
}
