/*
 * An XML reply of a metric query, parsed with namespaces on first use, that XPath queries select
 * nodes from.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLMessage
{
  private final String xml;
  private Document document;

  public XMLMessage(String xml)
  {
    this.xml = xml;
  }

  private Document getDocument() throws SAXException, IOException
  {
    if (document == null)
    {
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // a reply may name a DTD, but no external entity or DTD of it is fetched
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml == null ? "" : xml)));
      } catch (ParserConfigurationException e) {
        throw new IOException(e);
      }
    }
    return document;
  }

  /** The nodes the XPath selects, its prefixes bound by the prefix-to-URI map. */
  public NodeList getNodesByXPath(final Map<String, String> namespaces, String xpathExpr)
    throws XPathExpressionException, SAXException, IOException
  {
    XPath xpath = XPathFactory.newInstance().newXPath();
    xpath.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix)
      {
        String uri = namespaces == null ? null : namespaces.get(prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
      }

      public String getPrefix(String uri)
      {
        return null;
      }

      public Iterator<String> getPrefixes(String uri)
      {
        return null;
      }
    });
    return (NodeList) xpath.evaluate(xpathExpr, getDocument(), XPathConstants.NODESET);
  }
}
