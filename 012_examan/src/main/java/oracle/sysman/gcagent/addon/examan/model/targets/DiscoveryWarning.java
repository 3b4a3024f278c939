/*
 * The discovery messages reported with the targets, and the script that raised them.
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
@XmlType(name = "", propOrder = { "message" })
@XmlRootElement(name = "DiscoveryWarning")
public class DiscoveryWarning
{

	@XmlAttribute(name = "DISCOVERY_SCRIPT")
	protected String discoveryScript;

	@XmlElement(name = "Message")
	protected List<MessageType> message;

	public String getDISCOVERYSCRIPT()
	{
		return discoveryScript;
	}

	public void setDISCOVERYSCRIPT(String value)
	{
		this.discoveryScript = value;
	}

	// The live list, created on first call; entries are added through it.
	public List<MessageType> getMessage()
	{
		if (message == null)
		{
			message = new ArrayList<MessageType>();
		}
		return message;
	}
}
