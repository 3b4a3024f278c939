/*
 * Reads a diagnostics menu XML document for DaCliMenuObj: parses it from a file or a string, and
 * turns an XPath selection of the child elements of each menu or command into one map per menu
 * or command, of child element name to text.
 */
package oracle.sysman.gcagent.addon.examan.diag.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.sysman.gcagent.addon.examan.utils.XmlUtils;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DaCliMenuUtil {

  public Document getDomDocument(String fileName) throws Exception {
    DOMParser parser = new DOMParser();
    parser.parse(new File(fileName).toURI().toURL());
    return parser.getDocument();
  }

  public Document getDomDocumentFromStringXml(String xml) throws Exception {
    return XmlUtils.getDomDocumentFromStringXml(xml);
  }

  /** One map per parent of the selected elements, in document order; an invalid XPath throws. */
  public ArrayList<Hashtable<String, String>> getElements(Document doc, String xpath) {
    NodeList nl;
    try {
      nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
    } catch (XPathExpressionException ex) {
      throw new IllegalArgumentException(xpath, ex);
    }
    Map<Node, Hashtable<String, String>> byParent = new LinkedHashMap<Node, Hashtable<String, String>>();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      Hashtable<String, String> ht = byParent.get(n.getParentNode());
      if (ht == null) {
        ht = new Hashtable<String, String>();
        byParent.put(n.getParentNode(), ht);
      }
      ht.put(n.getNodeName(), n.getTextContent().trim());
    }
    return new ArrayList<Hashtable<String, String>>(byParent.values());
  }

  public ArrayList<Hashtable<String, String>> getMenuElements(Document doc, String xpath) throws Exception {
    return getElements(doc, xpath);
  }
}
