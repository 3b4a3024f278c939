/*
 * Stand-in for the vendor XML parser's schema: one XMLSchemaNode per target namespace (the XML
 * Schema namespace itself included, for its built-in types), and the lookups of global
 * declarations by qualified name that the schema nodes resolve their references with.
 */
package oracle.xml.parser.schema;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class XMLSchema
{
  private final Hashtable<String, XMLSchemaNode> nodeTable = new Hashtable<String, XMLSchemaNode>();
  private final Set<String> loaded = new HashSet<String>();

  XMLSchema()
  {
    nodeTable.put(XMLConstants.W3C_XML_SCHEMA_NS_URI, new XMLSchemaNode(this, XMLConstants.W3C_XML_SCHEMA_NS_URI));
  }

  public Hashtable getXMLSchemaNodeTable()
  {
    return nodeTable;
  }

  void load(InputStream content, URL url) throws Exception
  {
    loaded.add(String.valueOf(url));
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Element root = factory.newDocumentBuilder().parse(content, String.valueOf(url)).getDocumentElement();
    String targetNS = root.getAttribute("targetNamespace");
    XMLSchemaNode node = nodeTable.get(targetNS);
    if (node == null)
    {
      node = new XMLSchemaNode(this, targetNS);
      nodeTable.put(targetNS, node);
    }
    node.addSchema(root);
    for (Element child : XSDNode.children(root))
    {
      String location = child.getAttribute("schemaLocation");
      if ((child.getLocalName().equals("include") || child.getLocalName().equals("import")) && location.length() > 0)
      {
        URL included = new URL(url, location);
        if (!loaded.contains(included.toString()))
          try (InputStream in = open(included)) {
            load(in, included);
          }
      }
    }
  }

  /** The content at the URL; a file URL is read from its path on this machine. */
  static InputStream open(URL url) throws java.io.IOException
  {
    if ("file".equals(url.getProtocol()))
      return new java.io.FileInputStream(java.net.URLDecoder.decode(url.getPath(), "UTF-8"));
    return url.openStream();
  }

  /** The global declaration of that kind and name, null when no schema declares it. */
  Element findGlobal(QName name, String... kinds)
  {
    XMLSchemaNode node = nodeTable.get(name.getNamespaceURI());
    return node == null ? null : node.findGlobal(name.getLocalPart(), kinds);
  }

  XMLSchemaNode getNode(String namespace)
  {
    return nodeTable.get(namespace);
  }
}
