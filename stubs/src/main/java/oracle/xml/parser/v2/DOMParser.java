/*
 * Stand-in for the vendor XML parser's DOMParser: parses a document with the JDK's
 * DocumentBuilder (namespace aware, no DTD loading) and keeps it as an XMLDocument.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser
{
  private EntityResolver entityResolver;
  private XMLDocument document;

  public void setEntityResolver(EntityResolver resolver)
  {
    this.entityResolver = resolver;
  }

  public void parse(InputSource source) throws XMLParseException, SAXException, IOException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      if (entityResolver != null)
      {
        builder.setEntityResolver(entityResolver);
      }
      builder.setErrorHandler(null);
      document = new XMLDocument(builder.parse(source));
    }
    catch (SAXParseException ex)
    {
      throw new XMLParseException(ex);
    }
    catch (ParserConfigurationException ex)
    {
      throw new SAXException(ex);
    }
  }

  public void parse(URL url) throws XMLParseException, SAXException, IOException
  {
    try (InputStream in = url.openStream())
    {
      InputSource source = new InputSource(in);
      source.setSystemId(url.toString());
      parse(source);
    }
  }

  public void parse(Reader reader) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(reader));
  }

  public void parse(InputStream in) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public XMLDocument getDocument()
  {
    return document;
  }
}
