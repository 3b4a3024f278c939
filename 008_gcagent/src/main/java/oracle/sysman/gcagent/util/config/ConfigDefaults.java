/*
 * Where a program's configuration file lies below the agent state directory: the agent's
 * sysman/config/emd.properties unless the program (e.g. the forwarder proxy) sets its own file
 * before the configuration is loaded.
 */
package oracle.sysman.gcagent.util.config;

public class ConfigDefaults
{
  public static final String AGENT_CONFIG_FILE = "sysman/config/emd.properties";

  private static volatile String s_configFileLocation = AGENT_CONFIG_FILE;

  /** Sets the configuration file, as a path relative to the state directory. */
  public static void initDefaultConfigFileLocation(String relativePath)
  {
    s_configFileLocation = relativePath;
  }

  public static String getDefaultConfigFileLocation()
  {
    return s_configFileLocation;
  }
}
