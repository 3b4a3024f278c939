/*
 * One InfiniBand fabric link as JAXB maps it: the from side (a switch port) and the to side (the
 * HCA or switch port it reaches), with the rack and rack position of each side.
 */
package oracle.sysman.gcagent.addon.examan.model.java;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * All twenty fields are elements listed in propOrder: the nine from-side fields first, then the
 * nine to-side fields, then the two placement fields. As a root element an instance can be
 * marshalled on its own as an IBFabric document. Field access means JAXB binds the fields directly
 * and bypasses the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IBFabric", propOrder = { "fromName", "fromDomain", "fromIpAddress", "fromConnect", "fromPort", "fromHexPort", "fromGuid", "fromType", "fromRack", "toName", "toDomain", "toIpAddress", "toPrivateIp", "toConnect", "toPort", "toGuid", "toType", "toRack", "positionInRack", "heightInRack" })
@XmlRootElement(name = "IBFabric")
public class IBFabric
{

	@XmlElement(name = "FromName")
	protected String fromName;

	@XmlElement(name = "FromDomain")
	protected String fromDomain;

	@XmlElement(name = "FromIpAddress")
	protected String fromIpAddress;

	@XmlElement(name = "FromConnect")
	protected String fromConnect;

	// Ports are kept as strings, so no numeric range or format is checked here; fromHexPort is a
	// separate string and nothing keeps it consistent with fromPort.
	@XmlElement(name = "FromPort")
	protected String fromPort;

	@XmlElement(name = "FromHexPort")
	protected String fromHexPort;

	@XmlElement(name = "FromGuid")
	protected String fromGuid;

	@XmlElement(name = "FromType")
	protected String fromType;

	// Each side records its own rack, so a link whose two ends sit in different racks keeps both
	// rack values.
	@XmlElement(name = "FromRack")
	protected String fromRack;

	// The to-side fields mirror the from side and are written only after all from-side fields, in
	// the order fixed by propOrder.
	@XmlElement(name = "ToName")
	protected String toName;

	@XmlElement(name = "ToDomain")
	protected String toDomain;

	@XmlElement(name = "ToIpAddress")
	protected String toIpAddress;

	// Only the to side has a private address field; the from side has fromHexPort instead, so the
	// two groups are not symmetric and code copying one side to the other must handle these fields
	// separately.
	@XmlElement(name = "ToPrivateIp")
	protected String toPrivateIp;

	@XmlElement(name = "ToConnect")
	protected String toConnect;

	@XmlElement(name = "ToPort")
	protected String toPort;

	@XmlElement(name = "ToGuid")
	protected String toGuid;

	@XmlElement(name = "ToType")
	protected String toType;

	@XmlElement(name = "ToRack")
	protected String toRack;

	// There is one position and height pair for the whole link rather than one per side. Both are
	// Integer, so null leaves the element out and a missing element reads back as null, not 0.
	@XmlElement(name = "PositionInRack")
	protected Integer positionInRack;

	@XmlElement(name = "HeightInRack")
	protected Integer heightInRack;

	public String getFromName()
	{
		return fromName;
	}

	public void setFromName(String value)
	{
		this.fromName = value;
	}

	public String getFromDomain()
	{
		return fromDomain;
	}

	public void setFromDomain(String value)
	{
		this.fromDomain = value;
	}

	public String getFromIpAddress()
	{
		return fromIpAddress;
	}

	public void setFromIpAddress(String value)
	{
		this.fromIpAddress = value;
	}

	public String getFromConnect()
	{
		return fromConnect;
	}

	public void setFromConnect(String value)
	{
		this.fromConnect = value;
	}

	public String getFromPort()
	{
		return fromPort;
	}

	public void setFromPort(String value)
	{
		this.fromPort = value;
	}

	public String getFromHexPort()
	{
		return fromHexPort;
	}

	public void setFromHexPort(String value)
	{
		this.fromHexPort = value;
	}

	public String getFromGuid()
	{
		return fromGuid;
	}

	public void setFromGuid(String value)
	{
		this.fromGuid = value;
	}

	public String getFromType()
	{
		return fromType;
	}

	public void setFromType(String value)
	{
		this.fromType = value;
	}

	public String getFromRack()
	{
		return fromRack;
	}

	public void setFromRack(String value)
	{
		this.fromRack = value;
	}

	public String getToName()
	{
		return toName;
	}

	public void setToName(String value)
	{
		this.toName = value;
	}

	public String getToDomain()
	{
		return toDomain;
	}

	public void setToDomain(String value)
	{
		this.toDomain = value;
	}

	public String getToIpAddress()
	{
		return toIpAddress;
	}

	public void setToIpAddress(String value)
	{
		this.toIpAddress = value;
	}

	public String getToPrivateIp()
	{
		return toPrivateIp;
	}

	public void setToPrivateIp(String value)
	{
		this.toPrivateIp = value;
	}

	public String getToConnect()
	{
		return toConnect;
	}

	public void setToConnect(String value)
	{
		this.toConnect = value;
	}

	public String getToPort()
	{
		return toPort;
	}

	public void setToPort(String value)
	{
		this.toPort = value;
	}

	public String getToGuid()
	{
		return toGuid;
	}

	public void setToGuid(String value)
	{
		this.toGuid = value;
	}

	public String getToType()
	{
		return toType;
	}

	public void setToType(String value)
	{
		this.toType = value;
	}

	public String getToRack()
	{
		return toRack;
	}

	public void setToRack(String value)
	{
		this.toRack = value;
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
