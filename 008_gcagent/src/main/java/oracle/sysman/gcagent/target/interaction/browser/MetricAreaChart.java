/*
 * Writes the JavaScript for an area chart as two script variables to a Writer: an options object
 * built from the builder's stacking flag, and a data object holding the title, group names, axis
 * titles and one series per dataset entry. Both methods cast the generic builder to
 * MetricAreaChartBuilder, so they must only be given one. Every label passes through jsString
 * before it is placed inside double quotes. Data values are written with toString and are not
 * escaped.
 */
package oracle.sysman.gcagent.target.interaction.browser;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.metadata.chart.MetricAreaChartBuilder;
import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;

public class MetricAreaChart<T> extends MetricChart {

    /**
     * Writes "var options" with type "area"; isStacked() selects "on" or "off" for the stack
     * setting.
     */
    @Override
    protected void buildOptionsObject(final MetricChartBuilder metricChartBuilder, final Writer writer)
            throws IOException {
        final MetricAreaChartBuilder<T> metricAreaChartBuilder = (MetricAreaChartBuilder<T>) metricChartBuilder;
        writer.write("var options = {\n"
                        + " chart: {type: \"area\",\n"
                        + "stack: \""
                        + (metricAreaChartBuilder.isStacked() ? "on" : "off")
                        + "\",\n"
                        + "animationOnDisplay: \"auto\"}\n"
                        + "};\n");

    }

    /**
     * Emits "var data = {title, groups, xAxis, yAxis, series}". Each map entry becomes a {name,
     * data} series, in the map's iteration order.
     */
    @Override
    protected void buildDataObject(final MetricChartBuilder metricChartBuilder, final Writer writer) throws IOException {
        final MetricAreaChartBuilder<T> metricAreaChartBuilder = (MetricAreaChartBuilder<T>) metricChartBuilder;

        writer.write("var data = {\n");
        Map<String, List<T>> dataset = metricAreaChartBuilder.getAreaChartElements();
        int commaCnt = dataset.size();

        writer.write("title: [\"" + jsString(metricAreaChartBuilder.getChartTitle()) + "\"],\n");
        writer.write("groups : [");
        // Group names come from the builder's view of the same dataset, so groups and series stay
        // consistent with each other.
        final List<String> groupNames = metricAreaChartBuilder.getGroupNames(dataset);

        int commaCount = groupNames.size();
        for (String groupName : groupNames) {
            writer.write("\"" + jsString(groupName) + "\"");
            // The countdown places commas only between items. For groups a, b, c the count runs 2,
            // 1, 0, which gives "a","b","c" with no trailing comma. An empty list writes "[]".
            if (--commaCount > 0) {
                writer.write(",");
            }
        }

        writer.write("],\n");

        writer.write("xAxis : {title: \"" + jsString(metricAreaChartBuilder.getXaxisTitle()) + "\"},\n");
        writer.write("yAxis : {title: \"" + jsString(metricAreaChartBuilder.getYaxisTitle()) + "\"},\n");
        writer.write("series: [");

        commaCnt = dataset.size();

        for (Map.Entry<String, List<T>> data : dataset.entrySet()) {
            writer.write("{name : \"" + jsString(data.getKey()) + "\", data : [");

            int numberCommaCount = data.getValue().size();
            for (T n : data.getValue()) {
                writer.write(n.toString());
                // Uses the same countdown per series. An empty value list yields "data : []".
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

    /**
     * Turns any value into text that is safe inside a double-quoted JavaScript literal. A null
     * becomes "null" through String.valueOf.
     */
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
