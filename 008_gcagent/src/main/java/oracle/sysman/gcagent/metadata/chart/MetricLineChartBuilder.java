/*
 * Builds a line chart.
 */
package oracle.sysman.gcagent.metadata.chart;

public class MetricLineChartBuilder extends MetricChartBuilder
{
}
