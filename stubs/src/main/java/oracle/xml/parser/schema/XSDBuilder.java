/*
 * Stand-in for the vendor XML parser's schema builder: reads an XML Schema document with the
 * JDK's DOM parser, following its includes and imports, into an XMLSchema. A file URL is read
 * from its path on this machine, whatever host it names.
 */
package oracle.xml.parser.schema;

import java.io.InputStream;
import java.net.URL;

public class XSDBuilder
{
  public XMLSchema build(URL url) throws Exception
  {
    try (InputStream in = XMLSchema.open(url)) {
      return build(in, url);
    }
  }

  /** Reads the schema from the stream; url is its base for relative schema locations. */
  public XMLSchema build(InputStream content, URL url) throws Exception
  {
    XMLSchema schema = new XMLSchema();
    schema.load(content, url);
    return schema;
  }
}
