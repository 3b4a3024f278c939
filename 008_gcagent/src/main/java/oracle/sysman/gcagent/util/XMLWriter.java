/*
 * Writes XML piece by piece to a writer, as a message is produced: open tags, content, close tags.
 * Attribute values and escaped content have &, <, >, " and ' replaced by entities. With pretty
 * printing, a tag written at level n is indented by 2n spaces and closing tags end the line.
 */
package oracle.sysman.gcagent.util;

import java.io.IOException;
import java.io.Writer;

public class XMLWriter
{
  private final Writer  writer;

  private final boolean prettyPrint;

  public XMLWriter(Writer writer, boolean prettyPrint)
  {
    this.writer = writer;
    this.prettyPrint = prettyPrint;
  }

  /**
   * Writes the open tag with its attributes; an empty tag is closed at once ("<X/>").
   */
  public void writeTagOpen(XMLTag tag, int level, boolean empty) throws IOException
  {
    indent(level);
    writer.write('<');
    writer.write(tag.getName());
    for (XMLAttribute attr : tag.getAttributes())
    {
      writer.write(' ');
      writer.write(attr.getName());
      writer.write("=\"");
      writer.write(escape(attr.getValue()));
      writer.write('"');
    }
    writer.write(empty ? "/>" : ">");
  }

  public void writeTagClose(XMLTag tag, int level) throws IOException
  {
    addClosingTag(tag.getName(), level);
  }

  /**
   * Writes the tag with the content (escaped) and its closing tag.
   */
  public void writeFullTag(XMLTag tag, String content, int level) throws IOException
  {
    writeTagOpen(tag, level, false);
    addContent(content, true);
    addClosingTag(tag.getName(), 0);
  }

  public void addContent(String content, boolean escape) throws IOException
  {
    if (content != null)
      writer.write(escape ? escape(content) : content);
  }

  public void addClosingTag(String name, int level) throws IOException
  {
    indent(level);
    writer.write("</");
    writer.write(name);
    writer.write('>');
    if (prettyPrint)
      writeNL();
  }

  public void writeNL() throws IOException
  {
    writer.write('\n');
  }

  private void indent(int level) throws IOException
  {
    for (int i = 0; prettyPrint && i < level; i++)
      writer.write("  ");
  }

  private static String escape(String s)
  {
    if (s == null)
      return "";
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
      case '&':  sb.append("&amp;"); break;
      case '<':  sb.append("&lt;"); break;
      case '>':  sb.append("&gt;"); break;
      case '"':  sb.append("&quot;"); break;
      case '\'': sb.append("&apos;"); break;
      default:   sb.append(c);
      }
    }
    return sb.toString();
  }
}
