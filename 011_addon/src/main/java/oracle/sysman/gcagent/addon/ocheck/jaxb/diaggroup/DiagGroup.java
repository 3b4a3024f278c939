/*
 * A group of check files and the target types and versions it is for.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diaggroup;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DiagGroup
{
	/**
	 * NAME and TARGET_TYPE come from XML attributes; either stays null when its attribute is
	 * missing.
	 */
	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlAttribute(name = "TARGET_TYPE")
	protected String targetType;
	/**
	 * One entry per TargetVersionRule child element, in document order.
	 */
	@XmlElement(name = "TargetVersionRule")
	protected List<TargetVersionRule> targetVersionRule;

	public String getName()
	{
		return name;
	}

	public String getTargetType()
	{
		return targetType;
	}

	public List<TargetVersionRule> getTargetVersionRule()
	{
		// Created on first call so a group without rules yields an empty list rather than null;
		// the returned list is the object's own, so changes to it persist.
		if (targetVersionRule == null)
		{
			targetVersionRule = new ArrayList<TargetVersionRule>();
		}
		return targetVersionRule;
	}
}
