/*
 * One discovered storage cell of a rack: a storage cell, described by its property list.
 */
package oracle.sysman.gcagent.addon.examan.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CellNodeType", propOrder = { "properties" })
public class CellNodeType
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
