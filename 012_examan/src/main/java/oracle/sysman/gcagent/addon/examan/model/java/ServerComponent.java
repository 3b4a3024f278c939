/*
 * A discovered rack server or device: its names and addresses, its kind, how it was found, and
 * its place in the rack.
 */
package oracle.sysman.gcagent.addon.examan.model.java;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fourteen element fields in propOrder, no attributes; as a root element one component can be
 * marshalled on its own, and field access binds the fields directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerComponent", propOrder = { "hostname", "ipAddress", "domain", "componentType", "parentHostname", "clientHostname", "clientIpAddress", "privateHostname", "privateIpAddress", "guid", "discoveryMethod", "included", "positionInRack", "heightInRack" })
@XmlRootElement(name = "ServerComponent")
public class ServerComponent
{

	@XmlElement(name = "Hostname")
	protected String hostname;

	@XmlElement(name = "IpAddress")
	protected String ipAddress;

	@XmlElement(name = "Domain")
	protected String domain;

	@XmlElement(name = "ComponentType")
	protected String componentType;

	// Refers to another component only by its hostname text; this class holds no link to that
	// component and checks nothing.
	@XmlElement(name = "ParentHostname")
	protected String parentHostname;

	// Three name and address pairs sit side by side: the main hostname and ipAddress, the client
	// pair and the private pair; each is set separately and none is derived from another.
	@XmlElement(name = "ClientHostname")
	protected String clientHostname;

	@XmlElement(name = "ClientIpAddress")
	protected String clientIpAddress;

	@XmlElement(name = "PrivateHostname")
	protected String privateHostname;

	@XmlElement(name = "PrivateIpAddress")
	protected String privateIpAddress;

	@XmlElement(name = "Guid")
	protected String guid;

	// discoveryMethod and componentType are free strings, not enums, so any value is accepted and
	// written back unchanged.
	@XmlElement(name = "DiscoveryMethod")
	protected String discoveryMethod;

	// Primitive boolean: a missing Included element reads back as false and the element is always
	// written, so an unset component looks excluded.
	@XmlElement(name = "Included")
	protected boolean included;

	// Integer placement values: null omits the element, and no range is checked against the rack.
	@XmlElement(name = "PositionInRack")
	protected Integer positionInRack;

	@XmlElement(name = "HeightInRack")
	protected Integer heightInRack;

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String value)
	{
		this.hostname = value;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String value)
	{
		this.ipAddress = value;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String value)
	{
		this.domain = value;
	}

	public String getComponentType()
	{
		return componentType;
	}

	public void setComponentType(String value)
	{
		this.componentType = value;
	}

	public String getParentHostname()
	{
		return parentHostname;
	}

	public void setParentHostname(String value)
	{
		this.parentHostname = value;
	}

	public String getClientHostname()
	{
		return clientHostname;
	}

	public void setClientHostname(String value)
	{
		this.clientHostname = value;
	}

	public String getClientIpAddress()
	{
		return clientIpAddress;
	}

	public void setClientIpAddress(String value)
	{
		this.clientIpAddress = value;
	}

	public String getPrivateHostname()
	{
		return privateHostname;
	}

	public void setPrivateHostname(String value)
	{
		this.privateHostname = value;
	}

	public String getPrivateIpAddress()
	{
		return privateIpAddress;
	}

	public void setPrivateIpAddress(String value)
	{
		this.privateIpAddress = value;
	}

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String value)
	{
		this.guid = value;
	}

	public String getDiscoveryMethod()
	{
		return discoveryMethod;
	}

	public void setDiscoveryMethod(String value)
	{
		this.discoveryMethod = value;
	}

	// The is prefix follows from the primitive boolean type; with field access JAXB does not call
	// this accessor during binding.
	public boolean isIncluded()
	{
		return included;
	}

	public void setIncluded(boolean value)
	{
		this.included = value;
	}

	public Integer getPositionInRack()
	{
		return positionInRack;
	}

	public void setPositionInRack(Integer value)
	{
		this.positionInRack = value;
	}

	public Integer getHeightInRack()
	{
		return heightInRack;
	}

	public void setHeightInRack(Integer value)
	{
		this.heightInRack = value;
	}
}
