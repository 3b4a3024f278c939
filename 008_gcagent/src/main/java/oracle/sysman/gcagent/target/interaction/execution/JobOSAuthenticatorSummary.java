/*
 * A summary of the authentications of job launches per authenticator, shown as the internal
 * metric "JobOSAuthenticatorSummary": launches, failures, retries and the average time taken.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.Map;
import java.util.TreeMap;

import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.util.auth.AuthenticatorStats;

public class JobOSAuthenticatorSummary extends MetricProjection
{
  /**
   * Eager singleton: initializing the class runs the private constructor, which registers this
   * object with InternalMetrics, so the metric is registered by the one instance that getInstance
   * returns.
   */
  private static final JobOSAuthenticatorSummary s_instance = new JobOSAuthenticatorSummary();

  /**
   * Keyed by authenticator name and kept in name order by the TreeMap, so rows come out sorted;
   * each array holds launches, failures, summed retries and summed auth time in ms, at indices 0
   * to 3.
   */
  private final Map<String, long[]> summary = new TreeMap<String, long[]>();

  private final MetricColDefn[] columns =
  {
      new MetricColDefn("Authenticator", COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("Launches", COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("Failures", COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("Retries", COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("AverageAuthTime[ms]", COLTYPES.DOUBLE_TYPE.getInstance())
  };

  private JobOSAuthenticatorSummary()
  {
    InternalMetrics.getInstance().createInternalMetric(this);
  }

  public static JobOSAuthenticatorSummary getInstance()
  {
    return s_instance;
  }

  /** Adds one launch to its authenticator's totals; null (no stats) is ignored. */
  public void add(AuthenticatorStats stat)
  {
    if (stat == null)
      return;
    synchronized (summary)
    {
      long[] totals = summary.get(stat.getAuthenticator());
      if (totals == null)
      {
        // Four slots, one per total listed on the map; the array is created only when its first
        // launch is counted.
        totals = new long[4];
        summary.put(stat.getAuthenticator(), totals);
      }
      totals[0]++;
      // A launch counts as a failure only when isSuccess is false; it still adds to launches,
      // retries and time.
      if (!stat.isSuccess())
        totals[1]++;
      totals[2] += stat.getRetryCount();
      totals[3] += stat.getAuthTimeMillis();
    }
  }

  @Override
  public String metricName()
  {
    return "JobOSAuthenticatorSummary";
  }

  @Override
  public String metricComment()
  {
    return "Authentication of job launches by authenticator";
  }

  @Override
  public MetricColDefn[] metricColumnNames()
  {
    return columns;
  }

  @Override
  public void metricValues(FetchWriter fetch)
  {
    // add and metricValues lock the same map, so a fetch never reads totals that a launch is
    // halfway through updating.
    synchronized (summary)
    {
      for (Map.Entry<String, long[]> e : summary.entrySet())
      {
        long[] t = e.getValue();
        // Average time is summed time over launches; t[0] is at least 1, because an entry only
        // exists once add has incremented it. The cast makes the division fractional: 3 launches
        // totalling 100 ms give 33.33, not 33.
        fetch.row(new Object[] { e.getKey(), t[0], t[1], t[2], (double) t[3] / t[0] });
      }
    }
  }
}
