/*
 * A ColumnDescriptor element: column name, value type, key flag and its display label.
 */
package oracle.sysman.emSDK.emd.dtd;

public class ColumnDescriptor extends DtdNode
{
  public ColumnDescriptor(String name, String type, boolean isKey, Display display)
  {
    super("ColumnDescriptor");
    setAttribute("NAME", name);
    setAttribute("TYPE", type);
    setAttribute("IS_KEY", isKey ? "TRUE" : "FALSE");
    addChild(display);
  }
}
