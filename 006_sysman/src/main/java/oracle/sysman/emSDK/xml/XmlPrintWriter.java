/*
 * Writer for element objects in XML form: attributes are written escaped and only when they have
 * a value, children are written through their own printXml, and endTag closes an element.
 */
package oracle.sysman.emSDK.xml;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;

import oracle.sysman.common.StringUtils;

public class XmlPrintWriter extends PrintWriter
{
    public XmlPrintWriter(Writer out)
    {
        super(out);
    }

    /** Writes ' name="value"'; a null value writes nothing. */
    public void printAttr(String name, String value)
    {
        if (value == null)
            return;
        print(' ');
        print(name);
        print("=\"");
        print(StringUtils.xmlEncode(value));
        print('"');
    }

    public void printAttr(String name, boolean value)
    {
        printAttr(name, String.valueOf(value));
    }

    /** Writes one element; null writes nothing. */
    public void printXml(XmlPrintable element)
    {
        if (element != null)
            element.printXml(this);
    }

    /** Writes each XmlPrintable of the collection in its order. */
    public void printXml(Collection<?> elements)
    {
        for (Object element : elements)
            printXml((XmlPrintable) element);
    }

    public void endTag(String tagName)
    {
        print("</");
        print(tagName);
        println('>');
    }
}
