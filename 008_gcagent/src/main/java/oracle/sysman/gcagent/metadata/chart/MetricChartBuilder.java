/*
 * Builds a chart of metric values.
 */
package oracle.sysman.gcagent.metadata.chart;

public abstract class MetricChartBuilder
{
}
