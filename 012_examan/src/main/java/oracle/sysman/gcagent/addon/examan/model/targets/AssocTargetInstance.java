/*
 * An association from a source target to another target.
 */
package oracle.sysman.gcagent.addon.examan.model.targets;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * All five values are attributes, so the empty propOrder costs nothing: XML attributes have no
 * order. The empty type name makes this an anonymous schema type that is used only as the
 * AssocTargetInstance element. Getter and setter names repeat the attribute names without their
 * underscores, for example getASSOCIATIONNAME for ASSOCIATION_NAME.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {  })
@XmlRootElement(name = "AssocTargetInstance")
public class AssocTargetInstance
{

	// The name of the association that links the source target to the associated target.
	@XmlAttribute(name = "ASSOCIATION_NAME")
	protected String associationName;

	// The source target is identified by name and type together, so both attributes are needed to
	// find it.
	@XmlAttribute(name = "SOURCE_TARGET_NAME")
	protected String sourceTargetName;

	@XmlAttribute(name = "SOURCE_TARGET_TYPE")
	protected String sourceTargetType;

	// The associated target is likewise identified by ASSOC_TARGET_NAME and ASSOC_TARGET_TYPE
	// together.
	@XmlAttribute(name = "ASSOC_TARGET_NAME")
	protected String assocTargetName;

	@XmlAttribute(name = "ASSOC_TARGET_TYPE")
	protected String assocTargetType;

	public String getASSOCIATIONNAME()
	{
		return associationName;
	}

	public void setASSOCIATIONNAME(String value)
	{
		this.associationName = value;
	}

	public String getSOURCETARGETNAME()
	{
		return sourceTargetName;
	}

	public void setSOURCETARGETNAME(String value)
	{
		this.sourceTargetName = value;
	}

	public String getSOURCETARGETTYPE()
	{
		return sourceTargetType;
	}

	public void setSOURCETARGETTYPE(String value)
	{
		this.sourceTargetType = value;
	}

	public String getASSOCTARGETNAME()
	{
		return assocTargetName;
	}

	public void setASSOCTARGETNAME(String value)
	{
		this.assocTargetName = value;
	}

	public String getASSOCTARGETTYPE()
	{
		return assocTargetType;
	}

	public void setASSOCTARGETTYPE(String value)
	{
		this.assocTargetType = value;
	}
}
