/*
 * Reads a CredentialSet element with its columns and allowed types the way its SAX-driven parser
 * does (init, characters, childTypes, addSubElement), writes it back with printXml, and checks its NAME rule.
 */
package oracle.sysman.emSDK.emd.dtd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

import oracle.sysman.emSDK.xml.XmlParseable;
import oracle.sysman.emSDK.xml.XmlParseable2;
import oracle.sysman.emSDK.xml.XmlPrintWriter;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each test starts from an empty CredentialSet that parse fills. The set is the root, and every
 * nested element is created from the class name its parent maps the tag to.
 */
public class CredentialSetTest
{
  /** Fills root from the document: each child's class comes from its parent's childTypes. */
  private static void parse(String xml, XmlParseable root) throws Exception
  {
    // open holds the elements whose end tag has not been seen yet, with the innermost on top.
    // startElement pushes, endElement pops, and characters goes to the top.
    Deque<XmlParseable> open = new ArrayDeque<XmlParseable>();
    SAXParserFactory.newInstance().newSAXParser().parse(
        new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new DefaultHandler()
        {
          @Override
          public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException
          {
            // The first start tag fills root itself. Every later tag is instantiated by reflection
            // through its no-argument constructor.
            XmlParseable element = root;
            if (!open.isEmpty())
            {
              try
              {
                // The parent's childTypes maps tag name to class name, so it must list every tag
                // the document nests under that parent.
                String className = (String) open.peek().childTypes().get(qName);
                element = (XmlParseable) Class.forName(className).getDeclaredConstructor().newInstance();
              }
              catch (ReflectiveOperationException e)
              {
                // Reflection failures are wrapped so they leave parse as a SAXException, the same
                // type the elements' own checks raise.
                throw new SAXException(e);
              }
            }
            // init sees the attributes before the element is pushed, so a missing required
            // attribute stops the parse at that tag, as rejectsASetWithoutName expects.
            element.init(atts);
            open.push(element);
          }

          @Override
          public void characters(char[] ch, int start, int length) throws SAXException
          {
            // SAX may deliver one text run in several calls, and each piece goes to the innermost
            // open element.
            open.peek().characters(ch, start, length);
          }

          @Override
          public void endElement(String uri, String local, String qName) throws SAXException
          {
            // A child is handed to its parent only at its end tag, when its own children are
            // complete. The root is popped last and handed to no one.
            XmlParseable element = open.pop();
            if (!open.isEmpty())
              open.peek().addSubElement((XmlParseable2) element);
          }
        });
  }

  @Test
  public void readsAndWritesACredentialSet() throws Exception
  {
    CredentialSet set = new CredentialSet();
    parse("<CredentialSet NAME=\"HostCreds\" CREDENTIAL_TYPE=\"HostCreds\" USAGE=\"PREFERRED_CRED\""
        + " CONTEXT_TYPE=\"unknown\" OPTIONAL=\"TRUE\">"
        + "<CredentialSetColumn NAME=\"HostUserName\"/><CredentialSetColumn NAME=\"HostPassword\"/>"
        + "<AllowedCredType TYPE=\"HostSSHCreds\"/></CredentialSet>", set);

    // NAME reads back, and the two CredentialSetColumn tags become two columns, while
    // AllowedCredType is kept apart from them.
    assertEquals("HostCreds", set.getName());
    assertEquals(2, set.getCredentialSetColumns().size());
    StringWriter out = new StringWriter();
    XmlPrintWriter pw = new XmlPrintWriter(out);
    set.printXml(pw);
    pw.flush();
    // The input's CONTEXT_TYPE unknown and OPTIONAL TRUE come back as TARGET and true, so printXml
    // writes normalized values rather than echoing the input. The platform line separator is
    // mapped to \n so the comparison holds on every OS.
    assertEquals("<CredentialSet NAME=\"HostCreds\" CREDENTIAL_TYPE=\"HostCreds\" USAGE=\"PREFERRED_CRED\""
        + " CONTEXT_TYPE=\"TARGET\" OPTIONAL=\"true\">\n"
        + "<CredentialSetColumn NAME=\"HostUserName\"/>\n<CredentialSetColumn NAME=\"HostPassword\"/>\n"
        + "<AllowedCredType TYPE=\"HostSSHCreds\"/>\n</CredentialSet>\n",
        out.toString().replace(System.lineSeparator(), "\n"));
  }

  @Test
  public void readsTheDisplayOfAColumn() throws Exception
  {
    CredentialSet set = new CredentialSet();
    // The parser decodes &amp; to & before characters sees it, so the expected output shows
    // printXml escaping it again.
    parse("<CredentialSet NAME=\"HostCreds\" CREDENTIAL_TYPE=\"HostCreds\"><CredentialSetColumn NAME=\"HostUserName\">"
        + "<Display><Label NLSID=\"host_user\">User &amp; Name</Label></Display></CredentialSetColumn></CredentialSet>", set);

    StringWriter out = new StringWriter();
    XmlPrintWriter pw = new XmlPrintWriter(out);
    ((CredentialSetColumn) set.getCredentialSetColumns().get(0)).printXml(pw);
    pw.flush();
    assertEquals("<CredentialSetColumn NAME=\"HostUserName\">\n<Display>\n<Label NLSID=\"host_user\">User &amp; Name"
        + "</Label>\n</Display>\n</CredentialSetColumn>\n", out.toString().replace(System.lineSeparator(), "\n"));
  }

  @Test
  public void rejectsASetWithoutName() throws Exception
  {
    // parse lets init's exception through, so its message names the missing NAME attribute.
    SAXException e = assertThrows(SAXException.class,
        () -> parse("<CredentialSet CREDENTIAL_TYPE=\"HostCreds\"/>", new CredentialSet()));
    assertTrue(e.getMessage().contains("NAME"));
  }
}
