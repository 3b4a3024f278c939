/*
 * Keeps the last computed dynamic properties of each target, so that a target whose dynamic
 * properties cannot be computed at start (the target is down) is loaded with the values of the
 * last run. One properties file per target under <stateDir>/sysman/emd/state/dynprops.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.metadata.TargetProperty;
import oracle.sysman.gcagent.tmmain.dump.AgentDumpManager.DUMP_LEVEL;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.xml.XMLDump;
import oracle.sysman.gcagent.util.xml.XMLDump.dumpNode;

public class DynamicPropertiesCache
{
  private static final Logger logger = LoggingManager.getLogger(DynamicPropertiesCache.class);
  private static final DynamicPropertiesCache s_instance = new DynamicPropertiesCache();

  private final Map<TargetID, Map<String, String>> cache = new HashMap<TargetID, Map<String, String>>();

  public static DynamicPropertiesCache getInstance()
  {
    return s_instance;
  }

  /** The cached dynamic properties of the target (read from its file the first time); empty if none. */
  public synchronized Map<String, String> getDynamicProperties(TargetID targetId)
  {
    Map<String, String> props = cache.get(targetId);
    if (props == null)
    {
      props = new HashMap<String, String>();
      File file = getFile(targetId);
      if (file.exists())
      {
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
          stored.load(in);
          for (String name : stored.stringPropertyNames())
            props.put(name, stored.getProperty(name));
        }
        catch (IOException e)
        {
          logger.warn("Cannot read the dynamic properties cache of " + targetId + " from " + file, e);
        }
      }
      cache.put(targetId, props);
    }
    return new HashMap<String, String>(props);
  }

  /**
   * Stores the target's current dynamic properties; with removeOld, the cached ones the target no
   * longer has are dropped, else they are kept.
   */
  public synchronized void saveDynamicProperties(TargetInstanceImpl target, boolean removeOld)
  {
    Map<String, String> props = removeOld ? new HashMap<String, String>() : getDynamicProperties(target.getID());
    for (TargetProperty prop : ((TargetPropertiesImpl) target.getProperties()).getDynamicProperties())
      if (prop.getValue() != null)
        props.put(prop.getName(), prop.getValue());
    cache.put(target.getID(), props);
    Properties stored = new Properties();
    stored.putAll(props);
    File file = getFile(target.getID());
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file))
    {
      stored.store(out, "Dynamic properties of " + target.getID());
    }
    catch (IOException e)
    {
      logger.warn("Cannot write the dynamic properties cache of " + target.getID() + " to " + file, e);
    }
  }

  /** Forgets the target's cached properties (the target was removed). */
  public synchronized void deleteDynamicProperties(TargetID targetId)
  {
    cache.remove(targetId);
    File file = getFile(targetId);
    if (file.exists() && !file.delete())
      logger.warn("Cannot delete the dynamic properties cache " + file);
  }

  public synchronized void dumpState(XMLDump dumper, DUMP_LEVEL lvl, boolean lockingAllowed) throws XMLStreamException
  {
    dumpNode node = dumper.createElement("DynamicPropertiesCache");
    node.createAttribute("targets", Integer.valueOf(cache.size()));
    dumper.finishElement(node);
  }

  private static File getFile(TargetID targetId)
  {
    String name;
    try
    {
      name = URLEncoder.encode(targetId.getTypeName() + "_" + targetId.getName(), "UTF-8");
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    return new File(SystemProperties.getStateDir() + File.separator + "sysman" + File.separator + "emd" + File.separator
        + "state" + File.separator + "dynprops", name + ".properties");
  }
}
