/*
 * The refresh schedules of the remote caches, one a host; the internal metric
 * RemoteCacheRefresher shows each host's schedule and last refresh.
 */
package oracle.sysman.gcagent.metadata.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;

/**
 * Singleton registry holding one RemoteCacheRefreshTaskFactory per host name, made on first
 * request and not scheduled until a caller starts it. Every access to the map synchronizes on the
 * registry, and each removal stops the factory's schedule before dropping it, so no scheduled task
 * is left behind for a host the registry no longer knows. The nested metric reads a copied list,
 * then queries each factory under that factory's own lock.
 */
public class RemoteCacheRefresher
{
  private static final RemoteCacheRefresher instance = new RemoteCacheRefresher();

  /**
   * Sorted by host name, which gives the metric its row order; a null host throws
   * NullPointerException from the TreeMap.
   */
  private final Map<String, RemoteCacheRefreshTaskFactory> refreshers = new TreeMap<String, RemoteCacheRefreshTaskFactory>();

  public static RemoteCacheRefresher getInstance()
  {
    return instance;
  }

  private RemoteCacheRefresher()
  {
  }

  /** The host's refresher, made (not yet scheduled) on first use. */
  public synchronized RemoteCacheRefreshTaskFactory getRemoteCacheRefresher(String onHost)
  {
    RemoteCacheRefreshTaskFactory refresher = refreshers.get(onHost);
    if (refresher == null)
    {
      refresher = new RemoteCacheRefreshTaskFactory(onHost);
      refreshers.put(onHost, refresher);
    }
    return refresher;
  }

  public synchronized void removeRemoteCacheRefresher(String onHost)
  {
    RemoteCacheRefreshTaskFactory refresher = refreshers.remove(onHost);
    // Unknown hosts are ignored; a known one has its task cancelled as it leaves the map.
    if (refresher != null)
      refresher.stopScheduling();
  }

  public synchronized void removeAll()
  {
    // Each factory's schedule is cancelled before the map is emptied.
    for (RemoteCacheRefreshTaskFactory refresher : refreshers.values())
      refresher.stopScheduling();
    refreshers.clear();
  }

  synchronized List<RemoteCacheRefreshTaskFactory> getRefreshers()
  {
    // A copy, so callers iterate without holding the registry lock and are unaffected by later
    // additions or removals.
    return new ArrayList<RemoteCacheRefreshTaskFactory>(refreshers.values());
  }

  public static class RemoteCacheRefresherMetric extends MetricProjection
  {
    private final MetricColDefn[] columns =
    { new MetricColDefn("CacheHost", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("Scheduled", ColTypes.COLTYPES.BOOLEAN_TYPE.getInstance()),
      new MetricColDefn("LastRefresh", ColTypes.COLTYPES.DATE_TYPE.getInstance()) };

    public String metricName()
    {
      return "RemoteCacheRefresher";
    }

    public String metricComment()
    {
      return "Refresh schedules of the remote caches";
    }

    public MetricColDefn[] metricColumnNames()
    {
      return columns;
    }

    public void metricValues(FetchWriter fetch)
    {
      for (RemoteCacheRefreshTaskFactory refresher : getInstance().getRefreshers())
      {
        long last = refresher.getLastRefresh();
        // A host that has never been refreshed (lastRefresh 0) shows a null date rather than the
        // epoch.
        fetch.row(new Object[] { refresher.getOnHost(), refresher.isScheduled(), last == 0 ? null : new Date(last) });
      }
    }
  }
}
