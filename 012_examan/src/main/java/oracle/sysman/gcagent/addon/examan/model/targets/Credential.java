/*
 * A named credential set of a target.
 */
package oracle.sysman.gcagent.addon.examan.model.targets;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds only the NAME and TYPE attributes of a credential set, both as strings. An attribute that
 * is missing from the XML leaves its field null, and a null field is not written back out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {  })
@XmlRootElement(name = "Credential")
public class Credential
{

	@XmlAttribute(name = "NAME")
	protected String name;

	@XmlAttribute(name = "TYPE")
	protected String type;

	public String getNAME()
	{
		return name;
	}

	public void setNAME(String value)
	{
		this.name = value;
	}

	public String getTYPE()
	{
		return type;
	}

	public void setTYPE(String value)
	{
		this.type = value;
	}
}
