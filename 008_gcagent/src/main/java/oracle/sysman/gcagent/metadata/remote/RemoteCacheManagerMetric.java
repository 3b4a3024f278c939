/*
 * The internal metric RemoteCacheManager: one row per remote cache, with its host, root and sbin
 * directories, the users that update and administer it, and its application areas.
 */
package oracle.sysman.gcagent.metadata.remote;

import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.util.remote.RemoteCache;
import oracle.sysman.gcagent.util.remote.RemoteCacheManager;

/**
 * Internal metric that, on each fetch, writes one row for every remote cache the
 * RemoteCacheManager singleton returns, in that order, with six string columns in the order of the
 * columns array. The name, comment and column methods return fixed values, the column array being
 * the same instance on each call.
 */
public class RemoteCacheManagerMetric extends MetricProjection
{
  private final MetricColDefn[] columns =
  { new MetricColDefn("CacheHost", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
    new MetricColDefn("RootDir", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
    new MetricColDefn("SbinRoot", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
    new MetricColDefn("UpdateUser", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
    new MetricColDefn("AdminUser", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
    new MetricColDefn("AppAreas", ColTypes.COLTYPES.STRING_TYPE.getInstance()) };

  public String metricName()
  {
    return "RemoteCacheManager";
  }

  public String metricComment()
  {
    return "Remote caches of the monitored hosts";
  }

  public MetricColDefn[] metricColumnNames()
  {
    return columns;
  }

  public void metricValues(FetchWriter fetch)
  {
    for (RemoteCache cache : RemoteCacheManager.getInstance().getRemoteCaches())
    {
      // The application areas go out as the toString of the whole collection, a single string
      // value in the AppAreas column.
      fetch.row(new Object[] { cache.getOnHost(), cache.getRootDir(), cache.getSbinRoot(), cache.getUpdateUser(),
                               cache.getAdminUser(), cache.getAllAppAreas().toString() });
    }
  }
}
