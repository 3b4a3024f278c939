/*
 * Lists the values a metric column can take from a message element: walks the element's schema
 * declaration (nested sequences, choices, named and inline types, attributes, element refs) and
 * gives each simple value as "path <type>". For XML the path is an XPath from the root element
 * with a prefix per namespace (see getNamespaces); for JSON it is a JSONPath below the root,
 * repeated elements marked [*]. A message without a declaration offers the whole body.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.metadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * getXPathList starts at the prototype declaration. walk resolves an element's type, walkType ends
 * simple types as leaves and hands complex ones to walkContent, and walkContent recurses into
 * attributes, child elements, extensions and compositors. step assigns namespace prefixes into the
 * shared namespaces map as paths are built, so getNamespaces is complete only after getXPathList
 * has run. typesSeen holds the named types and referenced elements on the current path, which
 * stops recursive schemas from looping.
 */
public class MessageElementXPathBuilder
{
  private final QName elementQName;
  private final Element prototype;
  private final boolean json;
  /** Namespace URI to prefix, in the order first used. */
  private final Map<String, String> namespaces = new LinkedHashMap<String, String>();

  public MessageElementXPathBuilder(QName elementQName, Element prototype, boolean json)
  {
    this.elementQName = elementQName;
    this.prototype = prototype;
    this.json = json;
  }

  public ArrayList<String> getXPathList()
  {
    ArrayList<String> list = new ArrayList<String>();
    // With no declaration the whole body is offered as a single string value.
    if (prototype == null)
    {
      list.add("#MessageBody <string>");
      return list;
    }
    // JSON paths start at $ without the root element's name, while XML paths start with the root's
    // prefixed name, for example /ns0:Status for a namespaced root.
    String root = json ? "$" : "/" + step(elementQName.getNamespaceURI(), elementQName.getLocalPart());
    walk(prototype, root, new HashSet<String>(), list);
    return list;
  }

  /** The namespaces of the XPaths listed, by URI, with the prefix each was given. */
  public Map<String, String> getNamespaces()
  {
    return namespaces;
  }

