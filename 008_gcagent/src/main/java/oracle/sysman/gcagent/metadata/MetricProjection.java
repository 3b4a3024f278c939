/*
 * An internal metric of the agent: a named table whose rows a part of the agent produces on demand
 * from its own state, to show how that part is doing.
 */
package oracle.sysman.gcagent.metadata;

public abstract class MetricProjection
{
  public abstract String metricName();

  public abstract String metricComment();

  public abstract MetricColDefn[] metricColumnNames();

  /** Writes the current rows to the writer. */
  public abstract void metricValues(FetchWriter fetch);
}
