/*
 * The agent's private configuration: the properties of <stateDir>/sysman/config/private.properties
 * (keys and secrets that stay out of emd.properties), read by loadDefault.
 * (Minimal members written by the clis helper for MergePlugin; core owns util.config.)
 */
package oracle.sysman.gcagent.util.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PrivateConfiguration
{
  public static final String PRIVATE_CONFIG_FILE = "sysman/config/private.properties";

  private static final PrivateConfiguration s_instance = new PrivateConfiguration();

  private String stateDir;
  private ConfigManager.PropertiesFile file;

  public static PrivateConfiguration getInstance()
  {
    return s_instance;
  }

  public synchronized void initialize(String emStateDir)
  {
    this.stateDir = emStateDir;
  }

  public synchronized void loadDefault()
      throws IOException
  {
    File f = new File(stateDir == null ? SystemProperties.getStateDir() : stateDir, PRIVATE_CONFIG_FILE);
    if (!f.isFile())
      throw new FileNotFoundException("The private configuration file " + f + " does not exist");
    ConfigManager.PropertiesFile loaded = new ConfigManager.PropertiesFile(f);
    loaded.load();
    file = loaded;
  }

  public synchronized String getProperty(String name)
  {
    return (file == null) ? null : file.getProperty(name);
  }
}
