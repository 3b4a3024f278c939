/*
 * The agent's private settings, kept apart from emd.properties: the properties of
 * <stateDir>/sysman/config/private.properties. A state directory without the file has none.
 */
package oracle.sysman.gcagent.util.config;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class PrivateConfiguration
{
  public static final String PRIVATE_CONFIG_FILE = "sysman/config/private.properties";

  private static final PrivateConfiguration s_instance = new PrivateConfiguration();

  private String stateDir;
  private Properties properties = new Properties();

  public static PrivateConfiguration getInstance()
  {
    return s_instance;
  }

  public synchronized void initialize(String emStateDir)
  {
    this.stateDir = emStateDir;
  }

  /** Reads the file below the state directory (SystemProperties' when not initialized). */
  public synchronized void loadDefault()
      throws IOException
  {
    String dir = (stateDir != null) ? stateDir : SystemProperties.getStateDir();
    if (dir == null)
      throw new IOException("The agent state directory is not set (EMSTATE)");
    File file = new File(dir, PRIVATE_CONFIG_FILE);
    ConfigManager.PropertiesFile loaded = new ConfigManager.PropertiesFile(file);
    if (file.isFile())
      loaded.load();
    properties = loaded.getProperties();
  }

  public synchronized String getProperty(String name)
  {
    return properties.getProperty(name);
  }
}
