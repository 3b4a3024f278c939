/*
 * Settings of the agent's HTTP communication with its clients.
 */
package oracle.sysman.gcagent.comm.agent.http;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;

public class ClientConfigComponent
{
  /** Seconds an idle client connection stays open. */
  public static final ConfigProperty<Integer> PROPERTY_TIMEOUT = Config.newIntProperty("_httpIdleTimeout", 60);
}
