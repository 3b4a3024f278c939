/*
 * A target that is a member of a composite target.
 */
package oracle.sysman.gcagent.addon.examan.model.targets;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Names one member of a composite target by its TYPE and NAME attributes. A target is identified
 * by both together, so both are needed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {  })
@XmlRootElement(name = "Member")
public class Member
{

	@XmlAttribute(name = "TYPE")
	protected String type;

	@XmlAttribute(name = "NAME")
	protected String name;

	// Returns null when the TYPE attribute was absent. JAXB sets the field directly and never
	// calls this setter.
	public String getTYPE()
	{
		return type;
	}

	public void setTYPE(String value)
	{
		this.type = value;
	}

	public String getNAME()
	{
		return name;
	}

	public void setNAME(String value)
	{
		this.name = value;
	}
}
