/*
 * Stand-in for the vendor XML parser's simple type: a built-in type, a declared simple type, or a
 * type of another schema that is only known by name.
 */
package oracle.xml.parser.schema;

import org.w3c.dom.Element;

public class XSDSimpleType extends XSDNode
{
  XSDSimpleType(XMLSchema schema, String targetNS, String name, Element decl)
  {
    super(schema, targetNS, name, decl);
  }
}
