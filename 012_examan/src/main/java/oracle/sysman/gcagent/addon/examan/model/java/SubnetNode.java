/*
 * A host seen on a subnet (in the ARP table): its name, address, MAC, and the engineered system
 * component kind it was recognised as.
 */
package oracle.sysman.gcagent.addon.examan.model.java;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the five fields themselves, not the getters and setters, and writes them as child
 * elements in the fixed order Hostname, IpAddress, Domain, MacAddress, EngSysComponent. Each value
 * is held as a plain string, with no check of address or MAC format. A field that is never set
 * stays null, and JAXB leaves its element out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubnetNode", propOrder = { "hostname", "ipAddress", "domain", "macAddress", "engSysComponent" })
@XmlRootElement(name = "SubnetNode")
public class SubnetNode
{

	@XmlElement(name = "Hostname")
	protected String hostname;

	@XmlElement(name = "IpAddress")
	protected String ipAddress;

	@XmlElement(name = "Domain")
	protected String domain;

	@XmlElement(name = "MacAddress")
	protected String macAddress;

	// The component kind is free text: no setter or annotation limits it to a set of values.
	@XmlElement(name = "EngSysComponent")
	protected String engSysComponent;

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

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String value)
	{
		this.macAddress = value;
	}

	public String getEngSysComponent()
	{
		return engSysComponent;
	}

	public void setEngSysComponent(String value)
	{
		this.engSysComponent = value;
	}
}
