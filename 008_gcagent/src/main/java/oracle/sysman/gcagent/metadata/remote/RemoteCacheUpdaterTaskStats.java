/*
 * Statistics of the latest remote cache updater tasks (MAX_ENTRIES of them): per task the cache
 * host, the operation, when it was made, started and ended, how long it waited for its sources to
 * settle and the error it ended with; the internal metric RemoteCacheUpdaterTaskStats shows them.
 */
package oracle.sysman.gcagent.metadata.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;

/**
 * The shared instance holds live entry objects rather than copies, so start, setDirtyWaitTimeMS
 * and end calls made on an entry after addEntry show up in later metric fetches.
 */
public class RemoteCacheUpdaterTaskStats
{
  private static final int MAX_ENTRIES = 100;

  private static final RemoteCacheUpdaterTaskStats instance = new RemoteCacheUpdaterTaskStats();

  /**
   * Oldest entry at the head and newest at the tail; the list's own monitor guards it, not the
   * instance's.
   */
  private final LinkedList<UpdaterTaskStatsEntry> entries = new LinkedList<UpdaterTaskStatsEntry>();

  public static RemoteCacheUpdaterTaskStats getInstance()
  {
    return instance;
  }

  private RemoteCacheUpdaterTaskStats()
  {
  }

  public void addEntry(UpdaterTaskStatsEntry entry)
  {
    synchronized (entries)
    {
      entries.addLast(entry);
      // Trims from the head once the size passes MAX_ENTRIES, so the 101st add evicts the first
      // entry and the size stays at 100.
      if (entries.size() > MAX_ENTRIES)
        entries.removeFirst();
    }
  }

  public List<UpdaterTaskStatsEntry> getEntries()
  {
    synchronized (entries)
    {
      // Copies under the lock so callers can iterate while addEntry runs; the copy shares the
      // entry objects, which may still change.
      return new ArrayList<UpdaterTaskStatsEntry>(entries);
    }
  }

  public static class UpdaterTaskStatsEntry
  {
    private final String cacheHost;
    private final String operation;
    /**
     * Set at construction, so the Created column is always filled, unlike Started and Ended.
     */
    private final long createTime = System.currentTimeMillis();
    /**
     * Stays 0 until start runs, and toRow reports 0 as null; endTime works the same way.
     */
    private long startTime;
    private long endTime;
    private long dirtyWaitTimeMS;
    private String error;

    public UpdaterTaskStatsEntry(String cacheHost, String operation)
    {
      this.cacheHost = cacheHost;
      this.operation = operation;
    }

    public synchronized void start()
    {
      startTime = System.currentTimeMillis();
    }

    /** Ends the entry; error is null for a task that succeeded. */
    public synchronized void end(String error)
    {
      endTime = System.currentTimeMillis();
      this.error = error;
    }

    public synchronized void setDirtyWaitTimeMS(long dirtyWaitTimeMS)
    {
      this.dirtyWaitTimeMS = dirtyWaitTimeMS;
    }

    /**
     * Synchronized with the setters so a row never shows end's time without its error. For
     * example, an entry that was created but never started gives null Started and Ended and a
     * DirtyWait of 0.
     */
    synchronized Object[] toRow()
    {
      return new Object[] { cacheHost, operation, new Date(createTime), startTime == 0 ? null : new Date(startTime),
                            endTime == 0 ? null : new Date(endTime), dirtyWaitTimeMS, error };
    }
  }

  public static class RemoteCacheUpdaterTaskStatsMetric extends MetricProjection
  {
    /**
     * The order must match toRow's seven values, with Created, Started and Ended as dates and
     * DirtyWait as a long.
     */
    private final MetricColDefn[] columns =
    { new MetricColDefn("CacheHost", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("Operation", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("Created", ColTypes.COLTYPES.DATE_TYPE.getInstance()),
      new MetricColDefn("Started", ColTypes.COLTYPES.DATE_TYPE.getInstance()),
      new MetricColDefn("Ended", ColTypes.COLTYPES.DATE_TYPE.getInstance()),
      new MetricColDefn("DirtyWait[ms]", ColTypes.COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("Error", ColTypes.COLTYPES.STRING_TYPE.getInstance()) };

    public String metricName()
    {
      return "RemoteCacheUpdaterTaskStats";
    }

    public String metricComment()
    {
      return "Latest remote cache updater tasks";
    }

    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    public void metricValues(FetchWriter fetch)
    {
      // One row per entry, oldest first, taken from a snapshot, so adds made during the fetch do
      // not disturb the loop.
      for (UpdaterTaskStatsEntry entry : getInstance().getEntries())
        fetch.row(entry.toRow());
    }
  }
}
