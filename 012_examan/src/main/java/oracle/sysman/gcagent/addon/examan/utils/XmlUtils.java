/*
 * Reads values out of XML documents with XPath through the Oracle XML parser, and runs XSLT
 * stylesheets over XML. Documents come from a file path, a URL or XML text, and each extractor
 * runs the XPath against the root element. Each extractor reduces a match to its trimmed
 * first-child value, stored in insertion-ordered maps keyed by node name, parent name or rack and
 * item IDs. Several extractors split matches into records each time the first matched name comes
 * round again. Most failures are logged or printed and give an empty, null or partial result
 * instead of an exception.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {
	/**
	 * Shared by the static and instance methods; parse, XPath and transform errors are logged here
	 * or printed to standard output rather than thrown.
	 */
	protected static Logger logger = Logger.getLogger(XmlUtils.class.getName());
	/**
	 * Read only by the instance extractors, and only to print non-empty values to standard output;
	 * false unless set on the instance.
	 */
	boolean debug = false;
	
	/**
	 * Parses the file or URL, runs the XPath from the root and returns one "name=value" string per
	 * match in document order, using each match's first child value; unlike the other extractors,
	 * parse and XPath errors propagate to the caller.
	 */
	public static ArrayList<String> getXpathValue(String xmlFile, String xpath) throws Exception {
		ArrayList<String> allLines = new ArrayList<String>();
		String retValue = "";

		DOMParser dp = new DOMParser();
		URL url = createURL(xmlFile);
		dp.parse(url);
		XMLDocument xd = dp.getDocument();
		XMLElement e = (XMLElement) xd.getDocumentElement();
		NodeList nl = e.selectNodes(xpath, e);
		Document xmlDocument = null;
		try {
			xmlDocument = getDomDocumentFromStringXml(xmlFile);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "getXpathValue() failed.", ex);
		}
		for (int i = 0; i < nl.getLength(); i++) {
			System.out.println(i + "] MATCH => " + nl.item(i).getNodeValue());
			// Each match needs at least one child node; a text child gives its text, while an
			// element child gives a null value, which ends up as "null" in the line.
			retValue = nl.item(i).getChildNodes().item(0).getNodeValue();
			allLines.add("" + nl.item(i).getNodeName() + "=" + retValue);
		}
		return allLines;
	}

	/**
	 * Parses the given XML text, not a path, and returns its DOM; any failure is logged and null
	 * is returned, so the declared exceptions never actually leave this method.
	 */
	public static Document getDomDocumentFromStringXml(String xmlString) throws XMLParseException, SAXException, IOException {
		Document doc = null;
		DOMParser parser = new DOMParser();
		InputSource source = null;
		
		 try (StringReader sr = new StringReader(xmlString) ) {
			 source = new InputSource(sr);
			 parser.parse(source);
			 doc = parser.getDocument();
	    } catch ( Exception e) {
			 logger.log(Level.SEVERE, "getDomDocumentFromStringXml() failed.", e);
		}
		return doc;
	}

	/**
	 * Copies into a new insertion-ordered map the entries whose whole key matches the regular
	 * expression, for example "RACK.*" keeps "RACK1_ID" but drops "X_RACK1".
	 */
	public static Map<String, String> keyMatch(Map<String, String> map, String keyMatch) {
		boolean match = false;
		Map<String, String> ht = new LinkedHashMap<String, String>();

		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key.matches(keyMatch)) {
				match = true;
				ht.put(key, value);
			}
		}
		return ht;

	}

	/**
	 * Returns a URL for either a URL string or a plain file path, or null if neither form works.
	 */
	public static URL createURL(String fileName) {
		URL url = null;

		try {
			url = new URL(fileName);
		} catch (MalformedURLException ex) {
			// A string with no known protocol, such as "/tmp/a.xml", ends up here and becomes a
			// file URL built from the path.
			File f = new File(fileName);
			try {
				// Not a URL: treat it as a file path
				url = f.toURI().toURL();
			} catch (MalformedURLException e) {
				logger.log(Level.SEVERE, "Cannot create url for: " + fileName, e);
			}
		}
		return url;
	}

	/**
	 * Same grouping as the three-argument form, which never reads the prefix key.
	 */
	public ArrayList<Map<String, String>> getElements(Document doc, String xpath) {
		String prefixKey = "";
		return getElements(doc, xpath, prefixKey);
	}

	/**
	 * Splits matches into records: the first match's node name marks the start of each record. For
	 * example, NAME=a, IP=1, NAME=b, IP=2 gives [{NAME=a, IP=1}, {NAME=b, IP=2}]. Returns an empty
	 * list if the XPath fails.
	 */
	public ArrayList<Map<String, String>> getElements(Document doc, String xpath, String prefixKey) {
		String name = "";
		String value = "";
		ArrayList<Map<String, String>> arrList = new ArrayList<Map<String, String>>();
		NodeList nl = null;
		Map<String, String> mp = new LinkedHashMap<String, String>();
		String first_element = "";
		boolean criticalError = false;

		XMLElement e = (XMLElement) doc.getDocumentElement();

		try {
			nl = e.selectNodes(xpath, e);
		} catch (XSLException f) {
			criticalError = true;
			logger.log(Level.SEVERE, "selectNodes failed with: xpath: " + xpath + ": ", f);
		}
		if (criticalError || nl == null) {
			return arrList;
		}

		for (int i = 0; i < nl.getLength(); i++) {
			name = nl.item(i).getNodeName();
			if (i == 0) {
				first_element = name;
			}
			// Only the first child counts; a missing child or a non-text child with a null value
			// makes the value empty.
			if (nl.item(i).getChildNodes().item(0) != null && nl.item(i).getChildNodes().item(0).getNodeValue() != null) {
				value = nl.item(i).getChildNodes().item(0).getNodeValue();
				value = value.trim();
			} else {
				value = "";
			}
			if (value.length() > 0 && debug) {
				System.out.println("### " + name + "=" + value);
			}

			// The first name coming round again closes the current record; i > 0 keeps the first
			// match from closing an empty one.
			if (i > 0 && first_element.equals(name) && mp != null) {
				arrList.add(mp);
				mp = new LinkedHashMap<String, String>();
			}
			if (name != null && value != null) {
				// Empty values are skipped, and a name repeated inside one record overwrites its
				// earlier value.
				if (value.length() > 0) {
					String nm = name;
					mp.put(nm, value);
				}
			}
		}
		// Adds the record still open after the loop, unless it is empty.
		if (mp != null && mp.size() > 0) {
			arrList.add(mp);
		}
		return arrList;
	}

	public ArrayList<Map<String, String>> getElements(Document doc, String xpath, boolean addParentPrifix) {
		return getElements(doc, xpath, addParentPrifix, false);
	}

	/**
	 * Groups matches into records keyed "parent_name" and stamps each record with ITEM_RACKID.
	 * Returns an empty list for a null document, which is what getDomDocumentFromStringXml gives
	 * on a parse failure, or for a failed XPath.
	 */
	public ArrayList<Map<String, String>> getElements(Document doc, String xpath, boolean addParentPrifix, boolean includeEmptyValues) {
		String name = "";
		String value = "";
		ArrayList<Map<String, String>> arrList = new ArrayList<Map<String, String>>();
		NodeList nl = null;
		Map<String, String> mp = new LinkedHashMap<String, String>();
		String first_element = "";
		String rack_id = "";
		boolean criticalError = false;

		if (doc == null) {
			logger.log(Level.SEVERE, "Critical Error: Document null with xpath: " + xpath);
			return arrList;
		}
		XMLElement e = (XMLElement) doc.getDocumentElement();

		try {
			nl = e.selectNodes(xpath, e);
		} catch (XSLException f) {
			criticalError = true;
			logger.log(Level.SEVERE, "Critical Error: selectNodes failed with: xpath: " + xpath + ": ", f);
		}
		if (criticalError || nl == null) {
			return arrList;
		}
		String parent = "";
		for (int i = 0; i < nl.getLength(); i++) {
			name = nl.item(i).getNodeName();
			if (nl.item(i).getParentNode() != null) {
				parent = nl.item(i).getParentNode().getNodeName().toString();
			} else {
				parent = "";
			}

			// A record boundary exists only if one of the first two matches is named TYPE;
			// otherwise first_element stays empty, never equals a node name, and all matches
			// collect into one record.
			if (i < 2) {
				if (name.equals("TYPE")) {
					first_element = name;
				}

			}
			if (nl.item(i).getChildNodes().item(0) != null && nl.item(i).getChildNodes().item(0).getNodeValue() != null) {
				value = nl.item(i).getChildNodes().item(0).getNodeValue();
				value = value.trim();
			} else {
				value = "";
			}
			// Remembers the most recent ID value; because the check runs before the boundary test,
			// at a boundary it holds the last ID of the record being closed.
			if ("ID".equals(name)) {
				rack_id = value;
			}

			// Trace: TYPE=x, ID=7, TYPE=y, ID=8 under ITEM gives {ITEM_TYPE=x, ITEM_ID=7,
			// ITEM_RACKID=7}, then {ITEM_TYPE=y, ITEM_ID=8, ITEM_RACKID=8}.
			if (i > 0 && first_element.equals(name) && mp != null) {
				// adds it to ARRLIST
				mp.put("ITEM_RACKID", rack_id);
				arrList.add(mp);
				// resets MAP for the next element
				mp = new LinkedHashMap<String, String>();
			}
			if (name != null && value != null) {
				if (value.length() > 0 || includeEmptyValues) {
					String nm = name;
					// With includeEmptyValues set, empty strings are stored too; a node with no
					// parent gets a key that starts with "_".
					mp.put(parent + "_" + nm, value);
				}
			}
		}
		if (mp != null && mp.size() > 0) {
			// adds LAST one to ARRLIST
			mp.put("ITEM_RACKID", rack_id);
			arrList.add(mp);
		}
		return arrList;
	}

	/**
	 * Returns every match that has a non-null first child value, stored untrimmed under a numbered
	 * key so that repeated names do not overwrite each other.
	 */
	public Map<String, String> getAllXml(Document doc, String xpath, boolean includeEmptyValues) {
		String name = "";
		String value = "";
		NodeList nl = null;
		Map<String, String> mp = new LinkedHashMap<String, String>();
		StringBuilder allNames = new StringBuilder();
		StringBuilder allValues = new StringBuilder();

		if (doc == null) {
			logger.log(Level.SEVERE, "Critical Error: Document null with xpath: " + xpath);
			return mp;
		}
		XMLElement e = (XMLElement) doc.getDocumentElement();

		try {
			nl = e.selectNodes(xpath, e);
		} catch (XSLException f) {
			logger.log(Level.SEVERE, "Critical Error: selectNodes failed with: xpath: " + xpath + ": ", f);
		}
		// An XPath error is logged above, which leaves nl null, so the result is an empty map.
		if (nl == null) {
			return mp;
		}

		int keyId = 0;
		for (int i = 0; i < nl.getLength(); i++) {
			name = nl.item(i).getNodeName();
			Node node = nl.item(i);
			// extract first child node value (only)
			if (node.getFirstChild() != null) {
				if (node.getFirstChild().getNodeValue() != null) {
					value = node.getFirstChild().getNodeValue();
					// The counter advances only when a value is stored, so keys run without gaps:
					// "1.NAME", "2.IP", "3.NAME".
					keyId++;
					mp.put(keyId + "." + name, value);
				}
			}
		}
		return mp;
	}

	/**
	 * Builds keys that carry the enclosing rack and item IDs, taken from the ID attributes of
	 * matched RACK and ITEM elements, so that values from different racks and items stay apart.
	 */
	public Map<String, String> getUniqueElements(Document doc, String xpath, boolean includeEmptyValues) {
		String name = "";
		String value = "";
		ArrayList<Map<String, String>> arrList = new ArrayList<Map<String, String>>();
		NodeList nl = null;
		Map<String, String> mp = new LinkedHashMap<String, String>();
		String first_element = "";
		boolean criticalError = false;

		// No null check here, so doc must be non-null.
		XMLElement e = (XMLElement) doc.getDocumentElement();

		try {
			nl = e.selectNodes(xpath, e);
		} catch (XSLException f) {
			criticalError = true;
			logger.log(Level.SEVERE, "Critical Error: selectNodes failed with: xpath: " + xpath + ": ", f);
		}
		if (criticalError || nl == null) {
			return mp;
		}

		String lastRACK = "";
		String lastITEM = "";
		String lastCLUSTER = "";
		String parent = "";
		// grab all the parents and their children
		for (int i = 0; i < nl.getLength(); i++) {
			name = nl.item(i).getNodeName();
			// getAttributes gives null for non-element nodes, so the XPath must select only
			// elements.
			NamedNodeMap nnm = nl.item(i).getAttributes();
			Node na = nnm.getNamedItem("ID");
			// IDs are updated before this node's key is built; because matches come in document
			// order, a RACK or ITEM element sets the ID that its later descendants use.
			if (na != null && na.getNodeValue() != null) {
				if ("ITEM".equals(name)) {
					lastITEM = na.getNodeValue();
				} else if ("RACK".equals(name)) {
					lastRACK = na.getNodeValue();
				} else if ("CLUSTER".equals(name)) {
					System.out.println("CLUSTER ID=" + na.getNodeValue());
					lastCLUSTER = na.getNodeValue();
				}
			}

			if (nl.item(i).getParentNode() != null) {
				parent = nl.item(i).getParentNode().getNodeName().toString();
			} else {
				parent = "";
			}

			if (i == 0) {
				first_element = name;
			}

			// extract first child node value (only)
			if (nl.item(i).getChildNodes().item(0) != null && nl.item(i).getChildNodes().item(0).getNodeValue() != null) {
				value = nl.item(i).getChildNodes().item(0).getNodeValue();
				value = value.trim();
			} else {
				value = "";
			}
			if (value.length() > 0 && debug) {
				System.out.println("### " + name + "=" + value);
			}

			// Starts a new map whenever the first matched name comes round again; all maps are
			// merged into the returned map at the end.
			if (i > 0 && first_element.equals(name) && mp != null) {
				arrList.add(mp);
				mp = new LinkedHashMap<String, String>();
			}
			if (name != null && value != null) {
				if (value.length() > 0 || includeEmptyValues) {
					String nm = name;
					// Example: under RACK ID="1" and ITEM ID="3", an IP inside ADMIN is keyed
					// "RACK1_ITEM3_ADMIN_IP", a NAME inside the ITEM is "RACK1_ITEM3_NAME", and a
					// NAME directly inside the RACK is "RACK1_NAME".
					if ("RACK".equals(parent)) {
						mp.put(parent + lastRACK + "_" + nm, value);
					} else if ("ITEM".equals(parent)) {
						mp.put("RACK" + lastRACK + "_" + parent + lastITEM + "_" + nm, value);
					} else if ("ADMIN".equals(parent) || "CLIENT".equals(parent) || "NAMESERVERS".equals(parent) || "ILOM".equals(parent)
							|| "IBNET".equals(parent) || "NTP".equals(parent) || "DNS".equals(parent) || "VIP".equals(parent) || "BACKUP".equals(parent)) {
						mp.put("RACK" + lastRACK + "_" + "ITEM" + lastITEM + "_" + parent + "_" + nm, value);
					} else {
						mp.put(parent + "_" + nm, value);
					}
				}
			}
		}
		// adds LAST one to ARRLIST
		if (mp != null && mp.size() > 0) {
			arrList.add(mp);
		}
		// the rack and item IDs in the keys keep the records apart when merged
		Map<String, String> all = new LinkedHashMap<String, String>();
		for (Map<String, String> m : arrList) {
			all.putAll(m);
		}
		return all;
	}

	/**
	 * Collects the named attribute's value from each matched element in document order, skipping
	 * elements that lack the attribute; an XPath error gives an empty list.
	 */
	public static List<String> getElementAttributes(Document doc, String xpath, String attrib_name) {
		List<String> list = new ArrayList<String>();
		NodeList nl = null;
		XMLElement els = (XMLElement) doc.getDocumentElement();
		try {
			nl = els.selectNodes(xpath, els);
		} catch (XSLException f) {
			logger.log(Level.SEVERE, "ERROR: xpath transformation issue: ", f);
		}
		if (nl == null) {
			return list;
		}
		int len = nl.getLength();
		for (int j = 0; j < len; j++) {
			// The cast requires the XPath to select only element nodes.
			Element e = (Element) nl.item(j);
			String tag = e.getTagName();
			NamedNodeMap nnm = e.getAttributes();
			Node na = nnm.getNamedItem(attrib_name);
			if (na != null && na.getNodeValue() != null) {
				list.add(na.getNodeValue());
			}
		}
		return list;
	}

	/**
	 * Applies the stylesheet read from xsl to in and writes the result to out; the caller owns and
	 * closes all three streams, and errors are only logged.
	 */
	public static void executeXSLT(InputStream in, InputStream xsl, OutputStream out) {
		try {
			// create the transformer
			TransformerFactory factory = TransformerFactory.newInstance();
			// Compiles the stylesheet into Templates first and then takes a Transformer from it.
			Templates template = factory.newTemplates(new StreamSource(xsl));
			Transformer xformer = template.newTransformer();

			// setup the source and result
			StreamSource source = new StreamSource(in);
			StreamResult result = new StreamResult(out);

			// apply the transformer
			xformer.transform(source, result);
		} catch (TransformerConfigurationException ex) {
			logger.log(Level.WARNING, "ERROR: transformation issue", ex);
		} catch (TransformerException ex) {
			// Only the column and line from the locator go into the log message.
			SourceLocator locator = ex.getLocator();
			if (locator == null) {
				logger.log(Level.WARNING, "ERROR: transformation issue", ex);
				return;
			}
			int col = locator.getColumnNumber();
			int line = locator.getLineNumber();
			String publicId = locator.getPublicId();
			String systemId = locator.getSystemId();
			logger.log(Level.WARNING, "ERROR: in col: " + col + " line: " + line, ex);
		}
	}

	/**
	 * Transforms an XML file with an XSL file and returns the output text, or an empty string if a
	 * file cannot be opened or the transform fails.
	 */
	public static String xsl(String xmlFilename, String xslFilename, String outFilename) {
		StreamResult result = null;
		String stringResult = "";
		StreamSource source = null;
		FileInputStream xslIn = null;
		FileInputStream xmlIn = null;
		try {
			// create the transformer Factory
			TransformerFactory factory = TransformerFactory.newInstance();

			// setup the source and result objects
			StringWriter writer = new StringWriter();
			xslIn = new FileInputStream(xslFilename);
			Templates template = factory.newTemplates(new StreamSource(xslIn));
			Transformer xformer = template.newTransformer();

			xmlIn = new FileInputStream(xmlFilename);
			source = new StreamSource(xmlIn);
			result = new StreamResult(writer);

			// apply the style sheet
			xformer.transform(source, result);
			stringResult = writer.toString();
			// When an output name is given, blank lines are dropped before writing, and the
			// returned string is that filtered text rather than the raw output.
			if (result != null && StringUtils.notEmpty(outFilename)) {
				// will only write the non-empty lines
				stringResult = StringUtils.getNonEmptyLines(stringResult);
				OsUtils.writeFile(outFilename, stringResult);
			}
		} catch (FileNotFoundException e) {
			System.out.println("ERROR: file name found: xml: " + xmlFilename + ", or xsl: " + xslFilename);
		} catch (TransformerConfigurationException e) {
			System.out.println("ERROR: transformation issue using xml: " + xmlFilename + ", or xsl: " + xslFilename);
		} catch (TransformerException e) {
			SourceLocator locator = e.getLocator();
			if (locator == null) {
				System.out.println("ERROR: transformation issue using xml: " + xmlFilename + ", or xsl: " + xslFilename);
				return stringResult;
			}
			int col = locator.getColumnNumber();
			int line = locator.getLineNumber();
			String publicId = locator.getPublicId();
			String systemId = locator.getSystemId();
			System.out.println("ERROR: in col: " + col + " line: " + line);
		} finally {
			closeQuietly(xslIn);
			closeQuietly(xmlIn);
		}
		return stringResult;
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				logger.log(Level.FINE, "close failed", e);
			}
		}
	}
	
	/**
	 * Transforms XML text with a stylesheet file; a configuration error is ignored and a transform
	 * error only printed, so both return an empty string.
	 */
	public static String xslStrings(String xmlString, String xslFilename) {
		String result = "";
		try {
			// Use the StreamSource class to transform the XML and XSL input streams to a result
			StringReader reader = new StringReader(xmlString);
			StringWriter writer = new StringWriter();
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(new java.io.File(xslFilename)));
			transformer.transform(new StreamSource(reader), new StreamResult(writer));
			result = writer.toString();
		}catch (TransformerConfigurationException e) {
		} catch (TransformerException e) {
			SourceLocator locator = e.getLocator();
			int col = locator.getColumnNumber();
			int line = locator.getLineNumber();
			String publicId = locator.getPublicId();
			String systemId = locator.getSystemId();
			System.out.println("ERROR: in col: " + col + " line: " + line);
		}
		return result;
	}

	/**
	 * Runs xsl on fixed paths relative to the working directory; every "xml" in the name becomes
	 * "html", so ".../examan_schema.xml" is written to ".../examan_schema.html".
	 */
	public String xslDemo() {
		String xmlFilename = "qa/setup/exadata/examan_schema.xml";
		String xslFilename = "qa/setup/exadata/targets.xsl";
		String outFilename = xmlFilename.replaceAll("xml", "html");
		String out = xsl(xmlFilename, xslFilename, outFilename);
		return out;
	}

	/**
	 * Writes to saveFilename when it is non-null, otherwise to the input name with every "xml"
	 * replaced by "html", so "xml/a.xml" becomes "html/a.html"; an empty saveFilename means xsl
	 * writes no file.
	 */
	public String examanXsl(String xmlFilename, String xslFilename, String saveFilename) {
		String outFilename = xmlFilename.replaceAll("xml", "html");
		if (saveFilename != null) {
			outFilename = saveFilename;
		}
		String out = xsl(xmlFilename, xslFilename, outFilename);
		return out;
	}

}
