/*
 * Builds a pie chart.
 */
package oracle.sysman.gcagent.metadata.chart;

public class MetricPieChartBuilder extends MetricChartBuilder
{
}
