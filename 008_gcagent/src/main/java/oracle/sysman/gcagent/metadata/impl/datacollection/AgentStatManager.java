/*
 * Keeps the agent's statistics (AgentStat): each one created is shown as an internal metric.
 * keepStat tells the recorders whether statistics are kept (the agent property
 * _keepAgentStatistics, on unless set to false).
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.sysman.gcagent.metadata.AgentStat;

public class AgentStatManager
{
  private static final AgentStatManager s_instance = new AgentStatManager();

  private final List<AgentStat<?>> statistics = new CopyOnWriteArrayList<AgentStat<?>>();

  public static AgentStatManager getInstance()
  {
    return s_instance;
  }

  public boolean keepStat()
  {
    return !"false".equalsIgnoreCase(System.getProperty("_keepAgentStatistics"));
  }

  public void createStatistic(AgentStat<?> stat)
  {
    statistics.add(stat);
    InternalMetrics.getInstance().createInternalMetric(stat);
  }

  public List<AgentStat<?>> getStatistics()
  {
    return statistics;
  }
}
