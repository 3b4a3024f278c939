/*
 * Registers the diagnostics report types with JAXB; each method returns a new, empty instance.
 */
package oracle.sysman.gcagent.addon.examan.model.diag;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
	public DiagResults createDiagResults()
	{
		return new DiagResults();
	}

	public Message createMessage()
	{
		return new Message();
	}
}
