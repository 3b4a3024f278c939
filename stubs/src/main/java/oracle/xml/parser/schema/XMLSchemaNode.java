/*
 * Stand-in for the vendor XML parser's schema node: the declarations of one target namespace,
 * giving its global elements and named complex types.
 */
package oracle.xml.parser.schema;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class XMLSchemaNode
{
  private final XMLSchema schema;
  private final String targetNS;
  private final List<Element> roots = new ArrayList<Element>();
  private final Map<Element, XSDNode> nodes = new IdentityHashMap<Element, XSDNode>();

  XMLSchemaNode(XMLSchema schema, String targetNS)
  {
    this.schema = schema;
    this.targetNS = targetNS;
  }

  void addSchema(Element root)
  {
    roots.add(root);
  }

  public XSDNode[] getElementSet()
  {
    return globals("element");
  }

  public XSDNode[] getComplexTypeSet()
  {
    return globals("complexType");
  }

  private XSDNode[] globals(String kind)
  {
    List<XSDNode> list = new ArrayList<XSDNode>();
    for (Element root : roots)
      for (Element decl : XSDNode.children(root))
        if (decl.getLocalName().equals(kind) && decl.getAttribute("name").length() > 0)
          list.add(node(decl));
    return list.toArray(new XSDNode[0]);
  }

  Element findGlobal(String name, String... kinds)
  {
    for (Element root : roots)
      for (Element decl : XSDNode.children(root))
        for (String kind : kinds)
          if (decl.getLocalName().equals(kind) && decl.getAttribute("name").equals(name))
            return decl;
    return null;
  }

  /** The one node object of a declaration of this namespace. */
  XSDNode node(Element decl)
  {
    XSDNode node = nodes.get(decl);
    if (node == null)
    {
      String kind = decl.getLocalName();
      if (kind.equals("element"))
        node = new XSDElement(schema, targetNS, decl);
      else if (kind.equals("complexType"))
        node = new XSDComplexType(schema, targetNS, decl);
      else if (kind.equals("attribute"))
        node = new XSDAttribute(schema, targetNS, decl);
      else
        node = new XSDSimpleType(schema, targetNS, decl.getAttribute("name").length() == 0 ? null : decl.getAttribute("name"), decl);
      nodes.put(decl, node);
    }
    return node;
  }
}
