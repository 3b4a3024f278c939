/*
 * A metric adapter of a plug-in: what the plug-in declares about a fetchlet it runs.
 */
package oracle.sysman.emSDK.agent.metricadapter;

public interface MetricAdapter
{
  FetchletDesc getFetchletDesc();
}
