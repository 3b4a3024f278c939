/*
 * Runs one receivelet for the agent: init with the agent's callbacks, a result factory and an
 * executor; then it hands the receivelet every metric of a target whose metadata names it (with
 * the metric's push descriptor properties, columns and credentials) and keeps the metric's
 * conditions, which the callbacks check pushed data and events against; start comes once the
 * first metrics are in. C is the type the metadata gives conditions in.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.receivelet.Receivelet;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletCallbacks;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;

public class ReceiveletManager<C>
{
  private final String receiveletId;
  private final Receivelet receivelet;
  private final Map<TargetID, Map<String, List<C>>> conditions =
      new ConcurrentHashMap<TargetID, Map<String, List<C>>>();

  ReceiveletManager(String receiveletId, Receivelet receivelet)
  {
    this.receiveletId = receiveletId;
    this.receivelet = receivelet;
  }

  public String getReceiveletId()
  {
    return receiveletId;
  }

  public Receivelet getReceivelet()
  {
    return receivelet;
  }

  private boolean started;

  void init(ReceiveletCallbacks callbacks, Properties properties, Executor executor)
      throws ReceiveletException
  {
    receivelet.init(callbacks, new CollectionFactory(null, null), properties, executor);
  }

  synchronized void start() throws ReceiveletException
  {
    if (!started)
      receivelet.start();
    started = true;
  }

  public void addMetric(TargetID targetId, String metricName, Properties pushProperties,
                        ArrayList<Fetchlet.ColumnDesc> columns, Map<String, Credential> credentials,
                        List<C> metricConditions) throws ReceiveletException
  {
    conditions.computeIfAbsent(targetId, t -> new ConcurrentHashMap<String, List<C>>())
              .put(metricName, metricConditions == null ? Collections.<C>emptyList() : metricConditions);
    receivelet.addMetric(targetId, metricName, pushProperties, columns, credentials);
  }

  public void removeMetric(TargetID targetId, String metricName) throws ReceiveletException
  {
    receivelet.removeMetric(targetId, metricName);
    Map<String, List<C>> metrics = conditions.get(targetId);
    if (metrics != null)
      metrics.remove(metricName);
  }

  public void removeTarget(TargetID targetId) throws ReceiveletException
  {
    receivelet.removeTarget(targetId);
    conditions.remove(targetId);
  }

  /**
   * The conditions of a metric the receivelet reports for; empty when it has none.
   */
  public List<C> getConditions(TargetID targetId, String metricName)
  {
    Map<String, List<C>> metrics = conditions.get(targetId);
    List<C> list = (metrics == null) ? null : metrics.get(metricName);
    return (list == null) ? Collections.<C>emptyList() : list;
  }

  void stop() throws ReceiveletException
  {
    receivelet.deinit();
  }
}