  private void walk(Element decl, String path, Set<String> typesSeen, ArrayList<String> list)
  {
    // getAttribute gives an empty string when the attribute is absent, so the length decides
    // whether the declaration names a type.
    String type = decl.getAttribute("type");
    if (type.length() > 0)
    {
      QName typeName = resolve(decl, type);
      // A built-in schema type ends the branch as a leaf, so xs:int gives "path <int>".
      if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(typeName.getNamespaceURI()))
      {
        list.add(path + " <" + typeName.getLocalPart() + ">");
        return;
      }
      // Only top-level declarations of the same schema are searched, matched by local name alone;
      // an unresolved type adds nothing.
      Element typeDecl = global(decl, typeName.getLocalPart(), "complexType", "simpleType");
      // add fails when the type already lies on the current path, which ends recursion into a
      // self-referencing type.
      if (typeDecl == null || !typesSeen.add(typeName.getLocalPart()))
        return;
      walkType(typeDecl, path, typesSeen, list);
      // Removing the type after its walk lets it appear again on sibling branches; only its own
      // descendants are blocked.
      typesSeen.remove(typeName.getLocalPart());
      return;
    }
    // For an anonymous inline type, the first complexType or simpleType child is used.
    for (Element typeDecl : schemaChildren(decl))
      if (typeDecl.getLocalName().equals("complexType") || typeDecl.getLocalName().equals("simpleType"))
      {
        walkType(typeDecl, path, typesSeen, list);
        return;
      }
    // A declaration with neither a type attribute nor an inline type becomes a string leaf.
    list.add(path + " <string>");
  }

  private void walkType(Element typeDecl, String path, Set<String> typesSeen, ArrayList<String> list)
  {
    if (typeDecl.getLocalName().equals("simpleType"))
    {
      for (Element restriction : schemaChildren(typeDecl))
        if (restriction.getLocalName().equals("restriction"))
        {
          // The restriction base names the leaf type, so base xs:decimal gives "<decimal>"; a
          // simple type without a restriction falls back to string.
          list.add(path + " <" + resolve(restriction, restriction.getAttribute("base")).getLocalPart() + ">");
          return;
        }
      list.add(path + " <string>");
      return;
    }
    walkContent(typeDecl, path, typesSeen, list);
  }

  /** Attributes and child elements of a complex type, through its groups and extensions. */
  private void walkContent(Element content, String path, Set<String> typesSeen, ArrayList<String> list)
  {
    // Children other than attribute, element, extension and annotation, such as sequence, choice
    // or complexContent, are descended with the same path, so they add no path steps.
    for (Element child : schemaChildren(content))
    {
      String kind = child.getLocalName();
      if (kind.equals("attribute"))
      {
        String name = child.getAttribute("name");
        String type = child.getAttribute("type");
        String typeName = type.length() == 0 ? "string" : resolve(child, type).getLocalPart();
        // An XML attribute becomes /@name, and in JSON it is a plain .name member.
        list.add(path + (json ? "." + name : "/@" + name) + " <" + typeName + ">");
      }
      else if (kind.equals("element"))
      {
        Element decl = child;
        String name = child.getAttribute("name");
        // A local element takes the schema's targetNamespace only under
        // elementFormDefault="qualified"; otherwise its step has no prefix.
        boolean qualified = "qualified".equals(schemaOf(child).getAttribute("elementFormDefault"));
        String namespace = qualified ? schemaOf(child).getAttribute("targetNamespace") : "";
        String refKey = null;
        // A ref uses the global element's own name and namespace, and a missing target skips the
        // child. The element: key blocks a reference that leads back to itself.
        if (child.getAttribute("ref").length() > 0)
        {
          QName ref = resolve(child, child.getAttribute("ref"));
          decl = global(child, ref.getLocalPart(), "element");
          if (decl == null || !typesSeen.add("element:" + ref.getLocalPart()))
            continue;
          refKey = "element:" + ref.getLocalPart();
          name = ref.getLocalPart();
          namespace = ref.getNamespaceURI();
        }
        String maxOccurs = child.getAttribute("maxOccurs");
        // maxOccurs of "unbounded" or a number above 1, such as 5, counts as repeated, while 1 or
        // an absent value does not; only JSON paths show repetition, as [*].
        boolean repeated = maxOccurs.equals("unbounded") || (maxOccurs.matches("\\d+") && Integer.parseInt(maxOccurs) > 1);
        String childPath = json ? path + "." + name + (repeated ? "[*]" : "") : path + "/" + step(namespace, name);
        walk(decl, childPath, typesSeen, list);
        if (refKey != null)
          typesSeen.remove(refKey);
      }
      else if (kind.equals("extension") && child.getAttribute("base").length() > 0)
      {
        // The base type's content is listed before the extension's own content, and a base that is
        // not found in the schema is skipped.
        Element base = global(child, resolve(child, child.getAttribute("base")).getLocalPart(), "complexType");
        if (base != null)
          walkContent(base, path, typesSeen, list);
        walkContent(child, path, typesSeen, list);
      }
      else if (!kind.equals("annotation"))
        walkContent(child, path, typesSeen, list);
    }
  }

  private String step(String namespace, String localName)
  {
    // Unqualified names take no prefix.
    if (namespace == null || namespace.length() == 0)
      return localName;
    String prefix = namespaces.get(namespace);
    if (prefix == null)
    {
      // Prefixes are numbered in first-use order: ns0, ns1 and so on.
      prefix = "ns" + namespaces.size();
      namespaces.put(namespace, prefix);
    }
    return prefix + ":" + localName;
  }

  private static QName resolve(Element context, String prefixedName)
  {
    int colon = prefixedName.indexOf(':');
    String prefix = colon < 0 ? null : prefixedName.substring(0, colon);
    // A null prefix makes lookupNamespaceURI return the default namespace, and an unknown prefix
    // ends up as the empty namespace; with no colon, substring(0) keeps the whole name.
    String namespace = context.lookupNamespaceURI(prefix);
    return new QName(namespace == null ? "" : namespace, prefixedName.substring(colon + 1));
  }

  private static Element schemaOf(Element node)
  {
    Node parent = node;
    // Climbs to the nearest enclosing schema element, and falls back to the document element when
    // there is none.
    while (parent != null && !(parent instanceof Element && "schema".equals(parent.getLocalName())))
      parent = parent.getParentNode();
    return parent == null ? node.getOwnerDocument().getDocumentElement() : (Element) parent;
  }

  /** A top-level declaration of one of the kinds with that name in the node's schema. */
  private static Element global(Element node, String name, String... kinds)
  {
    for (Element decl : schemaChildren(schemaOf(node)))
      for (String kind : kinds)
        if (decl.getLocalName().equals(kind) && decl.getAttribute("name").equals(name))
          return decl;
    return null;
  }

  private static ArrayList<Element> schemaChildren(Element parent)
  {
    ArrayList<Element> list = new ArrayList<Element>();
    // Keeps only elements in the XML Schema namespace, so text, comments and elements of other
    // namespaces are skipped.
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
      if (node instanceof Element && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(node.getNamespaceURI()))
        list.add((Element) node);
    return list;
  }
}
