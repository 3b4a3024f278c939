/*
 * One discovered target: its type, name and parent type, its properties and its associations.
 */
package oracle.sysman.gcagent.addon.examan.model.targets;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "property", "assocTargetInstance" })
@XmlRootElement(name = "Target")
public class Target
{

	@XmlAttribute(name = "TYPE")
	protected String type;

	@XmlAttribute(name = "NAME")
	protected String name;

	@XmlAttribute(name = "PARENT_TYPE")
	protected String parentType;

	@XmlElement(name = "Property")
	protected List<Property> property;

	@XmlElement(name = "AssocTargetInstance")
	protected List<AssocTargetInstance> assocTargetInstance;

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

	public String getPARENTTYPE()
	{
		return parentType;
	}

	public void setPARENTTYPE(String value)
	{
		this.parentType = value;
	}

	// The live list, created on first call; entries are added through it.
	public List<Property> getProperty()
	{
		if (property == null)
		{
			property = new ArrayList<Property>();
		}
		return property;
	}

	// The live list, created on first call; entries are added through it.
	public List<AssocTargetInstance> getAssocTargetInstance()
	{
		if (assocTargetInstance == null)
		{
			assocTargetInstance = new ArrayList<AssocTargetInstance>();
		}
		return assocTargetInstance;
	}
}
