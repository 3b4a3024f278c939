/*
 * One row of an agent statistic (AgentStat): its column values in the statistic's column order.
 */
package oracle.sysman.gcagent.metadata;

public interface AgentStatRow
{
  Object[] getValues();
}
