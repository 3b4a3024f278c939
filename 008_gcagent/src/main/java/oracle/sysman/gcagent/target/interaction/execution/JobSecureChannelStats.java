/*
 * The authentications of the last job launches over secure channels, newest last, shown as the
 * internal metric "JobSecureChannelStats": authenticator, time taken, outcome and retries.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.util.auth.AuthenticatorStats;

public class JobSecureChannelStats extends MetricProjection
{
  /**
   * Capacity given to the bounded list, so the metric holds at most this many launches.
   */
  private static final int MAX_ENTRIES = 100;
  /**
   * Eager singleton whose constructor registers it as an internal metric when the class is
   * initialized.
   */
  private static final JobSecureChannelStats s_instance = new JobSecureChannelStats();

  /**
   * Holds the stats objects that callers pass in; each row reads their values when the metric is
   * fetched, not when add is called.
   */
  private final BoundedLinkedList<AuthenticatorStats> stats = new BoundedLinkedList<AuthenticatorStats>(MAX_ENTRIES);

  /**
   * Column order must match the row array built in metricValues: authenticator, time, success,
   * retries.
   */
  private final MetricColDefn[] columns =
  {
      new MetricColDefn("Authenticator", COLTYPES.STRING_TYPE.getInstance()),
      new MetricColDefn("AuthTime[ms]", COLTYPES.LONG_TYPE.getInstance()),
      new MetricColDefn("Success", COLTYPES.BOOLEAN_TYPE.getInstance()),
      new MetricColDefn("Retries", COLTYPES.INTEGER_TYPE.getInstance())
  };

  private JobSecureChannelStats()
  {
    InternalMetrics.getInstance().createInternalMetric(this);
  }

  public static JobSecureChannelStats getInstance()
  {
    return s_instance;
  }

  /** Records one launch; null (no stats) is ignored. */
  public void add(AuthenticatorStats stat)
  {
    if (stat == null)
      return;
    // add and metricValues lock the same list, so a fetch never iterates while a launch is being
    // added.
    synchronized (stats)
    {
      stats.add(stat);
    }
  }

  @Override
  public String metricName()
  {
    return "JobSecureChannelStats";
  }

  @Override
  public String metricComment()
  {
    return "Authentication of the last job launches over secure channels";
  }

  @Override
  public MetricColDefn[] metricColumnNames()
  {
    return columns;
  }

  @Override
  public void metricValues(FetchWriter fetch)
  {
    synchronized (stats)
    {
      // One row per recorded launch, in the list's order.
      for (AuthenticatorStats s : stats)
        fetch.row(new Object[] { s.getAuthenticator(), s.getAuthTimeMillis(), s.isSuccess(), s.getRetryCount() });
    }
  }
}
