/*
 * Remembers the host names of the addresses it looked up, so a client's address is resolved once.
 */
package oracle.sysman.gcagent.common.comm;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HostLookupCache
{
  private final ConcurrentMap<String, String> names = new ConcurrentHashMap<String, String>();

  public String lookupHostName(String address) throws UnknownHostException
  {
    String name = names.get(address);
    if (name == null)
    {
      name = InetAddress.getByName(address).getCanonicalHostName();
      names.put(address, name);
    }
    return name;
  }
}
