/*
 * The fetchlet a check runs and the request properties it runs it with.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class QueryDescriptor
{
	/**
	 * Null when the FETCHLET_ID attribute is absent; nothing in this class checks for it.
	 */
	@XmlAttribute(name = "FETCHLET_ID")
	protected String fetchletId;
	/**
	 * Each repeated Property child element is appended here in document order.
	 */
	@XmlElement(name = "Property")
	protected List<Property> property;

	public String getFetchletId()
	{
		return fetchletId;
	}

	public List<Property> getProperty()
	{
		// Created on first call so callers never get null, even when the XML holds no Property
		// elements; the list returned is the object's own, so additions to it stay with this
		// descriptor.
		if (property == null)
		{
			property = new ArrayList<Property>();
		}
		return property;
	}
}
