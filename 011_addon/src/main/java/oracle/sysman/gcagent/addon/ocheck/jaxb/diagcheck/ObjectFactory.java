/*
 * JAXB registry for the diagnostic-check schema: each factory method returns a new, empty instance
 * of one bound class, which JAXB fills in while unmarshalling and code can also use to build a
 * document by hand. No factory method sets any field or shares an instance between calls.
 */
package oracle.sysman.gcagent.addon.ocheck.jaxb.diagcheck;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{

	/**
	 * Public no-argument constructor, so JAXB can create the registry itself.
	 */
	public ObjectFactory()
	{
	}

	public PlatformChoice createPlatformChoice()
	{
		return new PlatformChoice();
	}

	public DiagnosticCheck createDiagnosticCheck()
	{
		return new DiagnosticCheck();
	}

	public Description createDescription()
	{
		return new Description();
	}

	public VersionCheck createVersionCheck()
	{
		return new VersionCheck();
	}

	public VerRange createVerRange()
	{
		return new VerRange();
	}

	public PlatformCheck createPlatformCheck()
	{
		return new PlatformCheck();
	}

	public KeyList createKeyList()
	{
		return new KeyList();
	}

	public Key createKey()
	{
		return new Key();
	}

	public QueryDescriptor createQueryDescriptor()
	{
		return new QueryDescriptor();
	}

	public Property createProperty()
	{
		return new Property();
	}

	public DiagnosticChecks createDiagnosticChecks()
	{
		return new DiagnosticChecks();
	}
}
