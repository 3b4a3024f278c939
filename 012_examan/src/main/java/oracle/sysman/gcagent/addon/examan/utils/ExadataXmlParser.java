/*
 * Flattens an XML document into an ordered map of dotted property paths to text values. createMap
 * parses the string with a fresh SAX reader and a new handler instance. While parsing,
 * startElement builds a path prefix from RACK and ITEM ids and component element names and appends
 * "path.element", and characters appends "=" plus the text; line breaks in the whitespace between
 * elements separate the records. createMap then splits that text into key=value lines and replaces
 * the {COMP_TYPE} placeholder using the calling instance's activeType, which keeps its value
 * across calls. keyMatch filters such a map by a key pattern, and getDomDocumentFromStringXml
 * offers a separate DOM parse.
 */
package oracle.sysman.gcagent.addon.examan.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ExadataXmlParser implements ContentHandler {  
 private XMLReader parser;
 private Writer out;
 private String elementPath = "";
 /**
  * Counts element starts for one parse. The first start is the root and the second sets the
  * top-level path, so each parse needs a new handler, as createMap provides.
  */
 private int    elementCounter = 0;
 /**
  * rackId and itemId keep the last seen RACK and ITEM ids, and these carry into the paths of every
  * later element until replaced.
  */
 private String rackId = "";
 private String itemId = "";
 private String typeId = "";
 /**
  * Read by createMap for {COMP_TYPE} substitution. It is set from any value whose key ends in
  * .TYPE and is not cleared between calls.
  */
 private String activeType = "";
 private StringBuilder result = new StringBuilder();
 
 protected static Logger logger = Logger.getLogger(ExadataXmlParser.class.getName());

 /** Resolves every external entity to empty content, so parsing reads no outside resources. */
 private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
   public InputSource resolveEntity(String publicId, String systemId) {
     return new InputSource(new StringReader(""));
   }
 };
  
 public ExadataXmlParser(XMLReader parser, Writer out) {
   this.parser = parser;
   this.out = out;
 }
  
 public ExadataXmlParser() {
 }

  /**
   * Sets activeType.
   * @param activeType String
   */
 public void setActiveType(String activeType) {
   this.activeType = activeType;
 }

  /**
   * Gets activeType.
   * @return activeType
   */
  public String getActiveType() {
    return activeType;
  }

  public void fatalError(SAXParseException e) {
    logger.severe("fatalError: SAXParse issue " + e);
  }

  private void output() throws SAXException {
    try {
      parser.getFeature("http://xml.org/sax/features/validation");
    } catch (SAXException e) {
      logger.severe("fatalError: SAXParse issue " + e);
    }
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void startDocument() throws SAXException {
  }

  public void endDocument() throws SAXException {
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  public void endPrefixMapping(String prefix) throws SAXException {
  }

  public void startElement(String namespaceURI, String localName, String qName,
                           Attributes atts) throws SAXException {
    elementCounter++;
    
    // Elements not matched below keep the previous path, so their records read as children of the
    // last matched element.
    if (elementCounter == 1) {
      elementPath = "";
    } else if (elementCounter == 2) {
      elementPath = qName;
    } else if ("RACK".equals(qName.trim())) {
      // atts.getValue(0) is null when the element has no attributes, and then the previous id is
      // kept.
      if (atts.getValue(0) != null)
        rackId = atts.getValue(0);
    } else if ("ITEM".equals(qName.trim())) {
      if (atts.getValue(0) != null)
        itemId = atts.getValue(0);
      // For example, RACK id 1 and ITEM id 3 give RACK1.ITEM3.{COMP_TYPE}, so a TYPE child then
      // writes RACK1.ITEM3.{COMP_TYPE}.TYPE.
      elementPath = "RACK" + rackId + "." + qName + itemId + "." + "{COMP_TYPE}";
    } else if ("ADMIN".equals(qName.trim()) || "CLIENT".equals(qName.trim()) || 
               "ILOM".equals(qName.trim()) || "DNS".equals(qName.trim()) ||
               "IBNET".equals(qName.trim())  || "DISK_PHY".equals(qName.trim()) ||
               "DISK_FLA".equals(qName.trim())  || "NTP".equals(qName.trim()) ) {
      elementPath = "RACK" + rackId + "." + "ITEM"+itemId + "." +  typeId + "{COMP_TYPE}" + "." + qName;
    } else if (qName.startsWith("MACHINETYPES") || qName.startsWith("MACHINETYPE") ||
               qName.startsWith("RACK_SERIAL")) {
      elementPath = "RACK" + rackId;        
    } else if (qName.startsWith("PAGE")) {
      elementPath = qName+"";
    }

   // No line break is added here; records are separated only by line breaks inside the text
   // content passed to characters.
   result.append(elementPath.trim() + "." + qName);
   try {
     out.append(elementPath.trim() + "." + qName);
   } catch (IOException e) {
     logger.log(Level.SEVERE, "startElement() failed.", e);
   }
 }

 public void endElement(String namespaceURI, String localName,
                        String qName) throws SAXException {
 }

 public void characters(char[] text, int start, int length) throws SAXException {
   for (int i = 0; i < length; i++) {
     int c = text[start + i];
     // Text that does not start with a line break is the element's value, so "=" joins it to the
     // path just written. Whitespace starting with a line break ends the record instead.
     if ((i == 0) && (c != '\n') && (c != '\r')) {
       result.append("=");
       try {
         out.append(typeId + "=");
       } catch (IOException e) {
       }
     }

     result.append("" + text[start + i]);

     try {
       out.append("" + text[start + i]);
     } catch (IOException e) {
     }
   }
   output();
 }

 public void ignorableWhitespace(char[] text,
                                 int start,
                                 int length) throws SAXException {
 }

 public void processingInstruction(String target, String data) throws SAXException {
 }

 public void skippedEntity(String name) throws SAXException {
 }
 
  /**
   * Any parse failure is rethrown wrapped in a plain Exception, with the original as its cause.
   */
  public Document getDomDocumentFromStringXml(String xmlString) throws Exception {
    Document doc = null;
    try {
      DOMParser parser = new DOMParser();
      parser.setEntityResolver(NO_EXTERNAL_ENTITIES);
      parser.parse(new InputSource(new StringReader(xmlString)));
      doc = parser.getDocument();
      return doc;
    } catch (Exception ex) {
      throw new Exception(ex);
    }
  }

 /**
  * Map name contains the fully qualified property path name and the value for the property.
  * @param xml String
  * @return Map<String, String>
  * @throws SAXParseException
  * @throws Exception ;
  */
 public Map<String, String> createMap(String xml)  throws SAXParseException, Exception{
   Map<String, String> ht = new LinkedHashMap<String, String>();
   // Null, empty or text without "<" gives an empty map without parsing.
   if (StringUtils.isEmpty(xml)) return ht;
   if (xml.indexOf("<") < 0) return ht;
   int c = 0;
   int k = 0;
   String keyName = "";
   try {
     XMLReader parser = XMLReaderFactory.createXMLReader();
     parser.setEntityResolver(NO_EXTERNAL_ENTITIES);
     Writer out = new StringWriter();
     ExadataXmlParser handler = new ExadataXmlParser(parser, out);
     parser.setContentHandler(handler);
     if (StringUtils.notEmpty(xml)) {
       xml = xml.trim();
     }
     parser.parse(new InputSource( new StringReader(xml)));
     out.flush();
     out.close();
     String[] arr = StringUtils.getLinesFromString(handler.result.toString());
     for (String a : arr) {
       // Lines of one character or less are skipped. A pair is kept only when both parts are
       // non-empty and the raw key is not yet present, so the first value for a path wins.
       if (a.trim().length() > 1) {
         keyName = "";
         c++;
         String[] split = OsUtils.SplitData(a.trim(), "=");
         if (split != null && split.length > 1) {
          if (ht.get(split[0]) == null && split[0] != null && split[1] != null && 
             StringUtils.notEmpty(split[0]) && StringUtils.notEmpty(split[1])) {
            k++;
            keyName = split[0];
            // A .TYPE key sets activeType before substitution, so it must come before its sibling
            // keys for them to get the type. PAGE keys keep the placeholder.
            if (split[0].endsWith(".TYPE"))  {
              activeType = split[1];
              keyName = keyName.replace("{COMP_TYPE}", activeType);
            } else if (! (split[0].startsWith("PAGE")) ) {
              keyName = keyName.replace("{COMP_TYPE}", activeType);
            }
            // Keeps only what follows the first ILOM.ILOM found past index 1, so R.ILOM.ILOM.HOST
            // becomes .HOST.
            if (keyName.indexOf("ILOM.ILOM") > 1)
              keyName = keyName.substring(keyName.indexOf("ILOM.ILOM") + 9);
            if (ht.get(keyName) == null)
              ht.put(keyName, split[1]);
          }
        }
      }
    }
  } catch (SAXParseException e) {
          // Both failure kinds are logged and rethrown unchanged.
          logger.log(Level.SEVERE, "SAXParseException: Missing xml to parse or invalid: ", e);
          throw e;
  } catch (Exception e) {
          logger.log(Level.SEVERE, "Missing xml to parse or invalid: ", e);
          throw e;
  }
  return ht;
 }
 
/**
 * 
 * @param map Map<String, String>
 * @param keyMatch  regular expression the keys have to match.
 * @return matching Map
 */
  public static Map<String, String> keyMatch(Map<String, String> map, String keyMatch) {
      boolean match = false;
      Map<String, String> ht = new LinkedHashMap<String, String>();
    
      for (Map.Entry<String, String>  entry : map.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        // String.matches needs the whole key to match, so RACK1\..* selects every key under RACK1;
        // the entry order of the source map is kept.
        if (key.matches(keyMatch)) {
            match = true;
            ht.put(key, value);
        }
      }
      return ht;
    }
}
