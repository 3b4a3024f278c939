/*
 * An element object that writes itself, with its children, as XML on an XmlPrintWriter.
 */
package oracle.sysman.emSDK.xml;

public interface XmlPrintable
{
    /** Returns the XML tag name of this element. */
    public String getTagName();

    /** Writes this element in its XML form to the given writer. */
    public void printXml(XmlPrintWriter pw);
}
