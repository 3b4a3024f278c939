/*
 * The agent's internal metrics: metric projections that parts of the agent create to show their
 * own state, kept by metric name.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.gcagent.metadata.MetricProjection;

public class InternalMetrics
{
  private static final InternalMetrics s_instance = new InternalMetrics();

  private final Map<String, MetricProjection> metrics = new ConcurrentHashMap<String, MetricProjection>();

  public static InternalMetrics getInstance()
  {
    return s_instance;
  }

  /** Adds the metric; a metric of the same name is replaced. */
  public void createInternalMetric(MetricProjection metric)
  {
    s_instance.metrics.put(metric.metricName(), metric);
  }

  /** The internal metric of the name, or null. */
  public static MetricProjection getMetricDefn(String metricName)
  {
    return s_instance.metrics.get(metricName);
  }
}
