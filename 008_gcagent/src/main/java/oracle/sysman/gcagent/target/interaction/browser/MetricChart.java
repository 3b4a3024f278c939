/*
 * A chart of an agent metric on the agent's browser pages, drawn by the page's chart script from
 * two objects that the kinds of chart write from their MetricChartBuilder: the options object and
 * the data object.
 */
package oracle.sysman.gcagent.target.interaction.browser;

import java.io.IOException;
import java.io.Writer;

import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;

public abstract class MetricChart
{
  protected abstract void buildOptionsObject(MetricChartBuilder metricChartBuilder, Writer writer) throws IOException;

  protected abstract void buildDataObject(MetricChartBuilder metricChartBuilder, Writer writer) throws IOException;
}
