/*
 * Settings of the agent's HTTP connections with its clients: PROPERTY_TIMEOUT is how long, in
 * milliseconds, an idle connection is kept open.
 */
package oracle.sysman.gcagent.comm.agent.http;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;

public class ClientConfigComponent
{
  public static final ConfigProperty<Integer> PROPERTY_TIMEOUT = Config.newIntProperty("_httpIdleTimeout", 30000);
}
