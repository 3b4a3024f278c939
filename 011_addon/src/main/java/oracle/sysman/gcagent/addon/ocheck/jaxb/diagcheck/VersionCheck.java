/*
 * The target versions a check runs for, read from the request property PROPERTY.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class VersionCheck
{
	/**
	 * Names the request property whose value is compared with the ranges; null when the attribute
	 * is absent.
	 */
	@XmlAttribute(name = "PROPERTY")
	protected String property;
	@XmlElement(name = "VerRange")
	protected List<VerRange> verRange;

	public String getProperty()
	{
		return property;
	}

	/**
	 * An empty list when no VerRange elements were read, created here on first call; it is the
	 * object's own list, so changes made through it persist.
	 */
	public List<VerRange> getVerRange()
	{
		if (verRange == null)
		{
			verRange = new ArrayList<VerRange>();
		}
		return verRange;
	}
}
