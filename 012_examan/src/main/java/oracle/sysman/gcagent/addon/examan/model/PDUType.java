/*
 * One discovered power distribution unit of a rack: a power distribution unit, described by its property list.
 */
package oracle.sysman.gcagent.addon.examan.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDUType", propOrder = { "properties" })
public class PDUType
{

	@XmlElement(name = "Properties")
	protected PropertiesType properties;

	public PropertiesType getProperties()
	{
		return properties;
	}

	public void setProperties(PropertiesType value)
	{
		this.properties = value;
	}
}
