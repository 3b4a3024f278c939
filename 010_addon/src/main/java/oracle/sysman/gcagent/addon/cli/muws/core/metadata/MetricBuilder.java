/*
 * Keeps the metrics a console defines and adds them, with their display and columns, to the
 * target metadata being generated.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.metadata;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.emd.dtd.Metric;
import oracle.sysman.emSDK.emd.dtd.TargetMetadata;
import oracle.sysman.gcagent.addon.cli.muws.util.metadata.MetadataUtil;

public class MetricBuilder
{
  private final List<MetricData> metrics = new ArrayList<MetricData>();
  private TargetMetadata targetMetadata;

  public List<MetricData> getMetrics()
  {
    return metrics;
  }

  void setTargetMetadata(TargetMetadata targetMetadata)
  {
    this.targetMetadata = targetMetadata;
  }

  /** A TABLE metric with the given columns, added to the target metadata. */
  public Metric addMetric(String name, List<MetricColumn> columns)
  {
    Metric metric = new Metric(name, 2);
    metric.setDisplay(MetadataUtil.createDisplay("NLS_METRIC_" + name, name, name));
    metric.setTblDesc(MetadataUtil.createTableDescriptor(columns));
    targetMetadata.addMetric(metric);
    return metric;
  }
}
