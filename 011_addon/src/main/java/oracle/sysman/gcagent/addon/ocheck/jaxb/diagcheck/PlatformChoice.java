/*
 * One platform a check runs on, named as the JVM's os.name begins (Linux, SunOS, Windows ...).
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class PlatformChoice
{
	@XmlAttribute(name = "NAME")
	protected String name;

	public String getName()
	{
		return name;
	}
}
