/*
 * Where a plug-in lives and what a process it starts runs with: its root directory, its scripts
 * and archives directories, and the environment of the agent with the plug-in's root added
 * (PLUGIN_ROOT, when the root is known: an agent started without a home has none).
 */
package oracle.sysman.gcagent.metadata;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.gcagent.util.config.ExecutionEnvironment;

public class PluginEnvironment implements ExecutionEnvironment
{
  private final String pluginId;
  private final String rootDir;
  private final String scriptsDir;

  public PluginEnvironment(String pluginId, String rootDir, String scriptsDir)
  {
    this.pluginId = pluginId;
    this.rootDir = rootDir;
    this.scriptsDir = scriptsDir;
  }

  public String getPluginId()
  {
    return pluginId;
  }

  public String getRootDir()
  {
    return rootDir;
  }

  public String getScriptsDir()
  {
    return scriptsDir;
  }

  public String getArchivesDir()
  {
    return rootDir + File.separator + "archives";
  }

  @Override
  public Map<String, String> getEnv()
  {
    Map<String, String> env = new HashMap<String, String>(System.getenv());
    if (rootDir != null)
      env.put("PLUGIN_ROOT", rootDir);
    return env;
  }

  @Override
  public String toString()
  {
    return "PluginEnvironment [" + pluginId + ", " + rootDir + "]";
  }
}
