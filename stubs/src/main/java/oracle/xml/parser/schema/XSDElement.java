/*
 * Stand-in for the vendor XML parser's element declaration: name, qualified name, type (a
 * reference is followed to the global element), nillable, occurrence and the attributes of its
 * type.
 */
package oracle.xml.parser.schema;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class XSDElement extends XSDNode
{
  XSDElement(XMLSchema schema, String targetNS, Element decl)
  {
    super(schema, targetNS, decl.getAttribute("ref").length() > 0
          ? resolve(decl, decl.getAttribute("ref")).getLocalPart() : decl.getAttribute("name"), decl);
  }

  /** The global element a ref names, or this declaration. */
  private Element declaration()
  {
    if (decl.getAttribute("ref").length() == 0)
      return decl;
    Element global = schema.findGlobal(resolve(decl, decl.getAttribute("ref")), "element");
    return global == null ? decl : global;
  }

  public QName getQName()
  {
    return new QName(targetNS, name);
  }

  public XSDNode getType()
  {
    return typeOf(declaration());
  }

  public boolean isNillable()
  {
    return "true".equals(declaration().getAttribute("nillable"));
  }

  /** unbounded gives Integer.MAX_VALUE; none gives 1. */
  public int getMaxOccurs()
  {
    String maxOccurs = decl.getAttribute("maxOccurs");
    if (maxOccurs.equals("unbounded"))
      return Integer.MAX_VALUE;
    return maxOccurs.length() == 0 ? 1 : Integer.parseInt(maxOccurs);
  }

  public XSDAttribute[] getAttributeDeclarations()
  {
    XSDNode type = getType();
    return type instanceof XSDComplexType ? ((XSDComplexType) type).getAttributeDeclarations() : null;
  }
}
