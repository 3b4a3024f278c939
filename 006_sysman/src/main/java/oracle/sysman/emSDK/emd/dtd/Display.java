/*
 * A Display element: the label shown for a metric, column or property, with its message id.
 * A CredentialSet or CredentialSetColumn reads it as a parsed child (its Label as a Label child)
 * and writes it with printXml.
 */
package oracle.sysman.emSDK.emd.dtd;

import java.util.Collections;
import java.util.Map;

import oracle.sysman.common.StringUtils;
import oracle.sysman.emSDK.xml.XmlParseable2;
import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emSDK.xml.XmlPrintable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Display extends DtdNode implements XmlPrintable, XmlParseable2
{
  /** The Label child of a parsed Display: its NLSID and its text. */
  public static class Label extends DtdNode implements XmlParseable2
  {
    public Label()
    {
      super("Label");
    }

    public void init(Attributes atts)
    {
      setAttribute("NLSID", atts.getValue("NLSID"));
    }

    public void characters(char[] ch, int start, int length)
    {
      String text = getText();
      setText((text == null ? "" : text) + new String(ch, start, length));
    }

    public Map childTypes()
    {
      return Collections.emptyMap();
    }

    public void addSubElement(XmlParseable2 child)
        throws SAXException
    {
      throw new SAXException("Cannot add object of type " + child.getClass().getName() + " under Label");
    }
  }

  /** An empty Display, filled by the parser. */
  public Display()
  {
    super("Display");
  }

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

  public void init(Attributes atts)
  {
  }

  public void characters(char[] ch, int start, int length)
  {
  }

  public Map childTypes()
  {
    return Collections.singletonMap("Label", Label.class.getName());
  }

  public void addSubElement(XmlParseable2 child)
      throws SAXException
  {
    if (child instanceof Label)
      setChild((Label) child);
    else
      throw new SAXException("Cannot add object of type " + child.getClass().getName() + " under Display");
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
