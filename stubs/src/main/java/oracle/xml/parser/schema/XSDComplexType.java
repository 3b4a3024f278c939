/*
 * Stand-in for the vendor XML parser's complex type: the elements of its content model (through
 * sequences, choices, alls and the base it extends), its attributes, how it derives from a base,
 * and the model group it refers to.
 */
package oracle.xml.parser.schema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class XSDComplexType extends XSDNode
{
  XSDComplexType(XMLSchema schema, String targetNS, Element decl)
  {
    super(schema, targetNS, decl.getAttribute("name").length() == 0 ? null : decl.getAttribute("name"), decl);
  }

  /** The complexContent or simpleContent derivation, null when there is none. */
  private Element derivation()
  {
    for (Element content : children(decl))
      if (content.getLocalName().endsWith("Content"))
        for (Element derivation : children(content))
          if (derivation.getLocalName().equals("restriction") || derivation.getLocalName().equals("extension"))
            return derivation;
    return null;
  }

  /** Null when the content model has no elements. */
  public XSDNode[] getElementSet()
  {
    List<XSDNode> elements = new ArrayList<XSDNode>();
    Element derivation = derivation();
    if (derivation != null && derivation.getLocalName().equals("extension"))
    {
      XSDNode base = resolveType(derivation.getAttribute("base"));
      if (base instanceof XSDComplexType && ((XSDComplexType) base).getElementSet() != null)
        for (XSDNode element : ((XSDComplexType) base).getElementSet())
          elements.add(element);
    }
    collect(derivation != null ? derivation : decl, "element", elements);
    return elements.isEmpty() ? null : elements.toArray(new XSDNode[0]);
  }

  public XSDAttribute[] getAttributeDeclarations()
  {
    List<XSDNode> attributes = new ArrayList<XSDNode>();
    Element derivation = derivation();
    collect(derivation != null ? derivation : decl, "attribute", attributes);
    return attributes.toArray(new XSDAttribute[0]);
  }

  /** "restriction" or "extension", "" when the type does not derive. */
  public String getDerivedMethod()
  {
    Element derivation = derivation();
    return derivation == null ? "" : derivation.getLocalName();
  }

  @Override
  public String getRefLocalname()
  {
    Element derivation = derivation();
    return derivation == null ? name : resolve(derivation, derivation.getAttribute("base")).getLocalPart();
  }

  /** The model group the content refers to, null when it refers to none. */
  public XSDGroup getGroup()
  {
    for (Element child : children(decl))
      if (child.getLocalName().equals("group") && child.getAttribute("ref").length() > 0)
      {
        Element group = schema.findGlobal(resolve(child, child.getAttribute("ref")), "group");
        if (group != null)
        {
          List<XSDNode> elements = new ArrayList<XSDNode>();
          collect(group, "element", elements);
          return new XSDGroup(elements);
        }
      }
    return null;
  }

  /** Declarations of that kind in the particle, through nested model groups. */
  private void collect(Element particle, String kind, List<XSDNode> found)
  {
    for (Element child : children(particle))
    {
      String local = child.getLocalName();
      if (local.equals(kind))
        found.add(schema.getNode(targetNS).node(child));
      else if (local.equals("sequence") || local.equals("choice") || local.equals("all"))
        collect(child, kind, found);
    }
  }
}
