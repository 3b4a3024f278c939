/*
 * Stand-in for the vendor XML parser's schema component: a declaration or type with its name and
 * target namespace, over the DOM of the schema document.
 */
package oracle.xml.parser.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSDNode
{
  protected final XMLSchema schema;
  protected final String targetNS;
  protected final String name;
  protected final Element decl;

  XSDNode(XMLSchema schema, String targetNS, String name, Element decl)
  {
    this.schema = schema;
    this.targetNS = targetNS;
    this.name = name;
    this.decl = decl;
  }

  public String getName()
  {
    return name;
  }

  public String getTargetNS()
  {
    return targetNS;
  }

  /** The local name this component refers to: its base type, or its own name. */
  public String getRefLocalname()
  {
    return name;
  }

  public boolean isBuiltInDataType()
  {
    return XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(targetNS);
  }

  /** The type a prefixed name refers to: built-in, declared complex or simple, or an opaque simple type. */
  XSDNode resolveType(String prefixedName)
  {
    QName type = resolve(decl, prefixedName);
    Element found = schema.findGlobal(type, "complexType", "simpleType");
    if (found != null)
      return schema.getNode(type.getNamespaceURI()).node(found);
    return new XSDSimpleType(schema, type.getNamespaceURI(), type.getLocalPart(), null);
  }

  /** The declaration of the element or attribute's own type: by name, inline, or anyType. */
  XSDNode typeOf(Element declaration)
  {
    String type = declaration.getAttribute("type");
    if (type.length() > 0)
      return resolveType(type);
    for (Element child : children(declaration))
      if (child.getLocalName().equals("complexType") || child.getLocalName().equals("simpleType"))
        return schema.getNode(targetNS).node(child);
    return new XSDSimpleType(schema, XMLConstants.W3C_XML_SCHEMA_NS_URI, "anyType", null);
  }

  static QName resolve(Element context, String prefixedName)
  {
    int colon = prefixedName.indexOf(':');
    String prefix = colon < 0 ? null : prefixedName.substring(0, colon);
    String namespace = context.lookupNamespaceURI(prefix);
    return new QName(namespace == null ? "" : namespace, prefixedName.substring(colon + 1));
  }

  static List<Element> children(Element parent)
  {
    List<Element> list = new ArrayList<Element>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
      if (node instanceof Element && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(node.getNamespaceURI()))
        list.add((Element) node);
    return list;
  }
}
