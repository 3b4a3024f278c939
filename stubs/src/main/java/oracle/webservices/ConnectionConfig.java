/*
 * Stand-in for the vendor web services library's connection settings: holds the proxy a
 * document reader connects through, handed on to java.net.Proxy.
 */
package oracle.webservices;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class ConnectionConfig
{
  private InetSocketAddress proxyAddress;

  public void setProxyAddress(InetSocketAddress proxyAddress)
  {
    this.proxyAddress = proxyAddress;
  }

  /** The proxy to connect through, NO_PROXY when none is set. */
  public Proxy getProxy()
  {
    return proxyAddress == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, proxyAddress);
  }
}
