/*
 * Root of a target type's metadata document: the type, its version, the metrics, the instance
 * properties a target of the type needs and the credential sets its metrics use.
 */
package oracle.sysman.emSDK.emd.dtd;

public class TargetMetadata extends DtdNode
{
  public TargetMetadata(String targetType, String version)
  {
    this("TargetMetadata", targetType, version);
  }

  protected TargetMetadata(String tag, String targetType, String version)
  {
    super(tag);
    setAttribute("META_VER", version);
    setAttribute("TYPE", targetType);
  }

  public void addMetric(Metric metric)
  {
    addChild(metric);
  }
}
