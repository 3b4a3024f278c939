/*
 * Settings of the agent's HTTP connections with its clients: PROPERTY_TIMEOUT is how long, in
 * milliseconds, an idle connection is kept open.
 */
package oracle.sysman.gcagent.comm.agent.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.util.config.ConfigManager;

public class ClientConfigComponent
{
  public static final ConfigProperty<Integer> PROPERTY_TIMEOUT = Config.newIntProperty("_httpIdleTimeout", 30000);

  private static final ClientConfigComponent instance = new ClientConfigComponent();

  public static ClientConfigComponent getInstance()
  {
    return instance;
  }

  /**
   * The management server's upload URL (REPOSITORY_URL of the configuration); a missing or bad
   * value is an IllegalStateException.
   */
  public URL getURL()
  {
    String url = ConfigManager.getInstance().getProperty("REPOSITORY_URL", null);
    try
    {
      return new URL(url);
    }
    catch (MalformedURLException e)
    {
      throw new IllegalStateException("REPOSITORY_URL=" + url + " is not a URL", e);
    }
  }

  public static final ConfigProperty<String> PROPERTY_SSL_PROTOCOL = Config.newStringProperty("_omsSslProtocol", "TLSv1.2");

  private AgentGCHttpsContext httpsContext;

  /** The TLS setting of the connections to the management server (_omsSslProtocol), made on first use. */
  public synchronized AgentGCHttpsContext getHttpsContext()
  {
    if (httpsContext == null)
    {
      try
      {
        httpsContext = new AgentGCHttpsContext(PROPERTY_SSL_PROTOCOL.get());
      }
      catch (GeneralSecurityException e)
      {
        throw new IllegalStateException("No TLS context for " + PROPERTY_SSL_PROTOCOL.get(), e);
      }
    }
    return httpsContext;
  }
}
