/*
 * The root of a targets document: the agent token, the discovered targets and any discovery warnings.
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
@XmlType(name = "", propOrder = { "target", "discoveryWarning" })
@XmlRootElement(name = "Targets")
public class Targets
{

	@XmlAttribute(name = "AGENT_TOKEN")
	protected String agentToken;

	@XmlElement(name = "Target")
	protected List<Target> target;

	@XmlElement(name = "DiscoveryWarning")
	protected DiscoveryWarning discoveryWarning;

	public String getAGENTTOKEN()
	{
		return agentToken;
	}

	public void setAGENTTOKEN(String value)
	{
		this.agentToken = value;
	}

	// The live list, created on first call; entries are added through it.
	public List<Target> getTarget()
	{
		if (target == null)
		{
			target = new ArrayList<Target>();
		}
		return target;
	}

	public DiscoveryWarning getDiscoveryWarning()
	{
		return discoveryWarning;
	}

	public void setDiscoveryWarning(DiscoveryWarning value)
	{
		this.discoveryWarning = value;
	}
}
