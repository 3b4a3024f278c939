/*
 * The text telling what a check looks at.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class Description
{
	@XmlValue
	protected String value;

	public String getValue()
	{
		return value;
	}
}
