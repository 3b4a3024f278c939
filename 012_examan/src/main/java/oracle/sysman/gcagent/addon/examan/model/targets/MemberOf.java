/*
 * A composite target that a target is a member of.
 */
package oracle.sysman.gcagent.addon.examan.model.targets;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Names the composite target that a target belongs to, the reverse of Member. It uses the same
 * TYPE and NAME attribute pair.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {  })
@XmlRootElement(name = "MemberOf")
public class MemberOf
{

	@XmlAttribute(name = "TYPE")
	protected String type;

	@XmlAttribute(name = "NAME")
	protected String name;

	// Returns null when the TYPE attribute was absent. JAXB reads and writes the field, not these
	// accessors.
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
