/*
 * A Display element: the label shown for a metric, column or property, with its message id.
 */
package oracle.sysman.emSDK.emd.dtd;

public class Display extends DtdNode
{
  public Display(String nlsid, String label)
  {
    super("Display");
    DtdNode labelNode = new DtdNode("Label");
    labelNode.setAttribute("NLSID", nlsid);
    labelNode.setText(label);
    addChild(labelNode);
  }
}
