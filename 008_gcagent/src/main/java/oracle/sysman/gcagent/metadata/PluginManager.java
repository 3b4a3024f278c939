/*
 * Knows the plug-ins whose target types the agent monitors: the agent's own ("agentLib", rooted in
 * the agent's home) and each plug-in a loaded target type came with (rooted in
 * <emdRoot>/plugins/<pluginId>), and the values the agent's heap estimate takes from them.
 */
package oracle.sysman.gcagent.metadata;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.emSDK.agent.metricadapter.MetricAdapter;
import oracle.sysman.gcagent.metadata.impl.TargetTypeImpl;
import oracle.sysman.gcagent.tmmain.autotune.AutoTuneMgr;
import oracle.sysman.gcagent.util.config.SystemProperties;

public class PluginManager
{
  /** The plug-in of the agent's own target types. */
  public static final String AGENT_PLUGIN_ID = "agentLib";

  private static final PluginManager s_instance = new PluginManager();

  private final Map<String, PluginEnvironment> environments = new ConcurrentHashMap<String, PluginEnvironment>();

  /** The cache size one fetchlet of a plug-in takes, and the target types it applies to (all if none). */
  public static class PluginFetchletCache
  {
    private final Integer cacheValue;
    private final List<String> types;

    public PluginFetchletCache(Integer cacheValue, List<String> types)
    {
      this.cacheValue = cacheValue;
      this.types = types;
    }

    public Integer getCacheValue()
    {
      return cacheValue;
    }

    public boolean isValidForType(String type)
    {
      return types == null || types.isEmpty() || types.contains(type);
    }
  }

  /** What the targets of a plug-in add to the agent's memory. */
  public static class PlugInAutoTuneValues
  {
    private final Map<String, PluginFetchletCache> fetchletCacheSize;
    private final long metricCacheUsage;
    private final long permGenIncrease;

    public PlugInAutoTuneValues(Map<String, PluginFetchletCache> fetchletCacheSize, long metricCacheUsage, long permGenIncrease)
    {
      this.fetchletCacheSize = fetchletCacheSize;
      this.metricCacheUsage = metricCacheUsage;
      this.permGenIncrease = permGenIncrease;
    }

    public Map<String, PluginFetchletCache> getFetchletCacheSize()
    {
      return fetchletCacheSize;
    }

    public long getMetricCacheUsage()
    {
      return metricCacheUsage;
    }

    public long getPermGenIncrease()
    {
      return permGenIncrease;
    }
  }

  public static PluginManager getInstance()
  {
    return s_instance;
  }

  /** The environment of the plug-in, created when first asked for. */
  public PluginEnvironment getPluginEnvironment(String pluginId)
  {
    if (pluginId == null)
      return null;
    return environments.computeIfAbsent(pluginId, id -> {
      if (AGENT_PLUGIN_ID.equals(id))
        return new PluginEnvironment(id, SystemProperties.getEmdRoot(), SystemProperties.getScriptsDir());
      String root = SystemProperties.getEmdRoot() + File.separator + "plugins" + File.separator + id;
      return new PluginEnvironment(id, root, root + File.separator + "scripts");
    });
  }

  /** The environments of the plug-ins known so far. */
  public List<PluginEnvironment> getPluginEnvironments()
  {
    return new ArrayList<PluginEnvironment>(environments.values());
  }

  /** The plug-in the target's type came with; agentLib for a type without one. */
  public String getPluginIdForTarget(TargetInstance target)
  {
    String pluginId = null;
    if (target.getType() instanceof TargetTypeImpl)
      pluginId = ((TargetTypeImpl) target.getType()).getPluginId();
    if (pluginId == null)
      pluginId = AGENT_PLUGIN_ID;
    getPluginEnvironment(pluginId);
    return pluginId;
  }

  /**
   * The auto-tune values of the plug-in for the type: the agent's own plug-in takes the agent's
   * default metric cache and declares no fetchlet cache or perm gen growth; other plug-ins declare
   * none (null).
   */
  public PlugInAutoTuneValues getPluginAutoTuneDefaults(String pluginId, String type)
  {
    if (!AGENT_PLUGIN_ID.equals(pluginId))
      return null;
    return new PlugInAutoTuneValues(Collections.<String, PluginFetchletCache>emptyMap(),
        AutoTuneMgr.getInstance().getAutoTuneControl().getMetricCache(), 0L);
  }

  /** The context class loader of the thread before addDynamicClassPathToThread, to go back to. */
  private final ThreadLocal<ClassLoader> previousLoader = new ThreadLocal<ClassLoader>();

  /**
   * The metric adapter the plug-in declares for the execution item, or null when it declares
   * none: the agent's own fetchlets have none, and no plug-in here declares metric adapters.
   */
  public MetricAdapter getAdapter(String pluginId, String name, ExecutionItem.TYPE type)
  {
    return null;
  }

  /**
   * Lets the current thread load classes from the class path (entries separated by the path
   * separator, relative ones taken in the plug-in's archives directory) until
   * removeDynamicClassPathFromThread, through a class loader over the thread's own.
   */
  public void addDynamicClassPathToThread(String pluginId, String classPath, String name,
                                          ExecutionItem.TYPE type)
  {
    List<URL> urls = new ArrayList<URL>();
    for (String entry : classPath.split(File.pathSeparator))
    {
      if (entry.isEmpty())
        continue;
      File file = new File(entry);
      if (!file.isAbsolute())
        file = new File(getPluginEnvironment(pluginId).getArchivesDir(), entry);
      try
      {
        urls.add(file.toURI().toURL());
      }
      catch (MalformedURLException e)
      {
        throw new IllegalArgumentException("Bad class path entry " + entry + " of " + name, e);
      }
    }
    Thread thread = Thread.currentThread();
    previousLoader.set(thread.getContextClassLoader());
    thread.setContextClassLoader(new URLClassLoader(urls.toArray(new URL[urls.size()]),
                                                    thread.getContextClassLoader()));
  }

  /** Gives the current thread back the class loader it had before addDynamicClassPathToThread. */
  public void removeDynamicClassPathFromThread()
  {
    ClassLoader previous = previousLoader.get();
    if (previous == null)
      return;
    previousLoader.remove();
    Thread.currentThread().setContextClassLoader(previous);
  }
}
