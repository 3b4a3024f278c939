/*
 * Builds a bar chart.
 */
package oracle.sysman.gcagent.metadata.chart;

public class MetricBarChartBuilder extends MetricChartBuilder
{
}
