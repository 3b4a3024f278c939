/*
 * Settings for code shared by the agent and its companion processes: a system property of the
 * name wins, else the program's configuration (the agent's or the forwarder proxy's
 * ConfigManager).
 */
package oracle.sysman.common.services.config;

public class ConfigService
{
  private static final ConfigService s_instance = new ConfigService();

  public static ConfigService getInstance()
  {
    return s_instance;
  }

  /** The setting's text, or null when it is not set. */
  public String getProperty(String name)
  {
    String value = System.getProperty(name);
    return (value != null) ? value : oracle.sysman.emSDK.agent.config.ConfigService.getInstance().getProperty(name);
  }
}
