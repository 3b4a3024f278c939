/*
 * The target versions a group of checks is for.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diaggroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class TargetVersionRule
{
	/**
	 * Both bounds are kept as raw strings; nothing here parses or compares them, and a missing
	 * attribute leaves its bound null.
	 */
	@XmlAttribute(name = "MIN")
	protected String min;
	@XmlAttribute(name = "MAX")
	protected String max;

	public String getMin()
	{
		return min;
	}

	public String getMax()
	{
		return max;
	}
}
