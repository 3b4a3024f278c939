/*
 * Keeps the metric extensions deployed to the agent: an extension (name, version) is deployed for
 * a target type from its definition stream, attached to targets of that type and detached again;
 * it can only be undeployed when no target has it attached. loadExtensionsForInstance hands the
 * extensions attached to a target on when the target's data items are made again.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetType;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class MetricExtensionManager
{
  private static final Logger logger = LoggingManager.getLogger(MetricExtensionManager.class);

  private static final MetricExtensionManager s_instance = new MetricExtensionManager();

  /** Thrown when an extension to undeploy is not deployed. */
  public static class NoSuchMetricExtensionExists extends Exception
  {
    private static final long serialVersionUID = 1L;

    public NoSuchMetricExtensionExists(String name, String version)
    {
      super("No metric extension " + name + " version " + version);
    }
  }

  /** The definitions deployed, by target type, then name:version. */
  private final Map<String, Map<String, byte[]>> deployed = new HashMap<String, Map<String, byte[]>>();
  /** The extensions (name:version) attached, by target. */
  private final Map<TargetID, Set<String>> attached = new HashMap<TargetID, Set<String>>();

  public static MetricExtensionManager getInstance()
  {
    return s_instance;
  }

  private static String key(String name, String version)
  {
    return name + ":" + version;
  }

  public synchronized void deploy(TargetType targetType, String name, String version, InputStream stream)
      throws ExtensionStateException
  {
    Map<String, byte[]> forType = deployed.get(targetType.getName());
    if (forType == null)
    {
      deployed.put(targetType.getName(), forType = new HashMap<String, byte[]>());
    }
    if (forType.containsKey(key(name, version)))
    {
      throw new ExtensionStateException("Metric extension " + name + " version " + version + " is already deployed");
    }
    try
    {
      ByteArrayOutputStream definition = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = stream.read(buffer)) > 0;)
      {
        definition.write(buffer, 0, n);
      }
      forType.put(key(name, version), definition.toByteArray());
    }
    catch (IOException e)
    {
      throw new ExtensionStateException("Metric extension " + name + " could not be read: " + e.getMessage());
    }
    logger.info("Metric extension " + name + " version " + version + " deployed for " + targetType.getName());
  }

  public synchronized void undeploy(TargetType targetType, String name, String version)
      throws NoSuchMetricExtensionExists, ExtensionStateException
  {
    if (!isDeployed(targetType, name, version))
    {
      throw new NoSuchMetricExtensionExists(name, version);
    }
    for (Set<String> extensions : attached.values())
    {
      if (extensions.contains(key(name, version)))
      {
        throw new ExtensionStateException("Metric extension " + name + " version " + version + " is still attached");
      }
    }
    deployed.get(targetType.getName()).remove(key(name, version));
  }

  public synchronized boolean isDeployed(TargetType targetType, String name, String version)
  {
    Map<String, byte[]> forType = deployed.get(targetType.getName());
    return forType != null && forType.containsKey(key(name, version));
  }

  public synchronized void attach(String name, String version, TargetType targetType, TargetInstance target,
                                  boolean startCollecting) throws ExtensionStateException
  {
    if (!isDeployed(targetType, name, version))
    {
      throw new ExtensionStateException("Metric extension " + name + " version " + version + " is not deployed");
    }
    Set<String> extensions = attached.get(target.getID());
    if (extensions == null)
    {
      attached.put(target.getID(), extensions = new HashSet<String>());
    }
    extensions.add(key(name, version));
  }

  /** Detaches every version of the extension from the target. */
  public synchronized void detach(String name, TargetID targetId) throws ExtensionStateException
  {
    Set<String> extensions = attached.get(targetId);
    if (extensions == null || !extensions.removeIf(k -> k.startsWith(name + ":")))
    {
      throw new ExtensionStateException("Metric extension " + name + " is not attached to " + targetId);
    }
  }

  public synchronized boolean isAttached(TargetID targetId, TargetType targetType, String name, String version)
  {
    Set<String> extensions = attached.get(targetId);
    return extensions != null && extensions.contains(key(name, version)) && isDeployed(targetType, name, version);
  }

  /** Logs the extensions attached to the target whose data items are made again. */
  public synchronized void loadExtensionsForInstance(TargetTypeDataItems typeDataItems, TargetInstance target)
  {
    Set<String> extensions = attached.get(target.getID());
    if (extensions != null && !extensions.isEmpty())
    {
      logger.info("Metric extensions attached to " + target.getID() + ": " + extensions);
    }
  }
}
