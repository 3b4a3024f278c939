/*
 * Collection document of a metric extension: its name, version and target type with the
 * extension's collection items.
 */
package oracle.sysman.emSDK.emd.dtd;

public class TargetCollectionExt extends TargetCollection
{
  public TargetCollectionExt(String name, String version, String targetType)
  {
    super("TargetCollectionExt", targetType);
    setAttribute("EXT_NAME", name);
    setAttribute("VERSION", version);
  }
}
