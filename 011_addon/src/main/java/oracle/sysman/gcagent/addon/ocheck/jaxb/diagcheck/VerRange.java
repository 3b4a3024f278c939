/*
 * A range of versions, both ends included; a missing end is open.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class VerRange
{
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
