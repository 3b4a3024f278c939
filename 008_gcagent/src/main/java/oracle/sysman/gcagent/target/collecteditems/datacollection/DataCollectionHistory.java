/*
 * The history of the collected results of each data item on each target: the last results (as
 * many as the data item keeps) for compute expressions that read previous values and for the
 * collections that read from the cache. A history view is the latest result with the count of
 * results kept. Results are kept apart per set of user properties (a real-time request with its own
 * properties has its own history).
 */
package oracle.sysman.gcagent.target.collecteditems.datacollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataCollectionId;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;

public class DataCollectionHistory
{
  private static final DataCollectionHistory s_instance = new DataCollectionHistory();

  /** The latest result of a data item (null if none) and how many results are kept. */
  public static class historyView
  {
    private final CollectionResult result;
    private final int cnt;

    public historyView(CollectionResult result, int cnt)
    {
      this.result = result;
      this.cnt = cnt;
    }

    public CollectionResult getResult()
    {
      return result;
    }

    public int getCnt()
    {
      return cnt;
    }

    /** The collection time of the latest result, or null. */
    public Date getLatestTs()
    {
      return (result == null) ? null : result.getCollection_Timestamp();
    }
  }

  /** The results kept, newest first, and whether the newest was uploaded. */
  private static class Entry
  {
    final LinkedList<CollectionResult> results = new LinkedList<CollectionResult>();
    boolean latestUploaded;
  }

  private final Map<String, Entry> history = new ConcurrentHashMap<String, Entry>();

  public static DataCollectionHistory getInstance()
  {
    return s_instance;
  }

  private static String key(DataCollectionId id, Properties userProperties)
  {
    return id + (userProperties == null || userProperties.isEmpty() ? "" : "|" + userProperties);
  }

  /** Adds a result, keeping at most numValues (at least one). */
  public void storeHistory(DataCollectionId id, TargetInstance target, ColumnDescriptor tableDesc,
                           CollectionResult result, Properties userProperties, int numValues)
  {
    Entry entry = history.computeIfAbsent(key(id, userProperties), k -> new Entry());
    synchronized (entry)
    {
      entry.results.addFirst(result);
      entry.latestUploaded = false;
      while (entry.results.size() > Math.max(1, numValues))
      {
        entry.results.removeLast();
      }
    }
  }

  /** Replaces the latest result (cache aggregation keeps one aggregated result). */
  public void replaceLatest(DataCollectionId id, TargetInstance target, ColumnDescriptor tableDesc,
                            CollectionResult result, Properties userProperties)
  {
    Entry entry = history.computeIfAbsent(key(id, userProperties), k -> new Entry());
    synchronized (entry)
    {
      if (!entry.results.isEmpty())
      {
        entry.results.removeFirst();
      }
      entry.results.addFirst(result);
      entry.latestUploaded = false;
    }
  }

  public historyView getHistoryView(TargetInstance target, DataCollectionId id, ColumnDescriptor tableDesc,
                                    Properties userProperties)
  {
    Entry entry = history.get(key(id, userProperties));
    if (entry == null)
    {
      return new historyView(null, 0);
    }
    synchronized (entry)
    {
      return new historyView(entry.results.peekFirst(), entry.results.size());
    }
  }

  /** The results kept but the latest, newest first. */
  public List<CollectionResult> getCacheResultsExcludingLatest(TargetInstance target, TargetInstanceItem item)
  {
    Entry entry = history.get(key(item.getCollectionItemId(), null));
    List<CollectionResult> results = new ArrayList<CollectionResult>();
    if (entry != null)
    {
      synchronized (entry)
      {
        results.addAll(entry.results.subList(Math.min(1, entry.results.size()), entry.results.size()));
      }
    }
    return results;
  }

  /** Notes that the latest result of the data item was uploaded. */
  public void setUploadedCachedEntry(TargetInstance target, TargetInstanceItem item)
  {
    Entry entry = history.get(key(item.getCollectionItemId(), null));
    if (entry != null)
    {
      synchronized (entry)
      {
        entry.latestUploaded = true;
      }
    }
  }
}
