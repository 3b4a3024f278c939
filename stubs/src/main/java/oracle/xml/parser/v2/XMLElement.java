/*
 * Stand-in for the vendor XML parser's XMLElement: a DOM element over the JDK's element; it
 * also answers namespace prefixes, as the callers pass it to selectNodes as the resolver.
 */
package oracle.xml.parser.v2;

/**
 * The nodes its DOM methods return, such as attribute nodes and the getElementsByTagName results,
 * are the JDK's own and not this parser's node classes, unlike the vendor parser, whose nodes are
 * all its own classes.
 */
public class XMLElement extends XMLNode implements org.w3c.dom.Element, NSResolver
{
  public XMLElement(org.w3c.dom.Element element)
  {
    super(element);
  }

  public String resolveNamespacePrefix(String prefix)
  {
    return node.lookupNamespaceURI(prefix);
  }

  public String getTagName()
  {
    return ((org.w3c.dom.Element) node).getTagName();
  }

  public String getAttribute(String a0)
  {
    return ((org.w3c.dom.Element) node).getAttribute(a0);
  }

  public void setAttribute(String a0, String a1) throws org.w3c.dom.DOMException
  {
    ((org.w3c.dom.Element) node).setAttribute(a0, a1);
  }

  public void removeAttribute(String a0) throws org.w3c.dom.DOMException
  {
    ((org.w3c.dom.Element) node).removeAttribute(a0);
  }

  public org.w3c.dom.Attr getAttributeNode(String a0)
  {
    return ((org.w3c.dom.Element) node).getAttributeNode(a0);
  }

  public org.w3c.dom.Attr setAttributeNode(org.w3c.dom.Attr a0) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Element) node).setAttributeNode(a0);
  }

  public org.w3c.dom.Attr removeAttributeNode(org.w3c.dom.Attr a0) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Element) node).removeAttributeNode(a0);
  }

  public org.w3c.dom.NodeList getElementsByTagName(String a0)
  {
    return ((org.w3c.dom.Element) node).getElementsByTagName(a0);
  }

  public String getAttributeNS(String a0, String a1) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Element) node).getAttributeNS(a0, a1);
  }

  public void setAttributeNS(String a0, String a1, String a2) throws org.w3c.dom.DOMException
  {
    ((org.w3c.dom.Element) node).setAttributeNS(a0, a1, a2);
  }

  public void removeAttributeNS(String a0, String a1) throws org.w3c.dom.DOMException
  {
    ((org.w3c.dom.Element) node).removeAttributeNS(a0, a1);
  }

  public org.w3c.dom.Attr getAttributeNodeNS(String a0, String a1) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Element) node).getAttributeNodeNS(a0, a1);
  }

  public org.w3c.dom.Attr setAttributeNodeNS(org.w3c.dom.Attr a0) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Element) node).setAttributeNodeNS(a0);
  }

  public org.w3c.dom.NodeList getElementsByTagNameNS(String a0, String a1) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Element) node).getElementsByTagNameNS(a0, a1);
  }

  public boolean hasAttribute(String a0)
  {
    return ((org.w3c.dom.Element) node).hasAttribute(a0);
  }

  public boolean hasAttributeNS(String a0, String a1) throws org.w3c.dom.DOMException
  {
    return ((org.w3c.dom.Element) node).hasAttributeNS(a0, a1);
  }

  public org.w3c.dom.TypeInfo getSchemaTypeInfo()
  {
    return ((org.w3c.dom.Element) node).getSchemaTypeInfo();
  }

  public void setIdAttribute(String a0, boolean a1) throws org.w3c.dom.DOMException
  {
    ((org.w3c.dom.Element) node).setIdAttribute(a0, a1);
  }

  public void setIdAttributeNS(String a0, String a1, boolean a2) throws org.w3c.dom.DOMException
  {
    ((org.w3c.dom.Element) node).setIdAttributeNS(a0, a1, a2);
  }

  public void setIdAttributeNode(org.w3c.dom.Attr a0, boolean a1) throws org.w3c.dom.DOMException
  {
    ((org.w3c.dom.Element) node).setIdAttributeNode(a0, a1);
  }
}
