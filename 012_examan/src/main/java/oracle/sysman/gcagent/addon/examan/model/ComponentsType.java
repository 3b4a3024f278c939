/*
 * The discovered components of one rack, one list per component kind.
 */
package oracle.sysman.gcagent.addon.examan.model;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComponentsType", propOrder = { "computeNodes", "cellNodes", "ibSwitches", "ipSwitches", "iloms", "kvms", "pdus", "zfss" })
public class ComponentsType
{

	@XmlElement(name = "ComputeNode")
	protected List<ComputeNodeType> computeNodes;

	@XmlElement(name = "CellNode")
	protected List<CellNodeType> cellNodes;

	@XmlElement(name = "IBSwitch")
	protected List<IBSwitchType> ibSwitches;

	@XmlElement(name = "IPSwitch")
	protected List<IPSwitchType> ipSwitches;

	@XmlElement(name = "ILOM")
	protected List<ILOMType> iloms;

	@XmlElement(name = "KVM")
	protected List<KVMType> kvms;

	@XmlElement(name = "PDU")
	protected List<PDUType> pdus;

	@XmlElement(name = "ZFS")
	protected List<ZFSType> zfss;

	// The live list, created on first call; entries are added through it.
	public List<ComputeNodeType> getComputeNodes()
	{
		if (computeNodes == null)
		{
			computeNodes = new ArrayList<ComputeNodeType>();
		}
		return computeNodes;
	}

	// The live list, created on first call; entries are added through it.
	public List<CellNodeType> getCellNodes()
	{
		if (cellNodes == null)
		{
			cellNodes = new ArrayList<CellNodeType>();
		}
		return cellNodes;
	}

	// The live list, created on first call; entries are added through it.
	public List<IBSwitchType> getIbSwitches()
	{
		if (ibSwitches == null)
		{
			ibSwitches = new ArrayList<IBSwitchType>();
		}
		return ibSwitches;
	}

	// The live list, created on first call; entries are added through it.
	public List<IPSwitchType> getIpSwitches()
	{
		if (ipSwitches == null)
		{
			ipSwitches = new ArrayList<IPSwitchType>();
		}
		return ipSwitches;
	}

	// The live list, created on first call; entries are added through it.
	public List<ILOMType> getILOMs()
	{
		if (iloms == null)
		{
			iloms = new ArrayList<ILOMType>();
		}
		return iloms;
	}

	// The live list, created on first call; entries are added through it.
	public List<KVMType> getKVMs()
	{
		if (kvms == null)
		{
			kvms = new ArrayList<KVMType>();
		}
		return kvms;
	}

	// The live list, created on first call; entries are added through it.
	public List<PDUType> getPDUs()
	{
		if (pdus == null)
		{
			pdus = new ArrayList<PDUType>();
		}
		return pdus;
	}

	// The live list, created on first call; entries are added through it.
	public List<ZFSType> getZFSs()
	{
		if (zfss == null)
		{
			zfss = new ArrayList<ZFSType>();
		}
		return zfss;
	}
}
