/*
 * One discovered KVM switch of a rack: a KVM switch, described by its property list.
 */
package oracle.sysman.gcagent.addon.examan.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KVMType", propOrder = { "properties" })
public class KVMType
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
