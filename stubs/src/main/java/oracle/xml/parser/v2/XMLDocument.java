/*
 * Stand-in for the vendor XML parser's XMLDocument: a DOM document over the JDK's document,
 * whose root element comes back as an XMLElement.
 */
package oracle.xml.parser.v2;

public class XMLDocument extends XMLNode implements org.w3c.dom.Document
{
  public XMLDocument(org.w3c.dom.Document document)
  {
    super(document);
  }

  /**
   * Each call wraps the root in a new XMLElement, so two calls give objects that differ under ==
   * and equals, unlike the vendor parser, which hands back the same element; isSameNode still
   * matches them, as it compares the wrapped nodes.
   */
  public org.w3c.dom.Element getDocumentElement()
  {
    org.w3c.dom.Element root = ((org.w3c.dom.Document) node).getDocumentElement();
    return (root == null) ? null : new XMLElement(root);
  }

  public org.w3c.dom.DocumentType getDoctype()
  {
    return ((org.w3c.dom.Document) node).getDoctype();
  }

  public org.w3c.dom.DOMImplementation getImplementation()
  {
    return ((org.w3c.dom.Document) node).getImplementation();
  }

  /**
   * Gives the JDK's element, not an XMLElement as the vendor document does, so selectNodes and the
   * other vendor methods are not on the result; the same holds for createElementNS.
   */
  public org.w3c.dom.Element createElement(String a0) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Document) node).createElement(a0);
  }

  public org.w3c.dom.DocumentFragment createDocumentFragment()
  {
    return ((org.w3c.dom.Document) node).createDocumentFragment();
  }

  public org.w3c.dom.Text createTextNode(String a0)
  {
    return ((org.w3c.dom.Document) node).createTextNode(a0);
  }

  public org.w3c.dom.Comment createComment(String a0)
  {
    return ((org.w3c.dom.Document) node).createComment(a0);
  }

  public org.w3c.dom.CDATASection createCDATASection(String a0) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Document) node).createCDATASection(a0);
  }

  public org.w3c.dom.ProcessingInstruction createProcessingInstruction(String a0, String a1) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Document) node).createProcessingInstruction(a0, a1);
  }

  public org.w3c.dom.Attr createAttribute(String a0) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Document) node).createAttribute(a0);
  }

  public org.w3c.dom.EntityReference createEntityReference(String a0) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Document) node).createEntityReference(a0);
  }

  public org.w3c.dom.NodeList getElementsByTagName(String a0)
  {
    return ((org.w3c.dom.Document) node).getElementsByTagName(a0);
  }

  public org.w3c.dom.Node importNode(org.w3c.dom.Node a0, boolean a1) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Document) node).importNode(XMLNode.unwrap(a0), a1);
  }

  public org.w3c.dom.Element createElementNS(String a0, String a1) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Document) node).createElementNS(a0, a1);
  }

  public org.w3c.dom.Attr createAttributeNS(String a0, String a1) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Document) node).createAttributeNS(a0, a1);
  }

  public org.w3c.dom.NodeList getElementsByTagNameNS(String a0, String a1)
  {
    return ((org.w3c.dom.Document) node).getElementsByTagNameNS(a0, a1);
  }

  public org.w3c.dom.Element getElementById(String a0)
  {
    return ((org.w3c.dom.Document) node).getElementById(a0);
  }

  public String getInputEncoding()
  {
    return ((org.w3c.dom.Document) node).getInputEncoding();
  }

  public String getXmlEncoding()
  {
    return ((org.w3c.dom.Document) node).getXmlEncoding();
  }

  public boolean getXmlStandalone()
  {
    return ((org.w3c.dom.Document) node).getXmlStandalone();
  }

  public void setXmlStandalone(boolean a0) throws org.w3c.dom.DOMException
  {
    ((org.w3c.dom.Document) node).setXmlStandalone(a0);
  }

  public String getXmlVersion()
  {
    return ((org.w3c.dom.Document) node).getXmlVersion();
  }

  public void setXmlVersion(String a0) throws org.w3c.dom.DOMException
  {
    ((org.w3c.dom.Document) node).setXmlVersion(a0);
  }

  public boolean getStrictErrorChecking()
  {
    return ((org.w3c.dom.Document) node).getStrictErrorChecking();
  }

  public void setStrictErrorChecking(boolean a0)
  {
    ((org.w3c.dom.Document) node).setStrictErrorChecking(a0);
  }

  public String getDocumentURI()
  {
    return ((org.w3c.dom.Document) node).getDocumentURI();
  }

  public void setDocumentURI(String a0)
  {
    ((org.w3c.dom.Document) node).setDocumentURI(a0);
  }

  public org.w3c.dom.Node adoptNode(org.w3c.dom.Node a0) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Document) node).adoptNode(XMLNode.unwrap(a0));
  }

  public org.w3c.dom.DOMConfiguration getDomConfig()
  {
    return ((org.w3c.dom.Document) node).getDomConfig();
  }

  public void normalizeDocument()
  {
    ((org.w3c.dom.Document) node).normalizeDocument();
  }

  public org.w3c.dom.Node renameNode(org.w3c.dom.Node a0, String a1, String a2) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Document) node).renameNode(XMLNode.unwrap(a0), a1, a2);
  }
}
