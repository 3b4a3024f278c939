/*
 * Stand-in for the vendor XML parser's attribute declaration: its name and type.
 */
package oracle.xml.parser.schema;

import org.w3c.dom.Element;

public class XSDAttribute extends XSDNode
{
  XSDAttribute(XMLSchema schema, String targetNS, Element decl)
  {
    super(schema, targetNS, decl.getAttribute("name"), decl);
  }

  public XSDNode getType()
  {
    return typeOf(decl);
  }
}
