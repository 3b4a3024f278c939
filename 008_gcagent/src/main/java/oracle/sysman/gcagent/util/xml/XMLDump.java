/*
 * Writes a diagnostic dump as XML: elements opened with createElement (attributes go on the
 * returned node before any content), text, and closed with finishElement; finishDocument closes
 * what is still open and flushes.
 */
package oracle.sysman.gcagent.util.xml;

import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLDump
{
  /** An element being written; its attributes must be added before its content. */
  public class dumpNode
  {
    public void createAttribute(String name, Object value)
        throws XMLStreamException
    {
      writer.writeAttribute(name, String.valueOf(value));
    }
  }

  private final XMLStreamWriter writer;

  private XMLDump(XMLStreamWriter writer)
  {
    this.writer = writer;
  }

  /** A dump that starts with the XML declaration. */
  public static XMLDump createXMLDump(Writer out)
      throws XMLStreamException
  {
    return createXMLDump(out, true);
  }

  /** A dump; without a declaration it can be a fragment of other text, e.g. a log line. */
  public static XMLDump createXMLDump(Writer out, boolean withDeclaration)
      throws XMLStreamException
  {
    XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
    if (withDeclaration)
      writer.writeStartDocument();
    return new XMLDump(writer);
  }

  public dumpNode createElement(String name)
      throws XMLStreamException
  {
    writer.writeStartElement(name.trim());
    return new dumpNode();
  }

  public void finishElement(dumpNode node)
      throws XMLStreamException
  {
    writer.writeEndElement();
  }

  public void addCharacters(String text)
      throws XMLStreamException
  {
    writer.writeCharacters(text);
  }

  /** Text that may hold characters XML cannot carry; those are left out. */
  public void addXMLCharacters(String text)
      throws XMLStreamException
  {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
        sb.append(c);
    }
    writer.writeCharacters(sb.toString());
  }

  public void finishDocument()
      throws XMLStreamException
  {
    writer.writeEndDocument();
    writer.flush();
  }
}
