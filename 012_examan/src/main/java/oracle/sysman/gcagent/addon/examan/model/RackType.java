/*
 * One discovered rack: its identity and machine names, how it was discovered, its components and
 * the messages discovery raised for it.
 */
package oracle.sysman.gcagent.addon.examan.model;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access again: propOrder lists the sixteen element fields in the order they are written,
 * while id and systemType are attributes and so are absent from it. A new element field must be
 * added to propOrder, or JAXB rejects the class when the context is created.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RackType", propOrder = { "machineName", "setupMachineName", "customerSystemName", "baseNamePrefix", "rackSerial", "rackMachineType", "rackNumber", "rackSize", "machineSize", "systemIdentifier", "discoveredFrom", "discoveredFromCpuType", "isVirtualExadata", "isZDBLRA", "components", "message" })
public class RackType
{

	// id and systemType are attributes of the rack element; a null value leaves the attribute out.
	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "systemType")
	protected String systemType;

	@XmlElement(name = "MachineName")
	protected String machineName;

	@XmlElement(name = "SetupMachineName")
	protected String setupMachineName;

	@XmlElement(name = "CustomerSystemName")
	protected String customerSystemName;

	@XmlElement(name = "BaseNamePrefix")
	protected String baseNamePrefix;

	@XmlElement(name = "RackSerial")
	protected String rackSerial;

	@XmlElement(name = "RackMachineType")
	protected String rackMachineType;

	@XmlElement(name = "RackNumber")
	protected String rackNumber;

	// Integer rather than int, so null omits the element on write and a missing element reads back
	// as null, which stays distinct from 0.
	@XmlElement(name = "RackSize")
	protected Integer rackSize;

	@XmlElement(name = "MachineSize")
	protected Integer machineSize;

	@XmlElement(name = "SystemIdentifier")
	protected String systemIdentifier;

	@XmlElement(name = "DiscoveredFrom")
	protected String discoveredFrom;

	@XmlElement(name = "DiscoveredFromCpuType")
	protected String discoveredFromCpuType;

	// Held as Integer, not boolean; this class does not restrict the number, so any integer read
	// from the XML is kept as it is.
	@XmlElement(name = "IsVirtualExadata")
	protected Integer isVirtualExadata;

	@XmlElement(name = "IsZDBLRA")
	protected Integer isZDBLRA;

	// Nested element whose content is defined by ComponentsType; null means no Components element
	// is written.
	@XmlElement(name = "Components")
	protected ComponentsType components;

	// Each list entry is written as its own Messages element directly under the rack, with no
	// wrapping element, so three messages give three sibling Messages elements, placed after
	// Components because propOrder puts message last.
	@XmlElement(name = "Messages")
	protected List<MessageType> message;

	public String getId()
	{
		return id;
	}

	public void setId(String value)
	{
		this.id = value;
	}

	public String getSystemType()
	{
		return systemType;
	}

	public void setSystemType(String value)
	{
		this.systemType = value;
	}

	public String getMachineName()
	{
		return machineName;
	}

	public void setMachineName(String value)
	{
		this.machineName = value;
	}

	public String getSetupMachineName()
	{
		return setupMachineName;
	}

	public void setSetupMachineName(String value)
	{
		this.setupMachineName = value;
	}

	public String getCustomerSystemName()
	{
		return customerSystemName;
	}

	public void setCustomerSystemName(String value)
	{
		this.customerSystemName = value;
	}

	public String getBaseNamePrefix()
	{
		return baseNamePrefix;
	}

	public void setBaseNamePrefix(String value)
	{
		this.baseNamePrefix = value;
	}

	public String getRackSerial()
	{
		return rackSerial;
	}

	public void setRackSerial(String value)
	{
		this.rackSerial = value;
	}

	public String getRackMachineType()
	{
		return rackMachineType;
	}

	public void setRackMachineType(String value)
	{
		this.rackMachineType = value;
	}

	public String getRackNumber()
	{
		return rackNumber;
	}

	public void setRackNumber(String value)
	{
		this.rackNumber = value;
	}

	public Integer getRackSize()
	{
		return rackSize;
	}

	public void setRackSize(Integer value)
	{
		this.rackSize = value;
	}

	public Integer getMachineSize()
	{
		return machineSize;
	}

	public void setMachineSize(Integer value)
	{
		this.machineSize = value;
	}

	public String getSystemIdentifier()
	{
		return systemIdentifier;
	}

	public void setSystemIdentifier(String value)
	{
		this.systemIdentifier = value;
	}

	public String getDiscoveredFrom()
	{
		return discoveredFrom;
	}

	public void setDiscoveredFrom(String value)
	{
		this.discoveredFrom = value;
	}

	public String getDiscoveredFromCpuType()
	{
		return discoveredFromCpuType;
	}

	public void setDiscoveredFromCpuType(String value)
	{
		this.discoveredFromCpuType = value;
	}

	public Integer getIsVirtualExadata()
	{
		return isVirtualExadata;
	}

	public void setIsVirtualExadata(Integer value)
	{
		this.isVirtualExadata = value;
	}

	public Integer getIsZDBLRA()
	{
		return isZDBLRA;
	}

	public void setIsZDBLRA(Integer value)
	{
		this.isZDBLRA = value;
	}

	public ComponentsType getComponents()
	{
		return components;
	}

	public void setComponents(ComponentsType value)
	{
		this.components = value;
	}

	// The live list, created on first call; entries are added through it.
	public List<MessageType> getMessage()
	{
		// Created lazily so a newly built rack, or one read without any Messages elements, still
		// yields an empty list rather than null.
		if (message == null)
		{
			message = new ArrayList<MessageType>();
		}
		// Later calls return the same instance, so entries added to it are kept and marshalled;
		// there is no setter, so replacing the messages means clearing and refilling this list.
		return message;
	}
}
