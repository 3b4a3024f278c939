/*
 * An element object that a SAX-driven parser fills: init with the tag's attributes, characters
 * with its text, then addSubElement for each child whose tag childTypes maps to a class.
 */
package oracle.sysman.emSDK.xml;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface XmlParseable
{
    /** Inits the element with the attributes of its tag. */
    public void init(Attributes atts) throws SAXException;

    /** Appends text data to the element. */
    public void characters(char[] ch, int start, int length) throws SAXException;

    /** Returns the (tag name, class name) pairs of the children this element takes. */
    public Map childTypes();

    /** Adds a parsed child element. */
    public void addSubElement(XmlParseable2 child) throws SAXException;
}
