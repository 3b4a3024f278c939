/*
 * One key column of a check's rows.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Key
{
	/**
	 * Taken from the Key element's NAME attribute; null when that attribute is absent.
	 */
	@XmlAttribute(name = "NAME")
	protected String name;

	public String getName()
	{
		return name;
	}
}
