/*
 * The TLS setting the agent's HTTPS connections to the management server use: an SSL context of
 * the given protocol with the JDK's trust store, and its socket factory.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AgentGCHttpsContext
{
  private final SSLContext sslContext;

  public AgentGCHttpsContext(String protocol) throws GeneralSecurityException
  {
    sslContext = SSLContext.getInstance(protocol);
    sslContext.init(null, null, null);
  }

  public SSLContext getSSLContext()
  {
    return sslContext;
  }

  public SSLSocketFactory getSocketFactory()
  {
    return sslContext.getSocketFactory();
  }
}
