/*
 * A discovered InfiniBand switch: its names, address, GUID and board, the switches it links to,
 * and its place in the rack.
 */
package oracle.sysman.gcagent.addon.examan.model.java;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fourteen element fields, all in propOrder and written in that order, with no attributes; as a
 * root element one switch can be marshalled on its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IBSwitchComponent", propOrder = { "hostname", "ipAddress", "domain", "guid", "description", "deviceId", "vendorId", "numPorts", "boardType", "macAddress", "macLocation", "connectedSwitches", "positionInRack", "heightInRack" })
@XmlRootElement(name = "IBSwitchComponent")
public class IBSwitchComponent
{

	@XmlElement(name = "Hostname")
	protected String hostname;

	@XmlElement(name = "IpAddress")
	protected String ipAddress;

	@XmlElement(name = "Domain")
	protected String domain;

	// Stored as text with no format enforced, so the string read is the string written back.
	@XmlElement(name = "Guid")
	protected String guid;

	@XmlElement(name = "Description")
	protected String description;

	// deviceId and vendorId are strings, so leading zeros and letter case are kept exactly as
	// read.
	@XmlElement(name = "DeviceId")
	protected String deviceId;

	@XmlElement(name = "VendorId")
	protected String vendorId;

	// Integer: null omits NumPorts, and a missing element reads back as null rather than 0.
	@XmlElement(name = "NumPorts")
	protected Integer numPorts;

	@XmlElement(name = "BoardType")
	protected String boardType;

	// macAddress and macLocation are independent fields; nothing here ties the location number to
	// the address.
	@XmlElement(name = "MacAddress")
	protected String macAddress;

	@XmlElement(name = "MacLocation")
	protected Integer macLocation;

	// A single string, not a list, so several connected switches must be encoded within this one
	// text value by whoever fills it; no parsing of it happens in this class.
	@XmlElement(name = "ConnectedSwitches")
	protected String connectedSwitches;

	// The same placement pair as in ServerComponent and IBFabric; both are Integer, may be null,
	// and are not checked against any rack size.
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

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String value)
	{
		this.guid = value;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String value)
	{
		this.description = value;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String value)
	{
		this.deviceId = value;
	}

	public String getVendorId()
	{
		return vendorId;
	}

	public void setVendorId(String value)
	{
		this.vendorId = value;
	}

	public Integer getNumPorts()
	{
		return numPorts;
	}

	public void setNumPorts(Integer value)
	{
		this.numPorts = value;
	}

	public String getBoardType()
	{
		return boardType;
	}

	public void setBoardType(String value)
	{
		this.boardType = value;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String value)
	{
		this.macAddress = value;
	}

	public Integer getMacLocation()
	{
		return macLocation;
	}

	public void setMacLocation(Integer value)
	{
		this.macLocation = value;
	}

	public String getConnectedSwitches()
	{
		return connectedSwitches;
	}

	public void setConnectedSwitches(String value)
	{
		this.connectedSwitches = value;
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
