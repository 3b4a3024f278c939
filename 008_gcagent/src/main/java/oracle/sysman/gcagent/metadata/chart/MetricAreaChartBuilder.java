/*
 * Builds an area chart.
 */
package oracle.sysman.gcagent.metadata.chart;

public class MetricAreaChartBuilder extends MetricChartBuilder
{
}
