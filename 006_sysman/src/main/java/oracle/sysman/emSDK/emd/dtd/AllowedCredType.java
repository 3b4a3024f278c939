/*
 * Models one AllowedCredType element of a CredentialSet: a credential type the set accepts. Its
 * attributes are kept as given, in order, and written back the same way.
 */
package oracle.sysman.emSDK.emd.dtd;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sysman.emSDK.xml.XmlParseable2;
import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emSDK.xml.XmlPrintable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AllowedCredType implements XmlPrintable, XmlParseable2
{
	public static final String TAGNAME = "AllowedCredType";

	private Map<String, String> m_attrs = new LinkedHashMap<String, String>();

	public void init(Attributes atts)
	    throws SAXException
	{
		for (int i = 0; i < atts.getLength(); i++)
			m_attrs.put(atts.getQName(i), atts.getValue(i));
	}

	public String getTagName()
	{
		return TAGNAME;
	}

	public void printXml(XmlPrintWriter pw)
	{
		pw.print('<');
		pw.print(TAGNAME);
		for (Map.Entry<String, String> attr : m_attrs.entrySet())
			pw.printAttr(attr.getKey(), attr.getValue());
		pw.println("/>");
	}

	public void characters(char[] ch, int start, int length)
	    throws SAXException
	{
	}

	public Map childTypes()
	{
		return new HashMap<String, String>();
	}

	public void addSubElement(XmlParseable2 child)
	    throws SAXException
	{
		throw new SAXException("Cannot add object of type " + child.getClass().getName() +
							   " under " + TAGNAME);
	}
}
