/*
 * The agent configuration: the properties of <stateDir>/sysman/config/emd.properties (or the file
 * that ConfigDefaults names), read by loadDefault. Changes made through setProperty are kept in
 * memory, written back to the file when asked, and told to the listeners of the property. The
 * state directory comes from initialize, else from SystemProperties (EMSTATE). In the agent it is
 * the first component: its INIT step at startup loads the configuration.
 */
package oracle.sysman.gcagent.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.config.ConfigService;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class ConfigManager extends TMComponent implements ConfigService
{
  /** The startup step that loads the configuration. */
  public static final int INIT = 0;
  /** The property that holds the URL the agent serves at. */
  public static final String EMD_URL = "EMD_URL";
  /** The in-memory property that setAgentVersion sets. */
  public static final String AGENT_VERSION = "agentVersion";

  private static final Logger logger = LoggingManager.getLogger(ConfigManager.class);
  private static final ConfigManager s_instance = new ConfigManager();

  /** A properties file read and written as a whole. */
  public static class PropertiesFile
  {
    private final File file;
    private final Properties properties = new Properties();

    public PropertiesFile(File file)
    {
      this.file = file;
    }

    public File getFile()
    {
      return file;
    }

    public synchronized void load()
        throws IOException
    {
      InputStream in = new FileInputStream(file);
      try
      {
        properties.clear();
        properties.load(in);
      }
      finally
      {
        in.close();
      }
    }

    public synchronized void store()
        throws IOException
    {
      OutputStream out = new FileOutputStream(file);
      try
      {
        properties.store(out, null);
      }
      finally
      {
        out.close();
      }
    }

    public synchronized String getProperty(String name)
    {
      return properties.getProperty(name);
    }

    public synchronized void setProperty(String name, String value)
    {
      properties.setProperty(name, value);
    }

    public synchronized void removeProperty(String name)
    {
      properties.remove(name);
    }

    /** A copy of all properties. */
    public synchronized Properties getProperties()
    {
      Properties copy = new Properties();
      copy.putAll(properties);
      return copy;
    }
  }

  private String stateDir;
  private PropertiesFile propertiesFile;
  /** What the file holds plus what was set in memory only. */
  private final Properties properties = new Properties();
  private final Map<String, List<ConfigService.ChangeListener>> listeners =
      new HashMap<String, List<ConfigService.ChangeListener>>();

  protected ConfigManager()
  {
    super(TMComponentSvc.CompId.CONFIG_MANAGER);
  }

  /**
   * At startup (INIT) loads the configuration, takes the agent's directories from it and makes
   * <stateDir>/sysman/log the agent's logging directory, with the ajts log of the job task
   * statistics.
   */
  @Override
  public void tmNotifier(TMComponentSvc.TMState state, int stepid)
      throws Exception
  {
    if (state == TMComponentSvc.TMState.STARTUP_P1 && stepid == INIT)
    {
      loadDefault();
      SystemProperties.init();
      File logDir = new File(FileUtils.connect(SystemProperties.getStateDir(), "sysman", "log"));
      logDir.mkdirs();
      LoggingManager.getInstance().setLoggingDirectory(logDir);
      LoggingManager.getInstance().openAjtsLog();
    }
  }

  public static ConfigManager getInstance()
  {
    return s_instance;
  }

  /** Uses the given state directory for loadDefault. */
  public synchronized void initialize(String emStateDir)
  {
    this.stateDir = emStateDir;
  }

  /**
   * Reads the configuration file below the state directory. A state directory that is not set or
   * not there, or a missing file, is a FileNotFoundException saying which.
   */
  public synchronized void loadDefault()
      throws IOException
  {
    if (stateDir == null)
      stateDir = SystemProperties.getStateDir();
    if (stateDir == null)
      throw new FileNotFoundException("The agent state directory is not set (EMSTATE)");
    if (!new File(stateDir).isDirectory())
      throw new FileNotFoundException("The agent state directory " + stateDir + " does not exist");
    File file = new File(stateDir, ConfigDefaults.getDefaultConfigFileLocation());
    if (!file.isFile())
      throw new FileNotFoundException("The configuration file " + file + " does not exist");
    load(file);
  }

  private void load(File file)
      throws IOException
  {
    PropertiesFile loaded = new PropertiesFile(file);
    loaded.load();
    propertiesFile = loaded;
    properties.clear();
    properties.putAll(loaded.getProperties());
    logger.info("Loaded the configuration from " + file);
  }

  public synchronized String getStateDir()
  {
    return stateDir;
  }

  /** The path of the configuration file read by loadDefault, or null before. */
  public synchronized String getPropertiesFile()
  {
    return (propertiesFile == null) ? null : propertiesFile.getFile().getPath();
  }

  public synchronized String getProperty(String name)
  {
    return properties.getProperty(name);
  }

  public String getProperty(String name, String defaultValue)
  {
    String value = getProperty(name);
    return (value == null) ? defaultValue : value;
  }

  /** A copy of all properties. */
  public synchronized Properties getProperties()
  {
    Properties copy = new Properties();
    copy.putAll(properties);
    return copy;
  }

  /** Sets the property, writes it to the file and tells its listeners. */
  public void setProperty(String name, String value)
      throws ModificationException
  {
    try
    {
      setProperty(name, value, true, true);
    }
    catch (IOException e)
    {
      throw new ModificationException("Unable to set " + name + " in " + getPropertiesFile(), e);
    }
  }

  /**
   * Sets the property; persist writes it to the configuration file as well, notify tells the
   * property's listeners.
   */
  public void setProperty(String name, String value, boolean persist, boolean notify)
      throws IOException
  {
    String oldValue;
    synchronized (this)
    {
      oldValue = properties.getProperty(name);
      properties.setProperty(name, value);
      if (persist)
        persist(name, value);
    }
    if (notify)
      fireChange(name, oldValue, value);
  }

  /** Sets all the properties, writes them to the file and tells their listeners. */
  public void setProperties(Properties props)
      throws ModificationException
  {
    for (String name : props.stringPropertyNames())
      setProperty(name, props.getProperty(name));
  }

  /** Removes the properties from memory and from the file, and tells their listeners. */
  public void removeProperties(Collection<String> names)
      throws ModificationException
  {
    for (String name : names)
    {
      String oldValue;
      synchronized (this)
      {
        oldValue = (String) properties.remove(name);
        try
        {
          if (propertiesFile != null)
          {
            propertiesFile.removeProperty(name);
            propertiesFile.store();
          }
        }
        catch (IOException e)
        {
          throw new ModificationException("Unable to remove " + name + " from " + getPropertiesFile(), e);
        }
      }
      fireChange(name, oldValue, null);
    }
  }

  private void persist(String name, String value)
      throws IOException
  {
    if (propertiesFile == null)
      throw new IOException("No configuration file is loaded to write " + name + " to");
    propertiesFile.setProperty(name, value);
    propertiesFile.store();
  }

  public void addChangeListener(String name, ConfigService.ChangeListener listener)
  {
    synchronized (listeners)
    {
      List<ConfigService.ChangeListener> list = listeners.get(name);
      if (list == null)
      {
        list = new ArrayList<ConfigService.ChangeListener>();
        listeners.put(name, list);
      }
      list.add(listener);
    }
  }

  private void fireChange(String name, String oldValue, String newValue)
  {
    List<ConfigService.ChangeListener> toTell;
    synchronized (listeners)
    {
      List<ConfigService.ChangeListener> list = listeners.get(name);
      if (list == null)
        return;
      toTell = new ArrayList<ConfigService.ChangeListener>(list);
    }
    for (ConfigService.ChangeListener listener : toTell)
    {
      try
      {
        listener.onChange(oldValue, newValue);
      }
      catch (RuntimeException e)
      {
        logger.warn("Listener of property " + name + " failed", e);
      }
    }
  }

  /** Keeps the version in memory as the agentVersion property. */
  public synchronized void setAgentVersion(String version)
  {
    properties.setProperty(AGENT_VERSION, version);
  }

  /** The URL the agent serves at (EMD_URL), or null when not configured. */
  public String getLocalEMDURL()
  {
    return getProperty(EMD_URL);
  }

  /**
   * The URL the agent is reached at from other hosts: EMD_URL with its host replaced by this
   * host's canonical name; EMD_URL itself when it has no host or the name cannot be found.
   */
  public String getRemoteEMDURL()
  {
    String local = getLocalEMDURL();
    if (local == null)
      return null;
    try
    {
      java.net.URL url = new java.net.URL(local);
      String host = java.net.InetAddress.getLocalHost().getCanonicalHostName();
      return new java.net.URL(url.getProtocol(), host, url.getPort(), url.getFile()).toString();
    }
    catch (IOException e)
    {
      return local;
    }
  }
}
