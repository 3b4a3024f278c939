/*
 * Metadata document of a metric extension: the extension name, its version and the target type it
 * extends, with the extension's metrics.
 */
package oracle.sysman.emSDK.emd.dtd;

public class TargetMetadataExt extends TargetMetadata
{
  public TargetMetadataExt(String name, String version, String targetType)
  {
    super("TargetMetadataExt", targetType, version);
    setAttribute("EXT_NAME", name);
  }
}
