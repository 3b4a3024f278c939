/*
 * JAXB registry for the diagnostic-group schema, returning a new, empty group, metadata or
 * version-rule object on each call.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diaggroup;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{

	public ObjectFactory()
	{
	}

	public TargetVersionRule createTargetVersionRule()
	{
		return new TargetVersionRule();
	}

	public DiagMetadata createDiagMetadata()
	{
		return new DiagMetadata();
	}

	public DiagGroup createDiagGroup()
	{
		return new DiagGroup();
	}
}
