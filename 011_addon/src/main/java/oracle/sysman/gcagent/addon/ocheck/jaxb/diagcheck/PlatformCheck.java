/*
 * The platforms a check runs on; none listed means every platform.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PlatformCheck
{
	@XmlElement(name = "PlatformChoice")
	protected List<PlatformChoice> platformChoice;

	/**
	 * Never null: with no PlatformChoice elements an empty list is made on the first call and
	 * kept. DiagChecker tests each choice's name as a prefix of the os.name system property.
	 */
	public List<PlatformChoice> getPlatformChoice()
	{
		if (platformChoice == null)
		{
			platformChoice = new ArrayList<PlatformChoice>();
		}
		return platformChoice;
	}
}
