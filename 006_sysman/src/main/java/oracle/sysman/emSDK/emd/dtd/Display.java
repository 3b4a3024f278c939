/*
 * A Display element: the label shown for a metric, column or property, with its message id.
 * A CredentialSet or CredentialSetColumn writes it with printXml.
 */
package oracle.sysman.emSDK.emd.dtd;

import oracle.sysman.common.StringUtils;
import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emSDK.xml.XmlPrintable;

public class Display extends DtdNode implements XmlPrintable
{
  public Display(String nlsid, String label)
  {
    super("Display");
    DtdNode labelNode = new DtdNode("Label");
    labelNode.setAttribute("NLSID", nlsid);
    labelNode.setText(label);
    addChild(labelNode);
  }

  private DtdNode getLabel()
  {
    for (DtdNode child : getChildren())
      if (child.getTagName().equals("Label"))
        return child;
    return null;
  }

  public String getLabelContents()
  {
    DtdNode label = getLabel();
    return (label == null) ? null : label.getText();
  }

  public String getLabelNLSID()
  {
    DtdNode label = getLabel();
    return (label == null) ? null : label.getAttribute("NLSID");
  }

  public void printXml(XmlPrintWriter pw)
  {
    pw.print("<Display>\n<Label");
    pw.printAttr("NLSID", getLabelNLSID());
    pw.print('>');
    String contents = getLabelContents();
    if (contents != null)
      pw.print(StringUtils.xmlEncode(contents));
    pw.endTag("Label");
    pw.endTag("Display");
  }
}
