/*
 * A metric adapter.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public interface MetricAdapter
{
}
