/*
 * Stand-in for the vendor XML parser's XMLNode: a DOM node that hands every call on to the JDK's
 * DOM node it wraps, and adds the vendor's XPath selection (selectNodes, selectSingleNode,
 * valueOf) over javax.xml.xpath. The vendor parser sets no limit on the operators of an XPath
 * expression; the JDK's default is 100, so it is lifted unless the JVM is given one.
 */
package oracle.xml.parser.v2;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

public class XMLNode implements org.w3c.dom.Node
{
  protected final org.w3c.dom.Node node;

  static
  {
    if (System.getProperty("jdk.xml.xpathExprOpLimit") == null)
      System.setProperty("jdk.xml.xpathExprOpLimit", "0");
  }

  protected XMLNode(org.w3c.dom.Node node)
  {
    this.node = node;
  }

  /** The JDK node under a wrapper, so wrapped and plain nodes can be mixed in DOM calls. */
  static org.w3c.dom.Node unwrap(org.w3c.dom.Node n)
  {
    return (n instanceof XMLNode) ? ((XMLNode) n).node : n;
  }

  /**
   * The resolver goes no further than evaluate, which gives the XPath no namespace context, so it
   * resolves no prefix in the expression; the vendor parser resolves such prefixes through the
   * NSResolver it is given.
   */
  public NodeList selectNodes(String xpath, NSResolver resolver) throws XSLException
  {
    return (NodeList) evaluate(xpath, resolver, XPathConstants.NODESET);
  }

  public NodeList selectNodes(String xpath) throws XSLException
  {
    return selectNodes(xpath, null);
  }

  public org.w3c.dom.Node selectSingleNode(String xpath) throws XSLException
  {
    return (org.w3c.dom.Node) evaluate(xpath, null, XPathConstants.NODE);
  }

  public String valueOf(String xpath) throws XSLException
  {
    return (String) evaluate(xpath, null, XPathConstants.STRING);
  }

  private Object evaluate(String xpath, NSResolver resolver, javax.xml.namespace.QName type)
          throws XSLException
  {
    XPath xp = XPathFactory.newInstance().newXPath();
    try
    {
      return xp.evaluate(xpath, node, type);
    }
    catch (XPathExpressionException ex)
    {
      throw new XSLException(ex.getMessage());
    }
  }

  public String getNodeName()
  {
    return node.getNodeName();
  }

  public String getNodeValue() throws org.w3c.dom.DOMException
  {
    return node.getNodeValue();
  }

  public void setNodeValue(String a0) throws org.w3c.dom.DOMException
  {
    node.setNodeValue(a0);
  }

  public short getNodeType()
  {
    return node.getNodeType();
  }

  /**
   * Navigation hands back the JDK's node unwrapped, here and in the child, sibling, clone and
   * XPath methods, so a cast of the result to XMLNode or XMLElement fails, whereas in the vendor
   * parser the nodes of its documents are its own node classes.
   */
  public org.w3c.dom.Node getParentNode()
  {
    return node.getParentNode();
  }

  public org.w3c.dom.NodeList getChildNodes()
  {
    return node.getChildNodes();
  }

  public org.w3c.dom.Node getFirstChild()
  {
    return node.getFirstChild();
  }

  public org.w3c.dom.Node getLastChild()
  {
    return node.getLastChild();
  }

  public org.w3c.dom.Node getPreviousSibling()
  {
    return node.getPreviousSibling();
  }

  public org.w3c.dom.Node getNextSibling()
  {
    return node.getNextSibling();
  }

  public org.w3c.dom.NamedNodeMap getAttributes()
  {
    return node.getAttributes();
  }

  public org.w3c.dom.Document getOwnerDocument()
  {
    return node.getOwnerDocument();
  }

  public org.w3c.dom.Node insertBefore(org.w3c.dom.Node a0, org.w3c.dom.Node a1) throws org.w3c.dom.DOMException
  {
    return node.insertBefore(XMLNode.unwrap(a0), XMLNode.unwrap(a1));
  }

  public org.w3c.dom.Node replaceChild(org.w3c.dom.Node a0, org.w3c.dom.Node a1) throws org.w3c.dom.DOMException
  {
    return node.replaceChild(XMLNode.unwrap(a0), XMLNode.unwrap(a1));
  }

  public org.w3c.dom.Node removeChild(org.w3c.dom.Node a0) throws org.w3c.dom.DOMException
  {
    return node.removeChild(XMLNode.unwrap(a0));
  }

  public org.w3c.dom.Node appendChild(org.w3c.dom.Node a0) throws org.w3c.dom.DOMException
  {
    return node.appendChild(XMLNode.unwrap(a0));
  }

  public boolean hasChildNodes()
  {
    return node.hasChildNodes();
  }

  public org.w3c.dom.Node cloneNode(boolean a0)
  {
    return node.cloneNode(a0);
  }

  public void normalize()
  {
    node.normalize();
  }

  public boolean isSupported(String a0, String a1)
  {
    return node.isSupported(a0, a1);
  }

  public String getNamespaceURI()
  {
    return node.getNamespaceURI();
  }

  public String getPrefix()
  {
    return node.getPrefix();
  }

  public void setPrefix(String a0) throws org.w3c.dom.DOMException
  {
    node.setPrefix(a0);
  }

  public String getLocalName()
  {
    return node.getLocalName();
  }

  public boolean hasAttributes()
  {
    return node.hasAttributes();
  }

  public String getBaseURI()
  {
    return node.getBaseURI();
  }

  public short compareDocumentPosition(org.w3c.dom.Node a0) throws org.w3c.dom.DOMException
  {
    return node.compareDocumentPosition(XMLNode.unwrap(a0));
  }

  public String getTextContent() throws org.w3c.dom.DOMException
  {
    return node.getTextContent();
  }

  public void setTextContent(String a0) throws org.w3c.dom.DOMException
  {
    node.setTextContent(a0);
  }

  public boolean isSameNode(org.w3c.dom.Node a0)
  {
    return node.isSameNode(XMLNode.unwrap(a0));
  }

  public String lookupPrefix(String a0)
  {
    return node.lookupPrefix(a0);
  }

  public boolean isDefaultNamespace(String a0)
  {
    return node.isDefaultNamespace(a0);
  }

  public String lookupNamespaceURI(String a0)
  {
    return node.lookupNamespaceURI(a0);
  }

  public boolean isEqualNode(org.w3c.dom.Node a0)
  {
    return node.isEqualNode(XMLNode.unwrap(a0));
  }

  public Object getFeature(String a0, String a1)
  {
    return node.getFeature(a0, a1);
  }

  public Object setUserData(String a0, Object a1, org.w3c.dom.UserDataHandler a2)
  {
    return node.setUserData(a0, a1, a2);
  }

  public Object getUserData(String a0)
  {
    return node.getUserData(a0);
  }
}
