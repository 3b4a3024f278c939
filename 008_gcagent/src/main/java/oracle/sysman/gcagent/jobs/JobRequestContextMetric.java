/*
 * An internal metric of the job system: the context of the latest job requests (job id, plug-in,
 * target, the substitution values and the environment they ran with), the newest MAX_ENTRIES of
 * them.
 */
package oracle.sysman.gcagent.jobs;

import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;

public class JobRequestContextMetric extends MetricProjection
{
  /**
   * Rows kept at most; the 51st add drops the oldest row, so the metric always shows the newest 50
   * requests.
   */
  private static final int MAX_ENTRIES = 50;

  private static final JobRequestContextMetric instance = new JobRequestContextMetric();

  private final MetricColDefn[] columns =
  { new MetricColDefn("JobID", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
    new MetricColDefn("PluginID", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
    new MetricColDefn("TargetID", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
    new MetricColDefn("Substitutions", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
    new MetricColDefn("Environment", ColTypes.COLTYPES.STRING_TYPE.getInstance()) };

  /**
   * Rows in arrival order, oldest first. add and metricValues both lock on this list, so a fetch
   * never sees it half-changed.
   */
  private final LinkedList<Object[]> entries = new LinkedList<Object[]>();

  public static JobRequestContextMetric getInstance()
  {
    return instance;
  }

  private JobRequestContextMetric()
  {
  }

  public void add(String jobId, String pluginId, TargetID targetId, Map<String, String> substitutions,
                  Map<String, String> env)
  {
    // Copying the maps into TreeMaps makes their text list keys in sorted order, so equal maps
    // give equal strings. Both maps must be non-null, because the TreeMap copy constructor throws
    // on null.
    Object[] row = { jobId, pluginId, targetId == null ? null : targetId.toString(),
                     new TreeMap<String, String>(substitutions).toString(), new TreeMap<String, String>(env).toString() };
    synchronized (entries)
    {
      entries.addLast(row);
      // Each add grows the list by one, so it can hold at most 51 rows here. Removing the first
      // row brings it back to 50.
      if (entries.size() > MAX_ENTRIES)
        entries.removeFirst();
    }
  }

  public String metricName()
  {
    return "JobRequestContext";
  }

  public String metricComment()
  {
    return "Context of the latest job requests";
  }

  public MetricColDefn[] metricColumnNames()
  {
    return columns;
  }

  public void metricValues(FetchWriter fetch)
  {
    synchronized (entries)
    {
      // Rows go out oldest to newest. Each row array is cloned, so changes the fetch makes to it
      // do not reach the kept rows.
      for (Object[] row : entries)
        fetch.row(row.clone());
    }
  }
}
