/*
 * Writes the JavaScript for a line chart. The output is "var options" with the stacking flag, then
 * "var data" with the title, groups, the x and y axes, an optional secondary y axis, and one
 * series per dataset entry. Before writing the data, buildDataObject may add derived regression
 * series to the builder's own dataset map, so they are emitted like any other series. Series are
 * flagged for the secondary axis only when a y2 title exists. Labels are escaped with jsString;
 * numeric values are written with toString.
 */
package oracle.sysman.gcagent.target.interaction.browser;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.common.LinearRegression;
import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;
import oracle.sysman.gcagent.metadata.chart.MetricLineChartBuilder;

public class MetricLineChart<T extends Number> extends MetricChart {

    /**
     * Writes "var options" with type "line" and stack "on" or "off" from isStacked().
     */
    @Override
    protected void buildOptionsObject(final MetricChartBuilder metricChartBuilder, final Writer writer)
            throws IOException {
        final MetricLineChartBuilder<T> metricLineChartBuilder = (MetricLineChartBuilder<T>) metricChartBuilder;

        writer.write("var options = {\n"
                        + " chart: {type: \"line\",\n"
                        + "stack: \""
                        + (metricLineChartBuilder.isStacked() ? "on" : "off")
                        + "\",\n"
                        + "animationOnDisplay: \"auto\"}\n"
                        + "};\n");

    }

    @Override
    protected void buildDataObject(final MetricChartBuilder metricChartBuilder, final Writer writer) throws IOException {
        final MetricLineChartBuilder<T> metricLineChartBuilder = (MetricLineChartBuilder<T>) metricChartBuilder;

        writer.write("var data = {\n");
        Map<String, List<T>> dataset = metricLineChartBuilder.getLineChartElements();
        // For each series the builder marks for linear regression, a fitted series is built;
        // series with fewer than two points are skipped.
        for (Map.Entry<String, List<T>> e : new LinkedHashMap<String, List<T>>(dataset).entrySet()) {
            if (metricLineChartBuilder.linearRegression(e.getKey())) {
                final List<T> values = e.getValue();
                if (values.size() >= 2) {
                    // The values are copied into a Number array because that is the form the
                    // LinearRegression constructor takes.
                    Number[] valueArray = new Number[values.size()];
                    for (int i = 0; i < values.size(); i++) {
                        valueArray[i] = values.get(i);
                    }

                    LinearRegression<Number> lr = new LinearRegression<Number>(valueArray);

                    ArrayList<Number> points = new ArrayList<Number>(valueArray.length);

                    // Evaluates the fitted equation at positions 1 through n, which gives one
                    // fitted point for each original point. For example, three samples produce
                    // three fitted values at x = 1, 2, 3.
                    for (int i = 1; i <= valueArray.length; i++) {
                        points.add(lr.getRegressionEquation(i));
                    }

                    // the regression series holds doubles, stored alongside the original series
                    dataset.put("LinearRegression " + e.getKey(), (List<T>) (List<?>) points);
                }
            }
        }
        // This count is taken after any regression series were added, so it includes them.
        int commaCnt = dataset.size();

        writer.write("title: [\"" + jsString(metricLineChartBuilder.getChartTitle()) + "\"],\n");
        writer.write("groups : [");
        // Group names are computed from the dataset that now includes any regression series.
        final List<String> groupNames = metricLineChartBuilder.getGroupNames(dataset);

        int commaCount = groupNames.size();
        for (String groupName : groupNames) {
            writer.write("\"" + jsString(groupName) + "\"");
            if (--commaCount > 0) {
                writer.write(",");
            }
        }

        writer.write("],\n");

        writer.write("xAxis : {title: \"" + jsString(metricLineChartBuilder.getXaxisTitle()) + "\"},\n");
        writer.write("yAxis : {title: \"" + jsString(metricLineChartBuilder.getYaxisTitle()) + "\"},\n");

        boolean y2 = false;
        // The y2Axis block is written only when a secondary title is set, and the y2 flag records
        // this for the series loop below.
        if (metricLineChartBuilder.getY2axisTitle() != null) {
            writer.write("y2Axis : {title: \"" + jsString(metricLineChartBuilder.getY2axisTitle()) + "\"},\n");
            y2 = true;
        } 

        writer.write("series: [");

        commaCnt = dataset.size();

        for (Map.Entry<String, List<T>> data : dataset.entrySet()) {
            final String key = data.getKey();

            String assignedToY2 = null;
            // A series is moved to the secondary axis only when that axis exists and isDataY2
            // accepts its name. This includes derived names of the form "LinearRegression <key>".
            if (y2 && metricLineChartBuilder.isDataY2(key)) {
                assignedToY2 = ", assignedToY2 : true";
            }
            writer.write("{name : \"" + jsString(data.getKey()) + "\"");
            if (y2 && assignedToY2 != null) {
                writer.write(assignedToY2);
            }
            writer.write(", data : [");

            // The countdown writes commas between values only. For example, values 4, 5 give "data
            // : [4,5]".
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
