/*
 * Root of a metric extension archive descriptor (mea.xml): the archive name and its extensions.
 */
package oracle.sysman.gcagent.addon.cli.muws.util.metadata.mea;

import oracle.sysman.emSDK.emd.dtd.DtdNode;

public class MetricExtensionArchive extends DtdNode
{
  public MetricExtensionArchive()
  {
    super("MetricExtensionArchive");
  }

  public void setName(String name)
  {
    setAttribute("NAME", name);
  }

  public void addMetricExtension(MetricExtension metricExtension)
  {
    addChild(metricExtension);
  }
}
