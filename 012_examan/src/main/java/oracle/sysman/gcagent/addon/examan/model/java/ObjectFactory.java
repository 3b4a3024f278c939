/*
 * Registers the IB fabric model types with JAXB; each method returns a new, empty instance and
 * keeps no state between calls, so one factory can serve any number of calls.
 */
package oracle.sysman.gcagent.addon.examan.model.java;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{

	public ObjectFactory()
	{
	}

	public IBSwitchComponent createIBSwitchComponent()
	{
		return new IBSwitchComponent();
	}

	public IBSwitchConnector createIBSwitchConnector()
	{
		return new IBSwitchConnector();
	}

	public IBFabric createIBFabric()
	{
		return new IBFabric();
	}

	public ServerComponent createServerComponent()
	{
		return new ServerComponent();
	}

	public SubnetNode createSubnetNode()
	{
		return new SubnetNode();
	}
}
