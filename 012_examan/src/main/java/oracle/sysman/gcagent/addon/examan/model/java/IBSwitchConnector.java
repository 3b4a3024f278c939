/*
 * One switch port and the component host and port that it connects.
 */
package oracle.sysman.gcagent.addon.examan.model.java;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Four elements written in propOrder order; as a root element one connector can be marshalled on
 * its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IBSwitchConnector", propOrder = { "ibSwitchName", "ibSwitchPort", "componentHostname", "componentPort" })
@XmlRootElement(name = "IBSwitchConnector")
public class IBSwitchConnector
{

	@XmlElement(name = "IbSwitchName")
	protected String ibSwitchName;

	// Both ports are primitive ints: a missing IbSwitchPort or ComponentPort reads back as 0 and
	// both are always written, so port 0 cannot be told apart from an unset port.
	@XmlElement(name = "IbSwitchPort")
	protected int ibSwitchPort;

	// Names the component by hostname text only; nothing here checks that it matches any
	// ServerComponent.
	@XmlElement(name = "ComponentHostname")
	protected String componentHostname;

	@XmlElement(name = "ComponentPort")
	protected int componentPort;

	public String getIbSwitchName()
	{
		return ibSwitchName;
	}

	public void setIbSwitchName(String value)
	{
		this.ibSwitchName = value;
	}

	public int getIbSwitchPort()
	{
		return ibSwitchPort;
	}

	public void setIbSwitchPort(int value)
	{
		this.ibSwitchPort = value;
	}

	public String getComponentHostname()
	{
		return componentHostname;
	}

	public void setComponentHostname(String value)
	{
		this.componentHostname = value;
	}

	public int getComponentPort()
	{
		return componentPort;
	}

	public void setComponentPort(int value)
	{
		this.componentPort = value;
	}
}
