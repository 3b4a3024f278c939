/*
 * Reads the agent's metadata files and tells the listeners of each kind of file about them: the
 * target type metadata (every *.xml of <stateDir>/sysman/admin/metadata, bound as
 * JaxbTargetMetadata) first, then the target instances (<stateDir>/sysman/emd/targets.xml, bound
 * as JaxbTargets), so every type is known before the targets that name it. A Loader reads XML
 * into bound objects and writes targets.xml back when the target manager changes the targets.
 */
package oracle.sysman.gcagent.metadata;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTargets;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbTargetMetadata;
import oracle.sysman.gcagent.metadata.event.MetaDataEvent;
import oracle.sysman.gcagent.metadata.event.MetaDataListener;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.XMLFormatter;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class MetadataManager extends TMComponent
{
  /** The STARTUP_P1 step that reads the metadata (after the target manager's INIT registered its listeners). */
  public static final int LOAD = 0;

  private static final Logger logger = LoggingManager.getLogger(MetadataManager.class);

  /** The plug-in id given with the metadata of the state directory. */
  public static final String CORE_PLUGIN_ID = "oracle.sysman.core";

  private static final MetadataManager instance = new MetadataManager();

  private final Map<Class<?>, List<MetaDataListener>> listeners = new HashMap<Class<?>, List<MetaDataListener>>();

  private final Loader loader = new Loader();

  /**
   * Reads XML into bound objects, keeping one JAXB context a bound class until finishLoading.
   */
  public static class Loader
  {
    private final Map<Class<?>, JAXBContext> contexts = new HashMap<Class<?>, JAXBContext>();

    private synchronized JAXBContext getContext(Class<?> boundClass) throws JAXBException
    {
      JAXBContext context = contexts.get(boundClass);
      if (context == null)
      {
        context = JAXBContext.newInstance(boundClass);
        contexts.put(boundClass, context);
      }
      return context;
    }

    /**
     * Reads the XML text as an object of the bound class.
     */
    public <T> T loadMetadata(String xml, Class<T> boundClass) throws MetadataLoadingException
    {
      try
      {
        Object obj = getContext(boundClass).createUnmarshaller().unmarshal(new StringReader(xml));
        return boundClass.cast(obj);
      }
      catch (JAXBException | ClassCastException e)
      {
        MetadataLoadingException ex = new MetadataLoadingException("Can't read " + boundClass.getSimpleName() + ": " + e);
        ex.initCause(e);
        throw ex;
      }
    }

    /**
     * Reads the file as an object of the bound class; a file that cannot be read is logged and
     * gives null.
     */
    public <T> T loadFileNoError(File file, Class<T> boundClass, String pluginId)
    {
      try
      {
        Object obj = getContext(boundClass).createUnmarshaller().unmarshal(file);
        return boundClass.cast(obj);
      }
      catch (JAXBException | ClassCastException e)
      {
        logger.error("Can't read metadata file " + file + " of plug-in " + pluginId, e);
        return null;
      }
    }

    /**
     * Drops the contexts kept for the loading that ended.
     */
    public synchronized void finishLoading()
    {
      contexts.clear();
    }

    /**
     * Writes the new content of a metadata file in place of the old one. Only the target
     * instances are written back: the new set goes to targets.xml through a temporary file that
     * replaces it, so a failed write leaves the old file whole.
     */
    public void updateEntry(Object oldEntry, Object newEntry) throws PersistException
    {
      if (!(newEntry instanceof JaxbTargets))
        throw new PersistException("No file to update for " + newEntry);
      File file = getTargetsFile();
      File tmp = new File(file.getPath() + ".tmp");
      try
      {
        file.getParentFile().mkdirs();
        Marshaller marshaller = getContext(JaxbTargets.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(newEntry, tmp);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        if (logger.isDebugEnabled())
          logger.debug("Saved " + ((JaxbTargets) newEntry).getTarget().size() + " targets to " + file);
      }
      catch (Exception e)
      {
        tmp.delete();
        throw new PersistException("Can't save " + file, e);
      }
    }
  }

  private MetadataManager()
  {
    super(TMComponentSvc.CompId.METADATA_MANAGER);
  }

  /** STARTUP_P1's LOAD step reads the metadata; other states are ignored. */
  @Override
  public void tmNotifier(TMComponentSvc.TMState state, int stepid) throws Exception
  {
    if (state == TMComponentSvc.TMState.STARTUP_P1 && stepid == LOAD)
      loadMetadata();
  }

  public static MetadataManager getInstance()
  {
    return instance;
  }

  public static Loader createLoader()
  {
    return new Loader();
  }

  /**
   * The loader shared by the agent's components.
   */
  public Loader getLoader()
  {
    return loader;
  }

  /**
   * The formatter of the XML of the given bound class, or null when it has none: target
   * definitions are re-indented, other XML is left as JAXB writes it.
   */
  public static XMLFormatter getXMLFormatter(Class<?> boundClass)
  {
    return (boundClass == JaxbTargets.class) ? new XMLFormatter() : null;
  }

  public static File getTargetsFile()
  {
    return new File(FileUtils.connect(SystemProperties.getStateDir(), "sysman", "emd", "targets.xml"));
  }

  public static File getTargetMetadataDir()
  {
    return new File(FileUtils.connect(SystemProperties.getStateDir(), "sysman", "admin", "metadata"));
  }

  /**
   * Registers a listener of the metadata files bound as the given class.
   */
  public synchronized void addListener(Class<?> boundClass, MetaDataListener listener)
  {
    List<MetaDataListener> list = listeners.get(boundClass);
    if (list == null)
    {
      list = new ArrayList<MetaDataListener>();
      listeners.put(boundClass, list);
    }
    list.add(listener);
  }

  private synchronized List<MetaDataListener> getListeners(Class<?> boundClass)
  {
    List<MetaDataListener> list = listeners.get(boundClass);
    return (list == null) ? new ArrayList<MetaDataListener>() : new ArrayList<MetaDataListener>(list);
  }

  /**
   * Reads the target type metadata and then targets.xml of the state directory, and tells the
   * listeners of each about every file read. A missing targets.xml is read as an empty target
   * set. A type file that cannot be read is logged and skipped; a targets.xml that cannot be read
   * fails the load.
   */
  public void loadMetadata() throws MetadataLoadingException
  {
    Loader typeLoader = createLoader();
    File[] typeFiles = getTargetMetadataDir().listFiles((dir, name) -> name.endsWith(".xml"));
    if (typeFiles != null)
    {
      Arrays.sort(typeFiles);
      for (File typeFile : typeFiles)
      {
        JaxbTargetMetadata type = typeLoader.loadFileNoError(typeFile, JaxbTargetMetadata.class, CORE_PLUGIN_ID);
        if (type != null)
          fireNewMetaData(JaxbTargetMetadata.class, new MetaDataEvent(type, typeFile, CORE_PLUGIN_ID));
      }
    }
    typeLoader.finishLoading();

    File targetsFile = getTargetsFile();
    JaxbTargets targets = new JaxbTargets();
    if (targetsFile.exists())
    {
      try
      {
        targets = loader.loadMetadata(new String(Files.readAllBytes(targetsFile.toPath()), "UTF-8"), JaxbTargets.class);
      }
      catch (java.io.IOException e)
      {
        MetadataLoadingException ex = new MetadataLoadingException("Can't read " + targetsFile + ": " + e);
        ex.initCause(e);
        throw ex;
      }
    }
    if (logger.isDebugEnabled())
      logger.debug("Read " + targets.getTarget().size() + " targets from " + targetsFile);
    fireNewMetaData(JaxbTargets.class, new MetaDataEvent(targets, targetsFile, CORE_PLUGIN_ID));
  }

  private void fireNewMetaData(Class<?> boundClass, MetaDataEvent event)
  {
    for (MetaDataListener listener : getListeners(boundClass))
      listener.newMetaData(event);
  }
}
