/*
 * One NAME/VALUE property of a discovered target.
 */
package oracle.sysman.gcagent.addon.examan.model.targets;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One NAME and VALUE pair, both as attributes. A missing VALUE gives null, which is not the same
 * as VALUE="".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {  })
@XmlRootElement(name = "Property")
public class Property
{

	@XmlAttribute(name = "NAME")
	protected String name;

	@XmlAttribute(name = "VALUE")
	protected String value;

	public String getNAME()
	{
		return name;
	}

	public void setNAME(String value)
	{
		this.name = value;
	}

	public String getVALUE()
	{
		return value;
	}

	public void setVALUE(String value)
	{
		this.value = value;
	}
}
