/*
 * Knows the plug-ins whose target types the agent monitors: the agent's own ("agentLib", rooted in
 * the agent's home) and each plug-in a loaded target type came with (rooted in
 * <emdRoot>/plugins/<pluginId>), the remote specification each declares in its descriptor
 * (plugin.xml in its root), and the values the agent's heap estimate takes from them.
 */
package oracle.sysman.gcagent.metadata;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import oracle.sysman.emSDK.agent.NoSuchPluginException;
import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.client.TMVersion;
import oracle.sysman.emSDK.agent.metricadapter.MetricAdapter;
import oracle.sysman.gcagent.common.PropertiesSource;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.jaxb.plugin.JaxbPlugIn;
import oracle.sysman.gcagent.metadata.impl.TargetTypeImpl;
import oracle.sysman.gcagent.tmmain.autotune.AutoTuneMgr;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.jaxb.ContextManager;

public class PluginManager
{
  /** The plug-in of the agent's own target types. */
  public static final String AGENT_PLUGIN_ID = "agentLib";

  private static final PluginManager s_instance = new PluginManager();

  private final Map<String, PluginEnvironment> environments = new ConcurrentHashMap<String, PluginEnvironment>();
  /** The context class loader a thread had before a plug-in's class path was added to it. */
  private final ThreadLocal<ClassLoader> savedClassLoader = new ThreadLocal<ClassLoader>();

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

  /** The target types (names) that came with the plug-in. */
  public List<String> getPluginTargetTypes(String pluginId)
  {
    List<String> types = new ArrayList<String>();
    for (TargetTypeInfo type : TargetManager.getInstance().getTargetTypes())
      if (pluginId != null && pluginId.equals(type.getPluginId()))
        types.add(type.getName());
    return types;
  }

  /** The discovery roots the agent's plug-in declares: none. */
  public Map<String, DiscoveryRoot> getDiscoveryRoots()
  {
    return Collections.emptyMap();
  }

  /** The metric adapter the plug-in declares for the item; the plug-ins here declare none (null). */
  public MetricAdapter getAdapter(String pluginId, String itemName, ExecutionItem.TYPE type)
  {
    return null;
  }

  /** The values a job's %name% may name in the plug-in's context: its scripts directory and the agent's directories. */
  public Map<String, String> getAgentSubstitutionMap(String pluginId)
  {
    PluginEnvironment env = getPluginEnvironment(pluginId);
    Map<String, String> map = new HashMap<String, String>();
    map.put("scriptsDir", env.getScriptsDir());
    map.put("emdRoot", SystemProperties.getEmdRoot());
    map.put("agentStateDir", SystemProperties.getStateDir());
    map.put("EMSTATE", SystemProperties.getStateDir());
    return map;
  }

  /** Replaces each %name% of the input by the plug-in's value, else the agent's setting; unknown names stay. */
  public String substitutePluginProperties(String pluginId, String input)
  {
    final Map<String, String> map = getAgentSubstitutionMap(pluginId);
    StringBuilder result = new StringBuilder(input);
    StringUtils.doSubstitute(result, false, new PropertiesSource() {
      public String getProperty(String name)
      {
        String value = map.get(name);
        return (value != null) ? value : ConfigManager.getInstance().getProperty(name, null);
      }
    });
    return result.toString();
  }

  /**
   * Lets the current thread load classes from the class path (entries separated by the path
   * separator, relative ones under the plug-in's root) until removeDynamicClassPathFromThread.
   */
  public void addDynamicClassPathToThread(String pluginId, String classPath, String itemName, ExecutionItem.TYPE type)
  {
    List<URL> urls = new ArrayList<URL>();
    for (String entry : classPath.split(File.pathSeparator))
    {
      if (entry.trim().length() == 0)
        continue;
      File file = new File(entry.trim());
      if (!file.isAbsolute())
        file = new File(getPluginEnvironment(pluginId).getRootDir(), entry.trim());
      try
      {
        urls.add(file.toURI().toURL());
      }
      catch (MalformedURLException e)
      {
        throw new IllegalArgumentException("Bad class path entry " + entry + " of " + itemName, e);
      }
    }
    Thread thread = Thread.currentThread();
    savedClassLoader.set(thread.getContextClassLoader());
    thread.setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), thread.getContextClassLoader()));
  }

  /** Gives the current thread back the class loader it had before addDynamicClassPathToThread. */
  public void removeDynamicClassPathFromThread()
  {
    ClassLoader saved = savedClassLoader.get();
    if (saved != null)
    {
      Thread.currentThread().setContextClassLoader(saved);
      savedClassLoader.remove();
    }
  }

  /** A plug-in the agent has: its ID, version and the fetchlets it may run on remote hosts. */
  public static class Plugin
  {
    private final String pluginId;
    private final String version;
    private final Set<String> remotableFetchlets;

    public Plugin(String pluginId, String version, Set<String> remotableFetchlets)
    {
      this.pluginId = pluginId;
      this.version = version;
      this.remotableFetchlets = remotableFetchlets;
    }

    public String getPluginId()
    {
      return pluginId;
    }

    public String getVersion()
    {
      return version;
    }

    public Set<String> getRemotableFetchlets()
    {
      return remotableFetchlets;
    }
  }

  /**
   * The plug-in of the ID: its version is the name of the version directory below its root
   * (plugins/ID/VERSION) when there is one, else the agent's version. An ID the agent has no root
   * for is a NoSuchPluginException.
   */
  public Plugin getPlugin(String pluginId) throws NoSuchPluginException
  {
    PluginEnvironment env = getPluginEnvironment(pluginId);
    File root = (env == null || env.getRootDir() == null) ? null : new File(env.getRootDir());
    if (root == null || !root.isDirectory())
      throw new NoSuchPluginException(pluginId);
    String version = TMVersion.print(TMVersion.getLatest());
    File[] versions = root.listFiles(f -> f.isDirectory() && f.getName().matches("\\d+(\\.\\d+)*"));
    if (!AGENT_PLUGIN_ID.equals(pluginId) && versions != null && versions.length > 0)
      version = versions[0].getName();
    return new Plugin(pluginId, version, new HashSet<String>());
  }

  /** The plug-in the target's type came with; a target the agent does not have is a NoSuchTargetException. */
  public String getPluginIdForTarget(TargetID targetId) throws NoSuchTargetException
  {
    TargetInstance target = TargetManager.getInstance().getTargetNoFiltering(targetId);
    if (target == null)
      throw new NoSuchTargetException(targetId);
    return getPluginIdForTarget(target);
  }

  /**
   * The remote specification the plug-in's descriptor (plugin.xml in the plug-in's root) declares;
   * null when the plug-in has no descriptor or the descriptor declares none.
   */
  public JaxbPlugIn.JaxbRemoteSpecification getRemoteSpecification(String pluginId) throws MetadataLoadingException
  {
    String root = getPluginEnvironment(pluginId).getRootDir();
    File descriptor = (root == null) ? null : new File(root, "plugin.xml");
    if (descriptor == null || !descriptor.isFile())
      return null;
    try
    {
      return ContextManager.getInstance().getJaxbContext(JaxbPlugIn.class).createUnmarshaller()
          .unmarshal(new StreamSource(descriptor), JaxbPlugIn.class).getValue().getRemoteSpecification();
    }
    catch (JAXBException e)
    {
      throw new MetadataLoadingException(e, descriptor);
    }
  }
}
