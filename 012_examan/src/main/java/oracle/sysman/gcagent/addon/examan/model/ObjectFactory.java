/*
 * Acts as the JAXB object registry for the examan model types: each factory method takes no
 * arguments and returns a new, empty instance of one type, and there is no shared state or call
 * order to respect. JAXB reads these methods when it builds a context that covers this package,
 * and callers may also use them to start building a document by hand.
 */
package oracle.sysman.gcagent.addon.examan.model;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
	public PropertiesType createPropertiesType()
	{
		return new PropertiesType();
	}

	public MessageType createMessageType()
	{
		return new MessageType();
	}

	public ILOMType createILOMType()
	{
		return new ILOMType();
	}

	public RackType createRackType()
	{
		return new RackType();
	}

	public PDUType createPDUType()
	{
		return new PDUType();
	}

	public ComponentsType createComponentsType()
	{
		return new ComponentsType();
	}

	public KVMType createKVMType()
	{
		return new KVMType();
	}

	public ExamanSystem createExamanSystem()
	{
		return new ExamanSystem();
	}

	public IBSwitchType createIBSwitchType()
	{
		return new IBSwitchType();
	}

	public IPSwitchType createIPSwitchType()
	{
		return new IPSwitchType();
	}

	public ManagementType createManagementType()
	{
		return new ManagementType();
	}

	public ComputeNodeType createComputeNodeType()
	{
		return new ComputeNodeType();
	}

	public CellNodeType createCellNodeType()
	{
		return new CellNodeType();
	}

	public PropertyType createPropertyType()
	{
		return new PropertyType();
	}

	public ZFSType createZFSType()
	{
		return new ZFSType();
	}
}
