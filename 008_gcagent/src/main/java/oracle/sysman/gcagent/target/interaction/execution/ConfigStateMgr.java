/*
 * Keeps a stored copy of the last collected result for each incremental config metric and decides
 * whether a new collection differs from it. Files live under the state directory as
 * <type>/<target>/<metric>.xml, with each part washed into a file-name-safe form.
 * diffResultAgainstState reads and unserializes the stored result, compares it with the new one
 * using the full or row algorithm, and writes a .xml.tmp file when there is a change or no earlier
 * state; flushIncrementalConfig later moves each tmp file over its .xml. Every diff outcome goes
 * into a shared static map that is published as an internal metric. initConfig registers a
 * listener that deletes state when targets are cleaned or their metrics change, and purgeState
 * removes directories of targets that no longer exist; stateDir is set by getInstance, so that
 * call must succeed before any path is built.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.mbl.DataCollectionMbl;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.event.BlackoutStateChangeEvent;
import oracle.sysman.gcagent.metadata.event.TargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemEvents;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetDataItemListener;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetTypeComponent;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetTypeDataItems;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.target.rowsource.Rowsource;
import oracle.sysman.gcagent.target.rowsource.TableScanRowSource;
import oracle.sysman.gcagent.tmmain.event.AgentEvents;
import oracle.sysman.gcagent.tmmain.policy.Policy;
import oracle.sysman.gcagent.tmmain.policy.PolicyManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.exception.SubSystemDisabledException;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.resource.file.FileOperations;

public class ConfigStateMgr
{

  // State dir is $AGENT_STATE/sysman/emd/state/configstate

  private static final String AGENTSTATEDIR = "agentStateDir";
  /**
   * Three failed attempts to create the state directory disable the subsystem: getInstance then
   * returns null and diffResultAgainstState throws SubSystemDisabledException.
   */
  private static final int MAX_RETRIES = 3;
  private static Logger logger = LoggingManager.getLogger(ConfigStateMgr.class);
  private static volatile ConfigStateMgr instance = null;
  /**
   * Changed only inside the synchronized block of getInstance and never reset, so the disabled
   * state lasts for the life of the process.
   */
  private static int retryCnt = 0;
  /**
   * Static because the static readers getIncrementalConfigState and purgeState build paths from
   * it; it stays null until getInstance has run.
   */
  private static String stateDir;
  /**
   * Null until initConfig runs; deleteConfigState and deleteAllConfigState dereference it, so
   * initConfig must come first.
   */
  private ConfigDiffState configDiffState;

  /**
   * Returns true when the directory already exists or was just made. On the read path a missing
   * directory gives false and is never created. mkdir makes only one level, which is why ensureDir
   * creates the type level before the instance level.
   */
  private static boolean createdir(String dirName, boolean forWrite)
  {
    File subdir = new File(dirName);
    if (!subdir.exists())
    {
      if (!forWrite)
        // for read path, if doesn't exist, ok
        return false;

      if (!subdir.mkdir())
      {
        logger.warn("Failure to create internal directory [" + dirName + "]");
        return false;
      }
    }
    return true;
  }

  /**
   * Double-checked locking on the volatile instance; while instance is null, creation is retried
   * on each call until MAX_RETRIES failures have accumulated.
   */
  public static ConfigStateMgr getInstance()
  {
    if (instance == null)
    {
      synchronized (ConfigStateMgr.class)
      {
        if (instance == null)
        {
          // Once the limit is reached, each later call posts another subsystem-disabled event and
          // returns null.
          if (retryCnt >= MAX_RETRIES)
          {
            AgentEvents.EventPayloadSubsystemDisabled subsystem = 
              new AgentEvents.EventPayloadSubsystemDisabled(AgentEvents.EventTypes.AGENT_SUBSYSTEM_DISABLED, 
                                                                  "ConfigStateMgr", "failed to created required directory", null);
            AgentEvents.getInstance().addEvent(subsystem);
            return null;
          }

          // The root is the agent state directory (the agentStateDir configuration property, else
          // the directory the configuration was read from), followed by four fixed path segments.
          stateDir = FileUtils.connect(new String[] { SystemProperties.getStateDir(),
                            "sysman", "emd", "state", "configstate" });

          // On failure the instance stays null and the counter is raised, so the next
          // call starts over; after three failures the branch above takes over.
          if (!createdir(stateDir, true))
          {
            retryCnt++;
            instance = null;
            return instance;
          }
          else
          {
            instance = new ConfigStateMgr();
            // Posted only on the call that successfully creates the singleton.
            AgentEvents.EventPayloadSubsystemEnabled subsystem = 
              new AgentEvents.EventPayloadSubsystemEnabled(AgentEvents.EventTypes.AGENT_SUBSYSTEM_ENABLED, 
                                                                  "ConfigStateMgr");
            AgentEvents.getInstance().addEvent(subsystem);
          }
        }
      }
    }
    return instance;
  }

  // Config files are named by $StateDir/<type>/<targetname>/<metricname>.xml

  private static class configFile
  {
    private TargetInstanceItem item;
    private TargetID id;

    configFile(TargetInstanceItem item, TargetID targetId)
    {
      this.item = item;
      this.id = targetId;
    }


    /**
     * Returns the path <stateDir>/<washed type>/<washed target name>. With forWrite false a
     * missing level yields null instead of being created, so read paths never leave empty
     * directories behind.
     */
    public String ensureDir(boolean forWrite)
    {
      String type = FileUtils.connect(stateDir, ConfigStateMgr.configFile.wash(id.getTypeName()));

      if (!ConfigStateMgr.createdir(type, forWrite))
      {
        if (forWrite)
          ConfigStateMgr.logger.warn("Failed to create type directory");
        return null;
      }

      String dir = FileUtils.connect(type, ConfigStateMgr.configFile.wash(id.getName()));
      if (!ConfigStateMgr.createdir(dir, forWrite))
      {
        if (forWrite)
          ConfigStateMgr.logger.warn("Failed to create instance directory");
        return null;
      }

      return dir;
    }

    /**
     * Path of the committed state file for this metric, or null when the directory is unavailable.
     */
    public File getFile(boolean forWrite)
    {
      String dir = ensureDir(forWrite);
      if (dir == null)
        return null;
      return new File(FileUtils.connect(dir, ConfigStateMgr.configFile.wash(item.getCollectionItemId().getDataItemName()
                              .toString())) + ".xml");
    }

    /**
     * Always creates the directories. New state is written here so the committed .xml stays the
     * comparison base until commit replaces it.
     */
    public File getTmpFile()
    {
      String dir = ensureDir(true);
      if (dir == null)
        return null;
      return new File(FileUtils.connect(dir, ConfigStateMgr.configFile.wash(item.getCollectionItemId().getDataItemName()
                              .toString())) + ".xml.tmp");
    }

    /**
     * Deletes the committed file first, then renames the tmp file into its place.
     */
    public void commit()
    {
      String dir = ensureDir(true);
      if (dir == null)
        return;

      File tmp = new File(FileUtils.connect(dir, ConfigStateMgr.configFile.wash(item.getCollectionItemId()
                              .getDataItemName().toString())) + ".xml.tmp");
      File dest = new File(FileUtils.connect(dir, ConfigStateMgr.configFile.wash(item.getCollectionItemId()
                              .getDataItemName().toString())) + ".xml");
      dest.delete();
      tmp.renameTo(dest);
    }

    protected static String wash(String name)
    {
      return FileOperations.wash(name);
    }
  }

  /**
   * Serializes the result through DataCollectionMbl in CONFIG_DIFF mode into memory, then writes
   * it as UTF-8. The FileOutputStream truncates any existing file, and the stream is closed with a
   * sync.
   */
  private void writeState(TargetInstance targetInstance, TargetInstanceItem item, CollectionResult rs,
                          Rowsource rowSource, File file) throws IOException
  {
    DataCollectionMbl data = new DataCollectionMbl(targetInstance.getID(), item, rs, rowSource, null, new Date(),
                                                   DataCollectionMbl.WRITE_TYPE.CONFIG_DIFF);

    StringWriter writer = new StringWriter();
    data.serializeMessage(writer, false, true);
    FileOutputStream stream = null;
    try
    {
      stream = new FileOutputStream(file);
      byte[] theByteArray = StringUtils.getUTF8Bytes(writer.toString());
      stream.write(theByteArray);
      // Rewinds the row source after writing so the caller can read it again from the start.
      rowSource.rewind();
    }
    finally
    {
      FileUtils.silentCloseAndSync(stream);
    }
  }

  // Finally, remove the config state when the target goes away or when its changed

  private DataItemLocks.LockName acquireLock(TargetID targetId, String collectionItemName)
  {
    // acquire the lock
    DataItemLocks.LockName lck = new DataItemLocks.LockName(targetId, collectionItemName, getClass());
    // The lock name combines target, collection name and this class, so only holders of that same
    // name are serialized against each other.
    DataItemLocks.getInstance().lockItem(lck);
    return lck;
  }

  private void releaseLock(DataItemLocks.LockName lck)
  {
    DataItemLocks.getInstance().unlockItem(lck);
  }

  /**
   * Deletes stored state for every collectable metric of the target. An unknown target throws, and
   * a target with no type returns without doing anything.
   */
  public void removeConfigState(TargetID targetId) throws NoSuchTargetException, ItemBasedException.NoSuchItemException
  {
    TargetInstance targetInstance = TargetManager.getInstance().getTarget(targetId);
    if (targetInstance == null)
    {
      throw new NoSuchTargetException(targetId);
    }
    if (targetInstance.getType() == null)
    {
      return;
    }
    TargetTypeDataItems targetType = targetInstance.getType().getTypeDataItems();
    ArrayList<DataItemId> allMetrics = targetType.getAllCollectableMetrics();
    for (DataItemId id : allMetrics)
    {
      TargetInstanceItem item = targetInstance.getMetric(id);
      if (item != null)
      {
        // Only metrics that are both raw and incremental have stored state.
        if (!item.is_Raw() || !item.is_Incremental())
          continue;
        deleteConfigState(item, targetId);
      }
    }
  }

  // the previous removeConfigState handles the whole target, this one just handles a metric

  public void removeConfigState(TargetID targetId, String dataCollectionId) throws NoSuchTargetException, ItemBasedException.NoSuchItemException
  {
    TargetInstance targetInstance = TargetManager.getInstance().getTarget(targetId);
    if (targetInstance == null)
    {
      throw new NoSuchTargetException(targetId);
    }
    // The id string is wrapped as a DataItemId; an unknown metric throws NoSuchItemException
    // rather than being ignored.
    DataItemId id = new DataItemId(dataCollectionId);
    TargetInstanceItem item = targetInstance.getMetric(id);
    if (item == null)
    {
      throw new ItemBasedException.NoSuchItemException(targetInstance.getID(), dataCollectionId);
    }
    else
    {
      // Non-raw or non-incremental metrics return silently, because no state file is kept for
      // them.
      if (!item.is_Raw() || !item.is_Incremental())
        return;
      deleteConfigState(item, targetId);
    }
  }

  /**
   * Key of diffHistory, made of a target id and a metric name.
   */
  private static class ConfigDiffKey
  {
    private TargetID id;
    private String metricName;
    private int hashCode;

    public TargetID getId()
    {
      return this.id;
    }

    public String getMetricName()
    {
      return this.metricName;
    }

    public ConfigDiffKey(TargetID id, String metricName)
    {
      this.id = id;
      this.metricName = metricName;
      // The hash is precomputed as a plain sum, so both arguments must be non-null; equal sums for
      // different pairs are resolved by equals.
      this.hashCode = (id.hashCode() + metricName.hashCode());
    }

    @Override
    public int hashCode()
    {
      return this.hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (!(obj instanceof ConfigDiffKey))
      {
        return false;
      }
      ConfigDiffKey other = (ConfigDiffKey) obj;
      if (this.id == null)
      {
        if (other.id != null)
        {
          return false;
        }
      }
      else if (!this.id.equals(other.id))
      {
        return false;
      }
      if (this.metricName == null)
      {
        if (other.metricName != null)
        {
          return false;
        }
      }
      else if (!this.metricName.equals(other.metricName))
      {
        return false;
      }
      return true;
    }
  }

  /**
   * Maps target and metric to the last diff outcome, where true means treated as changed. Every
   * read and write synchronizes on the map itself.
   */
  private static HashMap<ConfigDiffKey, Boolean> diffHistory = new HashMap<ConfigDiffKey, Boolean>();

  /**
   * Internal metric named ConfigDiffHistory that publishes one row per diffHistory entry.
   */
  private static class ConfigDiffState extends MetricProjection
  {

    private final MetricColDefn[] columns = { new MetricColDefn("TargetId", ColTypes.COLTYPES.TARGETID_TYPE.getInstance()),
        new MetricColDefn("MetricName", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
        new MetricColDefn("Result", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()) };

    @Override
    public MetricColDefn[] metricColumnNames()
    {
      return this.columns;
    }

    @Override
    public String metricName()
    {
      return "ConfigDiffHistory";
    }

//@TODO create a Message from EM resource bundle for everything published in the agent  
    @Override
    public String metricComment()
    {
      return "Most recent result of incremental config state diff";
    }

    @Override
    public void metricValues(FetchWriter fetch)
    {
      // Holding the map lock keeps a concurrent put from diffResultAgainstState from breaking the
      // iteration.
      synchronized (ConfigStateMgr.diffHistory)
      {
        for (Map.Entry<ConfigStateMgr.ConfigDiffKey, Boolean> e : ConfigStateMgr.diffHistory.entrySet())
        {
          // Value positions follow the columns array: target id, metric name, result.
          Object[] values = new Object[this.columns.length];
          ConfigStateMgr.ConfigDiffKey k = e.getKey();

          values[0] = k.getId();
          values[1] = k.getMetricName();
          values[2] = e.getValue();
          fetch.row(values);
        }
      }
    }

    /**
     * Removes entries through the iterator, which is the only safe way to delete while iterating
     * the key set.
     */
    public void removeAllKeys(TargetID targetId)
    {
      synchronized (ConfigStateMgr.diffHistory)
      {
        Iterator<ConfigStateMgr.ConfigDiffKey> it = ConfigStateMgr.diffHistory.keySet().iterator();

        while (it.hasNext())
        {
          ConfigStateMgr.ConfigDiffKey k = it.next();
          if (k.getId().equals(targetId))
          {
            it.remove();
          }
        }
      }
    }

    public void removeKey(TargetID targetId, String metricName)
    {
      // Builds a key equal to the stored one so that HashMap.remove finds it.
      ConfigStateMgr.ConfigDiffKey k = new ConfigStateMgr.ConfigDiffKey(targetId, metricName);
      synchronized (ConfigStateMgr.diffHistory)
      {
        ConfigStateMgr.diffHistory.remove(k);
      }
    }
  }

  /**
   * Returns true when the new result must be treated as changed. When the policy disables
   * incremental config state it returns true straight away, skipping comparison, file writes and
   * history. Runtime exceptions from the comparison still record true in history before they
   * propagate.
   */
  public boolean diffResultAgainstState(TargetInstance targetInstance, TargetInstanceItem item, CollectionResult rs,
                                        Rowsource rowSource, CollectionFactory factory,
                                        TargetInstanceItem.INCREMENTAL_ALGORITHM incremental_algorithm, String collectionName,
                                        ResponseHandler responseHandler)
  {

    // Checks the counters directly instead of calling getInstance, so a disabled subsystem fails
    // fast here.
    if ((instance == null) && (retryCnt >= MAX_RETRIES))
    {
      throw new SubSystemDisabledException("ConfigStateMgr disabled");
    }

    if (PolicyManager.getInstance().getPolicy().isActivityEnabled(Policy.ACTIVITY.DISABLE_INCREMENTAL_CONFIG_STATE))
    {
      return true;
    }

    boolean diff = true;
    try
    {
      diff = _diffResultAgainstState(targetInstance, item, rs, rowSource, factory, incremental_algorithm, collectionName,
                                     responseHandler);
      return diff;
    }
    catch (UnsupportedEncodingException e)
    {
      logger.warn("UnsupportedEncodingException", e);
      diff = true;
      return diff;
    }
    finally
    {
      // Runs on every exit of the try, so the history always reflects this call's outcome. Early
      // returns before the try are not recorded.
      synchronized (diffHistory)
      {
        diffHistory
            .put(new ConfigDiffKey(targetInstance.getID(), item.getCollectionItemId().getDataItemName()), Boolean.valueOf(diff));
      }
    }
  }

  /**
   * Deletes every file in the target's directory, without taking item locks, and leaves the
   * directories in place. History keys are cleared only when the directory existed and held at
   * least one entry.
   */
  private void deleteAllConfigState(TargetID targetId)
  {
    String type = FileUtils.connect(stateDir, ConfigStateMgr.configFile.wash(targetId.getTypeName()));
    File typeDir = new File(type);
    if (!typeDir.exists())
      return;
    String target = FileUtils.connect(type, ConfigStateMgr.configFile.wash(targetId.getName()));
    File targetDir = new File(target);
    if (!targetDir.exists())
      return;
    String[] children = targetDir.list();
    if ((children == null) || (children.length == 0))
      return;

    for (String child : children)
    {
      File config = new File(FileUtils.connect(target, child));
      config.delete();
    }

    this.configDiffState.removeAllKeys(targetId);
  }

  /**
   * Deletes one metric's committed file under the collection lock when a collection name is known.
   * The finally block always releases the lock and drops the history key, even when no file
   * existed.
   */
  protected void deleteConfigState(TargetInstanceItem item, TargetID targetId)
  {

    String metricName = item.getCollectionItemId().getDataItemName();
    // Get the collection name
    String collectionName = CollectionManager.getInstance().getCollectionName(targetId, metricName);
    // get the lock
    DataItemLocks.LockName lck = null;
    if (collectionName != null)
    {
      lck = acquireLock(targetId, collectionName);
    }
    try
    {
      ConfigStateMgr.configFile cf = new ConfigStateMgr.configFile(item, targetId);
      // Read mode, so a missing directory is not created only to be deleted.
      File file = cf.getFile(false);
      if ((file == null) || (!file.exists()))
      {
        return;
      }
      boolean removed = file.delete();
      if (!removed)
      {
        logger.warn("Incremental config state file " + cf.toString() + " remove didn't succeed");
      }
      return;
    }
    finally
    {
      if (lck != null)
      {
        releaseLock(lck);
      }
      this.configDiffState.removeKey(targetId, metricName);
    }
  }

  /**
   * Static reader that returns the last committed result, or null when the file is missing,
   * unreadable or empty. It parses with a new CollectionFactory built from null arguments.
   */
  public static CollectionResult getIncrementalConfigState(TargetInstance targetInstance, TargetInstanceItem item)
  {
    ConfigStateMgr.configFile cf = new ConfigStateMgr.configFile(item, targetInstance.getID());

    File file = cf.getFile(false);
    // Read mode keeps this lookup from creating directories.
    if ((file == null) || (!file.exists()) || (!file.canRead()) || (file.length() == 0L))
    {
      return null;
    }

    FileInputStream stream = null;
    try
    {
      stream = new FileInputStream(file);
    }
    catch (FileNotFoundException e)
    {
      return null;
    }

    StringBuilder buffer = new StringBuilder();
    BufferedReader bufferedReader = null;
    try
    {
      InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
      bufferedReader = new BufferedReader(reader);

      String buf;
      // A newline is added only between lines, so the text has no trailing newline and CRLF
      // endings become \n.
      boolean putInCR = false;
      while ((buf = bufferedReader.readLine()) != null)
      {
        if (putInCR)
          buffer.append("\n");
        buffer.append(buf);
        putInCR = true;
      }
    }
    catch (IOException e)
    {
      return null;
    }
    finally
    {
      FileUtils.silentClose(bufferedReader);
    }

    List<CollectionResult> results = DataCollectionMbl.unserialize(buffer.toString(), new CollectionFactory(null, null),
                                                                   item.getTableDesc().getColumnDescriptor());

    if ((results == null) || results.isEmpty())
    {
      return null;
    }

    // The first unserialized result is taken as the stored base.
    return results.get(0);
  }

  /**
   * Signals a stored file that did not unserialize into exactly one result;
   * _diffResultAgainstState catches it and deletes the file.
   */
  private static final class IllegalConfigFile extends Exception
  {
    private IllegalConfigFile(String msg)
    {
      super(msg);
    }

  }

  /**
   * Performs the comparison and stages new state. It returns false only when a previous state was
   * read and no differences were found; every other path returns true.
   */
  private boolean _diffResultAgainstState(TargetInstance targetInstance, TargetInstanceItem item, CollectionResult rs,
                                          Rowsource rowSource, CollectionFactory factory,
                                          TargetInstanceItem.INCREMENTAL_ALGORITHM incremental_algorithm, String collectionName,
                                          ResponseHandler responseHandler) throws UnsupportedEncodingException
  {

    ConfigStateMgr.configFile cf = new ConfigStateMgr.configFile(item, targetInstance.getID());

    // Write mode creates the type and target directories so that a tmp file can be written later.
    File file = cf.getFile(true);

    if (file == null)
    {
      logger.warn("failed to create cf file " + cf.toString());
      return true;
    }

    // No usable previous state: the result is marked as having no previous, the full result is
    // written to the tmp file as the future base, and the call reports a change. On an IOException
    // the partial tmp file is removed.
    if ((!file.exists()) || (!file.canRead()) || (file.length() == 0L))
    {
      try
      {
        if (logger.isTraceEnabled())
          logger.trace("no previous for cf file " + cf.toString());
        rs.setNoPrevious();
        file = cf.getTmpFile();

        // Any stale tmp file left by an earlier run is removed before writing.
        if (file.exists())
          file.delete();

        writeState(targetInstance, item, rs, rowSource, file);
      }
      catch (IOException e)
      {
        logger.warn("Config State File Error " + cf.toString(), e);
        file.delete();
      }
      return true;
    }

    FileInputStream stream = null;
    try
    {
      stream = new FileInputStream(file);
    }
    catch (FileNotFoundException e)
    {
      // The file disappeared between the existence check and the open, so any state at this path
      // is removed and the result counts as a change.
      logger.warn("Config State File Error", e);
      file.delete();
      return true;
    }
    if (logger.isTraceEnabled())
      logger.trace("Starting diff for file " + cf.toString());

    // UTF-8 matches the encoding writeState uses. An unsupported-encoding failure propagates to
    // diffResultAgainstState, which treats it as a change.
    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
    BufferedReader bufferedreader = new BufferedReader(reader);
    StringBuilder buffer = new StringBuilder();

    boolean putInCR = false;
    TableScanRowSource diffRS = null;
    CollectionResult copyResult = null;
    try
    {
      String buf;

      while ((buf = bufferedreader.readLine()) != null)
      {
        if (putInCR)
          buffer.append("\n");
        buffer.append(buf);
        putInCR = true;
      }
      bufferedreader.close();
      List<CollectionResult> results = DataCollectionMbl.unserialize(buffer.toString(), factory, item.getTableDesc()
                              .getColumnDescriptor());

      // Any count other than one is treated as a corrupt file. The committed file is then deleted,
      // so the next run takes the no-previous path.
      if ((results == null) || (results.size() != 1))
      {
        throw new IllegalConfigFile("invalid unmarshall");
      }

      CollectionResult base = results.get(0);

      if (logger.isTraceEnabled())
        logger.trace("Previous result set is for cf " + cf.toString() + ":" + base.printCollectionResult());

      /* rewind rowSource */

      rowSource.rewind();

      /*
       * if we need to, reduce result to checksums of the file contents
       * for files we are referencing
       */
      rs = processFiles(targetInstance, item, rs, factory);

      boolean differencesFound;

      // FULL compares whole results. Filename columns have already been replaced by checksums, so
      // file contents are compared rather than paths.
      if (incremental_algorithm == TargetInstanceItem.INCREMENTAL_ALGORITHM.FULL)
      {
        differencesFound = rs.diffResults(base);
      }
      else if (incremental_algorithm == TargetInstanceItem.INCREMENTAL_ALGORITHM.ROW)
      {
        // ROW skips columns flagged as not in the diff. For example, with columns name, size and
        // mtime where only mtime has inDiff false, bit 2 is set and mtime changes are ignored.
        BitSet skipColumns = new BitSet(item.getTableDesc().getColumnDesc().size());

        int i = 0;
        for (ColumnDescriptor cd : item.getTableDesc().getColumnDescriptor())
        {
          if (cd.getInDiff() == false)
            skipColumns.set(i);
          i++;
        }

        // The copy is taken before the opcode diff runs on rs; the copy, read back through a
        // TableScanRowSource, is what ROW mode stores as the new base.
        copyResult = rs.copyResult(factory);

        diffRS = 
          new TableScanRowSource(targetInstance, item.getCollectionItemId().getDataItemName().toString(),
                                 collectionName, responseHandler, copyResult, item.getTableDesc().getColumnDescriptor(),
                                 factory, item.getCollectionItemId().getDataItemName(), 0);

        differencesFound = rs.diffResultsWithOpcode(base, skipColumns);
      }
      else
        throw new IllegalStateException("Invalid diff algorith: " + incremental_algorithm.toString());

      if (logger.isTraceEnabled())
        logger.trace("Differences found = " + differencesFound + " for file " + cf.toString());

      // No change means no tmp file is written, and the committed file stays the base.
      if (!differencesFound)
        return false;

      File file2 = cf.getTmpFile();
      if (file2.exists())
        file2.delete();

      // The row source has already been read during the diff, so it is rewound before writeState
      // consumes it again.
      rowSource.rewind();

      if (incremental_algorithm == TargetInstanceItem.INCREMENTAL_ALGORITHM.FULL)
      {
        // The stored FULL base holds checksums where filenames were, which keeps it consistent
        // with the next comparison.
        writeState(targetInstance, item, rs, rowSource, file2);
      }
      else
      {
        writeState(targetInstance, item, copyResult, diffRS, file2);
      }

      return true;
    }
    catch (IOException e)
    {
      // Here file is the committed .xml, so a read failure drops the stored state and forces a
      // change.
      logger.warn("Config State File Error", e);
      FileUtils.silentClose(bufferedreader);
      file.delete();
      return true;
    }
    catch (IllegalConfigFile e)
    {
      logger.warn("Config State File Error", e);
      file.delete();
      return true;
    }
  }

  // Replaces the values of filename columns with checksums of the file contents
  private CollectionResult processFiles(TargetInstance targetInstance, TargetInstanceItem item, CollectionResult rs, CollectionFactory factory)
  {
    // Replaces each filename column with a checksum of the file's contents. It returns rs itself
    // when no column is a filename, and otherwise a new result.
    boolean found = false;

    BitSet fileIdxBits = new BitSet(item.getTableDesc().getColumnDescriptor().size());

    int i = 0;
    for (ColumnDescriptor cd : item.getTableDesc().getColumnDescriptor())
    {
      if (cd.isFilename())
      {
        fileIdxBits.set(i);
        found = true;
      }
      i++;
    }

    if (!found)
    {
      return rs;
    }

    /*
     * turn filenames into checksums by making a copy of the
     * collection result set. Slightly expensive.
     */

    CollectionResult clone = factory.newTableCollectionResult(rs.CollectionResultRowCnt());

    Iterator<CollectionRow> it = rs.getCollectionRow();
    while (it.hasNext())
    {
      CollectionRow r = it.next();
      CollectionRow newr = factory.newCollectionRow();
      // Column positions are matched against fileIdxBits by index, so the count restarts for every
      // row.
      i = 0;

      Iterator<CollectionValue> it2 = r.getCollectionValueIterator();
      while (it2.hasNext())
      {
        if (fileIdxBits.get(i))
        {
          String filename = it2.next().collectionStringValue();

          try
          {
            long chkSum = FileUtils.getChecksum(new File(filename));
            // The checksum is stored as a decimal string. For example, a value of /etc/hosts with
            // checksum 12345 becomes "12345", while the other columns are copied as they are.
            newr.addCollectionRowColumn(new CollectionStringValue(Long.toString(chkSum)));
          }
          catch (Exception e)
          {
            if (logger.isDebugEnabled())
            {
              // show stack trace additionally, if debug is enabled
              logger.debug("Exception computing checksum during config diff for target " + targetInstance.getID()
                                      + " for metric " + item.getCollectionItemId() + ": ", e);
            }
            // don't let this fail the entire collection for this metric, add an empty value instead
            newr.addCollectionRowColumn(new CollectionStringValue(""));
          }
        }
        else
        {
          newr.addCollectionRowColumn(it2.next());
        }

        i++;

      }

      clone.addCollectionRow(newr);
    }

    return clone;
  }

  /**
   * Must run before any deletion path, since those paths use configDiffState. Registers the
   * history metric and the listener that removes state when targets change.
   */
  public void initConfig()
  {
    // @TODO register our state dir
    // add listeners to track if targets are going away or are changed
    this.configDiffState = new ConfigDiffState();
    InternalMetrics.getInstance().createInternalMetric(this.configDiffState);

    TargetTypeComponent.getInstance().addDataItemListener(new TargetDataItemListener()
    {

      @Override
      public void cleanTarget(DataItemEvents event)
      {
        // A cleaned target loses all stored files and history entries.
        ConfigStateMgr.this.deleteAllConfigState(event.getEvent().getTarget().getID());
      }

      @Override
      public void deletedTarget(DataItemEvents event)
      {
      }

      @Override
      public void modifiedTarget(DataItemEvents event)
      {
        TargetModifyEvent targetModifyEvent = (TargetModifyEvent) event.getEvent();

        boolean currentMasterSetting = targetModifyEvent.getTarget().isMaster();
        boolean oldMasterSetting = targetModifyEvent.getOld().isMaster();
        // A master flag change wipes all state for the target. The CONFIG_COLL_SEQ state entry is
        // bound to the callback through stateSet and then deleted through it.
        if (currentMasterSetting != oldMasterSetting)
        {
          // if the master flag is changed, we need to delete all config state as it can be out of sync,
          // so its safer to delete it here.
          // we also need to delete the config collection sequence number as its meaningless as well.

          TargetID targetId = event.getEvent().getTarget().getID();
          ConfigStateMgr.this.deleteAllConfigState(targetId);
          CollectionManager.ConfigCollectionCB cb = new CollectionManager.ConfigCollectionCB();
          StateMgr.getInstance().stateSet(targetId, "CONFIG_COLL_SEQ", cb);
          cb.delete();
          return;

        }

        for (DataItemEvents.DataItemEvent item : event.getDataItems())
        {

          boolean deleteNeeded = false;
          // ignore new items
          if (item.getMode() == DataItemEvents.EventMode.ADDITION)
          {
            continue;
          }

          // Flags deletion when the metric's own master flag changed, even if its layout is
          // unchanged.
          if (item.getMode() == DataItemEvents.EventMode.CHANGE)

            // if the master flag is changed, we need to delete the state as it can be out of sync,
            // so its safer to delete it here.

            if (item.getDataItem_old().isMaster() != item.getDataItem_new().isMaster())
            {
              deleteNeeded = true;
            }

          // Old definitions that were neither config nor raw never had stored state.
          if (!item.getDataItem_old().is_Config() && !item.getDataItem_old().is_Raw())
          {
            continue;
          }

          if (item.getMode() == DataItemEvents.EventMode.CHANGE)
          {

            // a changed metric keeps its state only if it is still incremental,
            // its table layout is unchanged and its master flag is unchanged
            if (!(item.getDataItem_old().is_Config() || item.getDataItem_old().is_Raw())
                || !item.getDataItem_old().is_Incremental()
                || !item.getDataItem_old().getTableDesc().equals(item.getDataItem_new().getTableDesc()) || deleteNeeded)
            {
              ConfigStateMgr.this.deleteConfigState(item.getDataItem_old(), event.getEvent().getTarget().getID());
            }
          }
          else
          {
            // Every mode other than addition and change deletes the old metric's state outright.
            ConfigStateMgr.this.deleteConfigState(item.getDataItem_old(), event.getEvent().getTarget().getID());
          }
        }
      }

      @Override
      public void newTarget(DataItemEvents event)
      {
      }

      @Override
      public void targetStatusChange(TargetStatusEvent event)
      {
      }

      @Override
      public void blackoutStatusChange(BlackoutStateChangeEvent event)
      {
      }
    });

  }

  // The flush stuff

  public void flushIncrementalConfig(Map<TargetInstance, List<TargetInstanceItem>> incrementalConfigItems)
  {
    // Commits the staged tmp file of every listed item, replacing its committed file.
    for (Map.Entry<TargetInstance, List<TargetInstanceItem>> e : incrementalConfigItems.entrySet())
    {
      TargetInstance targetInstance = e.getKey();
      List<TargetInstanceItem> itemList = e.getValue();

      for (TargetInstanceItem item : itemList)
      {
        ConfigStateMgr.configFile cf = new ConfigStateMgr.configFile(item, targetInstance.getID());
        cf.commit();
      }
    }
  }

  /**
   * Removes the directories of targets that no longer exist. It does this by rebuilding TargetIDs
   * from the unwashed type and target directory names and checking them against currentTargets.
   */
  public static void purgeState(Set<TargetID> currentTargets)
  {
    HashSet<TargetID> removedTargets = new HashSet<TargetID>();

    File types = new File(stateDir);
    String[] targetTypes = types.list();
    // list returns null when stateDir is missing or cannot be read, and then there is nothing to
    // purge.
    if (targetTypes == null)
      return;

    for (String washedTargetType : targetTypes)
    {
      String typeName = FileOperations.unwash(washedTargetType);
      File names = new File(FileUtils.connect(stateDir, washedTargetType));

      String[] namesList = names.list();
      if (namesList == null)
      {
        continue;
      }

      for (String washed_name : namesList)
      {
        String name = FileOperations.unwash(washed_name);
        // Names that cannot be unwashed cannot be mapped to a target, so their directory is
        // removed using the raw names.
        if ((typeName == null) || (name == null))
        {
          String path = FileUtils.connect(new String[] { stateDir, washedTargetType, washed_name });
          FileOperations.cleanup(path, true);
          continue;
        }

        TargetID targetId = TargetID.generateID(typeName, name);
        if (!currentTargets.contains(targetId))
        {
          removedTargets.add(targetId);
        }
      }
    }

    // We use FileOperations.cleanup to delete the directories of targets that no longer exist
    if (!removedTargets.isEmpty())
    {
      for (TargetID targetId : removedTargets)
      {
        // The path is rebuilt by washing the names again to find the on-disk directory.
        String path = FileUtils.connect(new String[] { stateDir, FileOperations.wash(targetId.getTypeName()),
            FileOperations.wash(targetId.getName()) });
        File file = new File(path);
        // A plain file where a target directory was expected is deleted directly.
        if (!file.isDirectory())
        {
          file.delete();
          logger.info("Found a file called " + path + " when expecting a directory - removing");
        }
        else
        {
          FileOperations.cleanup(path, true);
        }
      }
    }
  }

}
