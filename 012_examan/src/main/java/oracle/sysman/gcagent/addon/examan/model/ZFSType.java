/*
 * One discovered ZFS storage appliance of a rack: a ZFS storage appliance, described by its property list.
 */
package oracle.sysman.gcagent.addon.examan.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZFSType", propOrder = { "properties" })
public class ZFSType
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
