/*
 * One request property of a check's query.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * With field access JAXB fills the fields directly, so these getters play no part in reading the
 * XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Property
{
	@XmlAttribute(name = "NAME")
	protected String name;
	/**
	 * The element's text content becomes the value, while NAME comes from an attribute; an absent
	 * attribute leaves the name null.
	 */
	@XmlValue
	protected String value;

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
