/*
 * The agent configuration as plug-ins see it: property values by name, and listeners told when a
 * value changes. The agent's ConfigManager is the implementation.
 */
package oracle.sysman.emSDK.agent.config;

import oracle.sysman.gcagent.util.config.ConfigManager;

public interface ConfigService
{
  /** Told the old and the new text of a property after it changed; either may be null. */
  public static interface ChangeListener
  {
    void onChange(String oldValue, String newValue);
  }

  public static ConfigService getInstance()
  {
    return ConfigManager.getInstance();
  }

  /** The property's text, or null when it is not set. */
  String getProperty(String name);

  void addChangeListener(String name, ChangeListener listener);
}
