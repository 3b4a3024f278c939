/*
 * Writes the JavaScript for a bar chart as two script variables, "var options" and "var data",
 * using the builder's horizontal and stacked flags, titles, group names and the LinkedHashMap of
 * series. Within this class, buildDataObject emits the options variable and buildOptionsObject
 * emits the data variable. Both methods cast the builder to MetricBarChartBuilder. Labels are
 * escaped with jsString; series values are written as their toString text. Unlike the area and
 * line charts, the axis titles are written here as single-element arrays.
 */
package oracle.sysman.gcagent.target.interaction.browser;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.metadata.chart.MetricBarChartBuilder;
import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;

public class MetricBarChart<T> extends MetricChart {

    /**
     * Emits "var options". The chart type is "horizontalBar" when isHorizontal() is true and "bar"
     * otherwise, and the stack setting is "on" or "off" from isStacked().
     */
    @Override
    protected void buildDataObject(final MetricChartBuilder metricChartBuilder, final Writer writer) throws IOException {
        final MetricBarChartBuilder<T> metricBarChartBuilder = (MetricBarChartBuilder<T>) metricChartBuilder;
        writer.write("var options = {\n"
                        + " chart: {type: \""
                        + (metricBarChartBuilder.isHorizontal() ? "horizontalBar" : "bar")
                        + "\",\n"
                        + "animationOnDisplay: \"auto\","
                        + "stack: \""
                        + (metricBarChartBuilder.isStacked() ? "on" : "off")
                        + "\"}\n"
                        + "};\n");

    }

    /**
     * Emits "var data" containing title, groups, xAxis, yAxis and series. Because the dataset is a
     * LinkedHashMap, the series appear in insertion order.
     */
    @Override
    protected void buildOptionsObject(final MetricChartBuilder metricChartBuilder, final Writer writer)
            throws IOException {
        final MetricBarChartBuilder<T> metricBarChartBuilder = (MetricBarChartBuilder<T>) metricChartBuilder;

        writer.write("var data = {\n");
        LinkedHashMap<String, List<T>> dataset = metricBarChartBuilder.getBarChartElements();
        int commaCnt = dataset.size();

        writer.write("title: [\"" + jsString(metricBarChartBuilder.getChartTitle()) + "\"],\n");
        writer.write("groups : [");
        final List<String> groupNames = metricBarChartBuilder.getGroupNames(dataset);
        int commaCount = groupNames.size();
        for (String groupName : groupNames) {
            writer.write("\"" + jsString(groupName) + "\"");
            // The comma is written only while items remain after the current one. For example, two
            // groups give "x","y".
            if (--commaCount > 0) {
                writer.write(",");
            }
        }

        writer.write("],\n");

        writer.write("xAxis : [{title: \"" + jsString(metricBarChartBuilder.getXaxisTitle()) + "\"}],\n");
        writer.write("yAxis : [{title: \"" + jsString(metricBarChartBuilder.getYaxisTitle()) + "\"}],\n");
        writer.write("series: [");

        commaCnt = dataset.size();

        // Each entry becomes {name : "<escaped key>", data : [v1,v2,...]}. A comma and a newline
        // follow every series except the last.
        for (Map.Entry<String, List<T>> data : dataset.entrySet()) {
            writer.write("{name : \"" + jsString(data.getKey()) + "\", data : [");

            int numberCommaCount = data.getValue().size();
            for (T n : data.getValue()) {
                writer.write(n.toString());
                if (--numberCommaCount != 0) {
                    writer.write(",");
                }
            }

            writer.write("]}");
            if (--commaCnt != 0) {
                writer.write(",");
            }
            writer.write("\n");
        }
        writer.write("]};\n");
    }

    private static String jsString(final Object value) {
        final String s = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c < 0x20 || c == '"' || c == '\\' || c == '\'' || c == '<' || c == '>' || c == '&' || c == '/'
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
