/*
 * Tracks where collection items spend their time: each item has an account, and trackStart /
 * trackStop mark when it enters and leaves one stage (bucket) of its run. persist writes the
 * stages that are running right now, with their start times, to
 * <stateDir>/sysman/emd/state/collectionItemTracker.txt, so that after an abort one can see which
 * items were stuck where.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.task.TaskName;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class CollectionItemTracker
{
  private static final Logger logger = LoggingManager.getLogger(CollectionItemTracker.class);
  private static final CollectionItemTracker s_instance = new CollectionItemTracker();

  public static final String PERSIST_FILE = "collectionItemTracker.txt";

  /** The stages of a collection item's run. */
  public static enum BUCKET
  {
    PRE_RUNTASK, RUNTASK_QD, RUNTASK_ED, RUNTASK_METRIC, RUNTASK_VERIFY_ROWS, RUNTASK_COMPUTE_EXPR,
    RUNTASK_CHECK_THRESHOLDS, RUNTASK_CACHE_RESULT, METRIC_COLL_CALL
  }

  /** One collection item: the stages it is in now, with the time each began. */
  public static class Account
  {
    private final String name;
    private final Map<BUCKET, Long> running = new EnumMap<BUCKET, Long>(BUCKET.class);

    Account(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }
  }

  private final ConcurrentMap<String, Account> accounts = new ConcurrentHashMap<String, Account>();

  public static CollectionItemTracker getInstance()
  {
    return s_instance;
  }

  /** The account of a task, by its name. */
  public Account accountOf(String taskName)
  {
    Account account = accounts.get(taskName);
    if (account == null)
    {
      Account fresh = new Account(taskName);
      account = accounts.putIfAbsent(taskName, fresh);
      if (account == null)
        account = fresh;
    }
    return account;
  }

  /** The account of a target's collection item. */
  /** The account of a task, by its task name. */
  public Account accountOf(TaskName taskName)
  {
    return accountOf(taskName.getTaskName());
  }

  public Account accountOf(TargetID targetId, String collectionName, Object itemId)
  {
    return accountOf(targetId + "/" + collectionName + "/" + itemId);
  }

  /** Starts timing the stage; a run without an account (a real-time request) is not tracked. */
  public void trackStart(Account account, BUCKET bucket)
  {
    if (account == null)
      return;
    synchronized (account)
    {
      account.running.put(bucket, System.currentTimeMillis());
    }
  }

  public void trackStop(Account account, BUCKET bucket)
  {
    if (account == null)
      return;
    synchronized (account)
    {
      account.running.remove(bucket);
    }
  }

  /**
   * Writes one "account,bucket,start time" line per running stage; a failure to write is only
   * logged.
   */
  public void persist()
  {
    List<String> lines = new ArrayList<String>();
    for (Account account : accounts.values())
    {
      synchronized (account)
      {
        for (Map.Entry<BUCKET, Long> entry : account.running.entrySet())
          lines.add(StringUtils.encodeCSV(account.getName()) + "," + entry.getKey() + ","
              + GeneralUtils.getTimestamp(entry.getValue()));
      }
    }
    String stateDir = SystemProperties.getStateDir();
    if (stateDir == null)
      return;
    File file = new File(SystemProperties.getStateStorageLocation(PERSIST_FILE));
    try
    {
      file.getParentFile().mkdirs();
      StringBuilder contents = new StringBuilder();
      for (String line : lines)
        contents.append(line).append(StringUtils.NL);
      FileUtils.setContents(file, contents.toString(), false);
    }
    catch (IOException e)
    {
      logger.warn("Unable to persist the collection item tracking to " + file, e);
    }
  }
}
